package eltabex.domain.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A connection that goes with the objects it connects: a deleted object takes its connections
 * with it, and a replaced object is replaced by one of its kind.
 */
public abstract class ABridgeObj extends APyroObject implements IBridgeObj, IDirectDependent {
	static final long serialVersionUID = 1L;

	protected ABridgeObj() {
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		List<IPyroObject> objs = new ArrayList<>();
		getBridgedObjects(objs);
		// Strong links to the connected objects are what make deleting one of them delete this
		// connection.
		deps.add(DLink.STRONG, objs);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Narrows the candidates by the old object's class, so an object is replaced only by one
		// of its kind.
		eltabex.util.Util.keepIfNullOr(objs, old.getClass());
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes to a connected object need no work here; only deletion and replacement matter.
		return EmptyTask.INSTANCE;
	}
}
