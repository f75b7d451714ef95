/*
 * Legacy serialized occupant location that replaces itself on deserialization with the current
 * OccLocation type.
 */
package merlin.legacy.v0009;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class OccLocation implements Serializable
{
   static final long serialVersionUID = 1L;

   public Point3d point;

   // custom readResolve
   private Object readResolve() throws ObjectStreamException
   {
      // readResolve makes the stream hand back a new object wrapping the same point in place of
      // this legacy instance.
      return new merlin.data.egress.agents.OccLocation(point);
   }
}
