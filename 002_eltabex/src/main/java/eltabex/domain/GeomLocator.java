package eltabex.domain;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxf;
import melvotra.geometry.RTreef;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theTimer;

public class GeomLocator
{
  /**
   * Changed geometry is only queued; the index is rebuilt lazily on the next search.
   */
  private Set<IDisplayableGeomSrc> d_dirtyGeom = newDirtySet();
  private final RTreef<IDisplayableGeomSrc> d_finite = 
    new RTreef<>(2,  16);
  private final Set<IDisplayableGeomSrc> d_infinite = 
    new LinkedIdentityHashSet<>();

  public GeomLocator()
  {
    
  }
  private static Set<IDisplayableGeomSrc> newDirtySet()
  {
    return new LinkedIdentityHashSet<>();
  }
  public void add(IDisplayableGeomSrc geom)
  {
    d_dirtyGeom.add(geom);
  }
  public void remove(IDisplayableGeomSrc geom)
  {
    d_finite.remove(geom);
    d_infinite.remove(geom);
    d_dirtyGeom.remove(geom);
  }
  public void update(IDisplayableGeomSrc geom)
  {
    d_dirtyGeom.add(geom);
  }
  public void updateDirty()
  {
    if(d_dirtyGeom.isEmpty())
      return;
    
    theTimer timer = new theTimer(); 
    for(IDisplayableGeomSrc geom : d_dirtyGeom)
    {
      // Removing first keeps an object from being in both indexes after its bounds switch between
      // finite and infinite.
      removeGeometry(geom);
      addGeometry(geom);
    }
    // A fresh set is assigned rather than cleared, giving a new empty queue for later changes.
    d_dirtyGeom = newDirtySet();
    if(System.getProperty("dev") != null)
      System.out.println("updated geom search "+timer.curr());
  }
  
  private void addGeometry(IDisplayableGeomSrc geom)
  {
    AABox bounds = geom.getBounds();
    
    if(bounds.isInfinite())
    {
      d_infinite.add(geom);
    }
    else
    {
      AABoxf boundsFloat = bounds.toAABoxf();
      // A finite double box can overflow to infinity in float; such geometry is left out of both
      // indexes and cannot be found.
      if(boundsFloat.isInfinite())
      {
        System.err.printf("GeomLocator.addGeometry(geom=%s) - Error: double-precision bounding box can't fit into float.%n", 
          geom.toString());
        return;
      }
      d_finite.insert(boundsFloat, geom);
    }
  }
  
  private void addGeometry(Collection<? extends IDisplayableGeomSrc> searchGeom)
  {
    for(IDisplayableGeomSrc geom : searchGeom)
    {
      addGeometry(geom);
    }
  }
  
  /** Remove passed geom from searcher.
   * @param geom
   * @return always true */
  private boolean removeGeometry(IDisplayableGeomSrc geom)
  {
    d_finite.remove(geom);
    d_infinite.remove(geom);
    return true;
  }
  
  private boolean removeGeometry(Collection<? extends IDisplayableGeomSrc> searchGeom)
  {
    boolean result = true;
    for(IDisplayableGeomSrc geom : searchGeom)
    {
      result &= removeGeometry(geom);
    }
    return result;
  }
  /** Find all geometry result that passes supplied tester */
  public static class Collector<T extends IDisplayableGeomSrc>
    extends CollResult<IDisplayableGeomSrc, T>
  {
    public Collector(Class<T> type)
    {
      this(type, Filters.acceptAll(type));
    }
    public Collector(Class<T> type, Predicate<T> filter)
    {
      super(type, filter);
    }
  }

  /** Double-precision overload. Find all geometry within boundary that tester accepts and pass to result.
   * @param tester the region to search
   * @param result the result to record search event in 
   * @param includeInvisible if true then hidden objects will be included in search*/
  public void find(
    ITest<AABox> tester,
    IResult<? super IDisplayableGeomSrc> result,
    boolean includeInvisible
  )
  {
    ITest<AABoxf> testConverter = AABox.toAABoxfTest(tester);
    findf(testConverter, result, includeInvisible);
  }
  
  /** Find all geometry within boundary that tester accepts and pass to result.
   * @param tester the region to search
   * @param result the result to record search event in 
   * @param includeInvisible if true then hidden objects will be included in search*/
  public void findf(
    ITest<AABoxf> tester,
    IResult<? super IDisplayableGeomSrc> result,
    boolean includeInvisible
    )
  {
    // Pending changes are applied before every search so results reflect current bounds.
    updateDirty();
    
    this.find(tester, result, d_finite, includeInvisible);
    // Infinite geometry is not in the r-tree, so it is reported on every search whatever the
    // tester.
    this.find(result, d_infinite, includeInvisible);
  }
  
  private void find(
    ITest<AABoxf> test,
    IResult<? super IDisplayableGeomSrc> result,
    RTreef<IDisplayableGeomSrc> finiteGeom,
    boolean includeInvisible
    )
  {
    IResult<? super IDisplayableGeomSrc> res = result;
    if(includeInvisible == false)
    {
      res = new IResult<IDisplayableGeomSrc>()
      {
        @Override
        public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
          if(obj.isVisible() == false)
            return;
          result.mark(obj, ctmt);
        }
      };
    }
    // Search r-tree
    finiteGeom.find(test, res);
  }
  private void find(
    IResult<? super IDisplayableGeomSrc> result,
    Set<IDisplayableGeomSrc> infiniteGeom,
    boolean includeInvisible
  )
  {
    // Search infinite objects
    for(IDisplayableGeomSrc geom : infiniteGeom)
    {
      if(includeInvisible == false && geom.isVisible() == false)
        continue;
      // Infinite geometry is assumed to span the entire search region
      result.mark(geom, Containment.INTERSECTS);
    }
  }
  
  
}
