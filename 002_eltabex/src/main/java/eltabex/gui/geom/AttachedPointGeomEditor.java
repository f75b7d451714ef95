/*
 * Edits a location that lies on a solid: a 3D point, the solid's normal there as a plain X, Y, Z
 * vector, and a rotation. For a set of geometries, load and save move each of these three parts
 * through its own property accessor. Each accessor rebuilds the whole location while copying the
 * two parts it does not own from the existing geometry, so writing one part leaves the others
 * unchanged. load(AttachedPointLoc) and getAttachedPointLoc do the same for a single location
 * directly from the fields.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.PropertyUtil;

/**
 * used for location points that lie on the geom, as opposed to being floating
 *
 */
public class AttachedPointGeomEditor extends guiPanel implements
		IGeomEditor<AttachedPointGeom> {

	private static final long serialVersionUID = -7397906603675436194L;

	private Point3DPanel d_locPanel;

	/**
	 * The rotation is shown in unit-system source 29, while the normal fields below carry no unit.
	 */
	private ValueField<UnitDouble> d_rotation;
	private ValueField<Double> d_xOrien;
	private ValueField<Double> d_yOrien;
	private ValueField<Double> d_zOrien;

	public AttachedPointGeomEditor() {
		setLayout(new GridBagLayout());

		int row = 0;

		guiLabel orientationLab = new guiLabel(Intl.intl("Normal of Solid"));
		guiLabel rotationLab = new guiLabel(Intl.intl("Rotation") + ":");

		d_rotation = ValueFields.udFld(UnitSystem.getSource(29));

		d_locPanel = new Point3DPanel(Intl.intl("Location"));
		guiLabel xOrienLab = new guiLabel(Intl.intl("X") + ":");
		guiLabel yOrienLab = new guiLabel(Intl.intl("Y") + ":");
		guiLabel zOrienLab = new guiLabel(Intl.intl("Z") + ":");

		d_xOrien = ValueFields.doubleFld();
		d_yOrien = ValueFields.doubleFld();
		d_zOrien = ValueFields.doubleFld();

		// Row 0 holds the location panel. Row 1 holds the normal label, then X, Y and Z label and
		// field pairs in columns 1 to 6. Row 2 holds the rotation, with its field in column 2
		// under the X field.
		d_locPanel.addToPanel(this, 0, row++);

		GridBagUtil.add(this, orientationLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0,
				0, GridBagConstraints.WEST);

		GridBagUtil.add(this, xOrienLab, 1, row, 1, 1, 0, 0, 6, 12, 0, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, d_xOrien, 2, row, 1, 1, 0, 0, 6, 12, 0, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, yOrienLab, 3, row, 1, 1, 0, 0, 6, 12, 0, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, d_yOrien, 4, row, 1, 1, 0, 0, 6, 12, 0, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, zOrienLab, 5, row, 1, 1, 0, 0, 6, 12, 0, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, d_zOrien, 6, row++, 1, 1, 0, 0, 6, 0, 0, 0, 0,
				GridBagConstraints.WEST);

		GridBagUtil.add(this, rotationLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, d_rotation, 2, row, 1, 1, 0, 0, 6, 12, 0, 0, 0,
				GridBagConstraints.WEST);

		// Fills every field from a default location so the panel starts with values.
		load(new AttachedPointLoc());
	}

	public String getGeomName() {
		return Intl.intl("Location");
	}

	public guiPanel getPanel() {
		return this;
	}

	public int getNumFaces() {
		return 0;
	}

	public String[] getFaceNames() {
		return null;
	}

	public int[] getFaceOrder(IGeomNode geom) {
		return null;
	}

	public void load(Collection<? extends IPyroGeomSrc> geoms) {
		UnitDouble[] loc = GeomGuiUtil.getDataVals(geoms, new LocProp(), 3,	Geometry.LU);
		Double[] orient = GeomGuiUtil.getDoubleDataVals(geoms, new OrientProp(), 3);
		// Rotation goes through the generic property path, and any result that is not a UnitDouble
		// is shown as a blank field.
		Object rot = PropertyUtil.getProperty(new RotProp(), geoms);

		if (!(rot instanceof UnitDouble)) {
			rot = null;
		}

		d_locPanel.setX(loc[0]);
		d_locPanel.setY(loc[1]);
		d_locPanel.setZ(loc[2]);

		d_xOrien.setValue(orient[0]);
		d_yOrien.setValue(orient[1]);
		d_zOrien.setValue(orient[2]);

		d_rotation.setValue((UnitDouble) rot);
	}

	public void save(Collection<? extends IPyroGeomSrc> geoms) {

		UnitDouble[] loc = { d_locPanel.x(), d_locPanel.y(), d_locPanel.z() };
		Double[] orient = { d_xOrien.getValue(), d_yOrien.getValue(),
				d_zOrien.getValue() };
		UnitDouble rot = d_rotation.getValue();

		// Location, normal and rotation are written one after another, and each accessor keeps the
		// parts the others wrote.
		GeomGuiUtil.setDataVals(geoms, new LocProp(), Geometry.LU, loc);
		GeomGuiUtil.setDoubleDataVals(geoms, new OrientProp(), orient);

		PropertyUtil.setProperty(new RotProp(), rot, geoms);

		return;
	}

	private static class LocProp extends
			GeomGuiUtil.AGeomProp<AttachedPointGeom> {

		@Override
		protected AttachedPointGeom constructGeom(AttachedPointGeom baseGeom,
				double[] data) {
			// Keeps the existing normal and rotation; the three data slots are the location's X, Y
			// and Z in Geometry.LU.
			AttachedPointLoc loc = new AttachedPointLoc(new UnitPoint3D(
					data[0], data[1], data[2], Geometry.LU),
					baseGeom.loc.d_faceNormal, baseGeom.loc.d_rotation);
			return new AttachedPointGeom(loc);
		}

		@Override
		protected double[] saveData(AttachedPointGeom geom) {
			Unit lu = Geometry.LU;
			AttachedPointLoc loc = geom.loc;
			return new double[] { loc.d_location.x(lu), loc.d_location.y(lu),
					loc.d_location.z(lu) };
		}

	}

	private static class OrientProp extends
			GeomGuiUtil.AGeomProp<AttachedPointGeom> {

		@Override
		protected AttachedPointGeom constructGeom(AttachedPointGeom baseGeom,
				double[] data) {
			// Keeps location and rotation and takes the normal as three raw doubles, unscaled.
			AttachedPointLoc loc = new AttachedPointLoc(
					baseGeom.loc.d_location,
					new Vector3d(data[0], data[1], data[2]),
					baseGeom.loc.d_rotation);
			return new AttachedPointGeom(loc);
		}

		@Override
		protected double[] saveData(AttachedPointGeom geom) {
			AttachedPointLoc loc = geom.loc;
			double[] vals = new double[3];
			// Vector3d.get copies x, y and z into the array in that order, matching the slots
			// constructGeom reads.
			loc.d_faceNormal.get(vals);
			return vals;
		}
	}

	private static class RotProp extends
			PropertyUtil.AProp<IPyroGeomSrc, UnitDouble> {

		public RotProp() {
			super(IPyroGeomSrc.class);
		}

		public Object get(IPyroGeomSrc obj) {

			// Casts each object's local geometry to AttachedPointGeom, so any other geometry type
			// raises a ClassCastException here.
			return ((AttachedPointGeom) obj.getGeom().getLocalGeom()).loc.d_rotation;
		}

		public void set(IPyroGeomSrc obj, UnitDouble prop) {
			AttachedPointGeom old = ((AttachedPointGeom) obj.getGeom()
					.getLocalGeom());
			AttachedPointLoc newLoc = new AttachedPointLoc(old.loc.d_location,
					old.loc.d_faceNormal, prop);

			// Wraps the rebuilt location, with its old point and normal, in a new geometry node
			// and sets it on the object.
			obj.setGeom(GeomNodeUtil.newNode(new AttachedPointGeom(newLoc)));
		}
	}

	/**
	 * Accepts any input, since none of these fields is checked.
	 */
	@Override
	public boolean validateData(Collection<? extends IPyroGeomSrc> geoms,
			boolean showWarn, boolean allowModify) {
		return true;
	}

	public void load(AttachedPointLoc fpl) {
		d_locPanel.load(fpl.d_location);

		d_xOrien.setValue(fpl.d_faceNormal.x);
		d_yOrien.setValue(fpl.d_faceNormal.y);
		d_zOrien.setValue(fpl.d_faceNormal.z);

		d_rotation.setValue(fpl.d_rotation);

	}

	public AttachedPointLoc getAttachedPointLoc() {
		UnitPoint3D p3d = d_locPanel.save();

		Vector3d v3d = new Vector3d(d_xOrien.getValue(), d_yOrien.getValue(),
				d_zOrien.getValue());

		return new AttachedPointLoc(p3d, v3d, d_rotation.getValue());
	}
}
