package eltabex.treeview;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * Shows a model tree node with its entry point's icon and its name; disabled
 * objects get the disabled icon and grey text.
 */
public class PyroTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = -3604961938813437427L;

    private final PyroTreeView d_tree;
    private final PyroMod d_mediator;

    public PyroTreeCellRenderer(PyroTreeView tree, PyroMod mediator) {
        d_tree = tree;
        d_mediator = mediator;
    }

    /** @return the text shown for the object */
    public static String getDisplayName(PyroMod domain, Object obj) {
        // The model and its root categories show their kind's name rather than a name of their
        // own.
        if (obj instanceof PyroMod || TVEntryPoints.getRootCategories(domain).contains(obj))
            return TVEntryPoints.ep(obj).getCategoryName();
        if (obj instanceof INamed)
            return ((INamed) obj).getName();
        // String.valueOf gives "null" for a null object instead of throwing.
        return String.valueOf(obj);
    }

    /** Sets the label's text and icon to show the object as the tree does. */
    public static void decorateLabel(PyroMod domain, JLabel lbl, Object obj) {
        lbl.setText(getDisplayName(domain, obj));
        lbl.setIcon(getIcon(domain, obj));
    }

    /** @return the icon of the object, the disabled one for disabled objects */
    public static Icon getIcon(PyroMod domain, Object obj) {
        Icon[] icons = TVEntryPoints.ep(obj).getIcons(domain, obj);
        boolean enabled = !(obj instanceof IPyroObject) || ((IPyroObject) obj).isEnabled();
        // Index 0 is the enabled icon and 1 the disabled one. Objects that are not IPyroObjects
        // count as enabled. Either may be null when the kind has no icon file.
        return icons[enabled ? 0 : 1];
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The empty text is replaced by decorateLabel. super still sets the selection colours and
        // border.
        super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
        decorateLabel(d_mediator, this, value);
        // The grey is set after super so that it overrides the foreground super chose.
        if (value instanceof IPyroObject && !((IPyroObject) value).isEnabled())
            setForeground(java.awt.Color.GRAY);
        return this;
    }
}
