/*
 * Lets the user rename a model tree node in place. The editor starts with the same display name
 * and icon that the renderer shows. Editing begins only when exactly one node is selected and that
 * node's entry point allows renaming.
 */
package eltabex.treeview;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

import eltabex.PyroMod;

/**
 * Renames a tree node in place: it edits the node's name rather than its
 * toString, and only when the node's entry point allows renaming.
 */
public class PyroTreeCellEditor extends DefaultTreeCellEditor {
    private final PyroMod d_mediator;

    public PyroTreeCellEditor(PyroMod mediator, PyroTreeView tree, PyroTreeCellRenderer renderer) {
        super(tree, renderer);
        d_mediator = mediator;
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
            boolean leaf, int row) {
        // The display name is passed in place of the node itself, so the text field starts with
        // the text the tree shows rather than the node's toString.
        Component c = super.getTreeCellEditorComponent(tree, PyroTreeCellRenderer.getDisplayName(d_mediator, value),
                isSelected, expanded, leaf, row);
        editingIcon = PyroTreeCellRenderer.getIcon(d_mediator, value);
        return c;
    }

    @Override
    public boolean isCellEditable(EventObject evt) {
        // With no node or several nodes selected there is no single node to rename, so editing is
        // refused.
        if (tree.getSelectionCount() != 1)
            return false;
        Object sel = tree.getSelectionPath().getLastPathComponent();
        // The superclass's own conditions on the event are checked first; the shown base entry
        // point's canRename then refuses unnamed objects and root categories.
        return super.isCellEditable(evt) && TVEntryPoints.ep(sel).canRename(d_mediator, sel);
    }
}
