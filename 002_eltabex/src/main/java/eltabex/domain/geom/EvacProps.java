package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.Grid;

import melvotra.util.HashPool;

/**
 * Instances are interned through a pool, so equal property sets share one object; mesh is compared
 * by identity, not by equals.
 */
public class EvacProps implements Serializable {

	private static final HashPool<EvacProps> POOL = new HashPool<>();

	static final long serialVersionUID = 1L;

	public static final int EVACUATION_FIREANDEVAC = 0;

	public static final int EVACUATION_FIREONLY = 1;

	public static final int EVACUATION_EVACONLY = 2;

	/** a valid, reasonable-default property set for Evac entities */
	public static final EvacProps DEFAULT = get(EVACUATION_FIREANDEVAC, null);

	/** the evacuation style for this instance */
	public final int evacuation;

	/** the evacuation mesh where this entity belongs or null if default mesh (to any/all meshes) */
	public final Grid mesh;

	private EvacProps(int evacuation, Grid mesh) {
		this.evacuation = evacuation;
		this.mesh = mesh;
	} /* EvacProps() */

	public static EvacProps get(int evacuation, Grid mesh) {

		// A throwaway instance serves only as the lookup key; the pooled instance is what callers
		// receive.
		EvacProps props = new EvacProps(evacuation, mesh);
		return POOL.getExisting(props);

	}

	@Override
	public int hashCode() {
		// Uses the mesh's identity hash to stay consistent with equals, which compares meshes with
		// ==; a null mesh hashes to zero.
		return -1841299544 + evacuation + System.identityHashCode(mesh);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof EvacProps)) {
			return false;
		}

		EvacProps props = (EvacProps) obj;
		return evacuation == props.evacuation && mesh == props.mesh;

	} /* equals() */

} /* EvacProps */
