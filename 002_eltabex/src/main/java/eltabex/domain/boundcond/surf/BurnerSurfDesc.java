package eltabex.domain.boundcond.surf;

/**
 * A burner: the surface releases heat at a prescribed rate (HRRPUA or MLRPUA).
 */
public class BurnerSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	public final HeatRelease d_heatRelease;
	/** Null if no particles are emitted. */
	public final ParticleInjection d_partInj;
	public final TempRegulation d_temperature;
	public final IGeometry d_geometry;

	public BurnerSurfDesc(HeatRelease heatRelease, ParticleInjection partInj, TempRegulation temperature, IGeometry geometry) {
		d_heatRelease = heatRelease;
		d_partInj = partInj;
		d_temperature = temperature;
		d_geometry = geometry;
	}

	public BurnerSurfDesc() {
		// Defaults to a heat release rate of 1000 kW/m² with the default extinction coefficient,
		// no particles, and the default temperature and geometry.
		this(new HeatRelease(), null, TempRegulation.newDefault(), IGeometry.DEFAULT);
	}

}
