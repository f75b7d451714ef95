package eltabex.mv.displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.GridVis;
import eltabex.mv.ModelView;

import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.NativeMaterial;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;

/**
 * Keeps one GridDisplay per grid and hands them all to one shared GridRenderer instead of adding
 * them to the scenes. Merged grid boundaries are cached per grid and rebuilt lazily.
 */
public class GridDisplayManager
        extends APyroDisplayMgr<Grid, GridDisplay>
        implements ColorChangedListener
{
//------
//  ATTRIBUTES
//

	private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;
	private final GridRenderer d_renderer;


//------
//  CONSTRUCTOR
//

	public GridDisplayManager(PyroMod	 	 md,
							  ModelScene	 cubeScene,
							  ModelView	 mv,
							  DisplayFilter fp)
	{
		super(md, mv, newSceneMap(cubeScene), Grid.class, fp);

		// Registers for color scheme changes so colorChanged can refresh every grid display.
		mv.getColors().addColorChangedListener(this);

		// grid boundaries are computed lazily in updateBoundaries()
		d_gridFaces = null;

		// GridRenderer does the actual drawing: one display
		// corresponds to one grid
		d_renderer = new GridRenderer();

		// add the display renderers to the scene
		cubeScene.addRenderableObjects(Arrays.asList(d_renderer));	// one call for entire list
	}


//------
//  MANIPULATORS
//

		public void setActiveFloor(Floor activeFloor)
		{
			for (GridDisplay gd : super.getDisplayMap().values())
				gd.setActiveFloor(activeFloor);

			repaint();
		}


		public Floor getActiveFloor()
			{ return super.getMV().getCurrentFloor(); }


//------
//  IN-CLASS HELPERS
//

	protected Collection<? extends Class<?>> getFilterTypes()
		{ return Arrays.asList(GridVis.Boundary.class,
							   GridVis.Outline.class,
							   GridVis.Divisions.class); }


	// called when the visibility filter changes: refresh all displays
	protected void filterChanged(DisplayFilter filter, Class type)
		{ updateAll(); }


	public void colorChanged(ColorChangedEvent e)
	{
		// color scheme changed: refresh all grid displays
		updateDisplays(getMediator().getGridManager().flatten());
	}


	private Surface getSurface()
		{ return getMediator().getSimParams().getMisc().getSurfDefault(); }

	private NativeMaterial getBoundarySurf()
	{
		Surface surf = getSurface();
		return getMV().getDrawProps().getNativeMat(surf);
	}


	// grid visibility is its own property
	protected boolean isVisible(Grid obj)
		{ return obj.isVisible(); }


	// also treated as selected when no part of the grid is visible but the
	// grid is interactive in the view
	protected boolean isSelected(Grid obj)
	{
		// A grid with all three parts hidden can still count as selected if the view reports it as
		// interactive.
		return super.isSelected(obj)
			|| (allFalse(getVisibility(obj)) && getMV() != null && getMV().isInteractive(obj));
	}


	private static boolean allFalse(boolean[] values)
	{
		// An empty array counts as not all false, so a grid with no visibility flags never gets
		// the extra selection rule.
		if (values.length == 0)
			return false;

		for (boolean v : values)
			if (v)
				return false;
		return true;
	}


	// virtual ctor called to create the GridDisplay for the object
	protected GridDisplay createDisplay(Grid obj, boolean visible, boolean selected)
	{
		// updateDisplay may build the boundary cache, so the first display created can trigger a
		// full merge of all enabled grids.
		GridDisplay gd = new GridDisplay(obj, getBoundarySurf(), getSurface());
		updateDisplay(obj, gd);
		return gd;
	}


	protected void addDisplays(Function<RenderTarget, Optional<ModelScene>> scenes,
							   Collection<? extends Grid> 				   objs,
							   Collection<GridDisplay> 					   disps)
	{
		// displays are drawn by the shared renderer, not added to the scenes
		for (IDisplayable gd : disps)
			d_renderer.addDisplay((GridDisplay)gd);
	}


	protected void removeDisplays(Function<RenderTarget, Optional<ModelScene>> scenes,
								  Collection<GridDisplay>  					   disps)
	{
		// displays are removed from the shared renderer
		for (IDisplayable gd : disps)
			d_renderer.removeDisplay((GridDisplay)gd);
	}


	/**
	 * Clears the cache before adding so the new displays are built from a fresh merge.
	 */
	public void addAll()
	{
		// boundaries are recalculated from scratch on the next update
		d_gridFaces = null;

		addDisplays(getMediator().getGridManager().flatten());
	}


	public void processEvents(Events events, EventResult result)
	{
		// collect the events of all grid channels into one set per kind of event
		final Set<Grid>	toAdd 	 		 	= new IdentityHashSet<>();
		final Set<Grid>	toRemove	 	 	= new IdentityHashSet<>();

		// lumping the different "changed" flavors into separate buckets for some
		// individual processing below
		final Set<Grid>	generalChanges 		= new IdentityHashSet<>();
		final Set<Grid>	visSelChanges 		= new IdentityHashSet<>();

		boolean updateGridBoundaries = false;
		boolean updateBoundarySurface = false;

		// One repaint is requested for each affected grid channel, even before any of its changes
		// are looked at.
		for (EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class))
		{
			repaint();

			final Set<? extends Grid> added 		 = channel.getAddedObjs();
			final Set<? extends Grid> removed 		 = channel.getRemovedObjs();
			final Set<? extends Grid> genChanges	 = channel.getChangedObjs(EventChannel.EVT_GENERAL);
			final Set<? extends Grid> selChanges 	 = channel.getChangedObjs(PyroMod.EVT_SEL);
			final Set<? extends Grid> visChanges	 = channel.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED);
			final Set<? extends Grid> enChanges		 = channel.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED);

			// Identity sets merge the changes from several channels, so a grid in more than one
			// channel is handled only once.
			toAdd.addAll(added);
			toRemove.addAll(removed);

			generalChanges.addAll(genChanges);
			visSelChanges.addAll(selChanges);
			visSelChanges.addAll(visChanges);
			visSelChanges.addAll(enChanges);

			// vis changes etc do not affect actual grid boundaries
			updateGridBoundaries |= (!genChanges.isEmpty()
									 || !added.isEmpty()
									 || !removed.isEmpty()
									 || !enChanges.isEmpty());
		}

		// a change to the misc settings may change the default boundary surface
		updateBoundarySurface |= !events.getAffectedChannels(SimParams.Misc.class).isEmpty();

		// The default surface is read again for each channel, and only the same instance with an
		// appearance change triggers a boundary surface update.
		for (EventChannel channel : events.getAffectedChannels(Surface.class))
		{
			// only appearance changes to the default surface matter
			Surface defSurf = getMediator().getSimParams().getMisc().getSurfDefault();
			Set<Surface> changedSurfs = channel.getChangedObjs(Surface.EVT_APPEARANCE);
			for (Surface s : changedSurfs)
			{
				if (s == defSurf)
				{
					updateBoundarySurface = true;
					break;
				}
			}
		}

		// vent changes other than selection or visibility affect the grid boundaries
		for (EventChannel<? extends Vent> channel : events.getAffectedChannels(Vent.class))
		{
			// A vent can change the merged grid faces unless the change is only a selection or
			// visibility change. One such channel is enough, so the loop stops there.
			if (channel.hasAddedObjs() || channel.hasRemovedObjs()
					|| (channel.hasChangedObjs()
						&& !channel.areChangesExclusiveTo(PyroMod.EVT_SEL,
														  PyroMod.EVT_VISIBILITY_CHANGED)))
			{
				updateGridBoundaries = true;
				break;	// done
			}
		}

		if (updateGridBoundaries)
			d_gridFaces = null;		// just nuke it & wait for lazy load to occur if necessary

		// Boundaries or the default surface are shared by all grids, so every grid gets a full
		// update. Newly added grids are left out because addDisplays builds them.
		if (updateGridBoundaries || updateBoundarySurface)
		{
			generalChanges.addAll(getMediator().getGridManager().flatten());
			generalChanges.removeAll(toAdd); // add happens afterward
		}

		// eliminate any redundant changes
		visSelChanges.removeAll(generalChanges);

		// do any callers need to be repainted?
		boolean repaint = (!toAdd.isEmpty()
						   || !toRemove.isEmpty()
						   || !generalChanges.isEmpty());

		// Adds run before removes. A grid both added and removed in the same batch ends with no
		// display.
		addDisplays(toAdd);
		removeDisplays(toRemove);

		// Removed grids may still be in the update set because the full grid list was added above.
		// getDisplay returns null for them, so they are skipped.
		for (Grid grid : generalChanges)
		{
			// stale grids will not be in display list (but may be in boundary set)
			GridDisplay gd = getDisplay(grid);
			if (gd != null)
				updateDisplay(grid, gd);
		}

		// Vis/selection changes use the cheap setters and skip the full rebuild. Grids that
		// already got a full update were taken out of this set above.
		for (Grid grid : visSelChanges)
		{
			GridDisplay gd = getDisplay(grid);
			if (gd != null)
			{
				repaint = true;
				gd.setSelected(isSelected(grid));

				// visibility is {outline, boundary, mesh}
				boolean[] vis = getVisibility(grid);
				gd.setVisible(vis[0], vis[1], vis[2]);
			}
		}

		if (repaint)
			getMV().getRenderComp().repaint();
	}


	public void updateDisplay(Grid obj, GridDisplay gd)
	{
		// The cache must exist before d_gridFaces.get is called below, or the get would fail on
		// null.
		updateBoundaries();
		// Updates are paused so all the setters below apply as one change on resume.
		gd.pauseUpdates();

		gd.setActiveFloor(getActiveFloor());

		// grids missing from the cached boundaries (e.g. disabled ones) are
		// merged on their own and forced visible
		boolean forceVis = false;
		GridMergeUtil.BoundaryInfo gcr = d_gridFaces.get(obj);
		// Grids missing from the cache, such as disabled ones, are merged alone with no vents.
		// Such a grid must always give a face entry.
		if (gcr == null)
		{
			gcr = GridMergeUtil.mergeGrids(Arrays.asList(obj),
										   Collections.EMPTY_LIST).faces.get(obj);
			assert gcr != null;

			forceVis = true;
		}

		// default surface might have changed
		gd.updateBoundarySurface(getBoundarySurf(),
								 getSurface());

		gd.setData(gcr.faces,
				   gcr.boundaryEdges);

		gd.updateColors();
		gd.updateSelected(isSelected(obj));

		// visibility is {outline, boundary, mesh}
		boolean[] vis = getVisibility(obj, forceVis);
		gd.updateOutlineVisible(   vis[0]);
		gd.updateBoundaryVisible(  vis[1]);
		gd.updateMeshVisible(      vis[2]);

		gd.resumeUpdates();
	}


//------
//  IN-CLASS HELPERS
//


	// return size-3 array {outline, boundary, mesh}
	private boolean[] getVisibility(Grid obj)
		{ return getVisibility(obj, false); }


	// return size-3 array {outline, boundary, mesh}
	private boolean[] getVisibility(Grid obj, boolean forceVis)
	{
		// This assumes the NORMAL scene is present, because Optional.get throws when it is empty.
		Camera mainCam = getScenes().apply(RenderTarget.NORMAL).get().getCamera();
		boolean isOrtho = mainCam instanceof OrthoCamera;

		// fundamental: must be visible && enabled
		boolean gridVisible = obj.isVisible() && obj.isEnabled();

		boolean meshVisible;
		// In an ortho view the grid is shown only when forced or with snapper 2. Its divisions are
		// then shown no matter what the Divisions filter says.
		if (isOrtho)
		{
			// in ortho mode only shown when forced or with snapper mode 2
			gridVisible &= (forceVis || getMV().getCurrentSnapper() == 2);

			// mesh always shown in ortho mode
			meshVisible = true;
		}
		else
			meshVisible = !getFilter().isFilteringAllOf(GridVis.Divisions.class);

		// boundary is never shown in ortho mode
		return new boolean[] { gridVisible && !getFilter().isFilteringAllOf(GridVis.Outline.class),
							   gridVisible && !isOrtho && !getFilter().isFilteringAllOf(GridVis.Boundary.class),
							   gridVisible &&  meshVisible };
	}


	private void updateBoundaries()
	{
		// The cache is reused until processEvents or addAll sets it to null.
		if (d_gridFaces != null)
			return;

		GridList						gm		= getMediator().getGridManager();
		Collection<Vent> 				vents	= getMediator().getObstructions().flatten(Vent.class);
		Collection<Grid>				grids	= gm.flatten(new EnabledFilter());

		// Only enabled grids are merged with all vents, and each grid is expected to get exactly
		// one face entry.
		d_gridFaces = GridMergeUtil.mergeGrids(grids, vents).faces;
		assert grids.size() == d_gridFaces.size();
	}
}
