/*
 * Decides what the model view's picker may hit and in what order. beginPicking creates a Session
 * that captures the import-wireframe flag and the main camera. The session lists pick
 * configurations: one egress configuration, plus either a single unclipped import configuration or
 * one per visible floor with its clipping region. find routes spatial-search hits by configuration
 * type, reading the geometry locator between beginRead and endRead. The visibility, occlusion and
 * preference methods then decide which objects count and how they rank.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentRenderer;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickConfig;
import melvotra.scene3d.picking.IPickRoot;
import melvotra.scene3d.picking.IPickSession;
import melvotra.scene3d.picking.IPickable;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.theUtil;

public class MerlinPickRoot implements IPickRoot
{
	private final MerlinData d_data;
	private final ModelView d_mv;
	/**
	 * Marked as an intersecting hit in every search with an egress configuration.
	 */
	private final AgentRenderer d_renderer;
	
	public MerlinPickRoot(MerlinData md, ModelView mv, AgentRenderer renderer)
	{
		d_data = md;
		d_mv = mv;
		d_renderer = renderer;
	}
	
	@Override
	public IPickSession beginPicking()
	{
		return new Session();
	}
	
	private class Session implements IPickSession
	{
		private final boolean d_importWireframe;
		private final Camera d_camera;
		
		public Session()
		{
			// Both values are read once per session, so later changes to the view do not affect a
			// session already in progress.
			d_importWireframe = d_mv.isImportWireframe();
			d_camera = d_mv.getMainView().getCamera();
		}
		
		@Override
		public IPickConfig[] getPickConfigs()
		{
			List<IPickConfig> configs = new ArrayList<IPickConfig>();
			
			configs.add(new EgressConfig());
			
			// Stays true only if every visible floor's clipping region accepts everything, and
			// also when no floor is visible.
			boolean allVisible = true;
			List<IPickConfig> floorConfigs = new ArrayList<IPickConfig>();
			for (Floor f : d_data.floors.getMembers(Floor.class))
			{
				if (f.isVisible())
				{
					ConvexHull clip = d_data.floors.getClippingRegion(f);
					floorConfigs.add(new ImportConfig(clip));
					allVisible &= clip.acceptsAll();
				}
			}
			
			// no floor (import only), or all floors, so use universal clipping
			if (allVisible)
				configs.add(new ImportConfig(new ConvexHull(new Plane3d[0])));
			else
				configs.addAll(floorConfigs);
			
			// Examples: two visible floors, one clipped, give the egress config plus two floor
			// configs; no floors give the egress config plus one config with an empty-plane hull.
			return theUtil.<IPickConfig>toArray(configs, IPickConfig.class);
		}
		
		@Override
		public void find(final IPickConfig config, ITest<AABox> test, final IResult<IPickable> baseResult)
		{
			// if looking in the egress manager, do not do any geometry; otherwise just grab mesh/point cloud/floor plan
			
			final boolean filterByFloor;
			
			// The egress configuration marks the agent renderer regardless of the box test, and
			// below it keeps only geometry that is not floor-filtered; import configurations keep
			// only floor-filtered geometry.
			if (config instanceof EgressConfig)
			{
				filterByFloor = false;
				baseResult.mark(d_renderer, Containment.INTERSECTS);
			}
			else
				filterByFloor = true;
			
			// find any intersections with occlusion geometry in view of the ray
			
			IResult<IDisplayableGeomSrc> fresult = new IResult<IDisplayableGeomSrc>()
			{
				@Override
				public void mark(IDisplayableGeomSrc obj, Containment ctmt)
				{
					if (obj instanceof IPickable)
					{
						// Comparing the two booleans sends floor-filtered objects to import
						// configs and every other pickable to the egress config, so no object is
						// marked by both.
						if (filterByFloor == isFloorFilteredGeom(d_data, obj))
							baseResult.mark((IPickable)obj, ctmt);
					}
				}
			};
			// The finally block guarantees endRead is paired with beginRead even if the locator
			// search throws.
			d_data.beginRead();
			try
			{
				d_data.geomLocation.getLocator().find(test, fresult, 0);
			}
			finally
			{
				d_data.endRead();
			}
		}
		
		@Override
		public boolean isVisible(IPickConfig config, Object o)
		{
			// While a manipulation is active, handles and the objects being manipulated report as
			// invisible to picking.
			if (d_mv.getManipMgr().isManipulating())
			{
				if (o instanceof IHandle || d_mv.getManipMgr().isManipulating(o))
					return false;
			}
			
			return d_data.isVisible(o);
		}
		
		@Override
		public boolean isWireframe(IPickConfig config, Object o)
		{
			// Wireframe applies only when the flag captured at session start is set and the object
			// lies under sceneGeom.
			return d_importWireframe && d_data.hierarchy.isDescendent(d_data.sceneGeom, o);
		}
		
		@Override
		public boolean isOcclusionTarget(Object o)
		{
			if (o instanceof IHandle)
			{
				// p2p tool does not use manip mgr, so current manip object will be null and its
				// handles will be at the bottom of the pick list (these need to be beat by agent
				// snaps)
				if (d_mv.getManipMgr().getCurrentManipObj() instanceof EgressAgent)
						return false;
			}
			else if (o instanceof GridSnapper)
			{
				// never allow grid to occlude anything in 2D
				return d_camera instanceof PerspectiveCamera;
			}
			
			// eliminate all snap constraints from the pick list to prevent lots of extraneous
			// ray intersect lookups (since that stuff only matters for non-persp views, where
			// there is a separate step to manually collect picks in e/g vertical projection
			// regions)
			return !(o instanceof ISnapConstraint);
		}
		
		@Override
		public boolean isOcclusionSource(Object o)
		{
			// Handles can be occlusion targets but never hide anything behind them.
			if (o instanceof IHandle)
				return false;
			return true;
		}
		
		@Override
		public int compare(Object o1, Object o2)
		{
			// Lower preference sorts first, so handles rank ahead of behavior actions, then
			// blockages, connectors, corridors, other egress components and everything else; the
			// values 0 to 6 cannot overflow when subtracted.
			int diff = getClassPreference(o1) - getClassPreference(o2);
			return diff;
		}
		private int getClassPreference(Object obj)
		{
			// Test order matters: an object implementing both IEgressConnector and IEgressComp
			// gets 3, not 5.
			if (obj instanceof IHandle)
				return 0;
			else if (obj instanceof IBehaviorAction)
				return 1;
			else if (obj instanceof EgressBlockage)
				return 2;
			else if (obj instanceof IEgressConnector)
				return 3;
			else if (obj instanceof EgressCorridor)
				return 4;
			else if (obj instanceof IEgressComp)
				return 5;
			else return 6;
		}
		private double getVolume(Object o)
		{
			if (o instanceof IMerlinGeomSrc)
			{
				AABox bounds=((IMerlinGeomSrc)o).getBounds();
				return bounds!=null ? bounds.volume(2.220446049250313e-16) :  Double.MAX_VALUE;
			}
			else
				return Double.MAX_VALUE;
		}
		public boolean isFloorFilteredGeom(MerlinData md, Object o)
		{
			// Floor-filtered means a geometry source under sceneGeom, or any object under
			// behaviors or elevators.
			return (o instanceof IMerlinGeomSrc && md.hierarchy.isDescendent(md.sceneGeom, o)) ||
					md.hierarchy.isDescendent(md.behaviors, o) ||
					md.hierarchy.isDescendent(md.elevators, o);
		}
		
		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
		{
			obj.pickPoints(isects, filter, rayBegin, rayEnd, rayDirN, tester);
		}
		
		@Override
		public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region)
		{
			obj.pickBox(result, filter, region);
		}
	}
	
	private static class ImportConfig implements IPickConfig
	{
		/**
		 * Region handed to picking for one floor, or a hull with no planes when no clipping is
		 * needed.
		 */
		private final ConvexHull d_clip;
		
		public ImportConfig(ConvexHull ch)
		{
			d_clip = ch;
		}
		
		@Override
		public ConvexHull getClippingRegion()
		{
			return d_clip;
		}
	}
	
	private static class EgressConfig implements IPickConfig
	{
		@Override
		public ConvexHull getClippingRegion()
		{
			// A new hull with no planes on each call, the same form getPickConfigs uses for
			// unclipped import picking.
			return new ConvexHull(new Plane3d[0]);
		}
	}
}
