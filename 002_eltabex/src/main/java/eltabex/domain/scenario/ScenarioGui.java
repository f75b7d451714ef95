/*
 * Builds the toolbar combo box that lists the model's scenarios. Its list model observes the
 * model's events to stay current. The box has a fixed width, shows scenario names, and shows a
 * shortened description as the tooltip.
 */
package eltabex.domain.scenario;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.PyroMod;

/** Scenario-related GUI elements required in the main EltaBex GUI
 *
 *  This primarily manages the Scenarios combobox in the main toolbar */
public class ScenarioGui {
	/**
	 * The label's preferred width sets both the preferred and maximum width of the box, so it does
	 * not stretch in the toolbar.
	 */
	private static final Component SIZER = new JLabel("MMMMMMMMMMMMM");		// 13 Ms should be a reasonable min width

	public static JComboBox<?> createScenariosBox(PyroMod pyMod) {
		ScenariosListModel boxModel = new ScenariosListModel(pyMod);
		JComboBox<Scenario> box = new JComboBox<Scenario>(boxModel);
		box.setRenderer(new ScenariosBoxRenderer());

		box.setPreferredSize(new Dimension(SIZER.getPreferredSize().width, box.getPreferredSize().height));
		box.setMaximumSize(new Dimension(SIZER.getPreferredSize().width, box.getPreferredSize().height));

		box.setSelectedItem(new ActivateAction(pyMod.getScenarios().getActive()));
		// Registering the list model as an event observer lets it react to model changes after the
		// box is created.
		pyMod.getEvents().addObserver(boxModel);
		return box;
	}

	private static class ScenariosBoxRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setText(((Scenario) value).getName());

			String desc = ((Scenario) value).getDescription();
			int maxlen = 30;
			// Descriptions longer than 30 characters are cut. A 45-character description becomes
			// its first 30 characters plus "...", 33 in total.
			if (desc.length() > maxlen) {
				desc = desc.substring(0, maxlen) + "...";
			}

			list.setToolTipText(desc);
			return this;
		}
	}

}
