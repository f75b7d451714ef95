package eltabex.domain;

import java.util.List;

/**
 * An object whose geometry follows from other objects (it moves with them).
 */
public interface IImplicitGeomSrc extends IPyroGeomSrc {
	/** Adds the objects the geometry follows from. */
	public void getDefiningObjs(List<IPyroGeomSrc> objs);
}
