/*
 * Contract for egress components that join occupiable components and may be exits. It exposes
 * width, flow rate, wait time, shared edges and extra room geometry per connected component, with
 * property keys for flow rate, travel direction, state and wait time.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Collection;

import melvotra.geometry.IParametric3D;
import melvotra.units.UnitDouble;
import melvotra.util.stat.IDistributedVal;

public interface IEgressConnector extends IEgressComp, Serializable
{
   static final long serialVersionUID =  4477101711640351489L;

   /**
    * Set through a static method rather than a literal, so the field is not a compile-time
    * constant and other classes read it at run time instead of copying the string.
    */
   public static final Object FLOWRATE    = begin$FLOWRATE();

   static Object begin$FLOWRATE()
   {
      return "IEgressConnector.FLOWRATE";
   }

   public static final Object TRAVEL_DIR   = begin$TRAVEL_DIR();

   static Object begin$TRAVEL_DIR()
   {
      return "IEgressConnector.ONEWAY_DIR";
   }

   public static final Object STATE       = begin$STATE();

   static Object begin$STATE()
   {
      return "IEgressConnector.STATE";
   }

   public static final Object WAIT_TIME   = begin$WAIT_TIME();

   static Object begin$WAIT_TIME()
   {
      return "IEgressConnector.WAIT_TIME";
   }


   public IEgressOccupiable[] getConnectedComps();

   public boolean isExit();

   public UnitDouble getUDWidth();

   public EgressRoom getExtraGeom(IEgressOccupiable comp);

   public IEgressFlowrate getFlowrate();

   public void setFlowrate(IEgressFlowrate flowrate);

   public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable obj);

   public IDistributedVal<UnitDouble> getWaitTime();

}
