package eltabex.domain.bridge;

import java.util.Collection;

import eltabex.domain.IPyroObject;

/**
 * A connection between model objects (e.g. a leakage path between two pressure zones).
 */
public interface IBridgeObj extends IPyroObject {
	/** Adds the connected objects. */
	public void getBridgedObjects(Collection<IPyroObject> objs);
}
