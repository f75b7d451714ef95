package eltabex.domain.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.ElementUniform;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.CachedSupplier;
import melvotra.util.Pair;

public class FDSUtil {

	public static DisplayGeom getRastDisplay(IPyroDisplayProps dispProps, FDSObject obj,
											 TexOrigin texOrigin) {
		// Returns null, not an empty geometry, when no rasterizer applies, so callers can tell
		// "not rasterized" from "rasterized to nothing".
		if (dispProps != null && dispProps.getRasterizer() != null
				&& dispProps.getRasterizer().shouldRasterize(obj)) {
			FDSRasterization rast = dispProps.getRasterizer();
			FDSObjectRasterization objRast = rast.rasterize(obj);
			if (objRast == null)
				return DisplayGeom.EMPTY;

			List<IGeom> geoms = new ArrayList<>(objRast.geoms.length);
			PropsBuilder propsBuilder = new PropsBuilder();
			for (Pair<IGeom, FaceProps[]> pair : objRast.geoms) {
				geoms.add(pair.v1);
				// A single face property is shared by every face of that piece and is added once
				// with a repeat count; otherwise one property is expected per face.
				if (pair.v2.length == 1) {
					IPrimProps prop = objRast.fragGen.generateDisplayProps(pair.v2[0]);
					int numFaces = pair.v1.getNumPrims(1);
					propsBuilder.add(prop, numFaces);
				} else {
					for (FaceProps prop : pair.v2)
						propsBuilder.add(objRast.fragGen.generateDisplayProps(prop));
				}
			}
			IPropsSrc props = propsBuilder.finalizeProps();

			IGeom geom = new GeomGroup(geoms);
			IGeomNode node = GeomNodeUtil.newNode(geom);
			// generate texture coordinates for the rasterized geometry
			IElemSource<Point2d> texGen = TexCoordGenerator.newGenerator(node, texOrigin);
			// UVs are generated after grouping so the texture origin applies to the combined
			// rasterized geometry.
			node = node.initUVElements(texGen);

			return new DisplayGeom(node, props);
		} else
			return null;
	}

	public static Color resolveObstPropColor(Color c, Surface s) {
		if (c == null && s != null)
			return s.getColor();
		else
			return c;
	}

	public static IPrimProps.Face newObstFaceProps(Color color, Surface surf, int options) {
		assert color != null || surf != null; // at least one should be non-null

		Color primColor = resolveObstPropColor(color, surf);
		// Runs after the color is resolved, so a surface with no appearance still supplies its
		// color before being dropped.
		if (surf != null && surf.getAppearance() == null)
			// a surface without an appearance only contributes its color
			surf = null;

		assert primColor != null || surf != null; // at least one should be non-null

		return new IPrimProps.Face(primColor, surf, options);
	} /* newObstFaceProps() */

	/** Determine if the specified UV set is exactly the default mapper source. */
	public static boolean isDefaultTexMapper(IElemSource<Point2d> mapper) {
		// A uniform source that repeats NO_UV for every primitive counts as the default too, not
		// only NO_UV itself.
		return mapper == Elements.NO_UV
				|| mapper instanceof ElementUniform && mapper.getPrimSource(0) == Elements.NO_UV;
	}

	/** Get the built-in default UV set expected across FDS geometry. */
	public static IElemSource<Point2d> getDefaultTexMapper() {
		return Elements.NO_UV;
	}

	/** Get the named built-in default UV sets existing across FDS geometry. */
	public static Map<String, IElemSource<Point2d>> getDefaultTexMapperSets() {
		// No named default UV sets exist, so this map is always empty.
		return Collections.emptyMap();
	}

	public static IElemSource<Point2d> getUsableTexMapperPrim(IGeomNode geom, TexOrigin origin) {
		return TexCoordGenerator.newGenerator(geom, origin); // generate auto-mapping
	}

	public static IGeomNode finalizeUVElements(IGeomNode geom, TexOrigin origin) {
		// delay object construction until we know we're going to use it
		CachedSupplier<IElemSource<Point2d>> defMapper =
				new CachedSupplier<>(() -> getUsableTexMapperPrim(geom, origin));

		// fill in any generated UV sets for this new geom
		IGeomNode result = geom;
		// Only NO_UV slots are replaced; UV sets already assigned are kept as they are.
		result = result.applyUVElements(
				(uvset, ix, oldEl) -> oldEl == Elements.NO_UV ? defMapper.get() : oldEl);

		// also check for the other automatically existing UV sets that we need to generate
		result = result.applyDefaultUVElements(defMapper);

		return result;
	} /* finalizeUVElements() */
}
