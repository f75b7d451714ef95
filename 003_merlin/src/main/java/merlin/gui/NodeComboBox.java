package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.guiComboBox;

/**
 * A guiComboBox for Composite IMerlinObjs.
 * The combo box has a minimum preferred width of 150 pixels.
 * @param <T> the subtype of IMerlinObjs the combo box is showing
 */
public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<NodeComboModel.CompositeItem<T>> {
    /**
     * Constructor. Takes in a node model.
     * @param model the model the combo box will reflect
     */
    public NodeComboBox(NodeComboModel<T> model) {
        super(model);
        setRenderer(new CompositeListRenderer());
    }

    /**
     * Ensures that the preferred width is at least 150 pixels
     * @return the preferred size if greater than 150, 150 (for the width) otherwise
     */
    @Override
    public Dimension getPreferredSize() {
        // Only the width is given a lower bound. The height from the superclass is kept as is.
        Dimension prefSize = super.getPreferredSize();
        if (prefSize.width < 150)
            prefSize.width = 150;
        return prefSize;
    }

    /**
     * Gets the selected node
     * @return the currently selected node
     */
    public T getSelectedNode() {
        NodeComboModel.CompositeItem<T> item
            = (NodeComboModel.CompositeItem<T>)getSelectedItem();
        return item != null ? item.composite : null;
    }

    /**
     * Sets the selected node
     * @param node the node object
     */
    public void setSelectedNode(T node) {
        ((NodeComboModel<T>)getModel()).setSelectedNode(node);
    }

    /**
     * A list cell renderer that indents nodes by their depth
     * @see merlin.gui.NodeComboModel.CompositeItem
     */
    private static class CompositeListRenderer extends DefaultListCellRenderer {
        /** one indent */
        private static final int OFFSET = 16;

        /**
         * Returns the list cell renderer component for a value
         * @param list the list containing the value
         * @param value the value
         * @param index the value's index
         * @param isSelected is the value selected?
         * @param cellHasFocus does the value have focus?
         * @return the list cell renderer component for the value
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // Components placed in the model are drawn as they are, with no label styling.
            if (value instanceof Component)
                return (Component)value;

            MerlinData md = MerlinApp.getApp().getData();
            // Plain values fall through with the default label rendering. Only node items get
            // decorated and indented.
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index,
                                                                      isSelected, cellHasFocus);

            if (value instanceof NodeComboModel.CompositeItem) {
                NodeComboModel.CompositeItem<?> item = (NodeComboModel.CompositeItem<?>)value;

                guiUtil.decorateCellRenderer(md, item.composite, label, isSelected, cellHasFocus);

                // The indent adds to the existing left inset. At depth 2 with a left inset of 1,
                // this gives 1 + 2 * 16 = 33 pixels.
                int indent = label.getInsets().left + item.depth * OFFSET;
                label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
            }

            return label;
        }
    }
}
