/*
 * Lists the animation states of an occupant, with marker constants bracketing the move group and
 * the idle group.
 */
package inferno.data2;

/**
 * An enumeration of possible animations for an {@link Occupant}.
 */
public enum OccAnim
{
   BEGINMOVE, 
   MOVEFLAT,
   WALKUPSTAIRS, 
   WALKDOWNSTAIRS,
   MOVE_WHEELCHAIR,
   ENDMOVE,
   JUMP,
   DUCK,

   BEGINIDLE,
   STANDIDLE,
   INJUREDSIT,
   INJUREDLAY,
   IDLEBEDFLAT,
   WHEELCHAIR_IDLE,
   ENDIDLE,
   
   TRANSITION,
   UNKNOWN;

   public boolean isIdle () {
      // The bounds are strict, so the markers are excluded: STANDIDLE is idle but BEGINIDLE is
      // not. A new idle state must be declared between the two markers.
      return ordinal () > BEGINIDLE.ordinal () && ordinal () < ENDIDLE.ordinal ();
   }

   public boolean isMove () {
      return ordinal () > BEGINMOVE.ordinal () && ordinal () < ENDMOVE.ordinal ();
   }
}
