/*
 * Contract shared by egress components: display colour and opacity, their connectors, conflicts
 * with other components tagged EDGE or NON_MANIFOLD, an enabled flag, and model-ID constants.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;

import merlin.data.egress.IEgressObj;
import merlin.io.inferno.IInfernoComp;

import melvotra.util.Pair;

public interface IEgressComp extends IEgressObj, IInfernoComp
{
   public static enum ConflictType
   {
      EDGE, NON_MANIFOLD
   }

   public static final int MODELID_NON_BOUNDARY = 0;
   public static final int MODELID_BOUNDARY = 1;
   public static final int MODELID_CUSTOM_BEGIN = 100;

   public Color getColor();

   public void setColor(Color color);

   public float getOpacity();

   public void setOpacity(float opacity);

   /**
    * Adds the connectors to the caller's collection instead of returning a new one.
    */
   public void getConnectors(Collection<? super IEgressConnector> dst);

   public Collection<Pair<IEgressComp, ConflictType>> getConflicts();

   public boolean isEnabled();

}
