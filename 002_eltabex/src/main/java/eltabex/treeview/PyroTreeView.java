/*
 * Shows the mediator's objects in a Swing tree and keeps its expansion and scrolling in step with
 * the mediator's event batches. It also turns mouse and key input into selection, rename,
 * default-action and context-menu calls. The constructor wires the model, renderer, editor,
 * selection handler and two helpers (an expansion helper and a selection scroller), then registers
 * the view as an observer. Each event batch flows through update: the selection handler's
 * preUpdate, then the model and the expansion helper while the handler is locked, and finally the
 * handler's own update. Toolbar buttons share lazily created actions that expand, collapse, or
 * toggle automatic expansion and scrolling, which stay off until the auto-expand button is first
 * requested.
 */
package eltabex.treeview;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.AbstractAction;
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

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;

import melvotra.gui.AbstractDnDTree;
import melvotra.gui.BooleanAction;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.IDnDTreeModel;
import melvotra.gui.guiAction;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

/**
 * Serves as its own context-menu model and event observer; d_model is the same PyroTreeModel
 * instance handed to the superclass, cast back from getModel().
 */
public class PyroTreeView extends AbstractDnDTree implements ContextMenuModel,IEventObserver {
    private static final long serialVersionUID = 7688413797899563539L;
    private final PyroMod d_mediator;
    private final PyroTreeModel d_model;
    private final PyroTreeSelectionHandler d_selectionHandler;
    private final FriendlyExpansionHack d_expansionHack;
    private final SelectionScroller d_selScroll;
    /**
     * The three actions are created on first request by the button getters, so every button from
     * one getter shares one action instance.
     */
    private AutoExpandAction d_autoExpandAction;
    private CollapseAllAction d_collapseAllAction;
    private ExpandAllAction d_expandAllAction;
    
    public PyroTreeView(final PyroMod mediator) {
        super(new PyroTreeModel(mediator));
        d_model = (PyroTreeModel) getModel();
        d_mediator = mediator;

        // Selecting a path does not expand its ancestors here; expansion on selection is left to
        // FriendlyExpansionHack, and only while tracking is enabled.
        setExpandsSelectedPaths(false);
        setRootVisible(false);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setLargeModel(true);
        setSelectNodeOnCollapse(false);
        setCellRenderer(new PyroTreeCellRenderer(this,d_mediator));
        // A click count of 0 stops double-clicks from toggling expansion, leaving the double-click
        // to MouseEditListener's default action.
        setToggleClickCount(0);
        setEditable(true);
        // The cast relies on setCellRenderer above having installed a PyroTreeCellRenderer, which
        // the editor reuses.
        setCellEditor(new PyroTreeCellEditor(d_mediator,this, 
                (PyroTreeCellRenderer) getCellRenderer()));
        
        // The handler gets the tree's own selection model and the tree model, and is driven only
        // through the lock, preUpdate and update calls in update below.
        d_selectionHandler = new PyroTreeSelectionHandler(d_mediator, 
                getSelectionModel(), (PyroTreeModel)getModel());
        
        d_expansionHack = new FriendlyExpansionHack(this,d_mediator);
        d_selScroll = new SelectionScroller(this,d_model);
        

        addMouseListener(new MouseEditListener());
        addMouseListener(new SelectionRemovalListener());
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),
                "EditNode");
        // Enter is bound in the focused-component input map, so it edits only while the tree has
        // focus.
        getActionMap().put("EditNode",Actions.getEditNodeAction());

        // F2 uses WHEN_IN_FOCUSED_WINDOW, so rename fires whenever any component in the tree's
        // window has focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F2,0),"Rename");
        
        getActionMap().put("Rename", new guiAction("") {
            private static final long serialVersionUID = -5343334185151088404L;
    
            @Override
            public void actionPerformed(ActionEvent e) {
                // The rename action is looked up at key time, so it follows the current selection
                // and does nothing unless exactly one renameable node is selected.
                Action renameAction = getRenameAction();
                if(renameAction != null) {
                    renameAction.actionPerformed(e);
                }
                
            }
                
        });
        
        addMouseListener(new ContextMenuListener(this));
        expandRootNodes();
        // Mapping these accelerator strokes to an action key with no entry in the action map
        // removes the tree's default bindings for them, so the tree does not handle copy, paste
        // and cut itself.
        getInputMap().put((KeyStroke)Actions.getCopyAction().getValue("AcceleratorKey"), "none");
        getInputMap().put((KeyStroke)Actions.getPasteAction().getValue("AcceleratorKey"), "none");
        getInputMap().put((KeyStroke)Actions.getCutAction().getValue("AcceleratorKey"),"none");
        // JTree shows renderer tooltips only once it is registered with the shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this);
        // Registered last, so events only arrive after every field above has been set.
        d_mediator.getEvents().addObserver(this);
    }
    
    @Override
    public JPopupMenu getContextMenu(MouseEvent e) {
        // A disabled tree shows no menu.
        if (!isEnabled()) {
            return null;
        }

        TreePath clickPath = getPathForLocation(e.getX(), e.getY());
        // Clicking empty space clears the selection and shows no menu.
        if (clickPath == null) {
            clearSelection();
            return null;
        } else if (!isPathSelected(clickPath)) {
            // Right-clicking an unselected node makes it the only selection, while right-clicking
            // a node already in a multi-selection keeps the whole selection for the menu.
            setSelectionPath(clickPath);
        } 
        
        // The menu is built from the last component (the tree object) of each selected path.
        Set selSet = new LinkedIdentityHashSet();
        TreePath[] selPaths = getSelectionModel().getSelectionPaths();
        for(int i=0;i<selPaths.length;i++) {
            selSet.add(selPaths[i].getLastPathComponent());
        }
        
        return Actions.getContextMenu(selSet);
    }

    /** This class will expand nodes affected by changes to selection. */
    private class FriendlyExpansionHack {
        private final PyroTreeView d_ptv;
        /**
         * Off until AutoExpandAction's constructor turns it on.
         */
        private boolean d_enableAutoExpand;
        public FriendlyExpansionHack(PyroTreeView ptv,PyroMod mediator) {
            d_ptv = ptv;
            d_enableAutoExpand = false;
        }
        
        public void setEnableSelectionTracking(boolean enabled) {
            d_enableAutoExpand = enabled;
        }
        
        public boolean isEnabledSelectionTracking() {
            return d_enableAutoExpand;
        }
        /**
         * A model-changed event rebuilds the tree and returns at once, skipping the auto-expansion
         * passes; otherwise, when tracking is on, parents are collected first and expanded
         * afterwards.
         */
        public void update(Events events) {
            PyroTreeModel model = (PyroTreeModel) d_ptv.getModel();

            // Refresh the whole tree and expand root nodes if the model has changed
            if(events.getEvents(PyroMod.class).hasChangedObjs(
                    PyroMod.EVT_MODEL_CHANGED)) {
                TreePath rootPath = model.pathForObject(model.getRoot());
                // A structure change from the root discards JTree's expansion state, so the
                // top-level nodes are re-expanded straight after.
                model.fireTreeStructureChanged(new TreeModelEvent(this,rootPath));
                expandRootNodes();
                return;
            } 
            
            if(d_enableAutoExpand) {
                // Make a list of objects to expand 
                Set<Object> toExpand = new LinkedIdentityHashSet<Object>();
                
                // objects added in this update; parents among them are not expanded
                Set<Object> allAdded = events.getEvents(Object.class,PyroMod.class).getAddedObjs();
    
                for(EventChannel channel : events.getAffectedChannels(Object.class,PyroMod.class)) {
                    // Channels whose object type has no entry point are skipped.
                    TVEntryPoint ep = TVEntryPoints.ep(channel.getObjectType());
                    if(ep == null)
                        continue;
                    // Add any parent of anything selected or added to set of nodes to expand
                    for(Object o : channel.getAddedObjs()) {
                    	Object parent = ep.getTreeviewParent(d_mediator,o);
                        // For example, if a folder and a child inside it are added in the same
                        // batch, the folder is in allAdded and is not expanded, while an existing
                        // parent of a newly added object is expanded.
                        if(parent != null && !allAdded.contains(parent))
                            toExpand.add(parent);
                    }
    
                    EltaBexSelectionModel selModel = d_mediator.getSelectionModel();
                    Set<Object> changed = channel.getChangedObjs(PyroMod.EVT_SEL);
                    // Only objects that became selected count; their parent is expanded unless the
                    // parent itself is selected.
                    for(Object obj : changed) {
                        if(selModel.isSelected(obj)) {
                            Object parent = ep.getTreeviewParent(d_mediator,obj);
                            if (!selModel.isSelected(parent)) {
                                toExpand.add(parent);
                            }
                        }
                    }
                }
    
                // Expand the paths we determined in the first pass
                for(Object obj : toExpand) {
                    // Objects with no path in the model are skipped.
                    TreePath path = d_model.pathForObject(obj);
                    if (path != null) {
                        d_ptv.expandPath(path);
                    }
                }

            } 
        }
    }

    /**
     * Expands the root's children, walking rows from last to first.
     */
    private void expandRootNodes() {
    
        Object root = getModel().getRoot();
    	int m=0;
        // Expanding row m inserts child rows after it, so walking backwards keeps lower row
        // numbers pointing at top-level nodes; with A, B and C at rows 0 to 2, expanding C first
        // leaves A and B at rows 0 and 1.
        for(m=getModel().getChildCount(root)-1;
        m>=0;m--) {
            expandRow(m);
        }
        
    }

    /**
     * Scrolls to the new lead path when the selection grows, while enabled and while no drag is
     * running, so it does not fight a drag.
     */
    private static class SelectionScroller implements TreeSelectionListener {
        private final JTree d_tree;
        private final IDnDTreeModel d_model;
        private boolean d_enabled;
        
        public SelectionScroller(JTree tree,IDnDTreeModel model) {
            d_tree = tree;
            d_model = model;
            // Registers itself as a listener, so constructing it is enough to attach it.
            d_tree.addTreeSelectionListener(this);
            d_enabled = false;
        }
        
        public void setEnabled(boolean enabled) {
            d_enabled = enabled;
        }
        
        public boolean isEnabled() {
            return d_enabled;
        }
        
        public void valueChanged(TreeSelectionEvent e) {
            // isAddedPath() reports whether the event's first path was added.
            if(d_enabled && e.isAddedPath() && !d_model.isDragging()) {
                d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
            }
        }
    }

    private class SelectionRemovalListener extends MouseAdapter {
        public void mouseClicked(MouseEvent evt) {
            // A null result clears the mediator selection; when v2 is false, a plain left click
            // with neither Ctrl nor Shift makes the clicked node the only mediator selection.
            Pair<TreePath,Boolean> path = getExtendedPathForLocationEx(evt.getX(), evt.getY());
            if(path == null) {
                d_mediator.getSelectionModel().clearSelection();
            } else if (!path.v2.booleanValue()) { 
                if((evt.getButton() == MouseEvent.BUTTON1) &&
                    !evt.isControlDown() && !evt.isShiftDown()) {
                    
                    d_mediator.pauseUpdates();
                    // Clearing must come before the select, or the new node would be cleared as
                    // well.
                    d_mediator.getSelectionModel().clearSelection();
                    d_mediator.getSelectionModel().select(path.v1.getLastPathComponent());
                    d_mediator.resumeUpdates();
                }
            }
        }
    }

    private class MouseEditListener extends MouseAdapter {
        public void mouseClicked(MouseEvent evt) {
            TreePath clickPath = getPathForLocation(evt.getX(),evt.getY());
            // Only a left double-click on a node that is already selected runs the default action;
            // by the second click, the first click has usually made the node selected.
            if(clickPath != null && getSelectionModel().isPathSelected(clickPath)) {
                Rectangle pathBounds = getPathBounds(clickPath);
                
                if(pathBounds.contains(evt.getPoint())) {
                    if((evt.getButton() == MouseEvent.BUTTON1) && (evt.getClickCount() == 2)) {
                        ActionEvent e = new ActionEvent(evt.getSource(),evt.getID(),evt.paramString());
                        guiAction defAction = Actions.getDefaultAction(d_mediator);
                        if(defAction != null) {
                            defAction.actionPerformed(e);
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Proceeds only when lock() returns true. The handler is released for preUpdate, then locked
     * again while the model takes in the events and the expansion helper reacts, and released
     * before its own update. The model must hold the new structure before paths are expanded, and
     * the handler's final update then sees the updated, expanded tree.
     */
    public void update(Events events) {
        if(d_selectionHandler.lock()) {
            d_selectionHandler.unlock();
    
            // The selection handler is pre-updated before the tree model.
            d_selectionHandler.preUpdate(events);
            d_selectionHandler.lock();
            
            // suck up model changes
            d_model.update(events);
    
            // expand nodes as needed
            d_expansionHack.update(events);
            d_selectionHandler.unlock();
            d_selectionHandler.update(events);
        }
    }
    
    /**
     * Returns null unless exactly one path is selected, or when that node cannot be renamed.
     */
    public Action getRenameAction() {
        if(getSelectionCount() == 1)
            return getRenameAction(getSelectionPath());
        else
            return null;
    }
    
    public Action getRenameAction(TreePath tp) {
        TVEntryPoint ep = TVEntryPoints.ep(tp.getLastPathComponent());
        if(ep.canRename(d_mediator,tp.getLastPathComponent()))
            return new BeginRenameAction(tp);
        else
            return null;
    }
    
    private class BeginRenameAction extends guiAction {
        private static final long serialVersionUID = 1435889790484787750L;
        private TreePath d_tp;
        
        private BeginRenameAction(TreePath tp) {
            super(Intl.intl("Rename"));
            d_tp = tp;
        }
        
        public void actionPerformed(ActionEvent evt) {
            // Starts in-place editing through the cell editor installed in the constructor.
            startEditingAtPath(d_tp);
        }
    }

    /**
     * Orders ancestors before descendants when forward is true and descendants before ancestors
     * when false; unrelated paths compare as 0.
     */
    private class DescendentComp implements Comparator<TreePath> {
        private final boolean d_forward;
        
        public DescendentComp() {
            this(true);
        }
        
        public DescendentComp(boolean forward) {
            d_forward = forward;
        }
        
        public int compare(TreePath o1, TreePath o2) {
            if(o1.equals(o2)) {
                return 0;
            }
            
            int pos = d_forward ? 1 : -1;
            
            // o2.isDescendant(o1) means o1 lies under o2, so with forward true o1 sorts after o2.
            if(o2.isDescendant(o1)) {
                return pos;
            } else if(o1.isDescendant(o2)) {
                return -pos;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * False when the model reports no parent; otherwise true only if that parent is in the
     * mediator's selection.
     */
    private boolean objectsParentIsSelected(Object obj) {
        obj = ((PyroTreeModel)getModel()).parentForObject(obj);
        if(obj != null) {
            return d_mediator.getSelectionModel().isSelected(obj);
        } else {
            return false;
        }
    }

    /**
     * The first call creates the action, whose constructor switches on selection tracking and
     * scrolling; each call returns a new button sharing that action.
     */
    public JToggleButton getAutoExpandButton() {
        if (d_autoExpandAction == null) {
            d_autoExpandAction = new AutoExpandAction(this);
        }
        
        return PyroGuiUtil.createToolbarToggleButton(d_autoExpandAction);
    }

    public JButton getCollapseAllButton() {
        if (d_collapseAllAction == null) {
            d_collapseAllAction = new CollapseAllAction();
        } 
        
        return PyroGuiUtil.createToolbarButton(d_collapseAllAction);
    }

    
    public JButton getExpandAllButton() {
        if (d_expandAllAction == null) {
            d_expandAllAction = new ExpandAllAction();
        } 
        return PyroGuiUtil.createToolbarButton(d_expandAllAction);
    }

    public int getMaxExpandedLevel() {
        int maxExpandedLevel = 0;
        // Path counts include the hidden root, so an expanded root alone gives 1, and an expanded
        // top-level node gives 2.
        Enumeration<TreePath> expandedDescendents = getExpandedDescendants(d_model.pathForObject(d_mediator));
        while(expandedDescendents.hasMoreElements()) {
            TreePath path = expandedDescendents.nextElement();
            int level = path.getPathCount();
            if (level > maxExpandedLevel) {
                maxExpandedLevel = level;
            } 
        }
        return maxExpandedLevel;
    }

    private class CollapseAllAction extends AbstractAction {
        private static final long serialVersionUID = -8659650226613495788L;
        
        public CollapseAllAction() {
            super(Intl.intl("Collapse"),
                    ((BasicTreeUI)getUI()).getExpandedIcon());
        }
        
        public void actionPerformed(ActionEvent e) {
            collapseAll(d_mediator, getMinCollapse());
        } 
        
        private int getMinCollapse() {
            int maxExpandedLevel = getMaxExpandedLevel();
            // If something below the top level is expanded (level 3 or more), only paths with
            // count 3 or more are collapsed and top-level nodes stay open; the next click, now at
            // level 2, collapses top-level nodes as well.
            return maxExpandedLevel > 2 ? 3 : 2;
        }
    }

    private class ExpandAllAction extends AbstractAction {
        private static final long serialVersionUID = -1711911466070010077L;
        
        public ExpandAllAction() {
            super(Intl.intl("Expand"),
                    ((BasicTreeUI)getUI()).getCollapsedIcon());
        }
        
        public void actionPerformed(ActionEvent e) {
            expandAll(d_mediator, getMaxExpand()); 
        }
        
        private int getMaxExpand() {
            int maxExpandedLevel = getMaxExpandedLevel();
            // When at most the root is expanded (level below 2), only the root and top-level nodes
            // are opened (path count up to 2); otherwise everything is expanded.
            return maxExpandedLevel < 2 ? 2 :  Integer.MAX_VALUE; 
        }
    }

    private static class AutoExpandAction extends BooleanAction {
        private static final long serialVersionUID = -4692230488579176836L;
        private PyroTreeView d_tv;
        
        public static final Icon ICON = PyroGuiUtil.loadTeciIcon("Refresh16.gif");
        
        public AutoExpandAction(PyroTreeView tv) {
            // The initial state true matches the constructor switching both helpers on.
            super(Intl.intl("Auto Expand Selection"),true, ICON);
            d_tv = tv;
            d_tv.d_expansionHack.setEnableSelectionTracking(true);
            d_tv.d_selScroll.setEnabled(true);
        }
        
        public void actionPerformed(ActionEvent evt) {
            boolean newState = !d_tv.d_expansionHack.isEnabledSelectionTracking();
            d_tv.d_expansionHack.setEnableSelectionTracking(newState);
            d_tv.d_selScroll.setEnabled(newState);
            // When tracking is switched back on, each selected object is scrolled to in turn, and
            // scrollPathToVisible also expands its ancestors, so the last one iterated ends up in
            // view.
            if (newState ) {
                PyroMod md = d_tv.d_mediator;
                EltaBexSelectionModel sel = md.getSelectionModel(); 
                Set<?> selObjs = sel.getSelection();
                for (Object o : selObjs) {
                    TreePath path = d_tv.d_model.pathForObject(o);
                    if(path != null) {
                        d_tv.scrollPathToVisible(path);
                    }
                }
            }
        }
    }
    
    public void collapseAll(Object obj) {
        collapseAll(obj,2);
    }
    
    
    /**
     * Works depth-first and collapses children before their parent. Leaves and the mediator itself
     * are never collapsed, nor are paths shorter than minLevel; with the default of 2, every
     * expandable node except the root is collapsed.
     */
    public void collapseAll(Object obj,int minLevel) {
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        if(ep == null)
            return;
        
        Collection<?> children = ep.getTreeviewChildren(d_mediator,obj);
        if(!children.isEmpty()) {
            for(Object child: children) {
                collapseAll(child, minLevel);
            }
            if (obj != d_mediator) {
                TreePath path = d_model.pathForObject(obj);
                if (path != null && path.getPathCount() >= minLevel) {
                    collapsePath(path);
                }
            }
        }
    }
    
    public void expandAll(Object obj) {
        expandAll(obj,Integer.MAX_VALUE);
    }
    
    /**
     * Works top-down: a node is expanded before its children, and descent stops at a node whose
     * path is missing or longer than maxLevel. With maxLevel 2, the root (count 1) and top-level
     * nodes (count 2) are expanded, and grandchildren (count 3) are left alone.
     */
    public void expandAll(Object obj, int maxLevel) {
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        if(ep == null)
            return;
        
        Collection<?> children = ep.getTreeviewChildren(d_mediator,obj);
        if(!children.isEmpty()) {
            TreePath path = d_model.pathForObject(obj);
            if (path != null && path.getPathCount() <= maxLevel) {
                expandPath(path);
                for(Object child: children) {
                    expandAll(child, maxLevel);
                }
            }
        }
        
    }

}
