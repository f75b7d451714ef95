package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import melvotra.gui.guiComboBox;

/**
 * This will show all the floors in the model data. <br>
 * <br>
 * This also fixes a problem with the JComboBox class. If a size is specified on an editable combo box
 * and the text in the editor component is long, the size of the combo box will change everytime the
 * text is changed. The fix is to set the minimum size of the combo box.
 * 
 */

public class FloorComboBox extends guiComboBox<Floor>
{
    private final MerlinData d_data;

    public FloorComboBox(MerlinData data)
    {
        d_data = data;
        setModel(new FloorComboModel(data));
        // The model listens to data events, so the floor list follows changes to the model.
        data.getEvents().addObserver((FloorComboModel) getModel());
        setRenderer(new CellRenderer());
        // A zero minimum width stops the editable box from resizing as the editor text changes.
        setMinimumSize(new Dimension(0, getMinimumSize().height));
        setEditor(new BasicComboBoxEditor()
        {
            @Override
            public void setItem(Object anObject)
            {
                // Choosing a Floor in the editor also selects it in the model, so the selection
                // and the text stay in step.
                if (anObject instanceof Floor)
                    getModel().setSelectedItem(anObject);
                super.setItem(anObject);
            }
        });
    }

    private class CellRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            // The separator entry is itself a component and is drawn as it is.
            if (value == FloorComboModel.SEPARATOR)
                return (JSeparator) value;
            Component c =
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Plain text entries keep the default look; other values get floor decoration.
            if (!(value instanceof String))
                guiUtil.decorateCellRenderer(d_data, value, this, isSelected, cellHasFocus);
            return c;
        }
    }
}
