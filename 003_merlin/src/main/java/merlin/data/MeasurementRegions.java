/*
 * Groups measurement regions and nested groups of the same kind: the filter admits only
 * MeasurementRegionObj and MeasurementRegions elements, and newGroup creates subgroups of this
 * same class.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import melvotra.util.TypeFilter;

@SuppressWarnings("serial")
public class MeasurementRegions extends Composite<MeasurementRegionObj> {

   static final long serialVersionUID = 8002723276042209365L;

   public MeasurementRegions(final String name) {
      super(name);
   }

   /**
    * Built once per instance; getFilter hands back this same predicate.
    */
   private final Predicate<ICompElement> FILTER = new TypeFilter(MeasurementRegionObj.class, MeasurementRegions.class);

   @Override
   public Predicate<ICompElement> getFilter() {
      return FILTER;
   }

   @Override
   public Composite<?> newGroup(final String name) {
      return new MeasurementRegions(name);
   }

   @Override
   public String getNewGroupName() {
      return Intl.intl("Measurement Region Group");
   }
}
