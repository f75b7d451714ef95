/*
 * Extends the planar-geometry creation panel with a wall thickness field that mirrors the
 * builder's width. The builder keeps the width in meters, and the field shows it in the geometry
 * length unit, converting in each direction.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

/** Panel used for creating new walls, with an editable thickness. */
public class NewWallPanel extends NewPlanarGeomPanel<WallSubBuilder> {
	private ThicknessPanel	d_tPan;	// editable thickness field

	public NewWallPanel(MerlinData data) {
		super(data, 1);

		addSeparator();
		d_tPan = new ThicknessPanel();
		add(d_tPan);
	}

	@Override
	public void setProps(WallSubBuilder props) {
		// The thickness panel is handed the builder explicitly here, right after the base panel
		// has taken it.
		super.setProps(props);
		d_tPan.setProps(props);
	}

	private class ThicknessPanel extends APropEditPanel<WallSubBuilder> {
		public guiUnitDoubleField	d_thicknessFld;

		public ThicknessPanel() {
			super(WallSubBuilder.WIDTH);
			guiLabel thicknessLbl;

			thicknessLbl = new guiLabel(Intl.intl("Thickness:"));
			d_thicknessFld = initValueField(new MerlinUDF(0.0, SI.METER));

			GridBagUtil.add(this, thicknessLbl, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_thicknessFld, 1, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
		}

		@Override
		protected void updateFromProps(WallSubBuilder props) {
			double width = props.getWidth();
			// The builder's width is read as meters and then converted to the geometry unit for
			// display.
			UnitDouble value = new UnitDouble(width, SI.METER).convert(Geometry.LENGTH_UNIT);
			d_thicknessFld.setValue(value);
		}

		@Override
		protected void updateToProps(WallSubBuilder props) {
			// Whatever unit the field shows, the value is converted to meters before it is stored,
			// so a field reading 0.25 m sets the width to 0.25.
			double width = ((UnitDouble) d_thicknessFld.getValue()).convert(SI.METER).getValueNoUnit();
			((WallSubBuilder) props()).setWidth(width);
		}
	}
}
