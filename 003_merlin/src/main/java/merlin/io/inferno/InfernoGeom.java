/*
 * An immutable record that pairs one geometry with its type and with the component that produced
 * it.
 */
package merlin.io.inferno;

import merlin.data.INamed;

import melvotra.geometry.objs.IGeom;

public class InfernoGeom
{
   public final IInfernoComp source;
   public final IGeom geom;
   public final InfernoType type;

   public InfernoGeom(IInfernoComp s, InfernoType t, IGeom g)
   {
      source = s;
      geom = g;
      type = t;
   }

   @Override
   public String toString()
   {
      // The source's name is appended only when the source implements INamed; otherwise the label
      // ends after the colon, e.g. "STAIR: ".
      return type.toString() + ": " + ((source instanceof INamed) ? ((INamed)source).getName() : "");
   }
}
