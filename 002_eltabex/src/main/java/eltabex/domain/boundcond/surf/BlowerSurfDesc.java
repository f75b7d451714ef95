package eltabex.domain.boundcond.surf;

/**
 * A supply: air enters the domain through the surface at a prescribed rate.
 */
public class BlowerSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	public final TempRegulation d_tempReg;
	public final AirFlow d_airFlow;
	/** Null if no particles are emitted. */
	public final ParticleInjection d_partInj;
	public final IGeometry d_geometry;

	public BlowerSurfDesc(TempRegulation tempReg, AirFlow airFlow, ParticleInjection partInj, IGeometry geometry) {
		d_tempReg = tempReg;
		d_airFlow = airFlow;
		d_partInj = partInj;
		d_geometry = geometry;
	}

	public BlowerSurfDesc() {
		// Defaults to the default temperature regulation, zero volume flux with a top hat profile,
		// no particles and the obstruction's geometry.
		this(TempRegulation.newDefault(), new AirFlow(), null, IGeometry.DEFAULT);
	}

}
