/*
 * Builds the side panel used to create a rectangle. It holds a location section with two corner
 * points, any extra sections the caller passes in, and a Create button. The coordinate fields
 * start at zero and are refreshed from the builder whenever it has points set. Pressing Create
 * reads all four fields, converts them to the geometry length unit, stores them as the builder's
 * first and second points, and then asks the builder to complete. The button panel is an inner
 * class, so its command works on the same builder the outer panel reaches through props().
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class NewRectPanel extends NewPlanarGeomPanel<RectBuilder> {
	private LocationPanel	d_locPan;
	private CreateBtnPanel	d_createPan;

	public NewRectPanel(MerlinData data, guiPanel... others) {
		super(data, 1);

		addSeparator();
		d_locPan = new LocationPanel();
		addSection(d_locPan);

		// Each extra section gets its own separator in front of it. The extras sit between the
		// location section and the Create button, in the order given, and an empty array adds
		// nothing.
		if (others.length > 0) {
			for (guiPanel panel : others) {
				addSeparator();
				addSection(panel);
			}
		}

		// The button panel gets the same location panel instance, so Create reads exactly the
		// fields the user sees.
		d_createPan = new CreateBtnPanel(d_locPan);
		addSection(d_createPan);
	}

	private class CreateBtnPanel extends guiPanel {
		private JButton			d_createBtn;
		private LocationPanel	d_locPan;

		public CreateBtnPanel(LocationPanel locPan) {
			super(new GridBagLayout());
			d_locPan = locPan;
			d_createBtn = initButton(new JButton(Intl.intl("Create")), new IPropEditCommand() {
				public void updateProp(Component c, boolean hardValidate) {
					// Each field holds a UnitDouble in whatever unit it displays, and
					// getValue(Geometry.LENGTH_UNIT) gives it in the geometry unit, so the four
					// coordinates agree even if they were entered differently. For example, X1=0,
					// Y1=0, X2=4, Y2=3 gives P1=(0,0) and P2=(4,3).
					double x1 = ((UnitDouble) d_locPan.d_x1.getValue()).getValue(Geometry.LENGTH_UNIT);
					double y1 = ((UnitDouble) d_locPan.d_y1.getValue()).getValue(Geometry.LENGTH_UNIT);
					double x2 = ((UnitDouble) d_locPan.d_x2.getValue()).getValue(Geometry.LENGTH_UNIT);
					double y2 = ((UnitDouble) d_locPan.d_y2.getValue()).getValue(Geometry.LENGTH_UNIT);
					props().setP1(new Point2d(x1, y1), true);
					props().setP2(new Point2d(x2, y2), true);
					// Completion comes after both points are stored, so the builder completes with
					// the rectangle just entered.
					props().complete(c);
				}
			});
			GridBagUtil.add(this, d_createBtn, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
		}
	}

	public static class LocationPanel extends APropEditPanel<RectBuilder> {
		private final guiUnitDoubleField	d_x1		= initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
		private final guiUnitDoubleField	d_y1		= initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
		private final guiUnitDoubleField	d_x2		= initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));
		private final guiUnitDoubleField	d_y2		= initValueField(new MerlinUDF(0.0, Geometry.LENGTH_UNIT));

		public LocationPanel() {
			super(RectBuilder.P1_SET, RectBuilder.P2_SET);

			guiLabel x1Lbl = new guiLabel(Intl.intl("X1:")), y1Lbl = new guiLabel(Intl.intl("Y1:")), x2Lbl = new guiLabel(Intl.intl("X2:")), y2Lbl = new guiLabel(Intl.intl("Y2:"));

			guiPanel coordsPanel = new guiPanel();
			coordsPanel.setLayout(new GridBagLayout());

			GridBagUtil.add(coordsPanel, x1Lbl, // row 0
					0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(coordsPanel, d_x1, 1, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(coordsPanel, y1Lbl, 2, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(coordsPanel, d_y1, 3, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);

			GridBagUtil.add(coordsPanel, x2Lbl, // row 1
					0, 1, 1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(coordsPanel, d_x2, 1, 1, 1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(coordsPanel, y2Lbl, 2, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(coordsPanel, d_y2, 3, 1, 1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, 17);

			GridBagUtil.add(this, coordsPanel, 1, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
		}

		@Override
		protected void updateFromProps(RectBuilder props) {
			// A null point leaves its two fields unchanged. A builder with only P1 set therefore
			// refreshes the first row and keeps whatever the second row already held.
			if (props.getP1() != null) {
				d_x1.setValue(new UnitDouble(props.getP1().x, Geometry.LENGTH_UNIT));
				d_y1.setValue(new UnitDouble(props.getP1().y, Geometry.LENGTH_UNIT));
			}
			if (props.getP2() != null) {
				d_x2.setValue(new UnitDouble(props.getP2().x, Geometry.LENGTH_UNIT));
				d_y2.setValue(new UnitDouble(props.getP2().y, Geometry.LENGTH_UNIT));
			}
		}

		/**
		 * Locks or unlocks all four coordinate fields together. The labels and the Create button
		 * are not touched.
		 */
		public void setEditable(boolean editable) {
			d_x1.setEditable(editable);
			d_y1.setEditable(editable);
			d_x2.setEditable(editable);
			d_y2.setEditable(editable);
		}

	}
}
