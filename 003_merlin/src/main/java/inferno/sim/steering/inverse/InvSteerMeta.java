/*
 * Immutable bundle of an agent's inverse-steering state: a raised-priority time window and filter,
 * sensing memory, a separation memento, tight-geometry and wall-stuck markers, and lane
 * leadership. isValidMeta reports whether any of it differs from its neutral value, so an
 * all-neutral instance carries nothing.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import melvotra.util.Filters;

public class InvSteerMeta implements Serializable {

   public static class Memento implements Serializable {

      static final long serialVersionUID = 1L;

      /**
       * Neutral memento that isValidMeta compares against.
       */
      public static final Memento DEFAULT = new Memento(false);

      public final boolean separating;

      public Memento(boolean separating) {
         this.separating = separating;
      }

      @Override
      public boolean equals(Object obj) {
         // Equality depends only on the separating flag, so any non-separating memento equals
         // DEFAULT.
         return obj == this || obj instanceof Memento && ((Memento)obj).separating == separating;
      }
   }

   static final long serialVersionUID = 1L;

   public final double tRaisedPriorityEnd;
   public final double tRaisedPriorityBegin;
   public final Predicate<OccAgent> raisedPriorityFilter;
   public final Senses.Memory senseMemory;
   public final Memento memento;
   public final boolean tightGeometry;
   /**
    * NaN means not stuck; isValidMeta treats any other value as live state.
    */
   public final double tStuckOnWallsBegin;
   public final boolean isLaneLeader;

   public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin,
         Predicate<OccAgent> raisedPriorityFilter, Senses.Memory senseMemory, Memento memento,
         boolean tightGeometry, double stuckOnWallsBegin, boolean isLaneLeader)
   {
      this.senseMemory = senseMemory;
      this.tRaisedPriorityEnd = tRaisedPriorityEnd;
      this.tRaisedPriorityBegin = tRaisedPriorityBegin;
      this.raisedPriorityFilter = raisedPriorityFilter;
      this.memento = memento;
      this.tightGeometry = tightGeometry;
      this.tStuckOnWallsBegin = stuckOnWallsBegin;
      this.isLaneLeader = isLaneLeader;
   }

   public boolean isValidMeta(KB world) {
      // True if any field is non-neutral: a priority window ending or starting after the current
      // sim time, a filter other than always-false, remembered senses, a non-default memento,
      // tight geometry, or a set stuck time. isLaneLeader is not checked.
      return tRaisedPriorityEnd > world.getCurrentSimTime()
            || tRaisedPriorityBegin > world.getCurrentSimTime()
            || !Filters.alwaysFalse(raisedPriorityFilter)
            || !senseMemory.isEmpty()
            || !memento.equals(Memento.DEFAULT) || tightGeometry
            || !Double.isNaN(tStuckOnWallsBegin);
   }
}
