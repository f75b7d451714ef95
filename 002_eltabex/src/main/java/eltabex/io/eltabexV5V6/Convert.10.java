package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.ResultsArchive;
import eltabex.domain.Serialized;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.Reaction;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.domain.output.GridBoundarySlice;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.io.fds.FDSRenderer;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.scene3d.geom.ITexCoordGenerator;
import eltabex.util.Util;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

public class Convert {
	private WarningReport<Warning> d_warnings;
	private Map<Object,DelayedRef> d_delayLoadMap;
	private final LegacyDictionary_2012_1 d_dictionary;
	private final MaterialCache d_appearanceCache;


	
	private eltabex.domain.output.SliceList fromLegacySlcfList(
				eltabex.legacy_2012_1.domain.output.SliceList legacy,
				eltabex.domain.output.SliceList newList) {

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			// A composite member is taken to be a nested SliceList. It is converted into a new
			// list of the same name, so the group tree is kept.
			if (legObj instanceof eltabex.legacy_2012_1.domain.Composite) {

				eltabex.legacy_2012_1.domain.output.SliceList oldSubComp =
						(eltabex.legacy_2012_1.domain.output.SliceList) legObj;
				eltabex.domain.output.SliceList newSubComp =
						new eltabex.domain.output.SliceList(oldSubComp.getName());
				newList.add(fromLegacySlcfList(oldSubComp, newSubComp));
			}
			else {
				Slice newSlice = null;
				if (legObj instanceof PlanarSlice) {
					PlanarSlice oldSlice = (PlanarSlice) legObj;
					IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
					// A slice whose quantity cannot be converted is dropped. It is named in the
					// warning by its axis and location, where plane 0, 1 and 2 mean X, Y and Z.
					// Any other plane leaves the name null, which prints as "null".
					if (q == null) {
						//	warn and continue without adding slice
						int axis = oldSlice.getPlane();
						String planeName = null;
						switch (axis) {
						case 0:
							planeName = String.format(Intl.intl("X = %s"), oldSlice.getLocation().toString());
							break;
						case 1:
							planeName = String.format(Intl.intl("Y = %s"), oldSlice.getLocation().toString());
							break;
						case 2:
							planeName = String.format(Intl.intl("Z = %s"), oldSlice.getLocation().toString());
							break;
						}
						d_warnings.addWarning(new Warning(
								String.format(Intl.intl("Unable to convert quantity %s"), oldSlice.getQuantity().getDescription()),
								String.format(Intl.intl("Slice %s at %s dropped."), oldSlice.getQuantity().getDescription(), planeName)));
						continue;
					}
					newSlice = new eltabex.domain.output.PlanarSlice(
								oldSlice.getPlane(), ConvertUtil.c(oldSlice.getLocation()), 
								q, 
								oldSlice.includeFlowVector(), false);
				}
				else if (legObj instanceof GridBoundarySlice) {
					GridBoundarySlice oldSlice = (GridBoundarySlice) legObj;
					IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
					if (q != null) {
						newSlice = new eltabex.domain.output.GridBoundarySlice(
									fromLegacyGrid(oldSlice.getGrid()), oldSlice.getGridFace(),
									q, 
									oldSlice.includeFlowVector(), false);
					}
				}
				else {
					eltabex.legacy_2012_1.domain.output.Slice oldSlice = (eltabex.legacy_2012_1.domain.output.Slice) legObj;
					IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
					if (q != null) {
						newSlice = new Slice(
									q, 
									oldSlice.includeFlowVector(), false);
					}
				}
				if (newSlice != null) {
					newList.add(newSlice);
				}
			}
		}
		
		return newList;

	}
	
	private eltabex.domain.output.ProfList fromLegacyProfList(
				eltabex.legacy_2012_1.domain.output.ProfList legacy,
				eltabex.domain.output.ProfList newList) {

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof eltabex.legacy_2012_1.domain.Composite) {

				eltabex.legacy_2012_1.domain.output.ProfList oldSubComp =
						(eltabex.legacy_2012_1.domain.output.ProfList) legObj;
				eltabex.domain.output.ProfList newSubComp =
						new eltabex.domain.output.ProfList(oldSubComp.getName());
				newList.add(fromLegacyProfList(oldSubComp, newSubComp));
			}
			else {
				eltabex.domain.output.ProfRec convertedprof = 
						fromLegacyProf((eltabex.legacy_2012_1.domain.output.ProfRec) legObj);
				// fromLegacyProf returns null when the quantity cannot be converted. Without
				// assertions enabled, that null would be added to the list.
				assert (convertedprof != null);	// never should be null

				newList.add(convertedprof);

			}
		}
		
		return newList;

	}



	private eltabex.domain.output.ProfRec fromLegacyProf(eltabex.legacy_2012_1.domain.output.ProfRec legacy) {

		IQuantity q = fromLegacyIQuant(legacy.getQuantity());
		// The quantity is converted a second time for the constructor. q is only used to check
		// that the conversion succeeds.
		if (q != null) {
			return new eltabex.domain.output.ProfRec(
						legacy.getName(), 
						legacy.getIOR(), 
						fromLegacyIQuant(legacy.getQuantity()),
						ConvertUtil.c(legacy.getPoint()));
		} else {
			return null;
		}

	}

	private eltabex.domain.output.StatisticMgr fromLegacyStatMgr(
				eltabex.legacy_2012_1.domain.output.StatisticMgr legacy, 
				eltabex.domain.output.StatisticMgr newMgr) {

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof eltabex.legacy_2012_1.domain.Composite) {

				eltabex.legacy_2012_1.domain.output.StatisticMgr oldSubComp = 
						(eltabex.legacy_2012_1.domain.output.StatisticMgr) legObj;
				eltabex.domain.output.StatisticMgr newSubComp = 
						new eltabex.domain.output.StatisticMgr(oldSubComp.getName());
				newMgr.add(fromLegacyStatMgr(oldSubComp, newSubComp));
			} else {
				IMeasurementStat legStat = (IMeasurementStat) legObj;
				eltabex.domain.output.IMeasurementStat convertedStat = 
						fromLegacyStat(legStat);
				// Both stat types return null when the quantity cannot be converted, and so does
				// any other subtype. Without assertions enabled the null branch drops the
				// statistic and adds a warning.
				assert (convertedStat != null);	// never should be null

				if (convertedStat != null) {
					newMgr.add(convertedStat);
				} else {
					addUnableToLoadWarn(legStat.getName(), Intl.intl("statistic"));
				}
				
			}

		}
		

		return newMgr;
	}
	
	private eltabex.domain.output.IMeasurementStat fromLegacyStat(		
				IMeasurementStat legacy) {

		eltabex.domain.output.IMeasurementStat newStat = null; 
		if (legacy instanceof GasMsrStat) {
			GasMsrStat stat = (GasMsrStat) legacy;
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			// Legacy stat values are widened to Long here. They are converted even if the quantity
			// then fails to convert and the statistic is dropped.
			List<Long> stats = stat.getStats().stream().map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.GasMsrStat(
									stat.getName(), q,
									fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
									stats);
			}
		}
		else if (legacy instanceof SolidMsrStat) {		
			SolidMsrStat stat = (SolidMsrStat) legacy;
			List<eltabex.domain.boundcond.surf.Surface> newSurfs =
					new ArrayList<eltabex.domain.boundcond.surf.Surface>();
			for (Surface surf : stat.getSurfaces()) {
				// Each surface is looked up in the delayed-load map and resolved right away, so
				// every legacy surface must already be registered before statistics are converted.
				// A missing entry throws a NullPointerException here.
				newSurfs.add((eltabex.domain.boundcond.surf.Surface) d_delayLoadMap.get(surf).get());
			}
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			List<Long> stats = stat.getStats().stream().map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.SolidMsrStat(
									stat.getName(), q, 
									fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
									newSurfs, stats);
			}
		}

		return newStat;
	}

	private IGeomNode fromLegacyNode(
			eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom lgeom, 
			ITexCoordGenerator luv) {
		

		IGeomNode geom = fromLegacyNode(lgeom);
		IElemSource<Point2d> uv = fromLegacyElem(luv);
		// UV elements are taken from the converted texture coordinate source, matched by primitive
		// index, under the name "uvset". That name must match the one used for the repeated
		// diffuse texture in toMaterial, or the texture will find no coordinates.
		return geom.applyUVElements("uvset", (i, oe) -> uv.getPrimSource(i)).prune();

	}


	private IGeomNode fromLegacyNode(
			eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom legacy) {
		
		//	grid-based statistic geometry gets its grid linked once the grids are loaded
		if (legacy instanceof eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom) {
			eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom 
				legStatGeom = 
					(eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom) legacy;
			eltabex.domain.output.StatGeom.GridGeom newGeom = new eltabex.domain.output.StatGeom.GridGeom(null);
			try {
				registerForDelayLoad(newGeom, 
									eltabex.domain.output.StatGeom.GridGeom.class.getDeclaredField("grid"),
							legStatGeom.grid);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			return GeomNodeUtil.newNode(newGeom);
		}
		// Other geometry comes from the dictionary. A result that is neither a geometry nor a node
		// gives null, and callers that call flatten() on it would then throw.
		Object result = d_dictionary.get(legacy);
		if (result instanceof melvotra.geometry.objs.IGeom) {
			return GeomNodeUtil.newNode((melvotra.geometry.objs.IGeom) result);
		}
		else if (result instanceof IGeomNode) {
			return (IGeomNode) result;
		}
		else return null;

	}

	private IPropsSrc fromLegacyProp(eltabex.legacy_2012_1.melvotra.scene3d.geom.IPropsSrc leg) {
		
		return (IPropsSrc) d_dictionary.get(leg);
		
	}

	private IElemSource<Point2d> fromLegacyElem(ITexCoordGenerator leg) {
		
		return (IElemSource<Point2d>) d_dictionary.get(leg);
		
	}

	private Image fromLegacyImage(eltabex.legacy_2012_1.melvotra.image.Image leg) {
		
		return (Image) d_dictionary.get(leg);
		
	}
	
	private RasterizationOptions fromLegacyRaster(
				eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions legacy,
				RasterizationOptions newOpts) {
		
		newOpts = new RasterizationOptions(legacy.immersedBoundary, legacy.largeBlocks,
				legacy.mergeIdentical, legacy.separateDisconnected, legacy.ignoreMergeNames,
				legacy.forceThicken, legacy.geomGroups, legacy.rasterizeAligned);
		return newOpts;
	}
	//	put all materials added to the appearance cache into the new material db
	private MaterialDB fromLegacyMatlDB(TextureDB legacy, MaterialDB newDB) {
		for (eltabex.domain.appearance.Material mat : d_appearanceCache.getAddedMaterials()) {
			newDB.add(mat);
		}
		return newDB;
	}
	
	
	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor, eltabex.legacy_2012_1.domain.texture.Texture tex, TextureInfo legInfo) {
		Image img = fromLegacyImage(tex.getImage());
		return toMaterial(diffColor, img, legInfo);
	}
	
	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor, IImage img, TextureInfo legInfo) {
		
		eltabex.domain.appearance.Material result;
		
		melvotra.scene3d.geom.Texture diffTex = melvotra.scene3d.geom.Texture.repeated(img, "uvset");
		MatAttrs attrs = new MatAttrs(IMatAttrs.DIFFUSE_TEXTURE, diffTex);
		// Color is applied after the diffuse texture is set. The legacy color then tints the
		// texture and sets its opacity.
		attrs = attrs.applyColorToDiffuseAndOpacity(diffColor);
		result = new eltabex.domain.appearance.Material(legInfo.getTexID(), attrs, 
				ConvertUtil.c(legInfo.getWidth()), ConvertUtil.c(legInfo.getHeight()));
		// The instance returned by the cache is used, not the one just built. Whatever the cache
		// returns is what callers keep.
		return d_appearanceCache.add(result);
	}

	private eltabex.domain.FDSRun fromLegacyRunConfig(
									eltabex.legacy_2012_1.domain.FDSRun legacy,
									eltabex.domain.FDSRun newRun) {
		
		// A mode other than the three listed leaves the passed-in newRun as it is.
		if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.SINGLE) {
			newRun = new FDSRun(FDSRun.Mode.SINGLE, legacy.fdsFilepath);
		} else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.PARALLEL) {
			newRun = new FDSRun(FDSRun.Mode.PARALLEL, legacy.fdsFilepath);
		} else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.CLUSTER) {
			newRun = new FDSRun(FDSRun.Mode.CLUSTER, legacy.fdsFilepath);
		}
		
		return newRun;
	}

	private eltabex.domain.FDSClusterOptions fromLegacyClusterConfig(
							eltabex.legacy_2012_1.domain.FDSClusterOptions legacy,
							eltabex.domain.FDSClusterOptions newOptions) {

		// A model with no cluster settings stays without them, so null is returned rather than
		// default options.
		if (legacy == null) {
			return null;
		}
		
		newOptions = new FDSClusterOptions(legacy.lastFDSLocation,
									legacy.hosts);
		
		return newOptions;
	}

	private eltabex.domain.ResultsArchive fromLegacyResultArch(
										eltabex.legacy_2012_1.domain.ResultsArchive legacy,
										eltabex.domain.ResultsArchive newArchive) {
		
		for (eltabex.legacy_2012_1.domain.ResultsArchive.Record rec : legacy.getAllRecords()) {
			ResultsArchive.IMethod method = null;
			// A record whose method matches none of the three known kinds is still kept, with a
			// null method.
			if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Directory) {
				method = ResultsArchive.DIRECTORY;
			} else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Uncompressed) {
				method = ResultsArchive.UNCOMPRESSED;
			} else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Compressed) {
				method = ResultsArchive.COMPRESSED;
			}
			newArchive.addArchive(new ResultsArchive.Record(rec.name,
										method, rec.dateCreated));
		}
		
		return newArchive;
	}
	
	private void addUnableToLoadWarn(String objName, String objType) {
		d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unable to load %s %s."), objType, objName),
				String.format(Intl.intl("%s removed from the model."), objName)));
	}
	
	private void warnOnMixFrac(eltabex.legacy_2012_1.domain.Serialized ser) {
		//	if no burner exists and mix frac had been set, need to warn
		//  iterate through all objects and look for anything that boils down
		//	to mixfrac
		
		//	only warn if the flag had been set. 
		if (!ser.simParams.getMisc().getForceMixFracFlag()) {
			return;
		}
		
		// Order follows the legacy renderer's layout: parameters, geometry, grids, then the sorted
		// zones and species. Only the presence of flags matters below, so the order affects only
		// how early the scan can stop.
		Collection<eltabex.legacy_2012_1.domain.IPyroObject> objs = new ArrayList<>();
		objs.add(ser.simParams);
		objs.addAll(ser.obstructions.flatten());
		objs.addAll(ser.grids.flatten());
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.zones));
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.exSpecs));
		eltabex.legacy_2012_1.domain.reaction.Reaction activeReac = ser.reactions.getActiveReaction();
		// The active reaction is added only when one is set, so a null never reaches the scan.
		if (activeReac != null) {
			objs.add(activeReac);
		}
		objs.addAll(ser.devices.flatten());
		objs.add(ser.boundaryOutput);
		objs.add(ser.plot3d);
		objs.addAll(ser.isosurfaces.flatten());
		objs.addAll(ser.profs.flatten());
		objs.addAll(ser.slices.flatten());
		objs.addAll(ser.msrStats.flatten());
		objs.addAll(ser.hvacSystem.flatten());
		eltabex.legacy_2012_1.domain.dependencies.DepSnapshot deps = 
				FDSRenderer.collectDependedOns(objs);
		objs.addAll(deps.getAllDependedOn());
		
		//	iterate through to see if mix frac is needed
		//	and to see if a mixfrac needing obj has been added
		boolean mixFracNeeded = false;
		boolean mixFracInvoked = false;
		
		// The scan stops as soon as both flags are true, because neither can change back to false
		// after that.
		iter:
		for (eltabex.legacy_2012_1.domain.IPyroObject obj : objs) {
			if (obj.invokesMixFrac()) {
				//	flag that obj did invoke mixfrac
				mixFracInvoked = true;
			}
			if (obj.isMixFracOnly()) {
				//	flag that obj requires mix frac
				mixFracNeeded = true;
			}
			if (mixFracInvoked && mixFracNeeded) {
				//	can stop searching
				break iter;
			}
		}
		
		// Warns only when some object needs the mixture fraction model and none invokes it. If an
		// invoking object exists, the forced flag changes nothing and no warning is given.
		if (mixFracNeeded && !mixFracInvoked) {
			
			//	if mix frac had been set, tell the user
			//	that a burner surface is no longer required.
			d_warnings.addWarning(new Warning(
						Intl.intl("Writing a generic burner surface to force a reaction is no longer required in EltaBex."),
						Intl.intl("The Force Mixture Fraction Model flag has been removed."))); 
			
		}
		
		
	}

	/**
	 * Sorts the members of every group of named objects, other than
	 * geometry and grid groups.
	 */
	private void sortManagers(Serialized ser) {

		List<eltabex.domain.Composite> allGroups = new ArrayList<eltabex.domain.Composite>(eltabex.domain.Hierarchy.flatten(PyroMod.getMembers(ser, true), eltabex.domain.Composite.class));
		for (eltabex.domain.Composite group : allGroups) {
			Class type = group.getType();
			// The check is whether the group type is a supertype of FDSObject or Grid. So a group
			// of any supertype of these, as well as geometry and grid groups, keeps its order.
			if (!type.isAssignableFrom(FDSObject.class) && !type.isAssignableFrom(eltabex.domain.Grid.class)) {
				// Only groups of named objects are sorted, since Util.sort is applied to the
				// members of such groups.
				if (INamed.class.isAssignableFrom(type)) {
					List<IPyroObject> members = Util.sort(group.getMembers());
					group.reorder(members);
				}
			}
		}

	}

}
