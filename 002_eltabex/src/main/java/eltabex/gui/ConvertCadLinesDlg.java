/*
 * Asks for a wall height and a wall thickness in metres, each held in a value field with a lower
 * bound of zero, and exposes them through two getters that callers read after the dialog has been
 * shown.
 */
package eltabex.gui;

import java.awt.GridBagLayout;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

public class ConvertCadLinesDlg extends guiDialog {
	private static final long serialVersionUID = 4782317748066131453L;
	private final ValueField<UnitDouble> d_height;
	private final ValueField<UnitDouble> d_thickness;

	@SuppressWarnings("deprecation")
	public ConvertCadLinesDlg(JFrame owner) {
		super(owner, Intl.intl("Convert To Wall"), 9);

		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		// Height starts at 2.75 m and thickness at 0; both are bounded below by zero and displayed
		// through unit source 0.
		d_height = ValueFields.udFld(2.75, DoubleVR.above(0.0, true), SI.METER, UnitSystem.getSource(0));
		d_thickness = ValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER, UnitSystem.getSource(0));

		GridBagHelper gbh = new GridBagHelper(dlgPanel);
		gbh.addRow(Intl.intl("Height:"), d_height);
		gbh.addRow(Intl.intl("Thickness:"), d_thickness);
		gbh.finalizeRows();

		pack();
	}

	/**
	 * Returns whatever the field holds when called, so it should be read after the dialog is
	 * closed.
	 */
	public UnitDouble getWallHeight() {
		return d_height.getValue();
	}

	public UnitDouble getWallThickness() {
		return d_thickness.getValue();
	}
}
