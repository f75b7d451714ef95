package eltabex.domain.hvac;

import java.util.Collection;
import java.util.Objects;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * The flow loss at a node from one of its ducts into another (HVAC node LOSS), forward and
 * reverse.
 */
public class HvacDuctLoss extends ABridgeObj {
	static final long serialVersionUID = 1L;

	public final HvacNode node;
	public final HvacDuct duct1;
	public final HvacDuct duct2;
	public final UnitDouble fwdLoss;
	public final UnitDouble revLoss;

	public HvacDuctLoss(HvacNode node, HvacDuct duct1, HvacDuct duct2, UnitDouble fwdLoss, UnitDouble revLoss) {
		this.node = node;
		this.duct1 = duct1;
		this.duct2 = duct2;
		this.fwdLoss = fwdLoss;
		this.revLoss = revLoss;
	}

	@Override
	public void getBridgedObjects(Collection<IPyroObject> objs) {
		// A loss is tied to its node and both its ducts.
		objs.add(node);
		objs.add(duct1);
		objs.add(duct2);
	}

	/** A loss goes with its node and ducts; it is not moved to others. */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Replacing any of them replaces nothing here.
		return EmptyTask.INSTANCE;
	}

	@Override
	public boolean isEquiv(Object obj) {
		return equals(obj);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HvacDuctLoss)) return false;
		HvacDuctLoss l = (HvacDuctLoss)obj;
		// Node and ducts are compared by identity, the losses by value.
		return l.node == node && l.duct1 == duct1 && l.duct2 == duct2 && Objects.equals(l.fwdLoss, fwdLoss) &&
			Objects.equals(l.revLoss, revLoss);
	}

	@Override
	public int hashCode() {
		// Adds the two ducts, so swapping them keeps the hash although equals tells the two orders
		// apart.
		return System.identityHashCode(node) * 31 + System.identityHashCode(duct1) + System.identityHashCode(duct2);
	}
}
