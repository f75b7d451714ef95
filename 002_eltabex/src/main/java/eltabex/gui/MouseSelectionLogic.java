package eltabex.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;

import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Utility class to process mouse clicks and sort out which objects have 
 * been clicked on and apply the correct selected state.
 */
public class MouseSelectionLogic {

    private final PyroMod   d_mediator ;
    private final Component d_parentComp ;

    public MouseSelectionLogic(PyroMod mediator, Component parentComp) {
        d_mediator   = mediator ;
        d_parentComp = parentComp ;
    }

    public void handleSelectionSingle(MouseEvent event, Collection<Integer> pressedKeys, Object... hits){
        handleSelectionSingle(event, pressedKeys, Arrays.asList(hits));
    }

    /**
     * Only the first selectable hit object is used.
     */
    public void handleSelectionSingle(MouseEvent event, Collection<Integer> pressedKeys, Collection<?> inhits){
        // Stays null when no hit passes the filter; button 1 then clears the selection (unless
        // Ctrl is down) and selects nothing.
        Object hit = null;

        Collection<?> hits = theUtil.filter(inhits, s_selectFilter);
        if (!hits.isEmpty()) {
            hit = hits.iterator().next();
        }

        if (event.getButton() == MouseEvent.BUTTON1){
            // Arrays.asList(null) would hand the click logic a list holding null, so an empty list
            // is passed instead.
            handleSelectionClick(event, pressedKeys, hit == null ? Collections.emptyList() : Arrays.asList(hit));
            // The click has already been applied above, so the edit action runs on the new
            // selection; invokeLater defers it until the current event is done.
            if (event.getClickCount() == 2){
                // open the edit dialog once the event queue has cleared
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Actions.editSelectedNode();
                    }
                    
                });
            } 
        } else if (event.isMetaDown()){
            // Right-clicking an object already selected keeps the whole selection so the popup
            // acts on all of it; any other right-click first resets the selection to the hit.
            if (hit == null || !d_mediator.getSelectionModel().isSelected(hit)){
                // Here hit may be null, giving a one-element list holding null; the null check in
                // handleSelectionClick skips it, so only the clear happens.
                handleSelectionClick(event, pressedKeys, Arrays.asList(hit));
            }
            Set<?> selSet = d_mediator.getSelectionModel().getSelection();
            showPopup(event, selSet);
        }
    }

    public void handleSelectionMultiple(MouseEvent event, Collection<Integer> pressedKeys, Object... hits){
        handleSelectionMultiple(event, pressedKeys, Arrays.asList(hits));
    }

    public void handleSelectionMultiple(MouseEvent event, Collection<Integer> pressedKeys, Collection<?> hits){
        hits = theUtil.filter(hits, s_selectFilter);
        handleSelectionClick(event, pressedKeys, hits);
        if (event.isMetaDown()){
            // Unlike the single case, the popup is built from the filtered hits, not from the
            // resulting selection.
            showPopup(event, hits);
        }
    }

    private void showPopup(MouseEvent event, Collection<?> set){
        JPopupMenu menu = Actions.getContextMenu(set);
        if (menu != null){
            menu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    /**
     * Plain click replaces the selection with the hits; Ctrl toggles each hit; Alt acts on each
     * hit's parent instead of the hit itself.
     */
    private void handleSelectionClick(MouseEvent click, Collection<Integer>pressedKeys, Collection<?> hits){
        final EltaBexSelectionModel selection = d_mediator.getSelectionModel();
        // Identity sets keep insertion order and compare by reference, so distinct objects that
        // are equal still count separately.
        final Set<Object> objsToSelect = new LinkedIdentityHashSet<>();
        final Set<Object> objsToDeselect = new LinkedIdentityHashSet<>();

        for (Object obj : hits) {
            if (click.isAltDown() && (obj instanceof IPyroObject)) {
                obj = ((IPyroObject) obj).getParent();
                assert obj != null && !(obj instanceof PyroMod);
            }

            // Without Ctrl every hit is selected; with Ctrl an already selected hit is deselected.
            boolean select = !click.isControlDown() || !selection.isSelected(obj);

            if (select && obj != null) {
                objsToSelect.add(obj);
            } else if (obj != null) {
                objsToDeselect.add(obj);
            }
        }

        // if we are deselecting a composite, make sure that the containing
        // composite objects are listed for deselection as well.
        // Also make sure sibling objects of the deselect item are selected.
        final Set<IPyroObject> selParents = new LinkedIdentityHashSet<>();
        for (final IPyroObject obj : theUtil.filter(objsToDeselect, IPyroObject.class)) {
            // Walks up only while each ancestor is selected; the first unselected ancestor stops
            // the climb.
            for (IPyroObject parent = obj.getParent(); parent != null && selection.isSelected(parent); parent = parent.getParent()) {
                selParents.add(parent);
            }
        }

        // add all parent composites to the deselect list
        objsToDeselect.addAll(selParents);

        // and select all children of the parent composites not on the deselect list
        for (final IPyroObject obj : selParents) {
            // all children of deselected object should be selected UNLESS they were added to the deselect list
            for (final IPyroObject child : obj.getMembers()) {
                // Keeps the rest of a deselected composite selected: deselecting one member of a
                // selected group turns the group into its other members.
                if (!objsToDeselect.contains(child)) {
                    objsToSelect.add(child);
                }
            }
        }

        // Updates are paused so the clear, deselect and select below are seen as one change;
        // resume must always follow.
        d_mediator.pauseUpdates();

        if (!click.isControlDown()) {
            selection.clearSelection();
        }

        // Deselect runs before select, so an object in both sets ends up selected.
        selection.deselectAll(objsToDeselect);
        selection.selectAll(objsToSelect);

        d_mediator.resumeUpdates();
    }
    
    private static final Predicate<Object> s_selectFilter = new Predicate<Object>() {
        @Override
        public boolean test(Object o) {
            return isSelectable(o);
        }
    };
    
    private static boolean isSelectable(Object o) {
        return o instanceof IPyroObject;
    }
}
