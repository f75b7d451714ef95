package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.quantity.IQuantity;

import melvotra.geometry.objs.IGeom;

/**
 * A statistic of a quantity over a region (an FDS DEVC with STATISTICS): minimum, maximum, mean,
 * ...; the statistics are ids of the kinds it writes.
 */
public interface IMeasurementStat extends IPyroGeomSrc, INamed, ICustomFDSPropsContainer {
	public IQuantity getQuantity();

	public Set<Long> getStats();

	public void setStats(Collection<Long> stats);

	/** The region the statistic is taken over, in the form the FDS output takes. */
	public IGeom getMsrGeom();

	/** Statistics write DEVC records. */
	@Override
	default void getCustomFDSTypes(Collection<String> recTypes) {
		// Lets custom keywords be attached to the DEVC records of the statistic.
		recTypes.add("DEVC");
	}
}
