/*
 * Shows a MerlinData object hierarchy as a Swing tree and keeps the tree's expansion, scrolling
 * and selection in step with the data's event stream. The constructor wires a Model, renderer,
 * editor, SelectionHandler, FriendlyExpansionHack and SelectionScroller onto the JTree, then
 * subscribes to the data's events. On each event batch, update acts only if the selection
 * handler's lock is obtained: the model and the expansion helper react first, and the selection
 * handler reacts after unlocking. Toolbar actions are built lazily on first request and shared by
 * every button made from them. Mouse listeners clear the selection on empty clicks, run the first
 * enabled double-click hook and supply the context menu.
 */
package merlin.treeview;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.ShowView;
import merlin.actions.UIHook;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.importgeom.Import;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.gui.guiUtil;
import merlin.treeview.actions.BeginRename;

import melvotra.gui.AbstractDnDTree;
import melvotra.gui.BooleanAction;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

public class TreeView extends AbstractDnDTree implements ContextMenuModel, IEventObserver {

    // data
    private MerlinData d_data;
    private final Model d_model;

    // event handling
    private final SelectionHandler d_selectionHandler;

    // support stuff
    private final FriendlyExpansionHack d_expansionHack;
    /**
     * Scrolls each newly selected node into view, but only while enabled; it starts disabled and
     * is switched together with auto-expand.
     */
    private final SelectionScroller d_selScroll;

    // generated user actions
    private AutoExpandAction d_autoExpandAction;
    /**
     * Built on the first getCollapseAllButton call, so every button returned afterwards shares
     * this one action.
     */
    private Action d_collapseAllAction;
    private Action d_expandAllAction;

    public TreeView(MerlinData md) {
        // construct with the TreeModel
        super(new Model(md));
        d_data = md;
        // The tree model is the Model handed to the superclass, read back here so the field and
        // the JTree share one instance.
        d_model = (Model) getModel();

        // for javax.swing.tooltip
        ToolTipManager.sharedInstance().registerComponent(this);

        // set up JTree params
        setExpandsSelectedPaths(false);
        // With the root hidden and root handles shown, the data's direct children appear as
        // top-level nodes that still have expand handles.
        setRootVisible(false);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setLargeModel(true);
        // When a collapse hides the selected descendant, the selection stays where it is instead
        // of moving to the collapsed node.
        setSelectNodeOnCollapse(false);

        setCellRenderer(new CellRenderer(d_data));
        // A count of 0 stops double-clicks from toggling expansion, which leaves double-click to
        // MouseEditListener.
        setToggleClickCount(0);
        setEditable(true);
        // The editor is given the CellRenderer set two lines above, read back through
        // getCellRenderer.
        setCellEditor(new CellEditor(d_data, this, (CellRenderer) getCellRenderer()));
        d_selectionHandler = new SelectionHandler(d_data, getSelectionModel(), (Model) getModel());

        // support stuff
        d_expansionHack = new FriendlyExpansionHack(this, d_data);
        d_selScroll = new SelectionScroller(this, d_model);

        // register the default behavior when clicked on
        addMouseListener(new MouseEditListener());
        addMouseListener(new SelectionRemovalListener());
        addMouseListener(new ContextMenuListener(this));

        // expand the floors node
        expandRootNode(md.floors);

        // set up accelerators for UIHooks
        // XXX would be really awsome to search through all UI hooks and automaticaly add accelerators
        getInputMap().put((KeyStroke) Copy.UI_HOOK.getValue(Action.ACCELERATOR_KEY), Copy.UI_HOOK);
        // Only Copy and Paste get key bindings; each keystroke comes from that hook's
        // ACCELERATOR_KEY value.
        getInputMap().put((KeyStroke) Paste.UI_HOOK.getValue(Action.ACCELERATOR_KEY), Paste.UI_HOOK);

        // Subscribing is the last wiring step, after every helper that update uses has been
        // assigned.
        d_data.getEvents().addObserver(this);

        setMinimumSize(new Dimension(200, 200));
    }

    //======== METHODS ========

    public void showCurrentSelection() {
        // Objects the model gives no path for are skipped; with several selected objects, the last
        // one scrolled decides where the viewport ends up.
        MerlinSelectionModel sel = d_data.selection;
        Set<Object> selObjs = sel.getSelected(Object.class);
        for (Object o : selObjs) {
            TreePath path = d_model.getPath(o);
            if (path != null) {
                scrollPathToVisible(path);
            }
        }
    }

    public JToggleButton getAutoExpandButton() {
        if (d_autoExpandAction == null) {
            d_autoExpandAction = new AutoExpandAction(this);
        }
        // A new button is made on each call, but all of them share the one action, which holds the
        // toggle state.
        return guiUtil.createToolbarToggleButton(d_autoExpandAction);
    }

    public JButton getCollapseAllButton() {
        if (d_collapseAllAction == null) {
            // The collapse button shows the UI's icon for an expanded node, and the expand button
            // below shows the collapsed-node icon.
            d_collapseAllAction = new UIHook(new CollapseAllAction(),
                    Intl.intl("Collapse All"),
                    ((BasicTreeUI) getUI()).getExpandedIcon(),
                    32);
        }
        return guiUtil.createToolbarButton(d_collapseAllAction);
    }

    public JButton getExpandAllButton() {
        if (d_expandAllAction == null) {
            d_expandAllAction = new UIHook(new ExpandAllAction(),
                    Intl.intl("Expand All"),
                    ((BasicTreeUI) getUI()).getCollapsedIcon(),
                    32);
        }
        return guiUtil.createToolbarButton(d_expandAllAction);
    }

    private class CollapseAllAction extends AMerlinOp {

        @Override
        public void run(MerlinApp app, final MerlinData md) {
            // The walk starts at this view's own data object, run through md.ui.
            md.ui(() -> collapseAll(d_data));
        }
    }

    private class ExpandAllAction extends AMerlinOp {

        @Override
        public void run(MerlinApp app, final MerlinData md) {
            md.ui(() -> expandAll(d_data));
        }
    }

    /**
     * Building this action switches off both selection tracking and selection scrolling, so the
     * toggle's initial false state matches its helpers.
     */
    private static class AutoExpandAction extends BooleanAction {

        private TreeView d_tv;
        public static final Icon ICON =
                UIHook.loadIcon("melvotra/gui/graphics/Refresh16.gif");

        public AutoExpandAction(TreeView tv) {
            super(Intl.intl("Auto Expand Selection"), false, ICON);
            d_tv = tv;
            // turn off auto expand on startup
            d_tv.d_expansionHack.setEnableSelectionTracking(false);
            d_tv.d_selScroll.setEnabled(false);
        }

        @Override
        protected void stateChanged() {

            // toggle the tracking state through a Merlin operation
            AMerlinOp op = new AMerlinOp() {

                @Override
                public void run(MerlinApp app, MerlinData md) {
                    // The new state comes from negating the expansion helper's flag, not from the
                    // action, so the helper and the scroller always flip together.
                    boolean newState = !d_tv.d_expansionHack.isEnabledSelectionTracking();
                    d_tv.d_expansionHack.setEnableSelectionTracking(newState);
                    d_tv.d_selScroll.setEnabled(newState);

                    // if enabling, scroll to current selection
                    if (newState) {
                        MerlinSelectionModel sel = md.selection;
                        // Enabling also scrolls to the children of selected objects, unlike
                        // showCurrentSelection, which uses only the selected objects themselves.
                        Set<Object> selObjs = sel.getSelectedWithChildren(Object.class);
                        for (Object o : selObjs) {
                            TreePath path = d_tv.d_model.getPath(o);
                            if (path != null) {
                                d_tv.scrollPathToVisible(path);
                            }
                        }
                    }
                }
            };
            // The toggle is run as a Merlin operation and logged with text formatted from this
            // action.
            UIHook.run(null, UIHook.formatForActionLog(this), op, 1);
        }
    }

    /**
     * Works post-order, collapsing children before their parent, so a later re-expand of the
     * parent shows its children closed. Nodes without children are never collapsed, and the data
     * root is skipped because it is hidden. Example: for floor F holding room R, which has items,
     * R is collapsed first, then F.
     */
    public void collapseAll(IMerlinObj obj) {
        Collection<? extends IMerlinObj> children = obj.getChildren();

        if (!children.isEmpty()) {
            for (IMerlinObj o : children) {
                collapseAll(o);
            }
            if (obj != d_data) {
                TreePath path = d_model.getPath(obj);
                if (path != null) {
                    collapsePath(path);
                }
            }
        }
    }

    /**
     * Works pre-order, expanding each node before its children. Objects without children are left
     * as they are, and any object the model has no path for is passed over while its children are
     * still visited.
     */
    public void expandAll(IMerlinObj obj) {
        Collection<? extends IMerlinObj> children = obj.getChildren();

        if (!children.isEmpty()) {
            TreePath path = d_model.getPath(obj);
            if (path != null) {
                expandPath(path);
            }
            for (IMerlinObj o : children) {
                expandAll(o);
            }
        }
    }

    @Override
    public JPopupMenu getContextMenu(MouseEvent e) {
        // A disabled tree offers no context menu.
        if (!isEnabled()) {
            return null;
        }

        // select the path under the cursor
        TreePath clickPath = getPathForLocation(e.getX(), e.getY());
        // A right-click on empty space clears the selection and shows nothing.
        if (clickPath == null) {
            clearSelection();
            return null;
        }

        // Right-clicking a node that is already selected keeps a multi-selection, so the menu
        // applies to all of it; otherwise the selection becomes only the clicked node.
        if (!isPathSelected(clickPath)) {
            setSelectionPath(clickPath);
        }

        return MerlinApp.getContextMenu();
    }

    //======== SUPPORT STUFF ========

    private boolean contains(Object[] arr, Object o) {
        for (Object oArr : arr) {
            // Matches by identity, not equals.
            if (oArr == o) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands each top-level child of the data except those in exclude, matched by identity.
     */
    private void expandRootNodes(Object... exclude) {
        for (IMerlinObj o : d_data.getChildren()) {
            if (contains(exclude, o)) {
                continue;
            }

            expandRootNode(o);
        }
    }

    private void expandRootNode(IMerlinObj o) {
        TreePath path = d_model.getPath(o);
        if (path != null) {
            expandPath(path);
        }
    }

    // expands and reveals tree nodes in response to model events
    private class FriendlyExpansionHack {

        private final TreeView d_ptv;
        /**
         * When true, the parent of every added object is expanded and changed selections are
         * revealed; when false, only objects whose entry point forces auto-expansion get this.
         */
        private boolean d_enableAutoExpand;
        private MerlinData d_md;

        public FriendlyExpansionHack(TreeView ptv, MerlinData md) {
            d_ptv = ptv;
            d_md = md;
            d_enableAutoExpand = false;
        }

        public void setEnableSelectionTracking(boolean enabled) {
            d_enableAutoExpand = enabled;
        }

        public boolean isEnabledSelectionTracking() {
            return d_enableAutoExpand;
        }

        /**
         * An import, load or reset on any MerlinData channel rebuilds the whole tree from its root
         * and re-expands floors, and all per-object events in the same batch are ignored.
         */
        public void update(Events events) {
            Model model = (Model) d_ptv.getModel();

            // first check model changes
            for (EventChannel ec : events.getAffectedChannels(MerlinData.class)) {
                if (ec.containsChange(Import.MODEL_IMPORTED) || ec.containsChange(MerlinData.MODEL_LOADED) || ec.containsChange(MerlinData.MODEL_RESET)) {
                    // fire change
                    TreePath rootPath = model.getPath(model.getRoot());
                    model.fireTreeStructureChanged(new TreeModelEvent(this, rootPath));

                    // expand tree
                    expandRootNode(d_md.floors);

                    // the model was rebuilt, so skip the object updates
                    return;
                }
            }

            // then check object changes
            IEventRecord<Object> objEvts = events.getEvents(Object.class, MerlinData.class);

            // expand added paths
            SortedSet<TreePath> toExpand = new TreeSet<>(new DescendentComp());
            // Parents go into a TreeSet ordered by DescendentComp, so a parent that gains several
            // children is expanded only once.
            for (Object o : objEvts.getAddedObjs()) {
                TVEntryPoint<Object> ep = Util.getEP(o);
                if (ep == null) {
                    continue; // not in treeview?
                }

                Object parent = ep.getParent(d_data, o);
                if (parent == null) {
                    continue; // can't expand null parent
                }

                TreePath path = d_model.getPath(parent);
                if (path != null && canExpand(o)) {
                    toExpand.add(path);
                }
            }
            for (TreePath path : toExpand) {
                d_ptv.expandPath(path);
            }

            // make sure selected objects are scrolled to visible
            final Object[] scrollEvt = new Object[1];
            // The one-element array limits the changed objects to those carrying a
            // selection-changed event.
            scrollEvt[0] = MerlinData.SELECTION_CHANGED;
            for (Object obj : objEvts.getChangedObjs(scrollEvt)) {
                // Objects deselected by the time this batch is handled are not revealed.
                if (!d_data.selection.isSelected(obj)) {
                    continue;
                }

                if (canExpand(obj)) {
                    // When an object and its parent are both selected, the child is skipped here
                    // and left to the parent's own entry.
                    if (Util.objectsParentIsSelected(d_data, obj)) {
                        continue; // already scrolled to
                    }

                    TreePath path = d_model.getPath(obj);
                    if (path != null) {
                        // makeVisible expands the path's ancestors but does not scroll; scrolling
                        // is left to SelectionScroller when enabled.
                        makeVisible(path);
                    }
                }
            }
        }

        private boolean canExpand(Object o) {
            // Tracking on allows every object; with it off, only an IMerlinObj whose tree entry
            // point forces auto-expansion qualifies.
            return d_enableAutoExpand || (o instanceof IMerlinObj && EntryPointFactory.get((IMerlinObj) o).tvEntryPoint.getForcedAutoexpand(d_data, (IMerlinObj) o));
        }
    }

    private static class SelectionScroller implements TreeSelectionListener {

        private final JTree d_tree;
        private final IDnDTreeModel d_model;
        private boolean d_enable;

        /**
         * The scroller registers itself with the tree on construction, so building it is enough to
         * attach it.
         */
        public SelectionScroller(JTree tree, IDnDTreeModel model) {
            d_tree = tree;
            d_model = model;
            d_tree.addTreeSelectionListener(this);
            d_enable = false;
        }

        public boolean isEnabled() {
            return d_enable;
        }

        public void setEnabled(boolean enable) {
            d_enable = enable;
        }

        public void valueChanged(TreeSelectionEvent e) {
            // Acts only when a path was added, not on removal alone, and never during a drag, then
            // scrolls to the new lead path.
            if (d_enable && e.isAddedPath() && !d_model.isDragging()) {
                d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
            }
        }
    }

    // this intercepts mouse events that click on empty space in TreeView and causes them to clear the
    // selection
    private class SelectionRemovalListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent evt) {
            // When no node is found at the press point, the whole selection is cleared.
            TreePath clickPath = getExtendedPathForLocation(evt.getX(), evt.getY());

            if (clickPath == null) {
                getSelectionModel().clearSelection();
            }
        }
    }

    //======== DOUBLECLICK ACTIONS ========

    private static final List<UIHook> s_doubleClickActions = new ArrayList<>();

    static {
        // EditProps is registered before ShowView, so property editing wins whenever it is
        // enabled.
        registerDoubleclickAction(EditProps.UI_HOOK);
        registerDoubleclickAction(ShowView.CONTEXT_HOOK);
    }

    /**
     * Register an action to run when a selected node is double-clicked. The first enabled
     * registered action is run.
     */
    public static void registerDoubleclickAction(UIHook action) {
        // The list is static and shared by every TreeView; appending means a later hook runs only
        // when every earlier one is disabled.
        s_doubleClickActions.add(action);
    }

    private class MouseEditListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            // Only primary-button double-clicks count.
            if (evt.getButton() != MouseEvent.BUTTON1 || evt.getClickCount() != 2) {
                return;
            }

            TreePath clickPath = getPathForLocation(evt.getX(), evt.getY());

            // The double-click must land inside the bounds of a node that is already selected; the
            // first click of the pair usually selected it.
            if (clickPath != null && getSelectionModel().isPathSelected(clickPath)) {
                Rectangle rect = getPathBounds(clickPath);
                Point point = evt.getPoint();
                if (rect.contains(point)) {
                    // execute the action
                    for (UIHook hook : s_doubleClickActions) {
                        if (!hook.isEnabled()) {
                            continue;
                        }

                        // Only the first enabled hook runs; if none is enabled, the double-click
                        // does nothing.
                        hook.run(evt.getComponent());
                        return;
                    }
                }
            }
        }
    }

    //======== LISTENER IFACE ========

    @Override
    public void update(Events events) {
        // lock
        if (d_selectionHandler.lock()) {
            // fix model changes
            d_model.update(events);

            // fix expansion
            d_expansionHack.update(events);

            // unlock
            d_selectionHandler.unlock();

            // fix selection
            d_selectionHandler.update(events);
        }
    }

    public Action getRenameAction(IMerlinObj obj) {
        // Each call returns a new rename action bound to this tree and the given object.
        return new BeginRename(this, obj);
    }
}
