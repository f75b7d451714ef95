/*
 * Manager dialog for editing assisted evacuation teams. The constructor builds New, Rename and
 * Delete actions over the data's assistedEvacTeams. init must then be called with the data and a
 * composite manager before the dialog is shown; it wires the shared editor panel and actions into
 * the base dialog and can preselect one team.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

public class AssistedEvacTeamsDlg  extends ManagerDlg<AssistedEvacTeam, ManagerDlg.IManager<AssistedEvacTeam>> {
    
    private EditObjects.CompositeManager<?> d_mgr;

    private final AssistedEvacTeamsPanel d_editor;
     
    public AssistedEvacTeamsDlg(final JFrame owner, final UnitSystem uSys) {
        super(owner, Intl.intl("Edit Assisted Evacuation Teams"), AssistedEvacTeam.class);
        d_editor = new AssistedEvacTeamsPanel(owner);
        final String newMsg = Intl.intl("New Assisted Evacuation Team"); 
        // Creating a team opens a fresh instance of this dialog, initialised with the app's data,
        // the manager and the new object, so the new team is selected for editing at once.
        d_actions = new Action[] { 
                newAction( new NewActionListener<>(
                        new NewObject<>(AssistedEvacTeam.class, md->md.assistedEvacTeams, md -> md.assistedEvacTeamNameGen, 
                                (mgr, obj) -> {
                                    final AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                                    dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                                    dlg.doModal();
                                }, 
                                newMsg, AssistedEvacTeam.PROP_NAME, AssistedEvacTeamComp.class,
                                md -> new AssistedEvacTeam())) ),
                new RenameAction(AssistedEvacTeam.PROP_NAME, newMsg, md->md.assistedEvacTeams ),
                new DeleteAction()
        };
        // Actions are refreshed here and again in init, because the manager and data exist only
        // after init has run.
        updateActions();
    }
    
    public void init(MerlinData md, EditObjects.CompositeManager<?> mgr, AssistedEvacTeam init) {
        d_mgr = mgr;
        super.init(md, (ManagerDlg.IManager) d_mgr, d_editor, d_actions);
        updateActions();
        
        // A null init leaves the list without a preselected team.
        if (init != null) {
            getList().select(init);
        }
    }
}
