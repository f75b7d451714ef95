/*
 * Groups the model's Isosurface objects in a Composite typed to Isosurface; the no-argument
 * constructor names it Isosurfaces through Intl.intl.
 */
package eltabex.domain.output;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The isosurface output (ISOF).
 */
public class IsosurfaceMgr extends Composite<Isosurface> implements Serializable {
	static final long serialVersionUID = 1L;

	public IsosurfaceMgr() {
		this(Intl.intl("Isosurfaces"));
	}

	public IsosurfaceMgr(String name) {
		super(name, Isosurface.class);
	}
}
