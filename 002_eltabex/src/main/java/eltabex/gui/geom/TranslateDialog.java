/*
 * A dialog for moving, or copying, the selected objects by an X/Y/Z offset. The constructor lays
 * out the inherited mode panel above a panel built by getPanel, which holds three editable offset
 * fields and six read-only fields showing the bounding box of the selection's geometry.
 * updateSelection fills those bounds once, before super.init() runs. The overridden hooks
 * getTaskDesc, isIdentityTransform and taskTransform each read the current copy count or offset on
 * every call, so they reflect whatever the user has typed by then.
 */
package eltabex.gui.geom;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.domain.tasks.TranslateTask;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.GeomUtil;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class TranslateDialog extends TransformDialog {

	private static final long serialVersionUID = 8529781172286773747L;
	/**
	 * All nine fields use the unit of UnitSystem.getSource(0), the same unit isIdentityTransform
	 * uses to build its zero point.
	 */
	private ValueField<UnitDouble> d_x 		    = ValueFields.udFld(UnitSystem.getSource(0));
	private ValueField<UnitDouble> d_y 		    = ValueFields.udFld(UnitSystem.getSource(0));
	private ValueField<UnitDouble> d_z		    = ValueFields.udFld(UnitSystem.getSource(0));
	/**
	 * These six fields only display the selection's bounds and are never read back into the task.
	 */
	private ValueField<UnitDouble> d_minXField = ValueFields.udFld(UnitSystem.getSource(0));
	private ValueField<UnitDouble> d_minYField = ValueFields.udFld(UnitSystem.getSource(0));
	private ValueField<UnitDouble> d_minZField = ValueFields.udFld(UnitSystem.getSource(0));
	private ValueField<UnitDouble> d_maxXField = ValueFields.udFld(UnitSystem.getSource(0));
	private ValueField<UnitDouble> d_maxYField = ValueFields.udFld(UnitSystem.getSource(0));
	private ValueField<UnitDouble> d_maxZField = ValueFields.udFld(UnitSystem.getSource(0));

	public TranslateDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
		super(Intl.intl("Translate"), mediator, objs, true, true);
		
		// selected border info fields cannot be editted
		d_minXField.setEditable(false);
		d_minYField.setEditable(false);
		d_minZField.setEditable(false);
		d_maxXField.setEditable(false);
		d_maxYField.setEditable(false);
		d_maxZField.setEditable(false);
		// Making the bound fields unfocusable means keyboard focus moves only between the editable
		// offset fields.
		d_minXField.setFocusable(false);
		d_minYField.setFocusable(false);
		d_minZField.setFocusable(false);
		d_maxXField.setFocusable(false);
		d_maxYField.setFocusable(false);
		d_maxZField.setFocusable(false);
		
		// Layout dialog pane
		Container dlgPane = getDialogPane();
		dlgPane.setLayout(new GridBagLayout());
		// Each ++row moves the next component down one grid row, so the mode panel sits at row 0
		// and the translate panel at row 1.
		int row = 0;
		
		// Mode panel
		GridBagUtil.add(dlgPane, getModePanel(),
							0, row, 1, 1, 0, 0, 6, 0,
							GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPane, getPanel(),
							0, ++row, 1, 1, 0, 0, 6, 0,
							GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);

		// Update UI
		updateSelection(objs);
		// Called last, once the layout is built and the bound fields hold their values.
		super.init();
	}

	@Override
	protected String getTaskDesc() {
		// For example, two copies gives "Copy/Move Objects", while zero copies gives "Move
		// Objects".
		return getNumCopies() > 0 ? Intl.intl("Copy/Move Objects") : Intl.intl("Move Objects");
	}

	private guiPanel getPanel() {
		guiPanel p = new guiPanel(new GridBagLayout());
		int row = 0;
		
		// Translate
		TitleSeparator ts = new TitleSeparator(Intl.intl("Translate"));
		// A grid width of 99 lets the separator span every column below it.
		GridBagUtil.add(p, ts, 
						0, row, 99, 1, 0, 0, 0, 0,
						GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		guiLabel l = new guiLabel("X");
		GridBagUtil.add(p, l, 1, ++row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.CENTER);
		l = new guiLabel("Y");
		GridBagUtil.add(p, l, 2, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.CENTER);
		l = new guiLabel("Z");
		GridBagUtil.add(p, l, 3, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.CENTER);
		l = new guiLabel(Intl.intl("Offset") + ": ");
		GridBagUtil.add(p, l, 
						0, ++row, 1, 1, 0, 0, 6, 12,
						0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_x, 
						1, row, 1, 1, 0, 0, 6, 6,
						0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_y, 2, row, 1, 1, 0, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_z, 3, row, 1, 1, 0, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);
		
		// Border
		ts = new TitleSeparator(Intl.intl("Selected Border"));
		GridBagUtil.add(p, ts,
						0, ++row, 40, 1, 6, 0, 6, 12,
						GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
		l = new guiLabel(Intl.intl("Min") + ": ");
		GridBagUtil.add(p, l, 0, ++row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_minXField, 1, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_minYField, 2, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_minZField, 3, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		l = new guiLabel(Intl.intl("Max") + ": ");
		GridBagUtil.add(p, l, 0, ++row, 1, 1, 0, 0, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_maxXField, 1, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_maxYField, 2, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		// Only this last field has weightx and weighty of 1, so any extra panel space goes to the
		// bottom-right and the grid stays packed toward the top-left.
		GridBagUtil.add(p, d_maxZField, 3, row, 1, 1,0, 0, 6, 0, 0, 1, 1, GridBagConstraints.WEST);

		return p;
	}

	/**
	 * Builds a new point from the three fields on every call, so it always reflects their current
	 * contents.
	 */
	private UnitPoint3D getOffset() {
		return new UnitPoint3D(d_x.getValue(), d_y.getValue(), d_z.getValue());
	}

	private void updateSelection(Collection<? extends IPyroObject> selectedObjects) {
		// Flattening keeps only IPyroGeomSrc objects from the hierarchy, and the box is the union
		// of their unit bounds.
		UnitAABox bb = GeomUtil.getUnitBounds(
				Hierarchy.flatten(selectedObjects, IPyroGeomSrc.class));
		UnitPoint3D min = bb.getMin();
		UnitPoint3D max = bb.getMax();
		d_minXField.setValue(min.xu());
		d_minYField.setValue(min.yu());
		d_minZField.setValue(min.zu());
		d_maxXField.setValue(max.xu());
		d_maxYField.setValue(max.yu());
		d_maxZField.setValue(max.zu());
	}

	@Override
	protected boolean isIdentityTransform() {
		// An offset of (0, 0, 0) counts as the identity transform, because it compares equal to
		// this zero point in the source-0 unit.
		return getOffset().equals(
				new UnitPoint3D(0.0, 0.0, 0.0, UnitSystem.getSource(0).getUnit()));
	}

	@Override
	protected TransformTask taskTransform(Collection<? extends IPyroObject> objs) {
		// The task receives the copy count and offset as they stand at this call, so later edits
		// to the fields do not change it.
		return new TranslateTask(getMediator(), objs, getNumCopies(), getOffset());
	}
}
