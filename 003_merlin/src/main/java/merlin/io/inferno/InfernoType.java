/*
 * Classifies inferno geometry; each constant carries a priority rank and a door flag and a face
 * flag.
 */
package merlin.io.inferno;

/**
 * Components are listed here in ascending priority order.
 */
public enum InfernoType
{
// @formatter:off
   INTERNAL_DOOR   (0, false, true ),
   EXIT_DOOR       (0, false, true ),
   BOUNDARY        (1, false, false),
   CONSTRICTION    (2, false, false),
   STAIR           (3, true,  false),
   RAMP            (3, true,  false),
   OPEN            (4, true,  false),
   REMOVABLE       (5, true,  false);

   public final int priority;
   public final boolean door;
   public final boolean face;

   /**
    * The arguments are (priority, face, door), with face before door, so only the two door
    * constants are doors, and stair, ramp, open and removable are faces.
    */
   private InfernoType(int p, boolean face, boolean door)
   {
      this.priority = p;
      this.door = door;
      this.face = face;
   }
// @formatter:on
}
