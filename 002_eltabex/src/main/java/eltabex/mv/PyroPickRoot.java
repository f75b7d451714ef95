/*
 * Answers scene picking with sessions that capture the wireframe option and the main view's camera
 * when they are created. Each session offers two configurations. The geometry configuration uses
 * the view's clip region and searches the display managers' trees or the domain locator. The
 * infinite configuration uses a new empty hull and adds angle snaps and unclipped domain
 * pickables. The remaining session methods decide visibility, wireframe drawing, occlusion and the
 * ranking of hits by class.
 */
package eltabex.mv;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.view.SectionBox;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.ISnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.IPyroFunc;
import eltabex.mv.tools.IPyroTool;
import eltabex.treeview.TVEntryPoints;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxf;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.RTreef;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.MultiFunc;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickConfig;
import melvotra.scene3d.picking.IPickRoot;
import melvotra.scene3d.picking.IPickSession;
import melvotra.scene3d.picking.IPickable;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.OrthoSnap;
import melvotra.scene3d.picking.PolarSnap;
import melvotra.util.Predicates;

public class PyroPickRoot implements IPickRoot {
	private final PyroMod 	   d_domain;
	private final ModelView    d_mv;
	
	public PyroPickRoot(PyroMod domain, ModelView mv) {
		d_domain = domain;
		d_mv     = mv;
	}
	
	@Override
	public IPickSession beginPicking() { return new Session(); }
	
	/**
	 * Its fields are evaluated once at creation, so later changes to render options or the main
	 * camera are not seen by an open session.
	 */
	private class Session implements IPickSession {
		private final boolean d_wireframe = d_mv.getCurrentRenderOptions().get(ISceneRenderOptions.DRAW_WIREFRAME);
						// d_camera is the camera of the main view.
		private final Camera  d_camera = d_mv.getMainView().getCamera();
		
		private class GeomConfig implements IPickConfig {
			@Override
			public ConvexHull getClippingRegion() { return d_mv.getClipManager().getClipRegion(); }
		}
		
		private class InfiniteConfig implements IPickConfig {
			@Override
			public ConvexHull getClippingRegion() { return new ConvexHull(); }
		}
		
		@Override
		public boolean isVisible(IPickConfig config, Object o) {
			// While a manipulation runs, handles and the object being manipulated are not
			// pickable.
			if(d_mv.getManipMgr().isManipulating() && (o instanceof IHandle || d_mv.getManipMgr().isManipulating(o)))
				return false;
			
			if(o instanceof IDisplayableGeomSrc) {
				boolean enabled = !(o instanceof IPyroObject) || (((IPyroObject)o).isEnabled());
				IDisplayableGeomSrc src = (IDisplayableGeomSrc)o;
				// && binds tighter than ||, so a selected object stays visible even when hidden,
				// disabled or filtered out.
				return 		src.isVisible() && enabled && !d_mv.getDisplayManager().d_dispFilter.filter(o)
					 || d_domain.getSelectionModel().isSelected(src);
			} else if(o instanceof ISnapConstraint) {
				return true;
			}
			
			return true;
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public IPickConfig[] getPickConfigs() {
			return new IPickConfig[] {new GeomConfig(), new InfiniteConfig()};
		}

		//// Implementation for GeomConfig
		
		/* Find all entities in the domain that intersect the test region.  This could be a lot.
		 */
		private void findInDomain(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result) {
			d_domain.getGeomLocator().find(test, result, true);
		}
		
		@SuppressWarnings("rawtypes")
		private Predicate<Object> getFiniteSnapperFilter() {
			// Finite snappers are snappers other than SnapToGrid and OriginSnapper.
			return o -> 	 o instanceof ISnapper
					 && !isInfiniteSnapper((ISnapper)o);
		}
		private boolean isInfiniteSnapper(ISnapper obj) {
			return  obj instanceof SnapToGrid
				 || obj instanceof OriginSnapper;
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result) {
			// Any config that is not a GeomConfig is cast to InfiniteConfig, so only configs from
			// getPickConfigs may be passed.
			if(config instanceof GeomConfig)
				findGeomConfig((GeomConfig)config, test, result);
			else
				findInfiniteConfig((InfiniteConfig)config, test, result);
		}
				
		private void findGeomConfig(GeomConfig config, ITest<AABox> test, IResult<IPickable> baseResult) {
			// Adapts a filter and a display manager into a result: finite snappers are always
			// marked, and other objects must pass the filter and have a non-null picker from the
			// manager, which is then marked instead of the object.
			BiFunction<Predicate<Object>, IPyroDisplayMgr<Object>, IResult<Object>> filterResult = (filter, dmgr) ->
				(obj, ctmt) -> {
					if(obj instanceof ISnapper && !isInfiniteSnapper((ISnapper)obj)) 	// snappers are never filtered out.
						baseResult.mark((ISnapper)obj, ctmt);
					else if(!filter.test(obj))
						return;
					else {
						IPickable picker = dmgr.getPicker(obj);
						if(picker==null)
							return;
						baseResult.mark(picker, ctmt);
					}
				};
			
			ITest<AABoxf> dispTest = AABox.toAABoxfTest(test);
			Predicate<Object> domainFilter = Predicates.alwaysFalse();
			// Managers with a search tree are searched directly with no filter. The object filters
			// of managers without one are ORed into domainFilter, so the domain search passes only
			// their objects. For example, with A having a tree and B not, A's tree is searched and
			// the domain search keeps B's objects plus finite snappers.
			for(IPyroDisplayMgr mgr : d_mv.getClipManager().getClippedDisplayMgrs()) {
				Optional<RTreef<?>> search = mgr.getSearchTree();
				if(!search.isPresent()) {	// can't use the display manager to filter out things
					domainFilter = Predicates.or(domainFilter, mgr.getObjFilter().toArbitraryPredicate());
					continue;
				}
				IResult<Object> dispResult = filterResult.apply((Predicate)Predicates.alwaysTrue(), mgr);
				search.get().find(dispTest, dispResult);
			}

			findInDomain(test, filterResult.apply(domainFilter, d_mv.getDisplayManager()));
		}
		
		private void findInfiniteConfig(InfiniteConfig config, ITest<AABox> test, IResult<IPickable> result) {
			findAdditionalSnaps(test, result);
			
			// Objects claimed by any clipped display manager, and finite snappers, are left out
			// here, because the geometry configuration already reports them.
			Predicate<Object> clipFilter = Predicates.alwaysFalse();
			for(IPyroDisplayMgr mgr : d_mv.getClipManager().getClippedDisplayMgrs())
				clipFilter = Predicates.or(clipFilter, mgr.getObjFilter().toArbitraryPredicate());
			
			Predicate<Object> fclipFilter = Predicates.or(clipFilter, getFiniteSnapperFilter());
			IResult<IPickable> baseResult = result;
			IResult<IDisplayableGeomSrc> fresult = (obj, ctmt) -> {
				// Domain objects are marked as themselves when they are IPickable; no display
				// manager picker is looked up.
				if(obj instanceof IPickable && !fclipFilter.test(obj))
					baseResult.mark((IPickable)obj, ctmt);
			};
			findInDomain(test, fresult);
		}
		
		private void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result) {
			// Ortho snapping is always on, while polar snapping needs an orthographic camera and
			// no running manipulation.
			boolean polarEnabled = d_camera instanceof OrthoCamera && !d_mv.getManipMgr().isManipulating(); 
			boolean orthoEnabled = true;
			
			if(polarEnabled || orthoEnabled) {
				Tool currTool = d_mv.getToolManager().getCurrentTool();
				Point3d angleSnapBasis = PyroPickRoot.getAngleSnapBasis(currTool);
				// Without a basis point from the current tool, no angle snaps are added.
				if(angleSnapBasis!=null) {
					if(orthoEnabled) {
						OrthoSnap os = new OrthoSnap(angleSnapBasis);
						result.mark(os, Containment.INTERSECTS);
					}

					if(polarEnabled) {
						Vector3d axis;
						Vector3d ref;
						// The polar axis is the reversed view direction, pointing toward the
						// viewer, and the camera's right vector is the zero-angle reference.
						if(d_camera instanceof OrthoCamera) {
							OrthoCamera c = (OrthoCamera)d_camera;
							axis = c.getViewVector();
							axis.normalize();
							axis.negate();
							ref = c.getRightVector();
							ref.normalize();
						} else {
							axis = GeomConstants.VEC3D_ZPOS;
							ref = GeomConstants.VEC3D_XPOS;
						}
						// Angles snap in 15 degree steps, passed in radians.
						PolarSnap ps = new PolarSnap(angleSnapBasis, axis, ref, Math.toRadians(15));
						result.mark(ps, Containment.INTERSECTS);
					}
				}
			}
		}
		
		//// Dispatches to narrow-phase intersection tester
		@SuppressWarnings("rawtypes")
		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter,
				  			   Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
			obj.pickPoints(isects, filter, rayBegin, rayEnd, rayDirN, tester);
		}
		
		@Override
		public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region) {
			obj.pickBox(result, filter, region);
		}
		
		@Override
		public boolean isWireframe(IPickConfig config, Object o) {
			// Handles are never drawn as wireframe. Otherwise the session's wireframe option, the
			// named option flags of obstructions and vents, or being a SectionBox each make an
			// object wireframe.
			if(o instanceof IHandle)
				return false;
			
			return 	    d_wireframe
					 ||	(o instanceof IObstruction && ((IObstruction)o).getOptions(32))
					 ||	(o instanceof Vent && ((Vent)o).getOptions(1))
					 ||     o instanceof SectionBox;
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			// Lower preference sorts first. A handle (0) against a Vent (3) gives -3, so the
			// handle wins. The values span 0 to 5, so the subtraction cannot overflow.
			return PyroPickRoot.getClassPreference(o1) - PyroPickRoot.getClassPreference(o2);
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public boolean isOcclusionTarget(Object o) {
			// Grid snappers are occlusion targets only under a perspective camera; other snappers
			// and snap constraints never are.
			if(o instanceof IGridSnapper)
				return 	  d_camera instanceof PerspectiveCamera;
			
			return 	   !(o instanceof ISnapper)
					&& !(o instanceof ISnapConstraint)
					;
		}
		
		@Override
		public boolean isOcclusionSource(Object o) {
			// An object cannot occlude while it is being manipulated or transformed, or when it is
			// a handle. Otherwise TVEntryPoints decides for this domain.
			if(   (d_mv.getManipMgr().isManipulating() && d_mv.getManipMgr().getCurrentManipObj()==o)
			    || d_mv.getTransformMgr().isTransforming(o)
			    || o instanceof IHandle
			    || !isOccluder(o))
				return false;
			
			return true;
		}
		
		private boolean isOccluder(Object o) {
			return TVEntryPoints.ep(o).isOccluder(d_domain, o);
		}
	}
	
	/**
	 * Returns the basis point from a pyro tool, or from a cursor tool's pyro function, and null
	 * for other tools.
	 */
	private static Point3d getAngleSnapBasis(Tool currTool) {
		if(currTool instanceof IPyroTool)
			return ((IPyroTool)currTool).getAngledSnapBasis();
		if(currTool instanceof CursorTool) {
			IPyroFunc pfunc = getPyroFunc((CursorTool)currTool);
			if(pfunc!=null)
				return pfunc.getAngledSnapBasis((CursorTool)currTool);
		}
		
		return null;
	}
	
	/**
	 * A MultiFunc is checked one level deep, through its active function for this tool.
	 */
	private static IPyroFunc getPyroFunc(CursorTool tool) {
		IToolFunction<CursorTool> func = tool.getFunction();
		if(func instanceof IPyroFunc)
			return (IPyroFunc)func;
		
		else if(func instanceof MultiFunc) {
			MultiFunc mf = (MultiFunc)func;
			func = mf.getActiveFunc(tool);
			
			if(func instanceof IPyroFunc)
				return (IPyroFunc)func;
		}

		return null;
	}

	/**
	 * Ranks hits: handles 0, HVAC nodes 1, flow measurers 2, vents 3, holes 4, all else 5.
	 */
	private static int getClassPreference(Object obj) {
		if(obj instanceof IHandle)
			return 0;
		else if(obj instanceof HvacNode)
			return 1;
		else if(obj instanceof FlowMeasurer)
			return 2;
		else if(obj instanceof Vent)
			return 3;
		else if(obj instanceof IHole)
			return 4;
		else
			return 5;
	}
}
