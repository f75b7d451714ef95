package eltabex.domain.boundcond.surf;

/**
 * A surface held at a prescribed temperature or heat flux.
 */
public class ConstantTempSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	public final TempRegulation d_tempReg;
	/** Null if no particles are emitted. */
	public final ParticleInjection d_partInj;
	public final IGeometry d_geometry;

	public ConstantTempSurfDesc(TempRegulation tempReg, ParticleInjection partInj, IGeometry geometry) {
		d_tempReg = tempReg;
		d_partInj = partInj;
		d_geometry = geometry;
	}

	public ConstantTempSurfDesc() {
		// Defaults to the default temperature regulation, no particles and the obstruction's
		// geometry.
		this(TempRegulation.newDefault(), null, IGeometry.DEFAULT);
	}

}
