/*
 * Pairs a combo box of sorted names with a properties table and feeds the table the object mapped
 * to the chosen name. The constructor shows the first selection straight away, then repeats the
 * lookup on every combo action, so the table always follows the combo. getSelection performs the
 * same map lookup, which lets callers read the current object without the table. The inner
 * renderer sets each item's name as a tooltip, so names cut off by the fixed combo width can still
 * be read.
 */
package inferno.vis;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SelectionTablePanel {
	private JPanel panel;
	private JComboBox<String> comboBox;
	private HashMap<String, Object> map;

	public SelectionTablePanel(AbstractPropertiesTable table, String[] names, HashMap<String, Object> map) {
		this.map = map;

		// Sorts the caller's array in place; the tooltip list below wraps this same array, so
		// tooltip indices match the combo's item order.
		Arrays.sort(names);
		
		comboBox = new JComboBox<String>(names);
		// The prototype string fixes the combo's width regardless of how long the names are.
		comboBox.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		// A combo built from a non-empty array starts on its first item, so the table opens
		// showing the first name in sorted order.
		table.update(map.get(comboBox.getSelectedItem())); 
		
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				table.update(map.get(comboBox.getSelectedItem()));
			}
		});
		
		// Up to 30 names are shown in the popup before it scrolls.
		comboBox.setMaximumRowCount(30);
		ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();
		comboBox.setRenderer(renderer);
		renderer.setTooltips(Arrays.asList(names));
		
		JPanel paneSelection = new JPanel(new BorderLayout());
		paneSelection.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Select a node"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		paneSelection.add(comboBox, BorderLayout.CENTER);

		panel = new JPanel(new BorderLayout());
		panel.add(paneSelection, BorderLayout.NORTH);
		panel.add(new JScrollPane(table.getTable()), BorderLayout.CENTER);
	}

	public JPanel getPanel() {
		return panel;
	}

	public Object getSelection() {
		return map.get(comboBox.getSelectedItem());
	}
	
	public class ComboboxToolTipRenderer extends DefaultListCellRenderer {
	    List<String> tooltips;

	    @Override
	    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
	            boolean isSelected, boolean cellHasFocus) {

	        JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index,
	                isSelected, cellHasFocus);

	        // An index of -1 means the closed combo's display area is being painted, which gets no
	        // tooltip.
	        if (-1 < index && null != value && null != tooltips) {
	            // The tooltip is set on the list itself rather than the returned component, so it
	            // shows the name of the most recently rendered item.
	            list.setToolTipText(tooltips.get(index));
	        }
	        return comp;
	    }

	    public void setTooltips(List<String> tooltips) {
	        this.tooltips = tooltips;
	    }
	}
}
