package eltabex.gui.actions;

import static eltabex.Intl.intl;

import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.GroupGeomTask.ConvertType;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.NewGroupDialog;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.geom.GroupChooserDlg;
import eltabex.gui.geom.MirrorDialog;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.gui.geom.TransformDialog;
import eltabex.gui.geom.TranslateDialog;
import eltabex.util.Util;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.util.CompositeTask;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

public class Actions {
    public static final AddGroupAction CONTEXT_ADD_GROUP_ACTION = new AddGroupAction(true);

    public static JPopupMenu getContextMenu(Collection<?> selStuff) {
        ActionListBuilder actions = new ActionListBuilder();
        actions.add(CONTEXT_ADD_GROUP_ACTION);
        actions.add(getAddFloorFromGeomAction());
        actions.add(CREATE_SECTION);
        actions.add(getSortAction());
        actions.addSeparator();
        actions.add(CHANGE_GROUP);
        actions.add(EXPLODE_ACTION);
        actions.add(GROUP_GEOM_ACTION);
        actions.add(getRasterizeAction());
        // The GEOM and OBST write options appear only when EltaBex.FDS7 is true.
        if(EltaBex.FDS7) {
            actions.add(WRITE_AS_GEOM);
            actions.add(WRITE_AS_OBST);
        }
        actions.add(SELECT_REFERENCING_OBJECTS_ACTION);
        actions.add(getSelectByColorAction());
        actions.add(getSelectByBimAction());

        actions.add(ENABLE_FORCE_TO_WRITE_ACTION);
        actions.add(DISABLE_FORCE_TO_WRITE_ACTION);
        actions.add(SELECT_HVAC_NETWORK);
        actions.add(ADD_HVAC_VENT_NODES);
        actions.add(CONNECT_WITH_HVAC);

        actions.add(EXTRUDE_LINES);

        actions.add(SET_DEFAULT_SURFACE_ACTION);
        actions.add(CLEAR_REACTION_ACTION);
        actions.add(SET_REACTION_ACTION);
        actions.add(CLEAR_BACKGROUND_ACTION);
        actions.add(SET_BACKGROUND_ACTION);

        actions.addSeparator();
        actions.add(CONTEXT_ADD_VIEW);
        actions.add(SET_ACTIVE_VIEW_ACTION);
        actions.add(CONTEXT_ADD_SECTION_BOX);
        actions.add(CONTEXT_RESET_SECTION_BOX);
        actions.add(CONTEXT_SAVE_VIEW_CAMERA);
        actions.add(CONTEXT_SHOW_VIEW_CAMERA);
        actions.add(DUPLICATE_VIEW);

        // The global view actions are offered only when the menu opens with nothing selected.
        if(selStuff.isEmpty()) {
            actions.add(GLOBAL_ADD_VIEW);
            actions.add(GLOBAL_ADD_SECTION_BOX);
            actions.add(GLOBAL_RESET_SECTION_BOX);
            actions.add(GLOBAL_SAVE_VIEW_CAMERA);
            actions.add(GLOBAL_SHOW_VIEW_CAMERA);
        }

        actions.add(getOpenGridsAction());
        actions.add(getSubdivideMeshAction());
        actions.add(getRefineMeshAction());
        actions.add(getMergeMeshAction());

        actions.addSeparator();

        actions.add(getTranslateAction());
        actions.add(getMirrorAction());
        actions.add(getScaleAction());
        actions.add(getRotateAction());

        actions.addSeparator();

        actions.add(getCutAction());
        actions.add(getCopyAction());
        actions.add(getCopyFDSAction());
        actions.add(getPasteAction());
        actions.add(getDeleteAction());
        actions.addSeparator();
        actions.add(getEnableNodeAction());
        actions.add(getDisableNodeAction());
        actions.addSeparator();

        actions.add(getHideNodeAction());
        actions.add(getShowNodeAction());
        actions.add(getHideUnselectedNodeAction());
        actions.add(getShowAllNodesAction());

        actions.addSeparator();

        actions.add(EltaBex.getApp().getTreeView().getRenameAction());
        actions.add(getEditNodeAction());

        return generateContextMenu(actions.finalizeList(), getDefaultAction(EltaBex.getApp().getMediator()));
    }

    private static class AddGroupAction extends guiAction {
        private static final long serialVersionUID = -5753214153164506236L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/newcomposite16_2.gif");
        private final boolean d_context;

        public AddGroupAction(boolean context) {
            super(intl("New Group") + "...", ICON);
            d_context = context;
            String tt = intl("Adds a new group to the model.");
            putValue(SHORT_DESCRIPTION, tt);
        }

        public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
            // In context mode the action is enabled only when something is selected. Its state is
            // recomputed only when the selection changes.
            if(d_context && selChanged)
                setEnabled(!mediator.getSelectionModel().getSelected(IPyroObject.class).isEmpty());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = EltaBex.getApp().getMediator();
            // Defaults to the top obstruction group when nothing is selected, or when the
            // selection has no group as a common parent.
            Collection<IPyroObject> sel = mediator.getSelectionModel().getSelected(IPyroObject.class);
            Composite root = mediator.getObstructions();
            Composite parent = mediator.getObstructions();
            if(!sel.isEmpty()) {
                // a single selected group is itself the parent
                IPyroObject commonParent;
                // A single selected group becomes the parent itself instead of its own parent. For
                // any other selection the nearest common parent is used.
                if(sel.size() == 1 && sel.iterator().next() instanceof Composite)
                    commonParent = sel.iterator().next();
                else
                    commonParent = Hierarchy.getCommonParent(sel);
                if(commonParent instanceof Composite) {
                    IPyroObject croot = Hierarchy.getCategoryRoot(commonParent);
                    // Both root and parent change only when the category root is also a group, so
                    // the dialog never gets a parent that is outside its root.
                    if(croot instanceof Composite) {
                        root = (Composite)croot;
                        parent = (Composite)commonParent;
                    }
                }
            }
            @SuppressWarnings("rawtypes")
            NewGroupDialog dlg = new NewGroupDialog(Application.getApp().getMainFrame(), root, parent);
            // Only a return value of 1 creates the group. Any other dialog result leaves the model
            // untouched.
            if(dlg.doModal() == 1) {
                parent = dlg.getParentComposite();
                String desc = dlg.getCompositeDescription();
                Composite<? extends IPyroObject> newGroup = parent.newGroup(desc);
                // Selecting the new group and adding it run as one composite task, so they are
                // done and undone together.
                CompositeTask tsk = new SelectTask(mediator, newGroup);
                tsk.addTask(new AddTask<>(parent, newGroup));
                mediator.getTaskManager().exec(tsk, intl("New Group"));
            }
        }
    }

    public static final ChangeGroupAction CHANGE_GROUP = new ChangeGroupAction();

    private static class ChangeGroupAction extends guiAction {
        private static final long serialVersionUID = -8844052856105830129L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/composite16_2.gif");

        public ChangeGroupAction() {
            super(intl("Change Group") + "...", ICON);
            putValue(SHORT_DESCRIPTION, intl("Change Group"));
        }

        public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
            if(selChanged)
                setEnabled(getEnabled(mediator));
        }

        private boolean getEnabled(PyroMod mediator) {
            Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
            return getMoveInfo(objs) != null;
        }

        /**
         * Returns null unless the selection shares a parent group and that group's category root
         * is also a group. The pair is (root, parent).
         */
        @SuppressWarnings("unchecked")
        private Pair<Composite,Composite> getMoveInfo(Collection<IPyroObject> objs) {
            IPyroObject commonParent = Hierarchy.getCommonParent(objs);
            if(!(commonParent instanceof Composite))
                return null;
            IPyroObject categoryRoot = Hierarchy.getCategoryRoot(commonParent);
            if(!(categoryRoot instanceof Composite))
                return null;
            return new Pair<>((Composite)categoryRoot, (Composite)commonParent);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
            Pair<Composite,Composite> moveInfo = getMoveInfo(objs);
            // actionPerformed relies on the enabled check having already ruled out a null result.
            assert moveInfo != null;

            JFrame mf = Application.getApp().getMainFrame();
            GroupChooserDlg dlg = new GroupChooserDlg<>(mf, moveInfo.v1, moveInfo.v2, objs);

            if(dlg.doModal() == 1) {
                Composite target = dlg.getGroup();
                boolean isNew = dlg.isCreateNew();
                String newCompositeName = dlg.getNewText();

                CompositeTask tsk = new CompositeTask<>(mediator);
                // When the user asks for a new group, it is created under the chosen target and
                // becomes the target itself. Its AddTask is queued ahead of the move, so the group
                // exists before objects are moved into it.
                if(isNew) {
                    Composite child = target.newGroup(newCompositeName);
                    tsk.addTask(new AddTask(target, child));
                    target = child;
                }

                // Uses the target's current member count as the insert position, so moved objects
                // go after the existing members.
                tsk.addTask(new ReorderObjectsTask(target, target.getMembers().size(), objs));
                mediator.getTaskManager().exec(tsk, intl("Change Group"));
            }
        }
    }

    private static abstract class AModelObjAction extends guiAction {
        private static final long serialVersionUID = 4665029373358628882L;
        private TypeFilter<IModelObj> d_filter;

        @SafeVarargs
        public AModelObjAction(String name, String shortDesc, Class<? extends IModelObj>... types) {
            super(name);
            putValue(SHORT_DESCRIPTION, shortDesc);
            d_filter = new TypeFilter<>(types);
        }

        protected Collection<IModelObj> getSelObjs() {
            return EltaBex.getApp().getMediator().getSelectionModel().flatten(IModelObj.class, d_filter);
        }
    }

    public static class ExplodeAction extends AModelObjAction {
        private static final long serialVersionUID = 530618320977170151L;

        @SuppressWarnings("unchecked")
        public ExplodeAction() {
            super(intl("Explode Composites"), intl("Explode composite objects into multiple sub-objects"), IObstruction.class, IHole.class, GenericGeomSrc.class);
        }

        @Override
        protected Collection<IModelObj> getSelObjs() {
            return theUtil.filter(super.getSelObjs(), new Predicate<IModelObj>() {
                @Override
                public boolean test(IModelObj o) {
                    return isExplodable(o.getGeom());
                }
            });
        }

        @Override
        public void updateEnabled() {
            setEnabled(!getSelObjs().isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Collection<IModelObj> coll = getSelObjs();
            if(coll.isEmpty())
                return;

            ExplodeTask t = new ExplodeTask(EltaBex.getApp().getMediator(), coll);
            EltaBex.getApp().getMediator().getTaskManager().exec(t, intl("Explode"));
        }
    }

    public static final ExplodeAction EXPLODE_ACTION = new ExplodeAction();

    public static class GroupGeomAction extends AModelObjAction {
        private static final long serialVersionUID = -2865070841485475727L;

        @SuppressWarnings("unchecked")
        public GroupGeomAction() {
            super(intl("Merge into Composite..."), intl("Merge multiple objects into one composite object"),
                IObstruction.class, IHole.class, GenericGeomSrc.class);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void updateEnabled() {
            Collection<IModelObj> coll = getSelObjs();
            // At least two objects are needed. They must be all FDS objects or all generic
            // sources, because generic and FDS geometry cannot be merged together.
            boolean enabled = coll.size() >= 2;
            enabled &= Util.isExclusive(coll, FDSObject.class) || Util.isExclusive(coll, GenericGeomSrc.class);

            setEnabled(enabled);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            Collection<IModelObj> coll = getSelObjs();
            if(coll.isEmpty())
                return;

            ConvertType type;
            if(Util.isExclusive(coll, IObstruction.class))
                type = ConvertType.OBSTRUCTION;
            else if(Util.isExclusive(coll, IHole.class))
                type = ConvertType.HOLE;
            else if(Util.isExclusive(coll, GenericGeomSrc.class))
                type = ConvertType.GENERIC;
            else {
                // Being enabled rules out generic sources in a mixed selection, so only
                // obstructions and holes can be mixed here.
                assert theUtil.filter(coll, GenericGeomSrc.class).isEmpty();

                String obstStr = intl("Obstruction");
                String holeStr = intl("Hole");

                int sel = JOptionPane.showOptionDialog(EltaBex.getApp().getMainFrame(),
                    intl("The selection has mixed object types. What type of object\nwould you like to turn the selection into?"),
                    intl("Object Type"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                    new Object[] {obstStr, holeStr, intl("Cancel")}, obstStr);

                // Closing the dialog or choosing Cancel gives a value other than the first two
                // options, and the merge is then dropped.
                if(sel != JOptionPane.YES_OPTION && sel != JOptionPane.NO_OPTION)
                    return;

                // The first option, "Obstruction", comes back as YES_OPTION. The second, "Hole",
                // comes back as NO_OPTION.
                type = sel == JOptionPane.YES_OPTION ? ConvertType.OBSTRUCTION : ConvertType.HOLE;
            }
            GroupGeomTask t = new GroupGeomTask(EltaBex.getApp().getMediator(), coll, type);
            EltaBex.getApp().getMediator().getTaskManager().exec(t, intl("Group"));
        }
    }

    public static final GroupGeomAction GROUP_GEOM_ACTION = new GroupGeomAction();

    public static final AddHvacVentNode ADD_HVAC_VENT_NODES = new AddHvacVentNode();
    public static final ConnectWithHvac CONNECT_WITH_HVAC = new ConnectWithHvac();
    public static final ExtrudeLinesAction EXTRUDE_LINES = new ExtrudeLinesAction();
    public static final ViewActions.AddViewAction CONTEXT_ADD_VIEW = new ViewActions.AddViewAction(true);
    public static final ViewActions.AddViewAction GLOBAL_ADD_VIEW = new ViewActions.AddViewAction(false);
    public static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();

    public static final ViewActions.AddSectionBox CONTEXT_ADD_SECTION_BOX = new ViewActions.AddSectionBox(true);
    public static final ViewActions.AddSectionBox GLOBAL_ADD_SECTION_BOX = new ViewActions.AddSectionBox(false);
    public static final ViewActions.ResetSectionBox CONTEXT_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(true);
    public static final ViewActions.ResetSectionBox GLOBAL_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(false);

    public static final ViewActions.SaveViewpoint CONTEXT_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(true);
    public static final ViewActions.SaveViewpoint GLOBAL_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(false);

    public static final ViewActions.ShowViewpoint CONTEXT_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(true);
    public static final ViewActions.ShowViewpoint GLOBAL_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(false);
    public static final ViewActions.CreationSection CREATE_SECTION = new ViewActions.CreationSection();
    public static final ViewActions.DuplicateView DUPLICATE_VIEW = new ViewActions.DuplicateView();

    /**
     * Both actions use the same option value, 128. The flag picks whether they set it or clear it.
     */
    public static final SetObstOptionAction WRITE_AS_GEOM = new SetObstOptionAction("Write as GEOM", 128, true);
    public static final SetObstOptionAction WRITE_AS_OBST = new SetObstOptionAction("Write as OBST", 128, false);

    public static final SelectRefObjectsAction SELECT_REFERENCING_OBJECTS_ACTION = new SelectRefObjectsAction();
    public static final SetReactionAction SET_REACTION_ACTION = new SetReactionAction();
    public static final ClearReactionAction CLEAR_REACTION_ACTION = new ClearReactionAction();
    public static final SetBackgroundSpecAction SET_BACKGROUND_ACTION = new SetBackgroundSpecAction();
    public static final ClearBackgroundSpecAction CLEAR_BACKGROUND_ACTION = new ClearBackgroundSpecAction();
    public static final SetAsDefaultSurfAction SET_DEFAULT_SURFACE_ACTION = new SetAsDefaultSurfAction();

    public static final EnableForceToWriteAction ENABLE_FORCE_TO_WRITE_ACTION = new EnableForceToWriteAction();
    public static final DisableForceToWriteAction DISABLE_FORCE_TO_WRITE_ACTION = new DisableForceToWriteAction();

    public static final SelectHvacNetwork SELECT_HVAC_NETWORK = new SelectHvacNetwork();

    /**
     * Keeps selected objects that are geometry themselves, or groups that hold geometry at any
     * depth. Groups with no geometry are left out of transforms.
     */
    private static Collection<IPyroObject> getSelectedGeom(PyroMod pyMod) {
        Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
            @Override
            public boolean test(IPyroObject o) {
                if(o instanceof IPyroGeomSrc)
                    return true;
                return !Hierarchy.flatten(o.getMembers(), IPyroGeomSrc.class).isEmpty();
            }
        };
        return pyMod.getSelectionModel().getSelected(IPyroObject.class, filter);
    }

    /**
     * Adds to the given objects the non-implicit sources that their implicit geometry
     * depends on, if those are not already part of the given objects.
     */
    public static Collection<IPyroObject> getTransformObjs(EltaBex app, PyroMod domain, Collection<IPyroObject> baseObjs) throws CancellationException {
        // Collects sources from nested groups too, so an implicit object inside a selected group
        // is handled like one selected directly.
        Collection<IImplicitGeomSrc> iobjs = Hierarchy.flatten(baseObjs, IImplicitGeomSrc.class);
        // With no implicit geometry there is nothing to add, and the caller gets back the very
        // collection it passed in.
        if(iobjs.isEmpty())
            return baseObjs;

        // Breadth-first walk over the implicit sources. Insertion order is kept so that added
        // objects follow the order they were found, and identity is used so that distinct objects
        // that compare equal are still kept apart.
        Set<IPyroGeomSrc> definingObjs = new LinkedIdentityHashSet<>();
        Deque<IImplicitGeomSrc> open = new ArrayDeque<>(iobjs);
        // Starts out holding every seed so that an implicit source reached again through another
        // source, or through a cycle, is queued only once. Without it a cyclic dependency would
        // never let the loop end.
        Set<IPyroGeomSrc> closed = new IdentityHashSet<>(iobjs);
        // One list is reused for every source and cleared after each pass. Leftover entries would
        // be read as dependencies of the next source.
        List<IPyroGeomSrc> tempList = new ArrayList<>();
        while(!open.isEmpty()) {
            IImplicitGeomSrc isrc = open.removeFirst();
            isrc.getDefiningObjs(tempList);
            // An implicit source with no defining objects is taken as defining itself, so it still
            // counts toward the result.
            if(tempList.isEmpty()) {
                definingObjs.add(isrc);
                continue;
            }

            for(IPyroGeomSrc src: tempList) {
                // Implicit dependencies are expanded further instead of being added, so only
                // non-implicit leaves, or implicit sources with nothing behind them, end up in
                // definingObjs.
                if(src instanceof IImplicitGeomSrc) {
                    if(closed.add(src))
                        open.addLast((IImplicitGeomSrc)src);
                }
                else
                    definingObjs.add(src);
            }

            tempList.clear();
        }

        if(definingObjs.isEmpty())
            return baseObjs;

        // Everything already reachable from the given objects, including members of selected
        // groups, so a source inside a selected group is not added a second time.
        Set<IPyroGeomSrc> allSrcs = new IdentityHashSet<>(Hierarchy.flatten(baseObjs, IPyroGeomSrc.class));
        Collection<IPyroGeomSrc> missing = theUtil.filter(definingObjs, (src)->!allSrcs.contains(src));
        if(missing.isEmpty())
            return baseObjs;

        // A new list is built, so the caller's collection is never changed. The missing sources
        // are appended after the original objects in discovery order.
        List<IPyroObject> tobjs = new ArrayList<>(baseObjs);
        tobjs.addAll(missing);
        return tobjs;
    }

    private static class TransformAction extends guiAction {
        private static final long serialVersionUID = 5352086256413199064L;
        private final BiFunction<PyroMod,Collection<IPyroObject>,TransformDialog> d_dlgProducer;

        public TransformAction(String title, String desc, BiFunction<PyroMod,Collection<IPyroObject>,TransformDialog> dlgProducer) {
            super(title);
            putValue(SHORT_DESCRIPTION, desc);
            d_dlgProducer = dlgProducer;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex)Application.getApp();
            // Dependencies of implicit geometry are added to the selection, so the dialog moves
            // the objects that define an implicit shape along with the shape.
            PyroMod pyMod = pySim.getMediator();
            Collection<IPyroObject> sel = getSelectedGeom(pyMod);
            Collection<IPyroObject> objs = getTransformObjs(pySim, pyMod, sel);
            TransformDialog dlg = d_dlgProducer.apply(pyMod, objs);
            dlg.doModal();
        }
    }

    private static class TranslateAction extends TransformAction {
        private static final long serialVersionUID = 7738165452601928234L;

        public TranslateAction() {
            super(intl("Copy/Move") + "...", intl("Copy or move an obstruction"), (pyMod,objs)->new TranslateDialog(pyMod, objs));
        }
    }

    private static class MirrorAction extends TransformAction {
        private static final long serialVersionUID = -462716911275992089L;

        public MirrorAction() {
            super(intl("Mirror") + "...", intl("Mirror"), (pyMod,objs)->new MirrorDialog(pyMod, objs));
        }
    }

    private static class ScaleAction extends TransformAction {
        private static final long serialVersionUID = -3336637975398614805L;

        public ScaleAction() {
            super(intl("Scale") + "...", intl("Scale"), (pyMod,objs)->new ScaleDialog(pyMod, objs));
        }
    }

    private static class RotateAction extends TransformAction {
        private static final long serialVersionUID = -5606456857221272593L;

        public RotateAction() {
            super(intl("Rotate") + "...", intl("Rotate"), (pyMod,objs)->new RotateDialog(pyMod, objs));
        }
    }

    private static class ControlsAction extends guiAction {
        private static final long serialVersionUID = -1353840320433837535L;
        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");

        public ControlsAction() {
            super(intl("Edit Activation Controls..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A null argument opens the controls dialog with nothing pre-selected.
            Actions.editControls(null);
        }
    }

    public static void editControls(ControlBridge init) {
        ControlDlg dlg = new ControlDlg(EltaBex.getApp().getMainFrame());
        dlg.init(EltaBex.getApp().getMediator().getControls(), init);
        dlg.doModal();
    }
}
