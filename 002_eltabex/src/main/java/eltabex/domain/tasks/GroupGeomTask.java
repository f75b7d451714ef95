/*
 * Builds, when constructed, a composite task that merges the objects' flattened geometries into
 * one GeomGroup node. A single Hole or Obstruction is built on that node under the first object's
 * name and replaces the first object. The remaining objects are deleted, and the joined object is
 * selected last. Surfaces and colours are gathered face by face across all the objects, in list
 * order, so a joined obstruction keeps each face's surface and colour.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.util.CompositeTask;

/**
 * Joins objects into one object whose geometry is the group of theirs: an obstruction (each face
 * keeps its surface and colour) or a hole. The new object takes the place and name of the first
 * object and is selected.
 */
public class GroupGeomTask extends CompositeTask<PyroMod> {
	/** The kind of the joined object. */
	public enum ConvertType { OBSTRUCTION, HOLE, GENERIC }

	public GroupGeomTask(PyroMod domain, Collection<? extends IModelObj> objs, ConvertType type) {
		super(domain);
		List<IModelObj> list = new ArrayList<>(objs);
		List<IGeom> geoms = new ArrayList<>();
		List<Surface> surfs = new ArrayList<>();
		List<Color> colors = new ArrayList<>();
		Surface defSurf = domain.getDefaultSurface();
		for (IModelObj obj : list) {
			IGeomNode node = obj.getGeom().flatten();
			geoms.add(node.getLocalGeom());
			int n = node.getNumPrims(1);
			// An object without its own surfaces or colours adds the model's default surface and
			// AFDSObject.DEF_COLOR for its n faces, which keeps both lists in step with the faces
			// of the group.
			Surface[] s = obj instanceof IObstruction ? ((IObstruction)obj).getSurfaces() : new Surface[] { defSurf };
			Color[] c = obj instanceof FDSObject ? ((FDSObject)obj).getColors() : new Color[] { AFDSObject.DEF_COLOR };
			surfs.addAll(Arrays.asList(GeomUtil.matchPrimCount(s, Surface.class, false, n)));
			colors.addAll(Arrays.asList(GeomUtil.matchPrimCount(c, Color.class, false, n)));
		}
		IGeomNode group = GeomNodeUtil.newNode(new GeomGroup(geoms));
		// The collection must not be empty, because get(0) on an empty list throws
		// IndexOutOfBoundsException.
		IModelObj first = list.get(0);
		FDSObject joined;
		// HOLE gives a Hole that takes no surfaces or colours. OBSTRUCTION and GENERIC both give
		// an Obstruction with the first object's BIM type.
		if (type == ConvertType.HOLE) {
			joined = new Hole(first.getName(), group);
		} else {
			Obstruction obst = new Obstruction(first.getName(), group,
				GeomUtil.optimize(surfs.toArray(new Surface[0])), first.getBIMType());
			obst.setColors(GeomUtil.optimize(colors.toArray(new Color[0])));
			joined = obst;
		}
		addTask(Tasks.replace(first, joined, true));
		// With a single object, rest is empty and no delete task is added.
		List<IPyroObject> rest = new ArrayList<>(list.subList(1, list.size()));
		if (!rest.isEmpty()) addTask(Tasks.delete(rest));
		addTask(new SelectTask(domain, joined));
	}
}
