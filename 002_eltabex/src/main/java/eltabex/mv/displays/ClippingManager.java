/*
 * Builds the convex region that clips the model view and a face colour for each of its planes. The
 * planes come from the current floor's bottom and top levels, the active view's clip planes and,
 * unless the display filter rejects all EnableClipping, the active view's section box. The region
 * and colours are built lazily and cached. Model events passed to processEvents, a display-filter
 * change for EnableClipping, or forceSceneClippingUpdate clear the cache and call
 * updateSceneClipping. That method installs the hull as a cull box on the main and patch scenes
 * only when the hull or its colours differ from what is installed. Floor levels have a separate
 * cache, cleared only when the current floor changes or on a forced update.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMgr;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventRecord;
import melvotra.util.Pair;
import melvotra.util.Sets;

public class ClippingManager
   implements Observer
{
   private final PyroMod d_mod;
   private final ModelView d_mv;
   
   /**
    * Bottom level at index 0 and top level at index 1, either of which may be null; a null array
    * means it is recomputed on next use.
    */
   private UnitDouble[] d_floorClipping = null;
   
   /**
    * Lazily built region and its per-plane face properties; updateCache rebuilds both together
    * when either is null.
    */
   private ConvexHull d_cachedHull = null;
   private IPropsSrc d_cachedClipProps = null;
   
   /**
    * Region and properties currently installed on the scenes; updateSceneClipping compares new
    * results against these to skip redundant scene updates.
    */
   private ConvexHull d_currHull = new ConvexHull();
   private IPropsSrc d_currClipProps = DisplayGeom.EMPTY.props;
   
   public ClippingManager(PyroMod mod, ModelView mv, DisplayFilter dispFilter)
   {
      d_mod = mod;
      d_mv = mv;
      
      // Registers for display-filter notifications so that update runs when a filter changes.
      dispFilter.addObserver(this);
   }
   
   @Override
   public void update(Observable o, Object arg)
   {
      // Only a change to the EnableClipping filter matters here, because it decides whether
      // section-box planes are included.
      if (arg==EnableClipping.class)
      {
         System.out.println("updating filter");
         // Clearing only the hull is enough, since updateCache rebuilds hull and properties
         // whenever either is null.
         d_cachedHull = null;
         updateSceneClipping();
      }
   }
   
   public IPropsSrc getClipProps()
   {
      updateCache();
      return d_cachedClipProps;
   }
   
   public ConvexHull getClipRegion()
   {
      updateCache();
      return d_cachedHull;
   }
   
   private void updateCache()
   {
      if (d_cachedHull==null || d_cachedClipProps==null)
      {
         // Section-box planes are included unless every EnableClipping object is filtered out.
         boolean sections = !d_mv.getDisplayManager().d_dispFilter.isFilteringAllOf(EnableClipping.class);
         Pair<ConvexHull, IPropsSrc> result = calcClipRegion(sections);
         d_cachedHull = result.v1;
         d_cachedClipProps = result.v2;
      }
   }
   
   /**
    * Floor, view and section-box planes are appended in that order, and each plane adds exactly
    * one properties entry, so entry m colours plane m.
    */
   private Pair<ConvexHull, IPropsSrc> calcClipRegion(boolean sectionEnabled)
   {
      PropsBuilder pbuilder = new PropsBuilder();
      List<Plane3d> planes = new ArrayList<>();
      getFloorClipPlanes(planes, pbuilder);
      getViewClipPlanes(planes, pbuilder);
      if (sectionEnabled)
         getSectionBoxClipPlanes(planes, pbuilder, 6);
      ConvexHull result = new ConvexHull(planes);
      
      // Optimizing may drop redundant planes, after which the property indexes no longer line up
      // with the planes.
      int nfaces = result.getPlanes().length;
      result = result.optimize();
      
      IPropsSrc psrc = pbuilder.finalizeProps();
      // When planes were dropped, every remaining plane takes the first entry's colour, or empty
      // properties if none remain. Example: 2 floor planes plus 4 box planes give 6; if optimizing
      // leaves 5, all 5 use the floor clip colour from entry 0.
      if (result.getPlanes().length != nfaces)
      {
         if (result.getPlanes().length>0)
            psrc = new UniformProps(psrc.get(0));
         else
            psrc = DisplayGeom.EMPTY.props;
      }
      
      return new Pair<>(result, psrc);
   }
   
   // slightly insets the floor clip planes
   private static double getFloorTolerance()
   {
      return 0.0001;
   }
   
   private void getFloorClipPlanes(List<Plane3d> planes, PropsBuilder pbuilder)
   {
      // Both bounds are null when there is no current floor, and then no floor planes are added.
      UnitDouble[] clipping = getFloorClipping();
      if (clipping[0]==null && clipping[1]==null)
         return;
      
      double tol = getFloorTolerance();
      // Falls back to the default floor colour when no floor is current.
      Color clipColor = Floor.DEFAULT_COLOR;
      Floor floor = d_mv.getCurrentFloor();
      if (floor!=null)
         clipColor = floor.getClipColor();
      
      // top and bottom floor clip planes
      planes.add(new Plane3d(0.0, 0.0, 1.0, -clipping[1].getValue(Geometry.LU) + tol));
      // Downward-facing plane at the bottom level; the tolerance enters with the opposite sign to
      // the top plane, so each plane is shifted by the same amount.
      planes.add(new Plane3d(0.0, 0.0, -1.0, clipping[0].getValue(Geometry.LU) - tol));
      // One entry repeated twice, for the two planes just added.
      pbuilder.add(new IPrimProps.Face(clipColor, null, 0), 2);
   }
   
   private UnitDouble[] getFloorClipping()
   {
      // Stays cached until markDirty is called with floorClipping set.
      if (d_floorClipping==null)
         d_floorClipping = calculateFloorClipping();
      return d_floorClipping;
   }
   
   private UnitDouble[] calculateFloorClipping()
   {
      Collection<Floor> floors = d_mod.getFloorManager().flatten();
      Floor floor = d_mv.getCurrentFloor();
      if (floor==null)
         return new UnitDouble[]{null, null};
      
      // If the floor is missing from the sorted list, indexOf gives -1, there is no previous
      // floor, and the slab bottom is used.
      List<Floor> sortedFloors = Util.sort(floors, new Floor.CompareLevel());
      int ix = sortedFloors.indexOf(floor);
      // when looking straight down in an orthographic view, use the floor
      // below this one as the bottom clip if it exists.  Otherwise use the
      // slab bottom of this floor.
      Floor prevFloor = (ix>0) ? sortedFloors.get(ix-1) : null;
      UnitDouble bottom = null;
      if (prevFloor!=null &&
          d_mv.getMainView().getCamera() instanceof OrthoCamera &&
          Util3D.normalize(d_mv.getMainView().getCamera().getViewVector()).equals(GeomConstants.VEC3D_ZNEG))
      {
         bottom = prevFloor.getElevation();
      }
      else
         bottom = floor.getSlabBottom();
      
      // The top level is always the current floor's ceiling location.
      UnitDouble top = floor.getCeilingLoc();
      
      return new UnitDouble[] {bottom, top};
   }
   
   private void getViewClipPlanes(List<Plane3d> planes, PropsBuilder pbuilder)
   {
      View aview = d_mod.getViews().getActiveView();
      if (aview==null)
         return;
      
      IPrimProps fprops = new IPrimProps.Face(Color.ORANGE, null, 0);
      for (ClipPlane cp : aview.getClipPlanes())
      {
         // Each clip plane of the active view adds one plane and one orange face entry.
         planes.add(cp.getPlane().get());
         pbuilder.add(fprops);
      }
   }
   
   /**
    * maxCount caps the total list size, including floor and view planes that are already in it.
    */
   private void getSectionBoxClipPlanes(List<Plane3d> planes, PropsBuilder pbuilder, int maxCount)
   {
      View aview = d_mod.getViews().getActiveView();
      if (aview==null)
         return;
      
      SectionBox sbox = aview.get(View.PROP_SECTION_BOX);
      if (sbox==null)
         return;
      IGeomNode boxGeom = sbox.getGeom();
      // Flattens the box geometry and splits it into its polygon faces, each of which yields one
      // plane.
      List<IPolygon> faces = GeomUtil.explode(boxGeom.flatten().getLocalGeom(), IPolygon.class);
      IPrimProps fprops = new IPrimProps.Face(sbox.getColor(), null, 0);
      Consumer<IPolygon> addPlane = (p) -> {
         planes.add(p.getPlane(true));
         pbuilder.add(fprops);
      };
      
      // if the number of faces is less than that desired, include all planes -
      // this will lead to redundant planes being discarded by the optimizer.
      if (faces.size() + planes.size() <= maxCount)
         faces.stream().forEach(addPlane);
      else
      {
         // if the class is an AABox, only include the desired faces
         AABoxGeom aageom = findGeomType(boxGeom, AABoxGeom.class);
         
         if (aageom!=null)
         {
            int[] preferredFaces = { 0, 1, 2, 3, 4, 5 };
            int[] nameIxMap = aageom.getNameToIndexFaceOrder();
            // Preferred face numbers are mapped through the box's name-to-index order. Example:
            // with 2 planes already present, only the first 4 preferred faces fit.
            for (int m=0; m<preferredFaces.length && planes.size()<maxCount; ++m)
            {
               IPolygon poly = faces.get(nameIxMap[preferredFaces[m]]);
               addPlane.accept(poly);
            }
         }
         else
         {
            ExtrudedPoly epoly = findGeomType(boxGeom, ExtrudedPoly.class);
            // TODO: find faces that are clipped by the floor and use those
            // first such that the section box cuts a rectangle parallel to
            // the floor.  Maybe order everything by distance to the current
            // floor.
            if (epoly!=null)
            {
               // lower priority on the top and bottom
               for (int m=0; m<faces.size()-2 && planes.size()<maxCount; ++m)
                  addPlane.accept(faces.get(m+2));
               // top and bottom are lowest priority
               for (int m=0; m<2 && planes.size()<maxCount; ++m)
                  addPlane.accept(faces.get(m));
            }
            else 
            {
               // if all else fails, use the first n faces.
               int toAdd = maxCount - planes.size();
               for (int m=0; m<toAdd; ++m)
                  addPlane.accept(faces.get(m));
            }
         }
      }
   }
   
   /**
    * Depth-first search that checks the node's own geometry before its children and returns the
    * first match.
    */
   private static <T extends IGeom> T findGeomType(IGeomNode node,
                                                   Class<T> type)
   {
      T result = findGeomType(node.getLocalGeom(), type);
      if (result!=null)
         return result;
      
      for (IGeomNode child : node.getChildren())
      {
         result = findGeomType(child, type);
         if (result!=null)
            return result;
      }
      
      return null;
   }
   
   private static <T extends IGeom> T findGeomType(IGeom geom, Class<T> type)
   {
      // Unwraps proxies down to their base so that the real geometry type is tested.
      while (geom instanceof IProxyGeom)
         geom = ((IProxyGeom)geom).getBase();
      
      return type.isInstance(geom) ? type.cast(geom) : null;
   }
   
   /**
    * Each flag clears one cache independently.
    */
   private void markDirty(boolean hull, boolean props, boolean floorClipping)
   {
      if (hull)
         d_cachedHull = null;
      if (props)
         d_cachedClipProps = null;
      if (floorClipping)
         d_floorClipping = null;
   }
   
   public void processEvents(Events events)
   {
      // A floor change also clears the cached floor levels, because those levels come from the
      // floor.
      if (getFloorChanged(events))
         markDirty(true, true, true);
      // getUpdateClipping is also true for a floor change, so a floor change rebuilds the region
      // and repaints in the same call.
      if (getUpdateClipping(events))
      {
         markDirty(true, true, false);
         updateSceneClipping();
         d_mv.getRenderComp().repaint();
      }
   }
   
   private boolean getFloorChanged(Events events)
   {
      // Only changes to the current floor count.
      return (d_mv.getCurrentFloor()!=null &&
              events.getEvents(Floor.class).isChanged(d_mv.getCurrentFloor()));
   }
   
   /**
    * Selection and visibility-change events are rejected so that they do not cause clip rebuilds.
    */
   private static final Predicate<Object> s_changeFilter =
      Filters.reject(PyroMod.EVT_SEL,
                     PyroMod.EVT_VISIBILITY_CHANGED);
   
   private boolean getUpdateClipping(Events events)
   {
      if (getFloorChanged(events))
         return true;
      
      IEventRecord<ViewMgr> mgrevt = events.getEvents(ViewMgr.class);
      // Switching the active view changes every view-derived plane.
      if (mgrevt.containsChange(ViewMgr.EVT_ACTIVE_VIEW))
         return true;
      
      View aview = d_mod.getViews().getActiveView();
      if (aview==null)
         return false;
      
      IEventRecord<View> viewevt = events.getEvents(View.class);
      // Changes to the active view itself, such as its section-box property, count.
      if (viewevt.getChangedObjs(s_changeFilter).contains(aview))
         return true;
      
      IEventRecord<ClipPlane> clipevt = events.getEvents(ClipPlane.class);
      for (ClipPlane eplane : clipevt.getChangedObjs(s_changeFilter))
      {
         // A changed clip plane or section box counts only if the active view owns it.
         if (eplane.getParent()==aview)
            return true;
      }
      
      IEventRecord<SectionBox> sbevt = events.getEvents(SectionBox.class);
      for (SectionBox sbox : sbevt.getChangedObjs(s_changeFilter))
      {
         if (sbox.getParent()==aview)
            return true;
      }
      
      return false;
   }
   
   public void forceSceneClippingUpdate()
   {
      // Unlike the processEvents path, this also clears the floor levels.
      markDirty(true, true, true);
      updateSceneClipping();
   }
   
   /**
    * Compares only the first count entries; the caller passes the hull's plane count.
    */
   private static boolean equal(IPropsSrc s1, IPropsSrc s2, int count)
   {
      for (int m=0; m<count; ++m)
      {
         if (!s1.get(m).equals(s2.get(m)))
            return false;
      }
      
      return true;
   }
   
   private void updateSceneClipping()
   {
      updateCache();
      ConvexHull ch = getClipRegion();
      IPropsSrc props = getClipProps();
      // When both the hull and its per-plane properties are unchanged, the scenes are left
      // untouched.
      if (!ch.equals(d_currHull) || !equal(props, d_currClipProps, ch.getPlanes().length))
      {
         d_currHull = ch;
         d_currClipProps = props;
         // Old cull boxes are removed first; the new hull is added only when it does not accept
         // all space.
         for (ModelScene scene : getClippingScenes())
            scene.removeAllCullBoxes();
         if (ch.acceptsAll() == false)
            for (ModelScene scene : getClippingScenes())
               scene.addCullBox(ch);
         // Lets draw properties and the display manager pick up the new region.
         d_mv.getDrawProps().setClippingManager(this);
         d_mv.getDisplayManager().updateClipping(this);
      }
   }
   
   public AABox getUnclippedBounds()
   {
      // Cull boxes are removed while bounds are measured, then the current hull is reinstalled so
      // clipping is restored.
      BoundsCalculator bc = new BoundsCalculator();
      for (ModelScene scene : getClippingScenes())
      {
         scene.removeAllCullBoxes();
         scene.getBounds(bc);
      }
      AABox bounds = bc.getBounds();
      
      if (d_currHull.acceptsAll()==false)
      {
         for (ModelScene scene : getClippingScenes())
            scene.addCullBox(d_currHull);
      }
      
      return bounds;
   }
   
   public ModelScene[] getClippingScenes()
   {
      // Returns a new array on each call.
      return new ModelScene[] { d_mv.getMainScene(),
                                d_mv.getPatchScene() };
   }
   
   // get the list of display managers which render to any of the
   // clipping scenes.
   public List<IPyroDisplayMgr<?>> getClippedDisplayMgrs()
   {
      List<IPyroDisplayMgr<?>> result = new ArrayList<>();
      Set<ModelScene> clipScenes = Sets.fromArrayIHS(getClippingScenes());
      // A manager is included once if any render target's scene is one of the clipping scenes; the
      // break stops a second add.
      for (IPyroDisplayMgr<?> mgr : d_mv.getDisplayManager().getDispManagers())
      {
         for (RenderTarget t : RenderTarget.values())
         {
            // only need to check for scene equality
            @SuppressWarnings({"unchecked", "rawtypes"})
            Optional<ModelScene> scene = (Optional)mgr.getScenes().apply(t);
            if (scene.filter((s) -> clipScenes.contains(s)).isPresent())
            {
               result.add(mgr);
               break;
            }
         }
      }
      
      return result;
   }
   
   /**
    * Used as a filter key and as the notification argument that turns section-box clipping on or
    * off.
    */
   public static final class EnableClipping {}
}
