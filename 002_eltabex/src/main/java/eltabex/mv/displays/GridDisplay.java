/*
 * Mirrors a grid's bounds, grid lines, boundary surface geometry, colours and visibility flags to
 * a native scene object. Geometry is built by generateDisplayData from faces and boundary edges
 * into a DisplayData of shared vertices, triangle indices, per-corner texture coordinates and
 * boundary line pairs. Most setters store state and call markNativeDirty, so writeNativeData later
 * sends the whole record again. setVisible and setSelected instead call a native method directly
 * by index. The active floor, when set, limits the written z range to that floor.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.Geometry;
import eltabex.geom.TexCoordGenerator;
import eltabex.geom.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.gui.Application;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeMirroredHelper;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.UniformProps;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.NativeMaterial;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

public class GridDisplay extends Object3D
    implements IPyroDisplay, IDisplayable, INativelyMirrored {

  private static final long serialVersionUID = -8831175380220269835L;

  /**
   * Method indices passed to Native.manager.execMethod to pick which native-side method runs.
   */
  final private static int method_setSelected = 0, method_setVisible = 1;

  private final Grid d_grid;
  private Floor d_activeFloor;
  private NativeMaterial d_boundaryDisp;
  private Surface d_surface;
  /**
   * d_boundaryVis and d_selected start false, while the constructor turns mesh and outline
   * visibility on.
   */
  private boolean d_outlineVis, d_meshVis, d_boundaryVis, d_selected = false;
  private Color d_outlineColor;
  private Color d_meshColor;
  private final NativeMirroredHelper d_mirrorHelper = new NativeMirroredHelper(this);
  /**
   * Replaced as a whole by setData and never edited in place; the constructor starts it with the
   * empty DisplayData.
   */
  private DisplayData d_dispData;

  /**
   * Fields and colours are set before nativeConstructed registers the object with the native side.
   */
  public GridDisplay(Grid g, NativeMaterial boundaryDisp, Surface surface) {
    d_grid = g;
    d_activeFloor = null;
    d_boundaryDisp = boundaryDisp;
    d_surface = surface;

    d_meshVis = true;
    d_outlineVis = true;

    d_dispData = new DisplayData();

    updateColors();
    nativeConstructed(GridDisplay.class);
  }

  @Override
  public Class resolveNativeClass() {
    return GridDisplay.class;
  }

  @Override
  public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays) {
    switch (target) {
      case NORMAL:
        displays.add(this);
        break;
      default:
        break;
    }
  }

  @Override
  public void writeNativeData(INativeStream writer) {
    writer.writeBoolean(d_selected);

    Unit lu = Geometry.LU;
    Point3d min = d_grid.getMinPoint().getPoint3dValue(lu);
    Point3d max = d_grid.getMaxPoint().getPoint3dValue(lu);

    // Clips z to the active floor from slab bottom to ceiling, using a 1.0E-9 tolerance. For
    // example, grid z 0..10 with a floor spanning 3..6 gives 3..6. A floor at 12..15 raises min to
    // 12 while max stays 10, so min is dropped to 10 and a flat range is written.
    if (d_activeFloor != null) {
      double bottom = d_activeFloor.getSlabBottom().getValue(Geometry.LU);
      double top = d_activeFloor.getCeilingLoc().getValue(Geometry.LU);

      if (theUtil.gt(bottom, min.z, 1.0E-9))
        min.z = bottom;
      if (theUtil.lt(top, max.z, 1.0E-9))
        max.z = top;

      if (max.z < min.z)
        min.z = max.z;
    }

    writer.writeDoubles(min.x, min.y, min.z);
    writer.writeDoubles(max.x, max.y, max.z);

    double[] xlines = Util.convertArray(d_grid.getXLinePositions(), lu);
    double[] ylines = Util.convertArray(d_grid.getYLinePositions(), lu);
    double[] zlines = Util.convertArray(d_grid.getZLinePositions(), lu);

    writer.writeInt(xlines.length);
    writer.writeDoubles(xlines);
    writer.writeInt(ylines.length);
    writer.writeDoubles(ylines);
    writer.writeInt(zlines.length);
    writer.writeDoubles(zlines);

    // The boundary material is written by reference to its native mirror, between the grid lines
    // and the surface geometry.
    writer.write(d_boundaryDisp);

    writer.writeInt(d_dispData.verts.length);
    for (int m = 0; m < d_dispData.verts.length; ++m)
      writeAsP3f(writer, d_dispData.verts[m]);
    writer.writeInt(d_dispData.tris.length);
    writer.writeInts(d_dispData.tris);
    writer.writeInt(d_dispData.texuv.length);
    // Texture coordinates go out as float pairs, one per triangle corner, and the count may be
    // zero for untextured surfaces.
    for (Point2d p2d : d_dispData.texuv) {
      writer.writeFloat((float)p2d.x);
      writer.writeFloat((float)p2d.y);
    }
    writer.writeInt(d_dispData.boundaryLines.length);
    writer.writeInts(d_dispData.boundaryLines);
    // Flag order here is boundary, outline, mesh, while setVisible and getVisibility use other
    // orders.
    writer.writeBooleans(d_boundaryVis, d_outlineVis, d_meshVis);

    Color gridColor = d_grid.getColor();

    // A non-null grid colour overrides the colour-manager colours for both outline and mesh lines;
    // faces always take the surface colour.
    Color outlineColor = (gridColor != null) ? gridColor : d_outlineColor;
    Color meshColor = (gridColor != null) ? gridColor : d_meshColor;
    Color faceColor = d_surface.getColor();

    writer.writeFloats(outlineColor.getComponents(new float[4]));
    writer.writeFloats(meshColor.getComponents(new float[4]));
    writer.writeFloats(faceColor.getComponents(new float[4]));
  }

  private static void writeAsP3f(INativeStream stream, Point3d p) {
    stream.writeFloats((float)p.x, (float)p.y, (float)p.z);
  }

  @Override
  public void update() {
    markNativeDirty();
  }

  @Override
  public void markNativeDirty() {
    d_mirrorHelper.markNativeDirty();
  }

  public void pauseUpdates() {
    d_mirrorHelper.pauseUpdates();
  }

  public void resumeUpdates() {
    d_mirrorHelper.resumeUpdates();
  }

  @Override
  public void markNativeClean() {
    d_mirrorHelper.markNativeClean();
  }

  public void setActiveFloor(Floor floor) {
    // Reference comparison skips the dirty mark when the same floor is set again.
    if (d_activeFloor == floor) return;
    d_activeFloor = floor;
    update();
  }

  public void updateColors() {
    // Assumes the running application is an EltaBex, because of the cast.
    EltaBexColors colors = ((EltaBex)Application.getApp()).getColorManager();
    d_outlineColor = colors.getColor(EltaBexColors.BOUNDARY_LINE_COLOR);
    d_meshColor = colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR);
    markNativeDirty();
  }

  public Mesh getSurfaceMesh() {
    // Wraps the current display arrays as a triangle mesh; outline lines come from getOutlineMesh.
    return new Mesh(d_dispData.verts, d_dispData.tris, (byte) 2);
  }

  public Mesh getOutlineMesh() {
    return new Mesh(d_dispData.verts, d_dispData.boundaryLines, (byte) 1);
  }

  /**
   * Indexed geometry: tris holds three indices per triangle into verts, boundaryLines holds index
   * pairs, and texuv holds one entry per triangle corner or is empty.
   */
  public static class DisplayData {

    /**
     * The default constructor shares these static empty arrays across instances.
     */
    final private static Point3d[] s_emptyP3dArr = {};
    final private static int[] s_emptyIntArr = {};

    public final Point3d[] verts;
    public final int[] tris;
    public final Point2d[] texuv;
    public final int[] boundaryLines;

    public DisplayData() {
      this(
          s_emptyP3dArr,
          s_emptyIntArr,
          new Point2d[0],
          s_emptyIntArr);
    }

    public DisplayData(Point3d[] verts, int[] tris, Point2d[] texuv, int[] boundaryLines) {
      this.verts = verts;
      this.tris = tris;
      this.texuv = texuv;
      this.boundaryLines = boundaryLines;
    }

    final private static class HashableEdge {
      public final int i1, i2;

      public HashableEdge(int i1, int i2) {
        this.i1 = i1;
        this.i2 = i2;
      }

      /**
       * XOR is symmetric, so an edge and its reverse hash the same, which equals needs because it
       * treats (a,b) and (b,a) as one edge.
       */
      @Override
      public int hashCode() {
        return i1 ^ i2;
      }

      @Override
      public boolean equals(Object obj) {
        if (obj == this)
          return (true);
        if (obj == null || !obj.getClass().equals(getClass()))
          return (false);
        final HashableEdge be = (HashableEdge)obj;
        return ((i1 == be.i1 && i2 == be.i2) || (i1 == be.i2 && i2 == be.i1));
      }
    }

    /**
     * Builds a scene node from the surface mesh with per-corner UVs. Creases are either all edges
     * or, when requested, only edges that match a boundary line.
     */
    public IGeomNode getGeom(boolean boundaryEdgesAsCreases) {
      Mesh mesh = getSurfaceMesh();
      IElemSource<Point2d> uv = getUV();
      IElemSource<Boolean> creases = Elements.ALL_CREASE;

      if (boundaryEdgesAsCreases) {
        // Mark all boundary edge components as creases.
        Set<HashableEdge> bedges = new HashSet<>();
        // boundaryLines is read two entries at a time, each pair giving one undirected edge.
        for (int m = 0; m < boundaryLines.length;)
          bedges.add(new HashableEdge(boundaryLines[m++], boundaryLines[m++]));
        // One flag per triangle index, three per triangle, to match the PER_PRIM_VERTEX mapping
        // with 3 per primitive. Corner n is paired with the corner PLUS1MOD3 gives, so each flag
        // covers one side of the triangle.
        Boolean[] cedges = new Boolean[mesh.indices.length];
        int cedgeix = 0;
        for (int m = 0, tri[] = new int[3]; m < mesh.indices.length;) {
          tri[0] = mesh.indices[m++];
          tri[1] = mesh.indices[m++];
          tri[2] = mesh.indices[m++];
          for (int n = 0; n < 3; ++n) {
            int i1 = tri[n], i2 = tri[GeomUtil.PLUS1MOD3[n]];
            cedges[cedgeix++] = bedges.contains(new HashableEdge(i1, i2));
          }
        }
        creases = new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, cedges, 3);
      }

      // The uv info is stored under this key.
      IPropertySet elements =
          Elements.newElements(
              "teciuv0x193fa",
              uv,
              Elements.CREASE, creases);

      return (GeomNodeUtil.newNode(mesh, elements));
    }

    public Mesh getSurfaceMesh() {
      return new Mesh(verts, tris, (byte) 2);
    }

    public IElemSource<Point2d> getUV() {
      return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, texuv, 3);
    }

    public Mesh getOutlineMesh() {
      return new Mesh(verts, boundaryLines, (byte) 1);
    }

  }

  /**
   * Returns an empty DisplayData when there are no faces and no edges, or when nothing usable came
   * out of triangulation.
   */
  public static DisplayData generateDisplayData(Collection<Face> faces,
      Collection<Edge> boundaryEdges, Surface surf) {
    // Insertion order is kept, so the order of keySet matches the index each point was given.
    // Point3d compares by coordinates, so equal points share one index.
    Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();

    if (faces.isEmpty() && boundaryEdges.isEmpty())
      return new DisplayData();

    List<Integer> resultTris = new ArrayList<>();
    // Faces add their points to pointIxMap and append triangle indices to resultTris.
    for (Face face : faces)
      face.triangulate(0, pointIxMap, resultTris);

    ArrayList<Integer> resultEdges = new ArrayList<>(boundaryEdges.size());
    // Edge endpoints reuse the indices of points already in the map or are appended. For example,
    // edges (A,B),(B,C) on an empty map give A=0, B=1, C=2 and lines [0,1,1,2].
    for (Edge edge : boundaryEdges) {
      Integer i1 = getIx(pointIxMap, edge.v1.loc);
      Integer i2 = getIx(pointIxMap, edge.v2.loc);
      resultEdges.add(i1);
      resultEdges.add(i2);
    }

    if (pointIxMap.isEmpty() || (resultTris.isEmpty() && resultEdges.isEmpty())) {
      // No usable geometry.
      return new DisplayData();
    }

    Point3d[] verts = pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]);
    int[] tris = theUtil.toIntArray(resultTris);
    int[] boundaryLines = theUtil.toIntArray(resultEdges);
    Point2d[] texuv = new Point2d[0];

    // Texture coordinates are made only when the surface appearance has a diffuse texture;
    // otherwise texuv stays empty.
    if (surf.getAppearance() != null &&
        surf.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE) != null) {

      IElemSource<Point2d> texGen = TexCoordGenerator.newGenerator(new Point3d(0, 0, 0));

      IPrimProps props = new IPrimProps.Face(surf.getColor(), surf, 0);
      IPropsSrc uprops = new UniformProps(props);

      Mesh mesh = new Mesh(verts, tris, (byte) 2);

      ElementMesh<Point2d> uvmesh = texGen.generate(Point2d.class, mesh, Elements.CW, uprops);
      if (uvmesh != null) {
        // A direct per-corner result already lines up with tris and is used as is. Other layouts
        // are expanded corner by corner through getPrimVertElement.
        if (uvmesh.indices == ElementMesh.DIRECT &&
            uvmesh.mapping == ElementMesh.Mapping.PER_PRIM_VERTEX) {
          assert (uvmesh.elements.length == tris.length);
          // Direct mapping.
          texuv = uvmesh.elements;
        } else {
          // Indirect mapping.  Use it to fill in texuv array.
          texuv = new Point2d[tris.length];
          int numPrims = mesh.getNumPrims(7);
          assert (numPrims == tris.length);
          for (int m = 0, ix = 0; m < numPrims; ++m)
            for (int n = 0; n < 3; ++n)
              texuv[ix++] = uvmesh.getPrimVertElement(m, n);
        }
      } else {
        // Fallback when no texture coordinates were generated.
        assert (false);
        texuv = new Point2d[tris.length];
        Arrays.fill(texuv, GeomConstants.PNT3D_ORIGIN);
      }
    }

    return new DisplayData(verts, tris, texuv, boundaryLines);
  }

  public void setData(Collection<Face> faces, Collection<Edge> boundaryEdges) {
    // The new data is built with the current surface, so updateBoundarySurface should come first
    // when the surface changes.
    d_dispData = generateDisplayData(faces, boundaryEdges, d_surface);
    markNativeDirty();
  }

  /**
   * Gives a new point the next free index, the current map size, which keeps indices dense from 0.
   */
  private static Integer getIx(Map<Point3d, Integer> map, Point3d p) {
    Integer ix = map.get(p);
    if (ix == null) {
      map.put(p, ix = map.size());
    }
    return ix;
  }

  public void updateOutlineVisible(boolean vis) {
    d_outlineVis = vis;
    markNativeDirty();
  }

  public void updateMeshVisible(boolean vis) {
    d_meshVis = vis;
    markNativeDirty();
  }

  public void updateBoundaryVisible(boolean vis) {
    d_boundaryVis = vis;
    markNativeDirty();
  }

  public void updateSelected(boolean selected) {
    d_selected = selected;
    markNativeDirty();
  }

  /**
   * Order is mesh, boundary, outline.
   */
  public boolean[] getVisibility() {
    return new boolean[] { d_meshVis, d_boundaryVis, d_outlineVis };
  }

  /**
   * Stores the flags and pushes them at once through a native method call instead of marking the
   * object dirty.
   */
  public void setVisible(boolean outline, boolean boundary, boolean mesh) {
    d_outlineVis = outline;
    d_meshVis = mesh;
    d_boundaryVis = boundary;
    Native.manager.execMethod(GridDisplay.class, this, method_setVisible,
        d_outlineVis, d_boundaryVis, d_meshVis);
  }

  @Override
  public void setSelected(boolean selected) {
    d_selected = selected;
    Native.manager.execMethod(GridDisplay.class, this, method_setSelected, d_selected);
  }

  /**
   * Material and surface are replaced together. The stored display data is not rebuilt, so
   * existing texture coordinates stay as they are until setData is called again.
   */
  public void updateBoundarySurface(NativeMaterial display, Surface surf) {
    d_boundaryDisp = display;
    d_surface = surf;
    markNativeDirty();
  }

  public Grid getObject() {
    return d_grid;
  }

  @Override
  public void getAll(Consumer<Object> result, IIsectFilter filter) {
  }

  @Override
  public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
  }

  @Override
  public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
      Point3d rayEnd, Vector3d rayDirN,
      ITest<AABox> tester) {
  }

  @Override
  public AABox getBounds() {
    return d_grid.getBounds();
  }

  /**
   * Selecting this display selects the grid object itself.
   */
  public Object getSelectionObject() {
    return d_grid;
  }

}
