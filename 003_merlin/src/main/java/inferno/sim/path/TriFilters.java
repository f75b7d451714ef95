package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import melvotra.util.APredicate;
import melvotra.util.Predicates;

/**
 * Class that allows specifying filters for triangles
 */
public class TriFilters {

   /* ******************************* Triangle utilities ******************************* */

   /** @return whether the triangle's node is an elevator level */
   public static boolean isElevator (Tri tri)
   {
      // True when the triangle's node has an elevator level.
      return tri.node.getElevatorLevel() != null;
   }

   /** @return whether movement is forbidden on the given triangle */
   public static boolean isClosed (Tri t)
   {
      // Triangles without terrain are never closed.
      return t.terrain != null && !t.getSpeedModifier().allowsMovement(false);
   }

   /** @return whether we should treat traversal of this triangle as dangerous  */
   public static boolean isDangerous (Tri tri)
   {
      // Currently dangerous means exactly closed.
      return isClosed(tri);
   }

   /* ******************************* Triangle filtering ******************************* */

   /** @return a filter excluding stairs */
   public static Predicate<Tri> rejectStairs() {
      return RejectStairs.INSTANCE;
   }

   /** @return a filter excluding closed triangles */
   public static Predicate<Tri> rejectClosed() {
      return RejectClosed.INSTANCE;
   }

   /** @return a filter for dangerous triangles */
   public static Predicate<Tri> filterDangerous(
         Predicate<ANode> roomFilter, boolean roomFilterStrict)
   {
      // In non-strict mode rooms are never filtered directly; only an always-false room filter
      // widens rejection to all dangerous triangles.
      if (!roomFilterStrict) {
         // Non-strict: the room filter itself is not applied; closed triangles
         // are rejected, or all dangerous ones if the filter rejects every room.
         if (Predicates.alwaysTrue(roomFilter))
            return rejectClosed();
         if (Predicates.alwaysFalse(roomFilter))
            return RejectAllDangerous.INSTANCE;
         return rejectClosed();
      }
      if (Predicates.alwaysTrue(roomFilter))
         return rejectClosed();
      // Strict and rejecting every room leaves nothing passable.
      if (Predicates.alwaysFalse(roomFilter))
         return Predicates.alwaysFalse();
      // Strict mode requires both an accepted room and an open triangle.
      return Predicates.and(filterNodes(roomFilter), rejectClosed());
   }

   /** @return a tri filter that applies nodeFilter to each triangle's node */
   public static Predicate<Tri> filterNodes(Predicate<ANode> nodeFilter) {
      // Constant filters stay recognizable as constants so callers can simplify.
      if (Predicates.alwaysTrue(nodeFilter))
         return Predicates.alwaysTrue();
      if (Predicates.alwaysFalse(nodeFilter))
         return Predicates.alwaysFalse();
      return new NodeToTriFilter(nodeFilter);
   }

   /** A tri filter that tests the triangle's node with nodeFilter */
   private static class NodeToTriFilter extends APredicate<Tri> {
      static final long serialVersionUID = 1L;

      private final Predicate<ANode> nodeFilter;

      public NodeToTriFilter(Predicate<ANode> nodeFilter) {
         this.nodeFilter = nodeFilter;
      }

      @Override
      public boolean test(Tri t) {
         // Tests only the triangle's node, so all triangles of a node pass or fail together.
         return nodeFilter.test(t.node);
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof NodeToTriFilter &&
               ((NodeToTriFilter)obj).nodeFilter.equals(nodeFilter);
      }

      @Override
      public int hashCode() {
         return 0x62ffe34 ^ nodeFilter.hashCode();
      }
   }

   private static class RejectStairs extends APredicate<Tri> {
      static final long serialVersionUID = 1L;

      public static RejectStairs INSTANCE = new RejectStairs();

      @Override
      public boolean test(Tri t) {
         // Accepts only triangles whose node has no stair data.
         return t.node.stairData == null;
      }

      // Ensure single reinstantiation
      private Object readResolve()
      throws ObjectStreamException
      {
         return INSTANCE;
      }
   }

   private static class RejectClosed extends APredicate<Tri> {
      static final long serialVersionUID = 1L;

      public static RejectClosed INSTANCE = new RejectClosed();

      @Override
      public boolean test(Tri t) {
         // Exact negation of isClosed.
         return t.terrain == null || t.getSpeedModifier().allowsMovement(false);
      }

      // Ensure single reinstantiation
      private Object readResolve()
      throws ObjectStreamException
      {
         return INSTANCE;
      }
   }

   private static class RejectAllDangerous extends APredicate<Tri> {
      static final long serialVersionUID = 1L;

      public static RejectAllDangerous INSTANCE = new RejectAllDangerous();

      @Override
      public boolean test(Tri t) {
         // Accepts only triangles not considered dangerous.
         return ! isDangerous(t);
      }

      // Ensure single reinstantiation
      private Object readResolve()
      throws ObjectStreamException
      {
         return INSTANCE;
      }
   }
}
