package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class GridBagHelperTest {
	/**
	 * This throws ClassCastException unless the panel's layout is a GridBagLayout.
	 */
	private static GridBagConstraints gc(JPanel p, Component c) {
		return ((GridBagLayout) p.getLayout()).getConstraints(c);
	}

	@Test
	void rowsPlaceItemsInColumnsWithTheirOptions() {
		JPanel panel = new JPanel();
		GridBagHelper gb = new GridBagHelper(panel);
		JTextField name = new JTextField();
		JTextField desc = new JTextField();
		JTextField x = new JTextField();

		gb.addRow("Name:", name, 1.0);
		gb.indent();
		gb.addRow("Description:", desc, GridBagHelper.REMAINING);
		gb.unindent();
		gb.addRow("X:", x, 0, GridBagHelper.Fill.NONE);
		gb.finalizeRows();

		// a string becomes a label in column 0, the field takes column 1
		JLabel nameLbl = (JLabel) panel.getComponent(0);
		assertEquals("Name:", nameLbl.getText());
		assertEquals(0, gc(panel, nameLbl).gridx);
		assertEquals(0, gc(panel, nameLbl).gridy);
		assertEquals(1, gc(panel, name).gridx);
		assertEquals(1.0, gc(panel, name).weightx);
		assertEquals(GridBagConstraints.HORIZONTAL, gc(panel, name).fill);

		// the next row: indented first column, a field spanning to the end of the row
		Component descLbl = panel.getComponent(2);
		assertEquals(1, gc(panel, descLbl).gridy);
		// Only rows added between indent and unindent get d_indent on the left; the third row's
		// label shows 0.
		assertEquals(gb.d_indent, gc(panel, descLbl).insets.left);
		// The second row is spaced d_rowSpace below the first.
		assertEquals(gb.d_rowSpace, gc(panel, descLbl).insets.top);
		assertEquals(GridBagConstraints.REMAINDER, gc(panel, desc).gridwidth);

		// an Integer sets the span (0 = to the end), a Fill the filling
		assertEquals(2, gc(panel, x).gridy);
		assertEquals(0, gc(panel, panel.getComponent(4)).insets.left);
		assertEquals(GridBagConstraints.REMAINDER, gc(panel, x).gridwidth);
		assertEquals(GridBagConstraints.NONE, gc(panel, x).fill);

		// finalizeRows adds a filler below and right of the rows taking the free space that no
		// component stretches into (here the name field takes the width)
		Component glue = panel.getComponent(panel.getComponentCount() - 1);
		assertEquals(3, gc(panel, glue).gridy);
		assertEquals(2, gc(panel, glue).gridx);
		assertEquals(0.0, gc(panel, glue).weightx);
		assertTrue(gc(panel, glue).weighty > 0);
		// Three rows plus the filler's row.
		assertEquals(4, gb.getCurrentRow());
	}

	@Test
	void groupsCollectTheirRowsForLinking() {
		guiPanel panel = new guiPanel();
		GridBagHelper gb = new GridBagHelper(panel);
		guiCheckBox cb = new guiCheckBox("Specify", false);
		gb.addRow(cb);
		gb.beginGroup("g");
		JTextField f = new JTextField();
		gb.addRow("Value:", f);
		ComponentGroup2<Component> group = gb.endGroup();
		// The label and the field of the row inside the group; the check box row added before
		// beginGroup is not part of it.
		assertEquals(2, group.getElements().size());
		assertEquals(group, panel.getGroup("g"));

		// the linked rows follow the check box
		LinkStatus.link(cb, group);
		// The box starts unchecked, so linking disables the rows at once.
		assertTrue(!f.isEnabled());
		cb.setSelected(true);
		assertTrue(f.isEnabled());
	}

	@Test
	void optionsHandedAsAnArrayApplyToTheComponentBeforeThem() {
		JPanel panel = new JPanel();
		GridBagHelper gb = new GridBagHelper(panel);
		JTextField f = new JTextField();
		// The array's second entry is read as weighty, here 1.
		gb.addCol(f, new Object[] { new double[] { 0, 1 }, GridBagHelper.REMAINING });
		assertEquals(1.0, gc(panel, f).weighty);
		assertEquals(GridBagConstraints.REMAINDER, gc(panel, f).gridwidth);
	}
}
