/*
 * Builds, when constructed, a composite task that splits each object whose flattened geometry is a
 * GeomGroup. Every child geometry becomes a clone of the object carrying only that part. The
 * clones are gathered in a ModelComposite under the object's name, and that group replaces the
 * object. Objects whose geometry is not a group are skipped. A final SelectTask selects every new
 * group once the replacements have run.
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
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.util.CompositeTask;

/**
 * Splits objects whose geometry is a group into one object per part, gathered in a group of the
 * object's name at its place. Obstruction parts keep the surfaces and colours of their faces.
 */
public class ExplodeTask extends CompositeTask<PyroMod> {
	public ExplodeTask(PyroMod domain, Collection<? extends IModelObj> objs) {
		super(domain);
		List<IPyroObject> groups = new ArrayList<>();
		for (IModelObj obj : objs) {
			IGeomNode node = obj.getGeom().flatten();
			if (!(node.getLocalGeom() instanceof GeomGroup)) continue;
			List<? extends IGeom> parts = ((GeomGroup)node.getLocalGeom()).children;
			// Surfaces and colours are taken per face of the whole object, so each part can take a
			// consecutive slice of them; they stay null for an object that is not an obstruction
			// or not an FDSObject.
			Surface[] surfs = obj instanceof IObstruction ?
				GeomUtil.matchPrimCount(((IObstruction)obj).getSurfaces(), Surface.class, false, node.getNumPrims(1)) : null;
			Color[] colors = obj instanceof FDSObject ?
				GeomUtil.matchPrimCount(((FDSObject)obj).getColors(), Color.class, false, node.getNumPrims(1)) : null;
			ModelComposite group = new ModelComposite(obj.getName());
			// face is the running face offset across the parts: parts with 4 and 6 faces take the
			// slices [0,4) and [4,10).
			int face = 0;
			for (IGeom part : parts) {
				IModelObj piece = (IModelObj)obj.clone();
				piece.setGeom(GeomNodeUtil.newNode(part));
				int n = part.getNumPrims(1);
				if (surfs != null)
					((IObstruction)piece).setSurfaces(GeomUtil.optimize(Arrays.copyOfRange(surfs, face, face + n)));
				if (colors != null)
					((FDSObject)piece).setColors(GeomUtil.optimize(Arrays.copyOfRange(colors, face, face + n)));
				face += n;
				group.add(piece);
			}
			// The objects are replaced in the order they were given, and each new group is
			// collected for the selection at the end.
			addTask(Tasks.replace(obj, group, true));
			groups.add(group);
		}
		addTask(new SelectTask(domain, groups));
	}
}
