/*
 * Axis-aligned box that converts into a box geometry plus six face props, added in s_colorKeys
 * order: min X, max X, min Y, max Y, min Z, max Z. Each side takes the color stored under its key,
 * or the base COLOR entry when that key is absent.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple4f;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.HashPool;

public class AABox extends AGeom {

	static final long serialVersionUID = 1L;

	public static final Integer COLOR_MINX = 100;
	public static final Integer COLOR_MAXX = 101;
	public static final Integer COLOR_MINY = 102;
	public static final Integer COLOR_MAXY = 103;
	public static final Integer COLOR_MINZ = 104;
	public static final Integer COLOR_MAXZ = 105;

	private static final Serializable[] s_colorKeys = new Serializable[] {
			COLOR_MINX, COLOR_MAXX, COLOR_MINY, COLOR_MAXY, COLOR_MINZ,
			COLOR_MAXZ };

	public melvotra.geometry.AABox d_box;
	public Point3d center;

	@Override
	protected melvotra.geometry.objs.IGeom convertGeom() {
		return new AABoxGeom(d_box);
	}

	@Override
	protected IPropsSrc convertProps(HashPool<IPrimProps> propsPool, melvotra.geometry.objs.IGeom geom) {
		// Unlike the base convertProps, this override requires meta; with assertions off, a null
		// meta fails at the next line.
		assert d_meta != null;

		Color baseColor = (Color) d_meta.get(GeomMeta.COLOR);

		PropsBuilder props = new PropsBuilder();
		for (int m = 0; m < s_colorKeys.length; ++m) {
			Tuple4f fc = (Tuple4f) d_meta.get(s_colorKeys[m]);
			// A stored side color is a float tuple read as red, green, blue, alpha.
			Color color = fc != null ? new Color(fc.x, fc.y, fc.z, fc.w)
					: baseColor;
			IPrimProps pprops = new IPrimProps.Face(color, null, 0);
			pprops = propsPool.getExisting(pprops);
			props.add(pprops);
		}
		return props.finalizeProps();
	}
}
