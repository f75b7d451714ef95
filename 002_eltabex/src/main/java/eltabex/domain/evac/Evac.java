/*
 * An EVAC record that also keeps a geometry node; setGeom fires changedEvt, but equals compares
 * only name, class and keywords, not the geometry.
 */
package eltabex.domain.evac;

import melvotra.geometry.objs.node.IGeomNode;

/**
 * An FDS+Evac initial agent region (EVAC), with its box.
 */
public class Evac extends AEvacObj {
	static final long serialVersionUID = 1L;

	private IGeomNode d_geom;

	public Evac(String name, IGeomNode geom) {
		super(name);
		d_geom = geom;
	}

	public IGeomNode getGeom() {
		return d_geom;
	}

	public void setGeom(IGeomNode geom) {
		d_geom = geom;
		changedEvt();
	}

	@Override
	public String getRecordType() {
		return "EVAC";
	}
}
