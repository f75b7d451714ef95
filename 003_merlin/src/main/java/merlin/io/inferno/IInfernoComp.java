/*
 * Lets a component add its geometry to a list of InfernoGeom entries that the caller supplies.
 */
package merlin.io.inferno;

import java.util.List;

public interface IInfernoComp
{
   void getInfernoGeom(List<InfernoGeom> geoms);
}
