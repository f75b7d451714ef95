package eltabex.domain.geom;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.boundcond.surf.Surface;

import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;

/**
 * Interface for an FDS object consisting of geometry and potentially one or more
 * {@link Surface}
 * objects.
 */
public interface ISurfObj extends FDSObject {

	/** Get a surface filter appropriate for this class. */
	public Predicate<Surface> getSurfFilter();

	/** Get any surfaces attached to this instance. */
	public Surface[] getSurfaces();

	/** Set the surfaces attached to this instance. */
	public void setSurfaces(Surface[] surfaces);

	@Override
	public IGeomNode getGeom();

	@Override
	public void setGeom(IGeomNode geom);

	@Override
	default public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// The default routes through the owning domain, so implementers only provide the
		// two-argument form.
		return getDisplayGeom(getDomain(), props);
	} /* getDisplayGeom() */

	public DisplayGeom getDisplayGeom(PyroMod domain, IDisplayProps props);

	/** Get the number of faces/mesh elements in this object. */
	public int getNumFaces();

	/** Get the primary texture origin for this object. */
	public TexOrigin getTextureOrigin();

	/** Set the primary texture origin for this instance. */
	public void setTextureOrigin(TexOrigin origin);

	/**
	 * Single property controlling the parameter-to-UV mapping across the objects.
	 */
	public static final Composite.IObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>> texMapperProp =
			new Composite.AObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>>(ISurfObj.class) {
				@Override
				public void set(ISurfObj obj, Map<String, IElemSource<Point2d>> prop) {
					// Applies the same UV set map to every element of the geometry.
					IGeomNode newNode = obj.getGeom().applyUniformProp(Elements.UV, prop);
					obj.setGeom(newNode);
				}

				@Override
				public Object get(ISurfObj obj) {
					// Reports one shared value when all elements have equal UV maps, as decided by
					// Composite.getProperty with Objects.equals.
					Iterator<Map<String, IElemSource<Point2d>>> uv = obj.getGeom().flatUVIterator();
					return Composite.getProperty(uv, (e1, e2) -> Objects.equals(e1, e2));
				}
			};

	public static final Composite.IObjectProp<ISurfObj, TexOrigin> texOriginProp =
			new Composite.AObjectProp<ISurfObj, TexOrigin>(ISurfObj.class) {
				@Override
				public void set(ISurfObj obj, TexOrigin prop) {
					obj.setTextureOrigin(prop);
				}

				@Override
				public Object get(ISurfObj obj) {
					return obj.getTextureOrigin();
				}
			};

} /* ISurfObj */
