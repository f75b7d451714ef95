/*
 * Collects the Material objects referenced by every ImportedGeom nested anywhere in the given
 * objects, looking at each geometry together with its display properties.
 */
package merlin.actions.importgeom;

import java.util.Collection;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsUtil;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class ImportUtil
{
	public static void getUsedMaterials(Collection<? extends IMerlinObj> newGeoms, Collection<Material> used)
	{
		// A set, so a material referenced by several geometries is added once.
		Set<IMaterial> usedMats = new LinkedIdentityHashSet<>();
		for (ImportedGeom ig : MerlinUtil.flatten(newGeoms, ImportedGeom.class))
		{
			IGeomNode geom = ig.getGeom();
			IPropsSrc props = ig.getDisplayProps();
			PropsUtil.getReferencedMaterials(geom, props, usedMats);
		}
		// Non-Material entries are dropped, and results are appended to used without clearing it.
		used.addAll(theUtil.filter(usedMats, Material.class));
	}
}
