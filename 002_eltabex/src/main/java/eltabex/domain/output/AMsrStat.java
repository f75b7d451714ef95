/*
 * Describes a named, hideable statistic output for one quantity at one geometry, with a set of
 * statistic codes and custom FDS properties. The stored geometry is limited to points,
 * axis-aligned boxes and rectangles, grid geometry and linear arrays. getMsrGeom converts it to
 * the FDS-compatible form that getGeom and getDisplayGeom build on. The statistic depends strongly
 * on its quantity and, for grid geometry, on the grid. The quantity can only be "replaced" by an
 * equal quantity. Replacing the grid rebuilds the geometry, and changes to the grid's contents
 * trigger a geometry-changed task.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class AMsrStat extends NamedPyroObject implements
    IMeasurementStat, IDirectDependent {
  static final long serialVersionUID = 1L;

  private IQuantity d_msr;

  /**
   * Owned copy: the constructor and clone each make their own HashSet, and getStats exposes only a
   * read-only view.
   */
  private Set<Long> d_stats;

  private IGeom d_geom;

  private boolean d_visible;

  private CustomFDSProps d_customProps;

  public abstract Predicate<Quantity> getQuantityFilter();

  public AMsrStat(String name, IQuantity msr, Collection<Long> stats, IGeom geom) {
    super(name);
    d_msr = msr;
    // Copying stops later changes to the caller's collection from reaching this object. A null
    // collection makes the HashSet constructor throw.
    d_stats = new HashSet<Long>(stats);
    // Checked only when assertions are enabled. setGeom instead ignores invalid geometry.
    assert isValidGeom(geom);
    d_geom = geom;
    d_visible = true;

    d_customProps = CustomFDSProps.EMPTY;
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    // A stream with no custom properties leaves the field null. It is reset to EMPTY so equals and
    // getCustomFDSProps never see null.
    in.defaultReadObject();
    if (d_customProps == null) {
      d_customProps = CustomFDSProps.EMPTY;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof AMsrStat)) return false;
    AMsrStat stat = (AMsrStat)obj;
    // Name and visibility play no part in equality.
    return d_msr.equals(stat.d_msr) && d_stats.equals(stat.d_stats)
        && d_geom.equals(stat.d_geom)
        && d_customProps.equals(stat.d_customProps);
  }

  @Override
  public CustomFDSProps getCustomFDSProps(String recType) {
    // always returns d_customProps, even if recType not supported
    return d_customProps;
  }

  @Override
  public void setCustomFDSProps(String recType, CustomFDSProps props) {
    // always sets d_customProps
    if (d_customProps == props) return;
    // The identity check above means re-setting the same object fires no event, while an equal but
    // distinct object still does.
    d_customProps = props;
    changedEvt();
  }

  @Override
  public Object clone() {
    AMsrStat clone = (AMsrStat)super.clone();
    // Without this copy, setStats on the clone would also change the original's statistics.
    clone.d_stats = new HashSet<Long>(d_stats);
    return clone;
  }

  @Override
  public void setVisible(boolean visible) {
    // An unchanged value returns early, so no visibility event fires.
    if (d_visible == visible) return;
    d_visible = visible;
    changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
  }

  @Override
  public boolean isVisible() {
    return d_visible;
  }

  @Override
  public IQuantity getQuantity() {
    return d_msr;
  }

  @Override
  public void setStats(Collection<Long> stats) {
    d_stats.clear();
    d_stats.addAll(stats);
    changedEvt();
  }

  @Override
  public Set<Long> getStats() {
    return Collections.unmodifiableSet(d_stats);
  }

  /**
   * @return true if this geometry is valid
   */
  public static boolean isValidGeom(IGeom geom) {
    // Anything else, including a plain LineSeg, is rejected.
    return geom instanceof Point || geom instanceof AABoxGeom
        || geom instanceof AARectangle || geom instanceof StatGeom.GridGeom
        || geom instanceof StatGeom.LinearArrayGeom;
  }

  /**
   * Auxiliary class used by {@link AMsrStat#getMsrGeom()} to convert
   * {@link AARectangle} objects. It has {@link IDOF#ALIGNED} as its degrees of
   * freedom.
   */
  public static class RestrictedRect extends AARectangle {
    static final long serialVersionUID = 1L;

    public RestrictedRect(AARectangle baseRect) {
      // Copies plane, plane value, bounds and flipped flag; only the degrees of freedom differ
      // from the base rectangle.
      super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx,
          baseRect.d_miny, baseRect.d_maxx, baseRect.d_maxy, baseRect.flipped);
    }

    @Override
    public IDOF getDOF() {
      return IDOF.ALIGNED;
    }
  }

  /**
   * @see eltabex.domain.output.IMeasurementStat#getGeom()
   */
  @Override
  public IGeomNode getGeom() {
    // Wraps the converted geometry from getMsrGeom, not the raw stored one.
    return GeomNodeUtil.newNode(getMsrGeom());
  }

  /**
   * Get the (local) geometry of this object, formatted so that it is compatible
   * with FDS.
   * 
   * @return <li>Point -> Point <li>AABoxGeom -> BlockGeom <li>AARectangle ->
   *         RestrictedRect <li>GridGeom -> GridGeom <li>LinearArrayGeom ->
   *         LinearArrayGeom
   */
  @Override
  public IGeom getMsrGeom() {
    // BlockGeom is tested before AABoxGeom so an existing block is returned as is instead of being
    // rebuilt. RestrictedRect before AARectangle works the same way.
    if (d_geom instanceof BlockGeom) return d_geom;
    if (d_geom instanceof AABoxGeom) {
      AABoxGeom g = (AABoxGeom)d_geom;
      // A new block is built on each call from min, max and swizzle.
      return new BlockGeom(g.min, g.max, g.swizzle);
    }
    if (d_geom instanceof RestrictedRect) return d_geom;
    if (d_geom instanceof AARectangle) {
      return new RestrictedRect((AARectangle)d_geom);
    }
    // Point, GridGeom and LinearArrayGeom need no conversion.
    return d_geom;
  }

  @Override
  public void setGeom(IGeomNode geom) {
    // The node is flattened to its local geometry, then checked by the overload below.
    setGeom(geom.flatten().getLocalGeom());
  }

  public void setGeom(IGeom geom) {
    // Invalid geometry is dropped silently, with no change event.
    if (isValidGeom(geom)) {
      d_geom = geom;
      changedEvt();
    }
  }

  /**
   * Translucent blue (alpha 0.3) used for faces.
   */
  private static final Color s_boxColor = new Color(0.2f, 0.2f, 1, 0.3f);

  /**
   * Same blue, fully opaque, used for point vertices.
   */
  private static final Color s_pointColor = new Color(0.2f, 0.2f, 1, 1);

  // assure that view will be updated if Grid contents change
  static {
    TVEntryPoint.registerReferencedUpdateTypes(Grid.class);
  }

  /**
   * Get the geometric shape represented by this object for display to the user.
   * Points and line segments are drawn as vertices, everything else as faces.
   * 
   * @see #getGeom()
   * @return a real-world object to display this point
   */
  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
    // Example: a Point gets the opaque color as a vertex of size 10. An AABoxGeom gets the
    // translucent color as a face.
    Color c = d_geom instanceof Point ? s_pointColor : s_boxColor;
    IPrimProps props = (d_geom instanceof Point || d_geom instanceof LineSeg) ? new IPrimProps.Vertex(
        c, 10.0)
        : new IPrimProps.Face(c, null, 2);
    // Linear arrays are drawn by GeomUtil rather than from getGeom.
    if (d_geom instanceof StatGeom.LinearArrayGeom)
      return GeomUtil.generateLinearArrayDisplayGeom(
          (StatGeom.LinearArrayGeom)d_geom, props);
    return new DisplayGeom(getGeom(), props);
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    // Grid geometry adds a strong link to its grid, which is how grid replacements and updates
    // reach this object.
    QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
    if (d_geom instanceof StatGeom.GridGeom) {
      deps.add(DLink.STRONG, ((StatGeom.GridGeom)d_geom).grid);
    }
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old,
      Set<T> objs) {
    // The quantity cannot be swapped for another one: every non-null candidate is dropped.
    if (QuantityUtil.isQuantityRef(old, d_msr)) {
      Util.keepOnlyNull(objs); // nulls are always OK replacements
    }
  }

  protected class QuantReplacer extends QuantityReplacer {
    public QuantReplacer() {
      super(getDomain());
    }

    @Override
    protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
      // Only an equal quantity is accepted, matching removeInvalidReplacements above.
      return old.equals(repl);
    }

    @Override
    protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
      assert newMsr != null;
      // The task's old value is the current d_msr, not oldMsr. set() stores the reference and
      // fires changedEvt.
      return new AReplaceRefTask<IQuantity>(d_msr, newMsr) {
        @Override
        protected void set(IQuantity obj) {
          d_msr = obj;
          changedEvt();
        }
      };
    }
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    if (QuantityUtil.isQuantityRef(old, d_msr)) {
      // Only an equal replacement is expected here, since all others were filtered out earlier.
      assert old.equals(replacement);
      QuantReplacer replacer = new QuantReplacer();
      return replacer.taskReplaceDep(old, replacement, d_msr);
    }
    if (old instanceof Grid) {
      assert replacement != null;
      return new AReplaceRefTask<Grid>(old, replacement) {
        @Override
        protected void set(Grid obj) {
          // A new GridGeom is wrapped in a node and flattened again by setGeom, so it passes
          // isValidGeom and fires changedEvt.
          setGeom(GeomNodeUtil.newNode(new StatGeom.GridGeom(obj)));
        }
      };
    }
    return EmptyTask.INSTANCE;
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    // Changes to a grid's contents can move the displayed geometry, so a geometry-changed task is
    // returned; other dependencies need none.
    if (dep instanceof Grid) return GeomUtil.taskChanged(this);
    return EmptyTask.INSTANCE;
  }
}
