/*
 * Hides every geometry source in the model except the kept ones. It does this by passing the
 * complement of the keep set, together with false, to ShowSomeGeomTask.
 */
package eltabex.domain.tasks;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Hides every object but the given ones.
 */
public class FilterGeomTask extends ShowSomeGeomTask {
	public FilterGeomTask(PyroMod domain, Collection<? extends IPyroGeomSrc> keep) {
		super(domain, others(domain, keep), false);
	}

	private static Collection<IPyroGeomSrc> others(PyroMod domain, Collection<? extends IPyroGeomSrc> keep) {
		// These are identity sets, so objects match by reference and not by equals.
		Set<IPyroGeomSrc> kept = new LinkedIdentityHashSet<>(keep);
		Set<IPyroGeomSrc> result = new LinkedIdentityHashSet<>();
		for (IPyroGeomSrc obj : Hierarchy.flatten(domain.getMembers(), IPyroGeomSrc.class))
			if (!kept.contains(obj)) result.add(obj);
		return Collections.unmodifiableSet(result);
	}
}
