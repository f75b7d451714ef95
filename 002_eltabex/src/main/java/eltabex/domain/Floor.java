package eltabex.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Comparator;

import org.jscience.physics.units.SI;

import eltabex.geom.Geometry;

import melvotra.units.UnitDouble;

/**
 * A floor of the building: its elevation (top of the slab), the slab below it and the height of
 * its walls, with an optional background image and the colour of the cut where the view clips
 * at the floor.
 */
public class Floor extends NamedPyroObject {
	static final long serialVersionUID = 1L;

	/** The colour of the clipping cut of new floors. */
	public static final Color DEFAULT_COLOR = new Color(0x80, 0x80, 0x80);

	/** Orders floors by elevation. */
	public static class CompareLevel implements Comparator<Floor>, Serializable {
		static final long serialVersionUID = 1L;

		@Override
		public int compare(Floor f1, Floor f2) {
			// Elevations are compared in geometry length units, and Double.compare gives a total
			// order even for NaN.
			return Double.compare(f1.getElevation().getValue(Geometry.LU), f2.getElevation().getValue(Geometry.LU));
		}
	}

	private UnitDouble d_elevation;
	private UnitDouble d_slabThickness;
	private UnitDouble d_wallHeight;
	private ModelImage d_bgImage;
	private Color d_clipColor;

	/** A floor at elevation 0 with a 0.2 m slab and 3 m walls. */
	public Floor(String name) {
		this(name, new UnitDouble(0, SI.METER), new UnitDouble(0.2, SI.METER), new UnitDouble(3.0, SI.METER), null,
			DEFAULT_COLOR);
	}

	public Floor(String name, UnitDouble elevation, UnitDouble slabThickness, UnitDouble wallHeight,
			ModelImage bgImage, Color clipColor) {
		super(name);
		d_elevation = elevation;
		d_slabThickness = slabThickness;
		d_wallHeight = wallHeight;
		d_bgImage = bgImage;
		d_clipColor = clipColor;
	}

	/** The top of the slab. */
	public UnitDouble getElevation() {
		return d_elevation;
	}

	public void setElevation(UnitDouble elevation) {
		d_elevation = elevation;
		changedEvt();
	}

	public UnitDouble getSlabThickness() {
		return d_slabThickness;
	}

	public void setSlabThickness(UnitDouble thickness) {
		d_slabThickness = thickness;
		changedEvt();
	}

	public UnitDouble getWallHeight() {
		return d_wallHeight;
	}

	public void setWallHeight(UnitDouble height) {
		d_wallHeight = height;
		changedEvt();
	}

	/** The bottom of the slab: the elevation less the slab thickness. */
	public UnitDouble getSlabBottom() {
		// For example, an elevation of 3.2 m with a 0.2 m slab gives 3.0 m.
		return d_elevation.sub(d_slabThickness);
	}

	/** The top of the walls: the elevation plus the wall height. */
	public UnitDouble getCeilingLoc() {
		return d_elevation.add(d_wallHeight);
	}

	public ModelImage getBgImage() {
		return d_bgImage;
	}

	public void setBgImage(ModelImage image) {
		d_bgImage = image;
		changedEvt();
	}

	public Color getClipColor() {
		return d_clipColor;
	}

	public void setClipColor(Color color) {
		d_clipColor = color;
		changedEvt();
	}

	/** Whether the floors overlap in height (from slab bottom to ceiling). */
	public boolean intersects(Floor other) {
		double b1 = getSlabBottom().getValue(Geometry.LU), t1 = getCeilingLoc().getValue(Geometry.LU);
		double b2 = other.getSlabBottom().getValue(Geometry.LU), t2 = other.getCeilingLoc().getValue(Geometry.LU);
		// The comparison is strict, so floors that only touch do not intersect. A floor at 0 m
		// (0.2 m slab, 3 m walls) spans -0.2 to 3.0, and one at 3.2 m spans 3.0 to 6.2.
		return b1 < t2 && b2 < t1;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// The background image is not compared.
		if (!(obj instanceof Floor) || !super.equals(obj)) return false;
		Floor f = (Floor)obj;
		return d_elevation.equals(f.d_elevation) && d_slabThickness.equals(f.d_slabThickness) &&
			d_wallHeight.equals(f.d_wallHeight) && java.util.Objects.equals(d_clipColor, f.d_clipColor);
	}

	@Override
	public int hashCode() {
		// Only the name is hashed, so setName changes the hash of a floor already held in a hash
		// set or map.
		return getName() == null ? 0 : getName().hashCode();
	}
}
