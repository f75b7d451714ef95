package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.Floor;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * Shows whether a floor has a background image, with buttons to edit the
 * image (through the model view's image dialog) and to remove it. Used as the
 * floors table's cell renderer and editor.
 */
public class FloorBGImageEditor extends guiPanel {
    private static final long serialVersionUID = -7356090411233101327L;

    /**
     * Edits the background image of a floor. It is reference counted: each holder (ManageFloorsDlg)
     * acquires it while it uses it and releases it when done; the model view's implementation is
     * a DisposableObject that frees its graphics resources on the last release.
     */
    public interface EditBGImageAction {
        /** @return whether the floor's image was changed */
        boolean editFloor(Floor f);

        /** Takes a reference. */
        default void acquire() {
        }

        /** Gives a reference back. */
        default void release() {
        }
    }

    /**
     * May be null; the edit button then does nothing.
     */
    private final EditBGImageAction d_action;
    private final guiLabel d_label = new guiLabel();
    private final JButton d_editBtn = new JButton("...");
    private final JButton d_deleteBtn = new JButton("X");
    private final List<ActionListener> d_editedListeners = new ArrayList<>();
    private final List<ActionListener> d_deletedListeners = new ArrayList<>();
    /**
     * May be null. Both buttons then do nothing, the label reads None, and delete is disabled.
     */
    private Floor d_floor;

    public FloorBGImageEditor(Floor floor, EditBGImageAction action) {
        super(new BorderLayout());
        d_action = action;
        d_editBtn.setToolTipText(Intl.intl("Edit Background Image"));
        d_deleteBtn.setToolTipText(Intl.intl("Remove Background Image"));
        d_editBtn.addActionListener(e -> {
            // Listeners hear of an edit only when the action reports that the image changed.
            if (d_floor != null && d_action != null && d_action.editFloor(d_floor)) {
                updateLabel();
                fire(d_editedListeners);
            }
        });
        d_deleteBtn.addActionListener(e -> {
            // Acts only when there is an image, so no event fires for a floor without one.
            if (d_floor != null && d_floor.getBgImage() != null) {
                d_floor.setBgImage(null);
                updateLabel();
                fire(d_deletedListeners);
            }
        });
        guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        // Transparent, so the editor's own background shows behind the buttons.
        btns.setOpaque(false);
        btns.add(d_editBtn);
        btns.add(d_deleteBtn);
        add(d_label, BorderLayout.CENTER);
        add(btns, BorderLayout.EAST);
        // Sets the label and the delete button's state for the first floor.
        setEditingFloor(floor);
    }

    private void fire(List<ActionListener> listeners) {
        ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        // Iterates over a copy, so a listener may add listeners while the event is being fired.
        for (ActionListener l : new ArrayList<>(listeners))
            l.actionPerformed(evt);
    }

    private void updateLabel() {
        d_label.setText(d_floor != null && d_floor.getBgImage() != null ? Intl.intl("Image") : Intl.intl("None"));
        // Delete is enabled only when there is an image to remove.
        d_deleteBtn.setEnabled(d_floor != null && d_floor.getBgImage() != null);
    }

    public void setEditingFloor(Floor floor) {
        // One editor can be pointed at floor after floor; each call refreshes the label and the
        // buttons.
        d_floor = floor;
        updateLabel();
    }

    public Floor getEditingFloor() { return d_floor; }

    public JButton getEditButton() { return d_editBtn; }

    public JButton getDeleteButton() { return d_deleteBtn; }

    public void addFloorEditedListener(ActionListener l) { d_editedListeners.add(l); }

    public void addFloorDeletedListener(ActionListener l) { d_deletedListeners.add(l); }
}
