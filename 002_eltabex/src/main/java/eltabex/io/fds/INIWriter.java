/*
 * Writes a viewer settings file as keyword lines, each followed by a line of values, with camera
 * positions scaled to the mesh bounds given to the constructor. write emits fixed display and
 * lighting keys through the inner IniWriter, then unit preferences when the application uses
 * EnglishUS. When asked, it then writes one VIEWPOINT5 block per perspective View. Each block
 * turns the camera's orientation into azimuth and elevation via getAxes and tr2rpy, scales
 * positions into the unit cube of the mesh, and appends the view's section box. Output is flushed
 * once, at the end of write, and the stream is left open.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.DoubleStream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.unitsystem.EnglishUS;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.units.UnitDouble;

public class INIWriter {
	/**
	 * Field of view for every perspective camera written; aperatureToZoom turns it into the ZOOM
	 * value.
	 */
	public static final UnitDouble FOV      = new UnitDouble(65,NonSI.DEGREE_ANGLE);
	
	/**
	 * Mesh extent used to scale camera points so the largest axis spans 0 to 1.
	 */
	private final AABox d_meshBounds;
	
	public INIWriter(AABox meshBounds) {
		d_meshBounds = meshBounds;
	}
	
	/**
	 * Sections are written in a fixed order: block location, display and lighting keys, unit
	 * preferences, then viewpoints; objs is read only when writeViews is true.
	 */
	public void write(
			OutputStream out,
			boolean writeGE1, boolean showGE1,
			boolean writeViews,
			Collection<? extends IPyroObject> objs
			) throws IOException {
		IniWriter writer = new IniWriter(out);
		
		if (writeGE1) {
			// Block location setting, depending on whether GE1 is shown
			if (showGE1)
				writer.write("BLOCKLOCATION",7);
			else
				writer.write("BLOCKLOCATION",5);
		}
		
		writer.write("SHOWNORMALWHENSMOOTH",1);
		writer.write("SHOWALLTEXTURES",1);
		writer.write("APERTURE",1);
		// With the 65 degree FOV this is tan(22.5°)/tan(32.5°), about 0.4142/0.6371, so roughly
		// 0.650.
		writer.write("ZOOM",-1,aperatureToZoom(FOV));
		writer.write("LIGHT1",0);
		writer.write("LIGHTPOS0",0,0,0,1);
		writer.write("LIGHTMODELLOCALVIEWER",1);
		writer.write("LIGHTMODELSEPARATESPECULARCOLOR",1);
		writer.write("ENABLETEXTURELIGHTING",1);
		writer.write("AMBIENTLIGHT",0.2,0.2,0.2,1);
		writer.write("DIFFUSELIGHT",1,1,1,1);
		writer.write("BLOCKSPECULAR",0,0,0);
		writer.write("BLOCKSHININESS",0);
		
		writeUnitPrefs(writer);
		
		if (writeViews) {
			writeViewpoints(writer,objs);
		}
		
		writer.flush();
	}
	
	private static double aperatureToZoom(UnitDouble fov) {
		return aperatureToZoom(fov.get(SI.RADIAN));
	}
	/**
	 * Ratio of half-angle tangents against a 45 degree reference, so 45° gives 1 and wider angles
	 * give values below 1.
	 */
	private static double aperatureToZoom(double fovRad) {
		return Math.tan(Math.toRadians(45) / 2) / Math.tan(fovRad / 2);
	}
	
	public void writeViewpoints(IniWriter writer, Collection<? extends IPyroObject> objs) throws IOException {
		PrintWriter pw = writer.iniWriter;
		
		// Keeps only views whose camera has a perspective frustum, so persp in writeCamRec is true
		// for every view written here.
		ArrayList<View> views = new ArrayList<>(Hierarchy.flatten(objs, View.class, v -> {
			return v.get(View.PROP_CAMERA) != null 
					&& ((CameraRecord)v.get(View.PROP_CAMERA).get()).frustum instanceof PerspectiveCamera.FrustumRecord;
		}));
		
		// The largest of the three extents scales all axes alike, keeping proportions; if every
		// extent is zero, iaxislen becomes infinite.
		double maxAxisLen = DoubleStream.of(
				d_meshBounds.getWidth(),
				d_meshBounds.getHeight(),
				d_meshBounds.getDepth()).max().getAsDouble();
		double iaxislen = 1 / maxAxisLen;
		
		// Example: min (0,0,0) and extents 10, 5, 2 give a scale of 1/10, so (5,5,1) maps to
		// (0.5,0.5,0.1).
		UnaryOperator<Point3d> toSMVPoint = p -> new Point3d(
				(p.x - d_meshBounds.getMinX()) * iaxislen,
				(p.y - d_meshBounds.getMinY()) * iaxislen,
				(p.z - d_meshBounds.getMinZ()) * iaxislen);
		
		BiConsumer<CameraRecord,Integer> writeCamRec = (cr,eyeView) -> {
			boolean persp = cr.frustum instanceof PerspectiveCamera.FrustumRecord;
			
			double zoom = persp ? aperatureToZoom(FOV) : 1;
			zoom *= cr.zoom;
			
			// Walking views (eyeView 0) always take the zero-roll branch of tr2rpy.
			boolean forceZeroRoll = eyeView == 0;
			double[] rpy = getAxes(cr,Order.XYZ, forceZeroRoll);
			
			// Azimuth is offset by a quarter turn, then wrapped back into +/- PI.
			double az = rpy[2] + Math.PI/2;
			// Example: yaw 2.0 gives az 3.571, which exceeds PI and wraps to -2.712.
			if (az > Math.PI)
				az -= 2*Math.PI;
			
			double azDeg = Math.toDegrees(az);
			double elev = rpy[1];
			double elevDeg = Math.toDegrees(elev);
			
			Point3d loc = toSMVPoint.apply(cr.loc);
			Point3d ref = toSMVPoint.apply(cr.ref);
			
			double directionAngle=0, elevationAngle=0,
					angleZX0=0, angleZX1=0;
			
			Matrix4d xform;
			switch(eyeView) {
			case 1:
				// Holds elevation 0.001 degree inside ±90, so it never reaches straight up or
				// down.
				if (elevDeg < -90 + .001)
					elevDeg = -90 + .001;
				else if (elevDeg > 90 - .001)
					elevDeg = 90 - .001;
				directionAngle = azDeg;
				elevationAngle = elevDeg;
				break;
			case 0:
				// Elevation is negated, then loc and ref are transformed about ref, and the angles
				// go into the last two angle fields instead of the direction fields.
				elevDeg = -elevDeg;
				xform = getSMVXform(ref, Math.toRadians(azDeg), Math.toRadians(elevDeg));
				xform.transform(loc);
				xform.transform(ref);
				angleZX0 = azDeg;
				angleZX1 = elevDeg;
				break;
			default:
				break;
			}
			
			// Locale.ROOT keeps '.' as the decimal separator; the third value on the next line is
			// 0 for perspective and 1 otherwise.
			pw.printf(Locale.ROOT, "%f %f %f %f -1%n",loc.x,loc.y,loc.z,zoom);
			pw.printf(Locale.ROOT, "0.0 %f %f %d%n",directionAngle,elevationAngle, persp ? 0 : 1);
			pw.printf(Locale.ROOT, "%f %f %f%n",ref.x,ref.y,ref.z);
			pw.printf(Locale.ROOT, "%f %f%n",angleZX0,angleZX1);
			// Every viewpoint ends its camera record with a constant identity 4x4 matrix.
			pw.printf("1.0 0.0 0.0 0.0%n");
			pw.printf("0.0 1.0 0.0 0.0%n");
			pw.printf("0.0 0.0 1.0 0.0%n");
			pw.printf("0.0 0.0 0.0 1.0%n");
		};
		
		// Plain AABoxGeom is used as is; other geometry qualifies only if getNumPrims(1) reports 6
		// and its planar faces together have normals along all six axis directions.
		Function<SectionBox,AABoxGeom> getSectionGeom = sbox -> {
			if (sbox == null)
				return null;
			IGeom geom = sbox.get();
			if (geom instanceof AABoxGeom)
				return (AABoxGeom)geom;
			
			if (geom.getNumPrims(1) != 6)
				return null;
			
			int planes = 0;
			for (IPlanarFace face : GeomUtil.explode(Arrays.asList(geom),IPlanarFace.class)) {
				Vector3d normal = face.getPlane(true).getNormal();
				if (normal.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-6))
					planes |= 0x01;
				else if (normal.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-6))
					planes |= 0x02;
				else if (normal.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-6))
					planes |= 0x04;
				else if (normal.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-6))
					planes |= 0x08;
				else if (normal.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6))
					planes |= 0x10;
				else if (normal.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6))
					planes |= 0x20;
			}
			
			// 0x3F means all six direction bits were set; any missing direction makes the box
			// unusable and yields null.
			if (planes == 0x3F)
				return new AABoxGeom(geom.getBoundingBox(new AABox()));
			else
				return null;
		};
		
		// A null result writes all-zero flags and bounds; a box writes seven 1 flags, then min and
		// max corners.
		Consumer<SectionBox> writeSectionBox = sbox -> {
			AABoxGeom box = getSectionGeom.apply(sbox);
			if (box == null) {
				pw.printf("0 0 0 0 0 0 0%n");
				pw.printf("0 0 0 0 0 0%n");
			} else {
				pw.printf("1 1 1 1 1 1 1%n");
				pw.printf(Locale.ROOT, "%f %f %f %f %f %f%n",
						box.min.x, box.min.y, box.min.z,
						box.max.x, box.max.y, box.max.z);
			}
		};
		
		// Views are written last to first, but each gets id+i, so the view at list index 0 always
		// has id 2.
		int id = 2;
		for (int i=views.size()-1; i>=0; --i) {
			View view = views.get(i);
			CameraState cs = view.get(View.PROP_CAMERA);
			
			int eyeView = 0;
			// ROAM navigation becomes eyeView 1; every other tool writes eyeView 0.
			switch(view.get(View.PROP_NAV_TOOL)) {
			case ROAM:
				eyeView = 1;
				break;
			default:
				eyeView = 0;
				break;
			}
			
			int rotIndex = 4;
			
			pw.println("VIEWPOINT5");
			pw.printf("%d %d %d%n",eyeView,rotIndex,id+i);
			CameraRecord cf = cs.get();
			writeCamRec.accept(cf,eyeView);
			writeSectionBox.accept(view.get(View.PROP_SECTION_BOX));
			String name = view.getName();
			pw.println(name);
		}
	}
	
	// TODO -- more granular support for unit system classes
	
	public static final int TEMPUNIT_CELCIUS    = 0;
	public static final int TEMPUNIT_FARENHEIT  = 1;
	public static final int TEMP_KELVIN         = 2;
	
	public static final int VELOUNIT_METER_SECOND = 0;
	public static final int VELOUNIT_MPH          = 1;
	public static final int VELOUNIT_FOOT_SECOND  = 2;
	
	public static final int DISTUNIT_METER = 0;
	public static final int DISTUNIT_FOOT  = 1;
	
	public static final int VOLFLOWUNIT_METER3_SECOND = 0;
	public static final int VOLFLOWUNIT_CFM           = 1;
	
	public static final int MASSFRACUNIT_KG_KG = 0;
	public static final int MASSFRACUNIT_G_KG  = 1;
	
	public static final int CONCUNIT_MOL_MOL = 0;
	public static final int CONCUNIT_PPM     = 1;
	
	/**
	 * Pairs each quantity's SI code with its English code; writeUnitPrefs prints engUnit values
	 * one per line in declaration order.
	 */
	public enum Units {
		TEMPERATURE (TEMPUNIT_CELCIUS,       TEMPUNIT_FARENHEIT),
		VELOCITY    (VELOUNIT_METER_SECOND,  VELOUNIT_FOOT_SECOND),
		DISTANCE    (DISTUNIT_METER,         DISTUNIT_FOOT),
		VOLUME_FLOW (VOLFLOWUNIT_METER3_SECOND, VOLFLOWUNIT_CFM),
		MASS_FRACTION (MASSFRACUNIT_KG_KG,MASSFRACUNIT_KG_KG),
		CONCENTRATION (CONCUNIT_MOL_MOL,  CONCUNIT_MOL_MOL);
		
		public final int siUnit, engUnit;
		
		Units(int siUnit, int engUnit) {
			this.siUnit = siUnit;
			this.engUnit = engUnit;
		}
	}
	
	private void writeUnitPrefs(IniWriter writer) {
		// Other unit systems get no UNITCLASSES key at all.
		if (EltaBex.getApp().getUnitSystem() instanceof EnglishUS) {
			writer.write("UNITCLASSES", Units.values().length);
			PrintWriter pw = writer.iniWriter;
			
			for (Units unit : Units.values()) {
				pw.println(unit.engUnit);
			}
		}
	}
	
	private static void writeTours(IniWriter writer, Collection<? extends IPyroObject> objs) throws IOException {
		
	}
	
	private enum Order {XYZ,ZYX}
	/**
	 * Built as T(ref)·Rx(elev)·Rz(az)·T(-ref); applied to a point, the rightmost factor acts
	 * first, so ref is moved to the origin before the two rotMat factors and back afterwards.
	 */
	private static Matrix4d getSMVXform(Point3d ref, double az, double elev) {
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		xform.mul(Util.translateMat(ref.x, ref.y, ref.z));
		xform.mul(Util.rotMat(1,0,0,elev));
		xform.mul(Util.rotMat(0,0,1,az));
		xform.mul(Util.translateMat(-ref.x, -ref.y, -ref.z));
		
		return xform;
	}
	
	private static double[] getAxes(CameraRecord cr, Order system, boolean forceZeroRoll) {
		// Rows of the matrix are forward, negated right (right = forward × up) and the camera's up
		// vector, giving the orientation that tr2rpy decomposes.
		Vector3d forward = Util3D.vectorN(cr.loc, cr.ref);
		Vector3d up = cr.up;
		Vector3d right = Util3D.cross(forward, up);
		
		Matrix3d xform = new Matrix3d(
				forward.x, forward.y, forward.z,
				-right.x, -right.y, -right.z,
				up.x, up.y, up.z);
		
		return tr2rpy(xform, system, 1e-9, forceZeroRoll);
	}
	
	// Converts a rotation matrix to roll/pitch/yaw angles in the given order.
	private static double[] tr2rpy(Matrix3d m, Order system, double eps, boolean forceZeroRoll) {
		double phi, theta, psi;
		double[] result = new double[]{0,0,0};
		if (system == Order.XYZ) {
			// When forced, or when m22 and m12 are both within eps of zero, phi is fixed at 0 and
			// theta and psi come from the remaining entries.
			if (forceZeroRoll || (Math.abs(m.m22) < eps && Math.abs(m.m12) < eps)) {
				phi = 0;
				theta = Math.atan2(m.m02, m.m22);
				psi = Math.atan2(m.m10, m.m11);
				
			} else {
				phi = Math.atan2(-m.m12, m.m22);
				double sp = Math.sin(phi), cp = Math.cos(phi);
				theta = Math.atan2(m.m02, cp*m.m22 - sp* m.m12);
				psi = Math.atan2(-m.m01, m.m00);
			}
		} else {
			// ZYX order uses the same fallback, testing m00 and m10 instead.
			if (forceZeroRoll || (Math.abs(m.m00) < eps && Math.abs(m.m10) < eps)) {
				phi = 0;
				theta = Math.atan2(-m.m20, m.m00);
				psi = Math.atan2(-m.m12, m.m11);
				
			} else {
				phi = Math.atan2(m.m10, m.m00);
				double sp = Math.sin(phi), cp = Math.cos(phi);
				theta = Math.atan2(-m.m20, cp*m.m00 + sp*m.m10);
				psi = Math.atan2(sp*m.m02 - cp*m.m12, cp*m.m11 - sp*m.m01);
			}
		}
		
		// Results are returned as phi, theta, psi; writeCamRec reads theta as elevation and psi as
		// yaw.
		result[0] = phi;
		result[1] = theta;
		result[2] = psi;
		
		return result;
	}
	
	/**
	 * Each write puts the key on its own line, then all values space-separated on one line using
	 * toString, so doubles print as Double.toString gives them.
	 */
	private static class IniWriter {
		final PrintWriter iniWriter;
		
		public IniWriter(OutputStream out) throws IOException {
			// OutputStreamWriter here uses the platform default charset.
			iniWriter = new PrintWriter(new OutputStreamWriter(out));
		}
		
		public void write(String key, Object...args) {
			iniWriter.println(key);
			for (int i=0; i<args.length; ++i) {
				if (i != 0)
					iniWriter.print(' ');
				iniWriter.print(args[i].toString());
			}
			iniWriter.println();
		}
		
		public void flush() {
			iniWriter.flush();
		}
	}
}
