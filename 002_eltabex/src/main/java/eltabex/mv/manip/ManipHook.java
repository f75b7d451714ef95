/*
 * Links the domain model to the 3D manipulator manager in both directions. Domain event batches
 * choose the manipulation source: after a model change, added or removed geometry, or a selection
 * change, the sole selected geometry becomes the source if the manager can manipulate it, and
 * otherwise the source is cleared. Edits made elsewhere to the current source are passed on
 * through updateSource. Manipulator events keep the handle displays, a pickable HandleSearcher in
 * the geometry locator and the handle highlight in step. A committed end writes the new geometry
 * back through a task run by the domain's task manager.
 */
package eltabex.mv.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.HandleDispMgr;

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
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.Task;

//==================================================================================================
public class ManipHook implements IManipListener, IEventObserver
{
  private final PyroMod        d_domain;
  private final ModelView      d_mv;
  private final ManipMgr       d_manipMgr;
  private final HandleDispMgr  d_dispMgr;

  /**
   * Null when there are no handles. When set, it is registered in the geometry locator and its
   * handles have displays; updateHandles keeps these three facts in step.
   */
  private HandleSearcher  d_handleSearcher;

  //------------------------------------------------------------------------------------------------
  // Construction
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public ManipHook(PyroMod domain, ModelView mv, ManipMgr mgr, ModelScene handleScene,
                   DisplayFilter displayFilter)
  {
    d_domain = domain;
    d_mv = mv;
    d_manipMgr = mgr;
    d_dispMgr = new HandleDispMgr(domain, handleScene, displayFilter);

    d_handleSearcher = null;

    // The hook registers itself as both a domain observer and a manager listener, so it receives
    // both event streams from construction on.
    domain.getEvents().addObserver(this);
    mgr.addListener(this);
  }

  //------------------------------------------------------------------------------------------------
  // Events
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  @Override
  public void update(Events events)
  {
    IEventRecord<PyroMod>  pyroEvts = events.getEvents(PyroMod.class);

    // Create/destroy handles
    IEventRecord<IPyroGeomSrc>  pevts = events.getEvents(IPyroGeomSrc.class);
    // Only these kinds of events can change which object is eligible, so the source is recomputed
    // only for them.
    if (pyroEvts.containsChange(PyroMod.EVT_MODEL_CHANGED) ||
        pevts.hasAddedObjs() || pevts.hasRemovedObjs() || pevts.containsChange(PyroMod.EVT_SEL))
    {
      // Determine if the selection is suitable for manipulation
      IMutableGeomSrc  newSrc = null;
      Set<IMutableGeomSrc>  selGeoms = d_domain.getSelectionModel().getSelected(IMutableGeomSrc.class);
      // Manipulation needs exactly one selected mutable geometry; an empty or multiple selection
      // leaves newSrc null, which clears the manager's source.
      if (selGeoms.size() == 1)
      {
        IMutableGeomSrc  selObj = selGeoms.iterator().next();
        if (ManipMgr.canManipulate(selObj)) newSrc = selObj;
      }
      d_manipMgr.setSource(newSrc);
    }

    // Runs for every event batch, not only selection changes, so that edits to the manipulated
    // object made outside the manipulator reach the manager.
    if (d_manipMgr.getCurrentManipObj() != null)
    {
      // Refresh the manipulated object if it has changed
      IMutableGeomSrc  source = d_manipMgr.getCurrentManipObj();
      // Events are looked up by the source's runtime class, which is the key under which changes
      // to that object are recorded.
      IEventRecord<? extends IMutableGeomSrc> sevents = events.getEvents(source.getClass());
      if (sevents.isChanged(source)) d_manipMgr.updateSource(source);
    }
  }

  //------------------------------------------------------------------------------------------------
  // Overrides
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  @Override
  public void manipChanged(ManipEvent evt)
  {
    ManipEvent.Type  type = evt.getType();
    switch(type)
    {
      case MANIP_STARTED:
        begin();
        break;
      case HANDLES_MODIFIED:
        updateHandles();
        break;
      case ACTIVE_HANDLE_CHANGED:
        updateActiveHandle(evt.getOldHandle());
        break;
      case MANIP_ENDED:
        end();
        // end runs first. The object to commit is read from the manager at the moment the ended
        // event arrives, and it is paired with the event's new node.
        if (evt.isCommitted()) commit(d_manipMgr.getCurrentManipObj(), evt.getNewNode());
        break;
      default:
        break;
    }
  }

  //------------------------------------------------------------------------------------------------
  protected void updateHandles()
  {
    // The old searcher's displays and locator entry are removed first, so stale handles are
    // neither drawn nor pickable after the handle set changes.
    if (d_handleSearcher != null)
    {
      d_dispMgr.removeDisplays(d_handleSearcher.d_handles);
      d_domain.getGeomLocator().remove(d_handleSearcher);
      d_handleSearcher = null;
    }

    Collection<IHandle> handles = d_manipMgr.getCurrentHandles();
    // With no handles, the searcher stays null and nothing is registered or displayed.
    if (!handles.isEmpty())
    {
      d_handleSearcher = new HandleSearcher(handles);
      d_domain.getGeomLocator().add(d_handleSearcher);
      d_dispMgr.addDisplays(handles);

      // Null is passed because the old handle displays were just discarded, so only the newly
      // selected handle needs highlighting.
      updateActiveHandle(null);
    }
  }

  //------------------------------------------------------------------------------------------------
  protected void updateActiveHandle(IHandle oldHandle)
  {
    IHandle  handle = d_manipMgr.getSelectedHandle();
    // The old handle is unhighlighted before the new one is highlighted. If both are the same
    // handle, it goes false then true and ends highlighted.
    if (oldHandle != null) d_dispMgr.updateSelected(oldHandle, false);
    if (handle != null) d_dispMgr.updateSelected(handle, true);
  }

  //------------------------------------------------------------------------------------------------
  protected void begin()  { }

  //------------------------------------------------------------------------------------------------
  protected void end()  { }

  //------------------------------------------------------------------------------------------------
  protected void commit(IMutableGeomSrc src, IGeomNode newGeom)
  {
    // Finalize the geometry before committing
    newGeom = Geometry.finalize(newGeom, true);

    // The task holds the old and new geometry references and writes whichever it applies through
    // set, which stores it on the source.
    Task  t = new AReplaceRefTask<IGeomNode>(src.getGeom(), newGeom)
    {
      @Override protected void set(IGeomNode obj)  { src.setGeom(obj); }
    };
    // Running the replacement through the domain's task manager, rather than calling src.setGeom
    // directly, routes the edit through the same path as other model edits.
    d_domain.getTaskManager().exec(t, Intl.intl("Edit Object"), 1);
  }

  //------------------------------------------------------------------------------------------------
  // Types
  //------------------------------------------------------------------------------------------------

  //##################################################################################################
  protected static class HandleSearcher implements IDisplayableGeomSrc, IPickable
  {
    /**
     * The handles are copied into a private list, so later changes to the collection returned by
     * the manager do not affect picking.
     */
    private final List<IHandle>  d_handles;
    /**
     * Computed once in the constructor from every handle's geometry and never refreshed, so a new
     * searcher is needed whenever the handles change.
     */
    private final AABox          d_bounds;

    //----------------------------------------------------------------------------------------------
    public HandleSearcher(Collection<? extends IHandle> handles)
    {
      d_handles = new ArrayList<>(handles);
      d_bounds = new AABox();

      // The same box is handed to each handle's geometry, so the bounds returned by getBounds
      // cover all handles together.
      for(IHandle handle : d_handles) handle.getGeom().getBoundingBox(d_bounds);
    }

    //----------------------------------------------------------------------------------------------
    // IDisplayableGeomSrc Overrides
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    @Override public AABox getBounds()  { return d_bounds; }

    //----------------------------------------------------------------------------------------------
    @Override public DisplayGeom getDisplayGeom(IDisplayProps props)  { return DisplayGeom.EMPTY; }

    //----------------------------------------------------------------------------------------------
    @Override public boolean isVisible()  { return true; }

    //----------------------------------------------------------------------------------------------
    @Override public void setVisible(boolean visible)  { }

    //----------------------------------------------------------------------------------------------
    // IPickable Overrides
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    private DisplayGeom getPickGeom(IHandle handle)
    { return new DisplayGeom(handle.getGeom(), DEF_PROPS); }

    //----------------------------------------------------------------------------------------------
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
      Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
      // Every element is an IHandle, so one filter check decides the whole collection at once.
      if (!filter.acceptPickObjType(IHandle.class)) return;
      for(IHandle handle : d_handles)
      {
        // Each handle is passed as the picked object, so pick results name the handle itself
        // rather than this searcher.
        IPickable.pickPoints(handle, () -> getPickGeom(handle), isects, filter,
                             rayBegin, rayEnd, rayDirN, tester);
      }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
    {
      if (!filter.acceptPickObjType(IHandle.class)) return;
      for(IHandle handle : d_handles)
      {
        IPickable.pickBox(handle, () -> getPickGeom(handle), result, filter, region);
      }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void getAll(Consumer<Object> result, IIsectFilter filter)
    {
      if (!filter.acceptPickObjType(IHandle.class)) return;
      for(IHandle handle : d_handles) IPickable.getAll(handle, result, filter);
    }
  }
}
//==================================================================================================
