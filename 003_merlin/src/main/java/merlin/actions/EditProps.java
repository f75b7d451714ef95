/*
 * Enables a Properties command and sends it to the editor that fits the current selection. The
 * constructor registers with SelectionObserver and calls update once, so the enabled state matches
 * the selection from the start; update recomputes it on each event. run tests the same conditions
 * in the same order and calls the first matching editor. Profiles, vehicle shapes, assisted
 * evacuation teams and group types go through EditObjects.editObject with the first selected
 * element as the initial choice, while background images and occupant groups use their own dialogs
 * and wrap their writes in an undo group under the write lock.
 */
package merlin.actions;

import java.util.Optional;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.image.BGImage;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.EditOccGroupDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Edits the properties of currently selected objects (if possible).
 *
 */
public class EditProps extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
            new EditProps(),
            Intl.intl("Properties...")
    );

    
    /**
     * Private, so the single instance held by UI_HOOK is the one registered as selection observer.
     */
    private EditProps() {
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData md = app.getData();
        MerlinSelectionModel sel = md.selection;

        // && binds tighter than ||, so the single-selection count applies only to background
        // images; each other type may be selected many at a time, alone or with its composite
        // class.
        boolean enabled = sel.isExclusive(BGImage.class)  && sel.getSelectionCount() == 1 ||
                sel.isExclusive(OccProfile.class, OccProfileComp.class) ||
                sel.isExclusive(VehicleShape.class, VehicleShapeComp.class) ||
                sel.isExclusive(AssistedEvacTeam.class, AssistedEvacTeamComp.class) ||
                sel.isExclusive(OccGroupTypeObj.class, OccGroupTypeObj.OccGroupTypeComp.class) ||
                isEnabledOccGroup(md);
        setEnabled(enabled);
    }

    private boolean isEnabledOccGroup(MerlinData md) {
        MerlinSelectionModel sel = md.selection;
        // The selection must contain only EgressAgentComp objects and hold at least one agent
        // beneath them; an empty group leaves the command disabled.
        return sel.isExclusive(EgressAgentComp.class) &&
                sel.getDeepSelected(EgressAgent.class).size() > 0;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        MerlinSelectionModel sel = md.selection;
        // The order matches update, and the first exclusive match wins.
        if (sel.isExclusive(BGImage.class)) {
            editBGImage(app, md);
        }
        else if (sel.isExclusive(OccProfile.class,OccProfileComp.class)) {
            editProfiles(app, md);
        }
        else if (sel.isExclusive(VehicleShape.class,VehicleShapeComp.class)) {
            editVehicleShapes(app, md, Optional.empty());
        }
        else if (sel.isExclusive(AssistedEvacTeam.class,AssistedEvacTeamComp.class)) {
            editAssistedEvacTeams(app, md);
        }
        else if (sel.isExclusive(OccGroupTypeObj.class,OccGroupTypeObj.OccGroupTypeComp.class)) {
            editOccupantGroupTypes(app, md);
        }
        else if (isEnabledOccGroup(md)) {
            editOccGroup(app, md);
        }
    }


    private static void editProfiles(final MerlinApp app, final MerlinData md) {
        Set<OccProfile> profs = md.selection.getSelected(OccProfile.class);
        // When only the composite is selected the set is empty and iniSel is null, so the dialog
        // opens without a preselected profile.
        OccProfile iniSel = profs.isEmpty() ? null : profs.iterator().next();
        
        EditObjects.editObject(app, md, iniSel, OccProfile.PROP_NAME, md.profiles, 
            (mgr,o) -> {
                ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(),mgr, o);
                dlg.doModal();            
            }, 
            OccProfile.class);
    }

    public static void editVehicleShapes(final MerlinApp app, final MerlinData md, 
        Optional<VehicleShape> selectedObj)
    {
        Set<VehicleShape> vehicleShapes = md.selection.getSelected(VehicleShape.class);
        // An explicit selectedObj takes precedence over the selection; public so other callers can
        // open the dialog on a chosen shape.
        VehicleShape iniSel = selectedObj.orElse(vehicleShapes.isEmpty() ? null : vehicleShapes.iterator().next());
        
        EditObjects.editObject(app, md, iniSel, VehicleShape.PROP_NAME, md.vehicleShapes, 
            (mgr,o) -> { 
                VehicleShapesDlg dlg = new VehicleShapesDlg(app.getMainFrame(), md, app.getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(),mgr, o);
                dlg.doModal();            
            }, 
            VehicleShape.class);
    }
    
    private static void editAssistedEvacTeams(final MerlinApp app, final MerlinData md) {
        Set<AssistedEvacTeam> assistedEvacTeams = md.selection.getSelected(AssistedEvacTeam.class);
        AssistedEvacTeam iniSel = assistedEvacTeams.isEmpty() ? null : assistedEvacTeams.iterator().next();
        
        EditObjects.editObject(app, md, iniSel, AssistedEvacTeam.PROP_NAME, md.assistedEvacTeams, 
            (mgr,o) -> { 
                AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, o);
                dlg.doModal();            
            }, 
            AssistedEvacTeam.class);
    }
    
    private void editOccupantGroupTypes(final MerlinApp app, final MerlinData md) {
        Set<OccGroupTypeObj> occGroups = md.selection.getSelected(OccGroupTypeObj.class);
        OccGroupTypeObj iniSel = occGroups.isEmpty() ? null : occGroups.iterator().next();
        
        EditObjects.editObject(app, md, iniSel, OccGroupTypeObj.PROP_NAME, md.occGroupTypes, 
                (mgr,o) -> {
                    OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, o);
                    dlg.doModal();            
                },
                OccGroupTypeObj.class);
    }
    
    private static void editBGImage(final MerlinApp app, final MerlinData md) {
        Set<BGImage> images = md.selection.getSelected(BGImage.class);
        if (images.isEmpty())
            return;
    
        final BGImage i = images.iterator().next();
        
        // Released in the outer finally on every path, including cancel and exceptions.
        final IntermediateGraphicsXfer<String> igx = new IntermediateGraphicsXfer<String>();
        
        try {
            // The read lock covers only the dialog shown through md.ui and is released before the
            // write lock is taken, so the two are never held together.
            md.beginRead();
            
            final BGImageDlg.ImageInfo result;
            try {
                result = md.ui(() -> AddBGImage.editBGImage(app.getActiveFrame(), i, igx));
            }
            finally {
                md.endRead();
            }
            
            // A null result means no change was confirmed; returning here adds no undo entry.
            if (result == null)
                return;
            
            md.beginWrite();
            try {
                Undo.begin(Intl.intl("Edit Image"));
                
                // Tricky stuff here to support undo restore of this image
                Undo.insertUndoEntry_restore(md, i);
                // The restore entry is inserted before applyBGInfo changes the image, both inside
                // the same Undo.begin and Undo.end pair.
                AddBGImage.applyBGInfo(i, result);
    
                Undo.end(md);
            }
            finally {
                md.endWrite();
            }
        }
        finally {
            igx.release();
        }
    }
    
    private static void editOccGroup(final MerlinApp app, final MerlinData md) {
        Set<EgressAgentComp> groups = md.selection.getSelected(EgressAgentComp.class);
        
        // Unlike the other editors this dialog is shown directly rather than through uiLater, and
        // it loads every selected group at once.
        EditOccGroupDlg dlg = new EditOccGroupDlg(app.getActiveFrame(), MerlinApp.getApp().getData());
        dlg.load(groups);
        
        int ret = dlg.doModal();
        if (ret == 1) {
            md.beginWrite();
            try {
                Undo.begin(Intl.intl("Edit Distribution"));
    
                // save runs only after a result of 1, inside an undo group and under the write
                // lock.
                dlg.save();
    
                Undo.end(md);
            }
            finally {
                md.endWrite();
            }
        }
    }
}
