package eltabex.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A statistic of a gas-phase quantity over a volume, plane or point (FDS DEVC with
 * STATISTICS, e.g. the mean temperature in a box).
 */
public class GasMsrStat extends AMsrStat {
	static final long serialVersionUID = 1L;

	/** A unit box, no statistics chosen. */
	public GasMsrStat(String name, IQuantity msr) {
		// The box spans (0,0,0) to (1,1,1). The empty set means no statistic is chosen yet.
		this(name, msr, new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0), Collections.emptySet());
	}

	public GasMsrStat(String name, IQuantity msr, IGeom geom, Collection<Long> statFlags) {
		super(name, msr, statFlags, geom);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to another GasMsrStat. hashCode stays the parent's, which is consistent with
		// this.
		return obj == this || (obj instanceof GasMsrStat && super.equals(obj));
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * The quantity must also be writable to the output type with bit 1.
	 */
	@Override
	public Predicate<Quantity> getQuantityFilter() {
		// Only gas-phase quantities may be chosen for this statistic.
		return new QuantityUtil.TypeFilter(1L, QuantityType.GAS);
	}

	// --- IDirectDependent: the statistic references no other model objects

	@Override
	public void takeDepSnapshot(DepList deps) {
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
	}

	/**
	 * With no references, replacing or updating a dependency gives a task that does nothing.
	 */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return EmptyTask.INSTANCE;
	}
}
