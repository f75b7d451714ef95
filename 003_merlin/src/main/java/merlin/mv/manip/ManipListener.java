package merlin.mv.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.IPropEditor;
import merlin.gui.PropPanel;
import merlin.mv.ModelView;
import merlin.mv.displays.HandleDispMgr;
import merlin.mv.gui.HandleManipPanel;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.manip.IManipListener;
import melvotra.scene3d.manip.ManipEvent;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.CancelledException;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * Listener that tracks manipulation within a domain.
 * It reacts to events in the domain and sets (or updates) the
 * manipulation source (if necessary).

 * It also contains an inner class representing the search tree of
 * the manip obj, that can be added onto the domain for picking handles.
 */
public class ManipListener implements IManipListener, IEventObserver
{
	private final MerlinData d_domain;
	private final ModelView d_mv;
	private final ManipMgr d_manipMgr;
	private final HandleDispMgr d_dispMgr;
	private HandleSearcher d_handleSearcher;
	private IPropEditor d_nullPanel;

	private final HandleManipPanel d_handleManipPanel;


	public ManipListener(
		MerlinData domain,
		ModelView mv,
		ManipMgr mgr,
		ModelScene handleScene)
	{
		d_domain = domain;
		d_mv = mv;

		d_manipMgr = mgr;

		d_handleManipPanel = new HandleManipPanel(mgr, d_mv.getRenderComp());

		d_dispMgr = new HandleDispMgr(domain, handleScene);

		d_handleSearcher = null;

		domain.getEvents().addObserver(this);
	}



	// ==================================================
	// Events
	// ==================================================

	public void update(Events events)
	{
		// The source for manipulation is the selected object - if it
		// is the only thing selected.
		// This can change either when the selection changes, or when
		// objects in the model change.
		IEventRecord<MerlinData> merlinEvts = events.getEvents(MerlinData.class);
		IEventRecord<IMutableGeomSrc> pevts = events.getEvents(IMutableGeomSrc.class);
		// On reset, load, add, remove or selection change, the manip source is re-picked from
		// scratch.
		if (merlinEvts.containsChange(MerlinData.MODEL_RESET) || merlinEvts.containsChange(MerlinData.MODEL_LOADED) ||
			pevts.hasAddedObjs() || pevts.hasRemovedObjs() ||
			pevts.containsChange(MerlinData.SELECTION_CHANGED))
		{
			// If we changed or lost the selection, update the manip source.
			// If the only selected object can be manipulated, set it as that.
			IMutableGeomSrc newSrc = null;
			Set<IMutableGeomSrc> selGeoms = d_domain.selection.getSelected(IMutableGeomSrc.class);
			// Only a single selected object can be manipulated. An empty or multiple selection
			// sets the source to null, which ends the manip.
			if (selGeoms.size() == 1)
			{
				IMutableGeomSrc selObj = selGeoms.iterator().next();
				if (ManipMgr.canManipulate(selObj))
					newSrc = selObj;
			}

			d_manipMgr.setSource(newSrc);
		}


		// If the object being manipulated has changed, re-sync the
		// manipulation with it.
		if (d_manipMgr.getCurrentManipObj() != null)
		{
			IMutableGeomSrc source = d_manipMgr.getCurrentManipObj();

			// Looks up events by the source's concrete class, so changes reported under that type
			// are what trigger a re-sync.
			IEventRecord<? extends IMutableGeomSrc> sevents = events.getEvents(source.getClass());
			if (sevents.isChanged(source))
			{
				// Keeps the handles in step when the object is changed by something other than
				// this manip, such as undo.
				d_manipMgr.updateSource(source);
			}
		}
	}


	// ==================================================
	// Testing / manip stuff
	// ==================================================

	public void manipChanged(ManipEvent evt)
	{
		ManipEvent.Type type = evt.getType();
		switch (type)
		{
			// The manip has started.  Turn on the manip window and
			// the transformation tools
			case MANIP_STARTED:
				begin();
				break;

			// The handles have been created or moved.  Re-generate
			// what we're rendering.
			case HANDLES_MODIFIED:
				updateHandles();
				break;

			// The active handle has changed.  Update its display.
			case ACTIVE_HANDLE_CHANGED:
				updateActiveHandle(evt.getOldHandle());
				break;

			// The manip has ended.  Get rid of the transformation tools
			// and commit the change if requested.
			case MANIP_ENDED:
				// The editor panel is restored before committing, so it is back even if the commit
				// task fails.
				end();

				if (evt.isCommitted())
					commit(d_manipMgr.getCurrentManipObj(), evt.getNewNode());
				break;
		}
	}


	/**
	 * Called when the handles change (usually after they move).
	 * This regenerates the transform tool with the new handles.
	 */
	protected void updateHandles()
	{
		// If we have old handles, get rid of them
		if (d_handleSearcher != null)
		{
			// The old searcher must leave the geometry index and the display, or stale handles
			// would stay pickable and visible.
			d_dispMgr.removeDisplays(d_handleSearcher.d_handles);
			d_domain.geomLocation.remove(d_handleSearcher);
			d_handleSearcher = null;
		}

		// Get the new handles and add them
		Collection<IHandle> handles = d_manipMgr.getCurrentHandles();
		if (!handles.isEmpty())
		{
			d_handleSearcher = new HandleSearcher(handles);

			// Add all handles to the scene
			d_domain.geomLocation.add(d_handleSearcher);
			d_dispMgr.addDisplays(handles);
			// Null old handle: the new displays have no previous selection to clear.
			updateActiveHandle(null);
		}

		// Update the manip window if necessary
		if (d_manipMgr.isManipulating())
			d_handleManipPanel.update();
	}


	/**
	 * Called when the active handle has changed; it changes the
	 * transformation display.
	 */
	protected void updateActiveHandle(IHandle oldHandle)
	{
		IHandle handle = d_manipMgr.getSelectedHandle();

		// Deselect old handle, select new one.
		if (oldHandle != null)
			d_dispMgr.updateSelected(oldHandle, false);

		if (handle != null)
			d_dispMgr.updateSelected(handle, true);
	}


	/**
	 * The manip has begun - set the manip handle panel.
	 */
	protected void begin()
	{
		PropPanel toolPropsPanel = d_mv.getToolPropsPanel();

		// We might have a search field or other things taking
		// up space here that we'd like to get rid of.  We grab
		// the current and replace it, then store it so we can readd
		// it at the end.
		d_nullPanel = toolPropsPanel.getEditor();

		d_handleManipPanel.update();
		toolPropsPanel.setEditor(d_handleManipPanel);
	}


	/**
	 * The manip has now ended - set back the null panel.
	 */
	protected void end()
	{
		PropPanel toolPropsPanel = d_mv.getToolPropsPanel();

		// Re-add old null panel
		toolPropsPanel.setEditor(d_nullPanel);
	}


	/**
	 * The manip has finished committing its changes, so we
	 * update the domain as a result.
	 */
	protected void commit(IMutableGeomSrc src, IGeomNode newNode)
	{
		// Runs the domain edit as an operation, not inline in the event callback.
		UIHook.run((Component)null, "ManipListener.commit",
			new CommitTask(src, newNode),
			2);
	}

	private static class CommitTask extends AMerlinOp
	{
		private final IMutableGeomSrc d_src;
		private final IGeomNode d_newNode;

		public CommitTask(IMutableGeomSrc src, IGeomNode newNode)
		{
			d_src = src;
			d_newNode = newNode;
		}

		@Override
		public void run(MerlinApp app, MerlinData md)
		{
			// The whole edit runs under the write lock. The finally block releases it even if the
			// undo or move steps throw.
			md.beginWrite();
			try
			{
				Undo.begin(Intl.intl("Edit"));

				// We must create an undo entry so that we can
				// un-move the object.
				if (d_src instanceof IRestorable)
					Undo.insertUndoEntry_restore(md, (IRestorable)d_src);
				else
					Undo.insertEntry_breakChain(md);

				// Actually move the object
				d_src.setGeom(d_newNode);

				// If it is an egress room, update the areas.
				// This means we call SubtractAction passing the changed room.
				List<EgressRoom> toClean = new ArrayList<>();
				if (d_src instanceof EgressRoom)
				{
					// Collects rooms touched by the subtraction into toClean, so they are cleaned
					// up once after the floor update.
					SubtractAction.subtract(
						app, md,
						0,
						toClean::add,
						(EgressRoom)d_src);
				}

				// If it is an egress component, recalculate the floors it is on.
				// This means we call FloorSortActions on the modified component.
				if (d_src instanceof IEgressComp)
					FloorSortActions.updateComponentFloors(md, Arrays.asList((IEgressComp)d_src));

				// Finally, clean up any rooms.
				EgressRoom.cleanup(md, toClean);

				Undo.end(md);
			}
			finally
			{
				md.endWrite();
			}
		}
	}


	// ==================================================
	// Classes
	// ==================================================

	/**
	 * A layer holding handles, which can be hit tested.
	 */
	protected static class HandleSearcher implements IDisplayableGeomSrc, IPickable
	{
		private final List<IHandle> d_handles;
		private final AABox d_bounds;

		public HandleSearcher(Collection<? extends IHandle> handles)
		{
			d_handles = new ArrayList<>(handles);

			// Each handle's bounds are merged into this box once. The box isn't recomputed if a
			// handle later moves; updateHandles builds a new searcher instead.
			d_bounds = new AABox();
			for (IHandle handle : d_handles)
				handle.getGeom().getBoundingBox(d_bounds);
		}

		// ----------
		// IGeomSrc
		// ----------

		public AABox getBounds()
		{
			return d_bounds;
		}

	    public DisplayGeom getDisplayGeom(IDisplayProps props)
		{
			// Draws nothing. The handles are drawn by HandleDispMgr, and this class exists only
			// for picking.
			return DisplayGeom.EMPTY;
		}

	    public boolean isVisible()
	    {
	        return true;
	    }

	    public void setVisible(boolean visible)
	    {
	    }


		// ----------
		// Picking
		// ----------

        public void pickPoints(
            IIsectCollector isects,
            IIsectFilter filter,
            Point3d rayBegin, Point3d rayEnd,
            Vector3d rayDirN,
            ITest<AABox> tester)
        {
			// Rejects the whole layer at once when the filter doesn't want handles at all.
			if (!filter.acceptPickObjType(IHandle.class)) return;

			// Search through each handle
			for (IHandle handle : d_handles)
			{
				if (!filter.acceptPickObject(handle)) continue;

				// This could have a modified geom transform (used
				// for determining translation)
				handle.getGeom().pickPoints(
					IPickable.convertCollector(isects, DEF_PROPS),
					 filter, handle,
					 rayBegin, rayEnd, rayDirN,
					 tester);
			}
        }

        public void pickBox(
            IBoxCollector result,
            IIsectFilter filter,
            ConvexHull region)
        {
			if (!filter.acceptPickObjType(IHandle.class)) return;

			for (IHandle handle : d_handles)
			{
				if (!filter.acceptPickObject(handle)) continue;

				// This could have a modified geom transform (used
				// for determining translation)
				try
				{
					handle.getGeom().pickBox(handle,
						 filter,
						 region,
						 IPickable.convertCollector(result, DEF_PROPS));
				}
				catch (CancelledException e){}
			}
        }

        public void getAll(
            Consumer<Object> result,
            IIsectFilter filter)
        {
			if (!filter.acceptPickObjType(IHandle.class)) return;

			for (IHandle handle : d_handles)
			{
				if (!filter.acceptPickObject(handle)) continue;

				result.accept(handle);
			}
        }

	}
}
