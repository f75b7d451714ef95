/*
 * Fills a combo box with a composite and every group below it, walked depth first so each group
 * comes right after its parent, and draws each dropdown entry indented by its depth. setRoot
 * rebuilds the model and the depth map together, and the renderer reads that map, so the two must
 * always be changed as a pair. After a rebuild the old selection is kept only if that same object
 * is still in the tree; otherwise the root is selected.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import melvotra.gui.guiComboBox;

/**
 * Chooses a group: the root composite and all the groups nested in it, in tree
 * order, each indented by its depth.
 */
public class CompositeComboBox<T extends IPyroObject> extends guiComboBox<Composite<T>> {
    private static final long serialVersionUID = -5437002474283622413L;

    /**
     * Depth of each listed group, keyed by object identity rather than equals, so two groups that
     * compare equal still keep separate entries; cleared and refilled on every setRoot.
     */
    private final Map<Composite<?>, Integer> d_depths = new IdentityHashMap<>();

    public CompositeComboBox(Composite<T> root) {
        setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Composite) {
                    // A value with no entry gets a null depth and is drawn unindented; depth 2
                    // repeats the four-space unit twice, giving eight spaces before the name.
                    Integer depth = d_depths.get(value);
                    // the list shows the depth; the closed combo shows the name alone
                    String indent = index < 0 || depth == null ? "" : "    ".repeat(depth);
                    setText(indent + ((Composite<?>) value).getName());
                } else {
                    setText("");
                }
                return this;
            }
        });
        setRoot(root);
    }

    /** Lists the root and its groups; the selection is kept when it is still listed. */
    public void setRoot(Composite<T> root) {
        // Read before setModel, because the new model brings its own selection and would otherwise
        // hide the old one.
        Object sel = getSelectedItem();
        d_depths.clear();
        List<Composite<T>> items = new ArrayList<>();
        add(root, 0, items);
        setModel(new DefaultComboBoxModel<>(new java.util.Vector<>(items)));
        // containsKey on the identity map keeps the selection only when the very same object is
        // still in the tree; otherwise the root is selected.
        setSelectedItem(sel != null && d_depths.containsKey(sel) ? sel : root);
    }

    @SuppressWarnings("unchecked")
    private void add(Composite<T> comp, int depth, List<Composite<T>> items) {
        // The parent is added before its children, so the list is in tree order and depths grow by
        // one per level.
        items.add(comp);
        d_depths.put(comp, depth);
        for (Composite<?> child : comp.getNodes())
            add((Composite<T>) child, depth + 1, items);
    }

    /** Selects the group; null clears the selection (objects in different groups). */
    public void setSelectedComposite(Composite<?> comp) {
        setSelectedItem(comp);
    }

    @Override
    public Composite<T> getSelectedItem() {
        return super.getSelectedItem();
    }
}
