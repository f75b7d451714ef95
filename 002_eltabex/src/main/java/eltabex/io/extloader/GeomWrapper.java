/*
 * Adapts one geometry node to the IPyroGeom view that the external loader walks, and answers each
 * query fresh from the node's local geometry and transform without caching anything. A caller asks
 * getType first and then uses the getters that fit the answer. A transformed node is read through
 * getBaseGeom and getTransform, a composite through getChildren, and a leaf through the mesh, box,
 * polygon, polyline or point getters. Points, and the wrappers for child geometry and child nodes,
 * all come from the shared DataStore.
 */
package eltabex.io.extloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformUtil;

import teltaria.IPyroGeom;
import teltaria.PyroPoint3d;

/**
 * Presents a geometry node to the external loader as geometry: a node with a transform as a
 * transformed geometry over its untransformed self, a node with children, a group or a solid as a
 * composite, and a leaf by its kind (mesh, box, polygon, polyline, point).
 */
public class GeomWrapper implements IPyroGeom
{
   /**
    * Shared by every wrapper of one load; it converts points and builds the wrappers for child
    * geometry and child nodes.
    */
   private final DataStore d_store;
   private final IGeomNode d_node;

   public GeomWrapper(DataStore store, IGeomNode node)
   {
      d_store = store;
      d_node = node;
   }

   private IGeom geom()
   {
      return d_node.getLocalGeom();
   }

   private boolean isTransformed()
   {
      return !d_node.getLocalTransform().isIdentity();
   }

   @Override
   public int getType()
   {
      // The transform is checked first, so a moved node always reports TYPE_TRANSFORMED even when
      // it has children; its copy from getBaseGeom then reports composite or a leaf kind.
      if (isTransformed())
         return TYPE_TRANSFORMED;
      IGeom g = geom();
      // Child nodes outrank the geometry kind: a mesh node that also has child nodes is a
      // composite, and the mesh becomes its first part in getChildren.
      if (!d_node.getChildren().isEmpty() || g instanceof GeomGroup || g instanceof IProxyGeom)
         return TYPE_COMPOSITE;
      if (g instanceof Mesh)
         return TYPE_MESH;
      if (g instanceof AABoxGeom)
         return TYPE_AABOX;
      if (g instanceof IPolygon)
         return TYPE_POLYGON;
      if (g instanceof PolyLine)
         return TYPE_POLYLINE;
      if (g instanceof Point)
         return TYPE_POINT;
      return TYPE_UNKNOWN;
   }

   @Override
   public PyroPoint3d[] getBoundingBox()
   {
      AABox bb = d_node.getBoundingBox();
      // The box goes to the store as two points, with the minimum corner first.
      return d_store.getPoints(new Point3d(bb.getMinX(), bb.getMinY(), bb.getMinZ()),
         new Point3d(bb.getMaxX(), bb.getMaxY(), bb.getMaxZ()));
   }

   @Override
   public int getNumPrims()
   {
      return d_node.getNumPrims(IGeom.PRIM_ALL);
   }

   /**
    * The parts of a composite: the node's own geometry (its group members, or the faces of a solid
    * such as an obstruction cut by holes) and its children.
    */
   @Override
   public Collection<? extends IPyroGeom> getChildren()
   {
      // Leaves and transformed nodes report no parts here; the parts of a transformed node are
      // reached through getBaseGeom.
      if (getType() != TYPE_COMPOSITE)
         return Collections.emptyList();
      List<IPyroGeom> children = new ArrayList<>();
      IGeom g = geom();
      // The node's own geometry comes first and its child nodes follow. A proxy contributes its
      // base geometry, and any other geometry counts only when it has at least one primitive, so
      // an empty solid adds no part.
      if (g instanceof GeomGroup)
         for (IGeom member : ((GeomGroup) g).children)
            children.add(d_store.getGeom(member));
      else if (g instanceof IProxyGeom)
         children.add(d_store.getGeom(((IProxyGeom) g).getBase()));
      else if (g.getNumPrims(IGeom.PRIM_ALL) > 0)
         children.add(d_store.getGeom(g));
      for (IGeomNode child : d_node.getChildren())
         children.add(d_store.getNodeAsGeom(child));
      return children;
   }

   /** For a transformed geometry, the same node without its transform. */
   @Override
   public IPyroGeom getBaseGeom()
   {
      if (!isTransformed())
         return null;
      // The node is rebuilt with the identity transform but the same geometry, elements and
      // children, so the new wrapper never reports TYPE_TRANSFORMED and the chain of base
      // geometries ends after one step.
      return d_store.getNodeAsGeom(GeomNodeUtil.newNode(TransformUtil.IDENTITY, geom(), d_node.getLocalElements(),
         d_node.getChildren()));
   }

   @Override
   public double[] getTransform()
   {
      // Untransformed nodes share one constant array from DataStore.
      if (!isTransformed())
         return DataStore.IDENTITY_XFORM;
      Matrix4d m = d_node.getLocalTransform().toMatrix(false);
      double[] result = new double[16];
      // The matrix is flattened row by row, so element (row, col) lands at row * 4 + col; for
      // example (0, 3) goes to index 3 and (1, 0) to index 4.
      for (int row = 0; row < 4; ++row)
         for (int col = 0; col < 4; ++col)
            result[row * 4 + col] = m.getElement(row, col);
      return result;
   }

   /** For a mesh: points, line segments, triangles or quads. */
   @Override
   public int getSubType()
   {
      if (!(geom() instanceof Mesh))
         return MESHTYPE_UNKNOWN;
      // primtype values 0 to 3 map to points, line segments, triangles and quads; any other value
      // gives MESHTYPE_UNKNOWN.
      switch (((Mesh) geom()).primtype)
      {
         case 0: return MESHTYPE_POINTS;
         case 1: return MESHTYPE_LINESEGS;
         case 2: return MESHTYPE_TRIANGLES;
         case 3: return MESHTYPE_QUADS;
         default: return MESHTYPE_UNKNOWN;
      }
   }

   @Override
   public PyroPoint3d[] getVerts()
   {
      // Geometry of the wrong kind yields an empty array rather than null, here and in getIndices,
      // getCorners, getLoops and getPoints; only getLocation returns null.
      return geom() instanceof Mesh ? d_store.getPoints(((Mesh) geom()).vertices) : new PyroPoint3d[0];
   }

   @Override
   public int[] getIndices()
   {
      return geom() instanceof Mesh ? ((Mesh) geom()).indices : new int[0];
   }

   /** For a box: its minimum and maximum corners. */
   @Override
   public PyroPoint3d[] getCorners()
   {
      if (!(geom() instanceof AABoxGeom))
         return new PyroPoint3d[0];
      AABoxGeom box = (AABoxGeom) geom();
      return d_store.getPoints(box.min, box.max);
   }

   /** For a box: the order of its faces (see AABoxGeom). */
   @Override
   public short getFaceSwizzle()
   {
      return geom() instanceof AABoxGeom ? ((AABoxGeom) geom()).swizzle : 0;
   }

   @Override
   public PyroPoint3d[][] getLoops()
   {
      if (!(geom() instanceof IPolygon))
         return new PyroPoint3d[0][];
      IPolygon poly = (IPolygon) geom();
      // Each loop gets its own inner array, filled with that loop's points in order.
      PyroPoint3d[][] loops = new PyroPoint3d[poly.getNumLoops()][];
      for (int l = 0; l < loops.length; ++l)
      {
         Point3d[] pts = new Point3d[poly.getNumPoints(l)];
         for (int i = 0; i < pts.length; ++i)
            pts[i] = poly.getPoint(l, i);
         loops[l] = d_store.getPoints(pts);
      }
      return loops;
   }

   @Override
   public PyroPoint3d[] getPoints()
   {
      return geom() instanceof PolyLine ? d_store.getPoints(((PolyLine) geom()).verts) : new PyroPoint3d[0];
   }

   @Override
   public PyroPoint3d getLocation()
   {
      // Returns null, not an empty value, when the geometry is not a point.
      return geom() instanceof Point ? d_store.getPoint(((Point) geom()).loc) : null;
   }
}
