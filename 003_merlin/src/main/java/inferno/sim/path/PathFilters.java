/*
 * Builds the predicates that accept or reject each PathChange during path generation. Each filter
 * reads the change's tri and edge, and most branch on getType(): both set is TRI_ENTER, only the
 * edge set is EDGE_ENTER, and a null edge is PATH_BEGIN. Factories given an always-true input
 * return Predicates.alwaysTrue() rather than a wrapper, so callers can detect the no-op case. Each
 * filter holds only final fields, and most define equals/hashCode over them, so two filters built
 * from equal inputs compare equal.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import melvotra.util.APredicate;
import melvotra.util.Predicates;

/** Class holding common Filters used when generating paths */
public class PathFilters {

   /** @return a filter that rejects moves that cross against a oneway door */
   public static Predicate<PathChange> rejectInvalidOnewayCrossings() {
      return RejectOnewayDoors.INSTANCE;
   }

   /** @return a filter that rejects edges or triangles that cross bad triangles */
   public static Predicate<PathChange> filterTriangles(
         boolean enableEscape, Predicate<Tri> triFilter)
   {
      // An always-true tri filter could reject nothing, so the shared always-true predicate is
      // returned instead of a wrapper.
      if (Predicates.alwaysTrue(triFilter))
         return Predicates.alwaysTrue();
      // Escape mode rejects only a move from an accepted triangle into a rejected one; the strict
      // filter rejects any entry into a rejected triangle.
      return enableEscape ?
         new EscapeFilter(triFilter): new TriToPathFilter(triFilter);
   }

   /** @return a filter that rejects edges that cross bad edges */
   public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter) {
      return Predicates.alwaysTrue(edgeFilter) ?
            Predicates.<PathChange>alwaysTrue() : new EdgeToPathFilter(edgeFilter);
   }

   /** @return a filter that only allows movement in the given direction through (door) */
   public static Predicate<PathChange> acceptDoorDir(WingedEdge door, DoorDir dir) {
      return new AcceptDoorDir(door,dir);
   }

   /** @return a filter that only accepts movement through tri that connects node */
   public static Predicate<PathChange> acceptNodeCorrections(ANode curNode) {
      return new NodeCorrectionFilter(curNode);
   }

   /** @return a filter that only accepts movement through tri */
   public static Predicate<PathChange> acceptTriCorrections(Tri curTri) {
      return new TriCorrectionFilter(curTri);
   }

   /**
    * Accepts only tri-enter changes whose edge joins two different nodes and whose entered
    * triangle belongs to the given node, e.g. crossing from node A into a triangle of node B
    * passes for a filter built on B.
    */
   private static class NodeCorrectionFilter extends APredicate<PathChange> {
      static final long serialVersionUID = 1L;

      public final ANode node;

      public NodeCorrectionFilter(ANode node) {
         this.node = node;
      }

      @Override
      public boolean test(PathChange o) {
         // The node comparisons are by reference, and any change with a null tri or edge is
         // rejected.
         return o.tri != null && o.edge != null
               && o.edge.getNode1() != o.edge.getNode2() && o.tri.node == node;
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof NodeCorrectionFilter &&
               ((NodeCorrectionFilter)obj).node.equals(node);
      }

      @Override
      public int hashCode() {
         return 0x34987fad ^ node.hashCode();
      }
   }

   /**
    * Accepts any change whose tri is the given triangle by reference; a change with a null tri
    * never matches.
    */
   private static class TriCorrectionFilter extends APredicate<PathChange> {
      static final long serialVersionUID = 1L;

      public final Tri tri;

      public TriCorrectionFilter(Tri tri) {
         this.tri = tri;
      }

      @Override
      public boolean test(PathChange o) {
         return o.tri != null && o.tri == tri;
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof TriCorrectionFilter &&
               ((TriCorrectionFilter)obj).tri.equals(tri);
      }

      @Override
      public int hashCode() {
         return 0x1fd83f3e ^ tri.hashCode();
      }
   }

   private static class EscapeFilter extends APredicate<PathChange> {
      static final long serialVersionUID = 1L;

      private final Predicate<Tri> triFilter;

      public EscapeFilter(Predicate<Tri> triFilter) {
         this.triFilter = triFilter;
      }

      @Override
      public boolean test(PathChange o) {
         // Only filter in-tri changes
         if (o.getType() != PathChange.Type.TRI_ENTER)
            return true;
         // A null prevTri accepts the change. Otherwise, with prevTri rejected and o.tri rejected
         // the result is true, and with prevTri accepted and o.tri rejected it is false.
         Tri prevTri = o.edge.getAdjTri(o.tri);
         // A rejected triangle may still be entered when escaping from a rejected one
         return prevTri == null || !triFilter.test(prevTri) || triFilter.test(o.tri);
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof EscapeFilter &&
               ((EscapeFilter)obj).triFilter.equals(triFilter);
      }

      @Override
      public int hashCode() {
         return 0x12fe234a ^ triFilter.hashCode();
      }
   }

   /**
    * Edge-enter changes always pass; for path-begin and tri-enter changes the triangle itself is
    * tested.
    */
   private static class TriToPathFilter extends APredicate<PathChange> {
      static final long serialVersionUID = 1L;

      private final Predicate<Tri> triFilter;

      public TriToPathFilter(Predicate<Tri> triFilter) {
         this.triFilter = triFilter;
      }

      @Override
      public boolean test(PathChange o) {
         // Only filter in-tri changes
         return o.getType() == PathChange.Type.EDGE_ENTER ||
               triFilter.test(o.tri);
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof TriToPathFilter &&
               ((TriToPathFilter)obj).triFilter.equals(triFilter);
      }

      @Override
      public int hashCode() {
         return 0x269238fe ^ triFilter.hashCode();
      }
   }

   /**
    * Path-begin changes carry no edge, so they pass; every other change is tested on its edge.
    */
   private static class EdgeToPathFilter extends APredicate<PathChange> {
      static final long serialVersionUID = 1L;

      private final Predicate<WingedEdge> edgeFilter;

      public EdgeToPathFilter(Predicate<WingedEdge> edgeFilter) {
         this.edgeFilter = edgeFilter;
      }

      @Override
      public boolean test(PathChange o) {
         return o.getType() == PathChange.Type.PATH_BEGIN ||
               edgeFilter.test(o.edge);
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof EdgeToPathFilter &&
               ((EdgeToPathFilter)obj).edgeFilter.equals(edgeFilter);
      }

      @Override
      public int hashCode() {
         return 0x234f32fe ^ edgeFilter.hashCode();
      }
   }

   private static class RejectOnewayDoors extends APredicate<PathChange> {
      static final long serialVersionUID = 1L;

      public static final RejectOnewayDoors INSTANCE = new RejectOnewayDoors();

      @Override
      public boolean test(PathChange o) {
         // Only filter in-tri changes
         if (o.getType() != PathChange.Type.TRI_ENTER || !o.edge.isDoor())
            return true;
         // A door with no one-way direction may be crossed either way.
         if (o.edge.data.node.getOnewayDir() == null)
            return true;
         // Entering the triangle that getSrcTri returns for the one-way direction is rejected;
         // entering any other triangle passes.
         return o.tri != o.edge.getSrcTri(o.edge.data.node.getOnewayDir());
      }

      // Ensure only one valid instance
      private Object readResolve()
      throws ObjectStreamException
      {
         // Deserialization returns the shared instance, so a deserialized filter stays identical
         // to INSTANCE.
         return INSTANCE;
      }
   }

   /**
    * Accepts only tri-enter changes across this exact door edge, by reference, whose exit
    * direction equals acceptDir; path-begin and edge-enter changes are always rejected.
    */
   private static class AcceptDoorDir extends APredicate<PathChange> {
      static final long serialVersionUID = 1L;
      public final WingedEdge doorEdge;
      public final DoorDir acceptDir;

      public AcceptDoorDir(WingedEdge doorEdge, DoorDir acceptDir) {
         this.doorEdge = doorEdge;
         this.acceptDir = acceptDir;
      }

      @Override
      public boolean equals(Object obj) {
         return obj == this
               || (obj instanceof AcceptDoorDir
                     && ((AcceptDoorDir) obj).doorEdge == doorEdge
                     && ((AcceptDoorDir) obj).acceptDir == acceptDir);
      }

      @Override
      public int hashCode() {
         // Since + binds tighter than ^, the two hashes are summed before the XOR.
         return 0x92349fe ^ doorEdge.hashCode() + acceptDir.hashCode();
      }

      @Override
      public boolean test(PathChange o) {
         return o.getType() == PathChange.Type.TRI_ENTER
               && doorEdge == o.edge && PathFilters.getDoorDir(o) == acceptDir;
      }
   }

   /**
    * Callers must pass a tri-enter change; AcceptDoorDir.test guarantees this through the
    * short-circuit of its && chain.
    */
   private static DoorDir getDoorDir (PathChange o)
   {
      assert o.getType() == PathChange.Type.TRI_ENTER;
      return o.edge.getExitDir(o.tri);
   }
}
