package eltabex.domain;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.AUndoableTask;
import melvotra.util.Task;

/**
 * An FDS mesh (MESH): a box divided into cells. Along each axis the cells may differ in width
 * (from a TRN transformation); the widths are the divisions of that axis.
 */
public class Grid extends NamedPyroObject implements IPyroGeomSrc, ICustomFDSPropsContainer {
	static final long serialVersionUID = 1L;

	/** The colour of new meshes. */
	public static final Color DEF_COLOR = Color.BLACK;

	/** The box of a mesh with the cell widths along each axis. */
	public static class GridGeom extends AABoxGeom {
		static final long serialVersionUID = 1L;

		/** The cell widths along x, y and z. */
		public final UnitDouble[][] divisions;

		public GridGeom(UnitPoint3D min, UnitPoint3D max, UnitDouble[] xdivs, UnitDouble[] ydivs, UnitDouble[] zdivs) {
			// The corners are stored as plain points in geometry length units, while the widths
			// keep their own units.
			this(min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU), new UnitDouble[][] { xdivs, ydivs, zdivs });
		}

		private GridGeom(Point3d min, Point3d max, UnitDouble[][] divisions) {
			super(min, max);
			this.divisions = divisions;
		}

		/** A moved or scaled mesh keeps its cells, scaled to the new extent. */
		@Override
		protected AABoxGeom newBox(Point3d a, Point3d b) {
			// a and b can arrive in either order along an axis, for instance when the box is
			// mirrored.
			Point3d min = new Point3d(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
			Point3d max = new Point3d(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
			double[] oldExt = { this.max.x - this.min.x, this.max.y - this.min.y, this.max.z - this.min.z };
			double[] newExt = { max.x - min.x, max.y - min.y, max.z - min.z };
			boolean[] flipped = { a.x > b.x, a.y > b.y, a.z > b.z };
			UnitDouble[][] divs = new UnitDouble[3][];
			for (int axis = 0; axis < 3; axis++) {
				// Each width is scaled by the new extent over the old. For example, x from 0 to 2
				// with widths [0.5, 1.5] stretched to 0..4 gives f = 2 and [1, 3]. A flat axis
				// (extent 0) keeps its widths.
				double f = oldExt[axis] == 0 ? 1 : newExt[axis] / oldExt[axis];
				UnitDouble[] d = new UnitDouble[divisions[axis].length];
				for (int m = 0; m < d.length; m++) {
					// On a mirrored axis (a above b) the cells are reversed, so the example above
					// gives [3, 1].
					int src = flipped[axis] ? d.length - 1 - m : m;
					d[m] = divisions[axis][src].scale(f);
				}
				divs[axis] = d;
			}
			return new GridGeom(min, max, divs);
		}

		@Override
		public boolean equals(Object obj) {
			// Equal boxes with different cells are different meshes, and hashCode mixes in the
			// cells the same way.
			return super.equals(obj) && obj instanceof GridGeom &&
				Arrays.deepEquals(divisions, ((GridGeom)obj).divisions);
		}

		@Override
		public int hashCode() {
			return super.hashCode() * 31 + Arrays.deepHashCode(divisions);
		}
	}

	private GridGeom d_geom;
	private Color d_color = DEF_COLOR;
	private String d_fyi = "";
	private boolean d_visible = true;
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;
	private Boolean d_evacuation = null;
	private Boolean d_evacHumans = null;
	private UnitDouble d_evacZOffset = null;
	/** FDS SYNCHRONIZE (no longer written since FDS 6.3; kept from older models). */
	private boolean d_syncTimeStep = false;

	/** A mesh with cells of one width along each axis. */
	public Grid(String name, UnitPoint3D min, UnitPoint3D max, int nx, int ny, int nz) {
		this(name, min, max, makeUniformDivisions(nx, min.xu(), max.xu()),
			makeUniformDivisions(ny, min.yu(), max.yu()), makeUniformDivisions(nz, min.zu(), max.zu()));
	}

	/** A mesh with the given cell widths. */
	public Grid(String name, UnitPoint3D min, UnitPoint3D max, UnitDouble[] xdivs, UnitDouble[] ydivs,
			UnitDouble[] zdivs) {
		this(name, new GridGeom(min, max, xdivs, ydivs, zdivs));
	}

	public Grid(String name, GridGeom geom) {
		super(name);
		d_geom = geom;
	}

	/** n cells of equal width between min and max. */
	public static UnitDouble[] makeUniformDivisions(int n, UnitDouble min, UnitDouble max) {
		UnitDouble[] divs = new UnitDouble[n];
		// All n slots hold one shared UnitDouble. For example, 0 to 1 m with n = 10 gives ten
		// widths of 0.1. n = 0 gives an empty array, and a negative n throws
		// NegativeArraySizeException.
		Arrays.fill(divs, new UnitDouble((max.getValue(Geometry.LU) - min.getValue(Geometry.LU)) / n, Geometry.LU));
		return divs;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Grid) || !super.equals(obj)) return false;
		Grid g = (Grid)obj;
		return d_geom.equals(g.d_geom) && d_color.equals(g.d_color) && d_fyi.equals(g.d_fyi) &&
			d_customFDSProps.equals(g.d_customFDSProps) && java.util.Objects.equals(d_evacuation, g.d_evacuation) &&
			java.util.Objects.equals(d_evacHumans, g.d_evacHumans) && java.util.Objects.equals(d_evacZOffset, g.d_evacZOffset);
	}

	@Override
	public int hashCode() {
		return getName() == null ? 0 : getName().hashCode();
	}

	//// geometry

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(d_geom);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Only a GridGeom is taken. Any other geometry is ignored without an event.
		Object local = geom.flatten().getLocalGeom();
		if (local instanceof GridGeom) {
			d_geom = (GridGeom)local;
			changedEvt();
		}
	}

	@Override
	public AABox getBounds() {
		return d_geom.getBox();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), new IPrimProps.Face(d_color, null, 2));
	}

	public UnitPoint3D getMinPoint() {
		return new UnitPoint3D(d_geom.min, Geometry.LU);
	}

	public UnitPoint3D getMaxPoint() {
		return new UnitPoint3D(d_geom.max, Geometry.LU);
	}

	/** The cell widths along x. */
	public UnitDouble[] getXDivisions() {
		return d_geom.divisions[0];
	}

	public UnitDouble[] getYDivisions() {
		return d_geom.divisions[1];
	}

	public UnitDouble[] getZDivisions() {
		return d_geom.divisions[2];
	}

	/** The positions of the cell faces along an axis (0 x, 1 y, 2 z): one more than the cells. */
	public UnitDouble[] getLinePositions(int axis) {
		// axis must be 0, 1 or 2, and any other value fails on the array index. With no cells, the
		// result holds only min.
		UnitDouble[] divs = d_geom.divisions[axis];
		double min = axis == 0 ? d_geom.min.x : axis == 1 ? d_geom.min.y : d_geom.min.z;
		double max = axis == 0 ? d_geom.max.x : axis == 1 ? d_geom.max.y : d_geom.max.z;
		// summed as decimals (cells of 0.1 give a line at 0.8, not 0.7999999999999999); the last line is the end
		BigDecimal pos = BigDecimal.valueOf(min);
		UnitDouble[] lines = new UnitDouble[divs.length + 1];
		lines[0] = new UnitDouble(min, Geometry.LU);
		for (int m = 0; m < divs.length; m++) {
			pos = pos.add(BigDecimal.valueOf(divs[m].getValue(Geometry.LU)));
			lines[m + 1] = new UnitDouble(m + 1 == divs.length ? max : pos.doubleValue(), Geometry.LU);
		}
		return lines;
	}

	public UnitDouble[] getXLinePositions() {
		return getLinePositions(0);
	}

	public UnitDouble[] getYLinePositions() {
		return getLinePositions(1);
	}

	public UnitDouble[] getZLinePositions() {
		return getLinePositions(2);
	}

	/** The number of cells. */
	public long getNumCells() {
		// The cast comes before the multiplication because 2000 × 2000 × 2000 = 8e9 cells would
		// overflow int.
		return (long)getXDivisions().length * getYDivisions().length * getZDivisions().length;
	}

	public UnitDouble getVolume() {
		AABox b = getBounds();
		return new UnitDouble(b.getWidth() * b.getDepth() * b.getHeight(), SIUS.unit(56));
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		// No event fires when nothing changes, and visibility fires its own event kind rather than
		// the general change.
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(eltabex.PyroMod.EVT_VISIBILITY_CHANGED);
	}

	//// properties

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		d_color = color;
		changedEvt();
	}

	public String getFYI() {
		return d_fyi;
	}

	public void setFYI(String fyi) {
		d_fyi = fyi == null ? "" : fyi;
		changedEvt();
	}

	public Boolean getEvacuation() {
		return d_evacuation;
	}

	public void setEvacuation(Boolean evacuation) {
		d_evacuation = evacuation;
		changedEvt();
	}

	public Boolean getEvacHumans() {
		return d_evacHumans;
	}

	public void setEvacHumans(Boolean evacHumans) {
		d_evacHumans = evacHumans;
		changedEvt();
	}

	/** Whether the mesh's time step is synchronized with the others (FDS SYNCHRONIZE, before 6.3). */
	public boolean syncTimeStep() {
		return d_syncTimeStep;
	}

	public void setSyncTimeStep(boolean sync) {
		if (sync == d_syncTimeStep)
			return;
		d_syncTimeStep = sync;
		changedEvt();
	}

	public UnitDouble getEvacZOffset() {
		return d_evacZOffset;
	}

	public void setEvacZOffset(UnitDouble offset) {
		d_evacZOffset = offset;
		changedEvt();
	}

	public CustomFDSProps getCustomFDSProps() {
		return d_customFDSProps;
	}

	public void setCustomFDSProps(CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("MESH");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		setCustomFDSProps(props);
	}

	/** Takes over the name, geometry and settings of another mesh. */
	private void copyFrom(Grid src) {
		// The fields are set directly, without their setters' events, and one changedEvt covers
		// them all.
		pauseUpdates();
		setName(src.getName());
		d_geom = src.d_geom;
		d_color = src.d_color;
		d_fyi = src.d_fyi;
		d_visible = src.d_visible;
		d_customFDSProps = src.d_customFDSProps;
		d_evacuation = src.d_evacuation;
		d_evacHumans = src.d_evacHumans;
		d_evacZOffset = src.d_evacZOffset;
		changedEvt();
		resumeUpdates();
	}

	/** The task that gives this mesh the name, geometry and settings of another; undo puts back its own. */
	public Task taskImprint(Grid src) {
		// src is cloned now, so the task applies src as it was when the task was made, not as
		// later edits leave it.
		final Grid newState = (Grid)src.clone();
		return new AUndoableTask() {
			private Grid d_oldState;

			@Override
			public void run() {
				// The current state is taken each time the task runs, so after a redo, undo
				// returns to the edits made in between.
				d_oldState = (Grid)Grid.this.clone();
				copyFrom(newState);
			}

			@Override
			public void undo() {
				copyFrom(d_oldState);
			}
		};
	}
}
