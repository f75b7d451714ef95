/*
 * Opens a modal manager dialog for one kind of element kept in a composite of the data model. Each
 * static UI hook bundles a name property key, a function that picks the composite out of
 * MerlinData, a dialog-building callback and the element class. run resolves the composite and
 * passes everything to editObject, which queues a task that builds a name comparator and a
 * CompositeManager, then gives the manager and an initial element to the callback. The manager
 * brackets every read of the composite with beginRead and endRead, so the dialog's listing and
 * counting happen inside those calls.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

/**
 * Maintains sets of objects in a composite
 *
 */
public class EditObjects<T extends ICompElement> extends AMerlinOp {
    public static final UIHook UI_HOOK_PROFILE = new UIHook(
        new EditObjects<>(OccProfile.PROP_NAME, md -> md.profiles, 
            (mgr,o) -> { 
                ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(),mgr, o);
                dlg.doModal();            
            }, OccProfile.class),
        Intl.intl("Edit &Profiles...")    
    );
    
    public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(
        new EditObjects<>(VehicleShape.PROP_NAME, md -> md.vehicleShapes, 
            (mgr,o) -> { 
                VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(),mgr, o);
                dlg.doModal();            
            }, VehicleShape.class),
        Intl.intl("Edit Vehicle Shapes...")
    );
    
    public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(
        new EditObjects<>(AssistedEvacTeam.PROP_NAME, md -> md.assistedEvacTeams, 
            (mgr,o) -> { 
                AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, o);
                dlg.doModal();            
            }, AssistedEvacTeam.class),
        Intl.intl("Edit Assisted Evacuation Teams...")
    );

    public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(
        new EditObjects<>(OccGroupTypeObj.PROP_NAME, md -> md.occGroupTypes, 
            (mgr,o) -> { 
                OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, o);
                dlg.doModal();            
            }, OccGroupTypeObj.class),
        Intl.intl("Edit Movement Group Templates...")
    );
    
    /**
     * This hook reuses the profile key, composite and class, but its callback ignores both the
     * manager and the initial element and opens the library dialog directly; editObject still
     * builds the manager before calling it.
     */
    public static final UIHook UI_HOOK_LIBRARIES = new UIHook(
        new EditObjects<>(OccProfile.PROP_NAME, md -> md.profiles, (mgr,o) -> { 
            LibraryDlg dlg = new LibraryDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData());
            dlg.doModal();            
        }, OccProfile.class),
        Intl.intl("Edit Profile Libraries...")
    );
        
    /**
     * Key passed to getProperty on each element; the comparator casts the result to String and
     * sorts on it.
     */
    private Object                                  d_propName;
    /**
     * Chooses which composite of the data the manager lists; applied afresh on each run, so it
     * reads the current model.
     */
    private Function<MerlinData,Composite<? super T>>        d_getRoot;
    /**
     * Receives the manager and the initial element (null when started from run) and is responsible
     * for showing the dialog.
     */
    private BiConsumer<CompositeManager<T>,T> d_createDlg;
    private Class<T>                                d_clazz;

    public EditObjects(Object propName, Function<MerlinData,Composite<? super T>> getRoot,
                       BiConsumer<CompositeManager<T>,T> createDlg, Class<T> clazz)
    {
        d_propName = propName;
        d_getRoot = getRoot;
        d_createDlg = createDlg;
        d_clazz = clazz;
    }
    
    @Override
    public void run(MerlinApp app, MerlinData md) {
        Composite<? super T> group = d_getRoot.apply(md);
        // Starting from the menu passes null as the initial element, so the dialog opens with
        // nothing preselected.
        editObject(app, md, null, d_propName, group, d_createDlg, d_clazz);
    }

    /**
     * Also called from EditProps with the first selected element as init; the callback receives
     * init unchanged, so it must accept null.
     */
    public static <T extends ICompElement, TDlg extends ManagerDlg<?,?>> void editObject(
        final MerlinApp app, final MerlinData md, final T init, final Object propName,
        final Composite<? extends ICompElement> group, final BiConsumer<CompositeManager<T>,T> createDlg, final Class<T> clazz)
    {
        // The comparator, manager and callback are wrapped in a Runnable and handed to md.uiLater
        // instead of being executed here.
        Runnable runner = new Runnable() {
            public void run() {
                Comparator<T> cmp = new Comparator<T>() {
                    public int compare(T o1, T o2) {
                        // Both values are cast to String; a null name on either side makes
                        // compareToIgnoreCase throw. For example "lobby" sorts before "Office"
                        // because case is ignored.
                        String n1 = (String) o1.getProperty(propName);
                        String n2 = (String) o2.getProperty(propName);
                        return n1.compareToIgnoreCase(n2);
                    }
                };
                
                CompositeManager<T> mgr = new CompositeManager<>(md, group, cmp, clazz);
                createDlg.accept(mgr, init);            
            }
        };
        
        md.uiLater(runner);
    }
    
    
    /**
     * Adapter that lets a manager dialog list and count the elements of class T in one composite,
     * sorted by the comparator supplied by editObject.
     */
    public static class CompositeManager<T extends ICompElement> implements ManagerDlg.IManager<T> {
        private final MerlinData d_md;
        private Composite<?> d_objs;
        private Class<T> d_clazz;
        private Comparator<T> d_cmp;
        
        @SuppressWarnings("unchecked")
        public CompositeManager(final MerlinData md, final Composite<?> objs, 
            Comparator<T> cmp, final Class<T> clazz)
        {
            d_md = md;
            d_objs = objs;
            d_clazz = clazz;
            d_cmp = cmp;
        }
        
        @Override
        public String describe(T obj) {
            d_md.beginRead();
            // Describes an element by getName, not by the property key used for sorting.
            String name = obj.getName();
            d_md.endRead();
            return name;
        }
        
        @Override
        public Collection<T> getSorted() {
            d_md.beginRead();
            // flatten collects elements of d_clazz from the composite; copying them into a new
            // list lets the sort reorder it without touching what flatten returned.
            List<T> sorted = new ArrayList<T>(d_objs.flatten(d_clazz));
            Collections.sort(sorted, d_cmp);
            d_md.endRead();
            return sorted;
        }
        
        @Override
        public int size() {
            d_md.beginRead();
            // Counts through the same flatten call as getSorted, so both agree for an unchanged
            // composite.
            int size = d_objs.flatten(d_clazz).size();
            d_md.endRead();
            return size;
        }
    }
}
