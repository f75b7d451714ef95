package eltabex.domain.boundcond.surf;

/**
 * A surface combining a thermal condition, injections, a heat release and an air flow.
 */
public class GeneralSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	public final TempRegulation d_tempReg;
	/** Null if no particles are emitted. */
	public final ParticleInjection d_partInj;
	/** Null if no species are injected. */
	public final SpecInjList d_specInj;
	/** Null if the surface does not burn. */
	public final HeatRelease d_heatRelease;
	/** Null if there is no flow. */
	public final AirFlow d_airflow;
	public final IGeometry d_geometry;

	public GeneralSurfDesc(TempRegulation tempReg, ParticleInjection partInj, SpecInjList specInj, HeatRelease heatRelease, AirFlow airflow, IGeometry geometry) {
		d_tempReg = tempReg;
		d_partInj = partInj;
		d_specInj = specInj;
		d_heatRelease = heatRelease;
		d_airflow = airflow;
		d_geometry = geometry;
	}

	public GeneralSurfDesc() {
		// Defaults to setting only the temperature regulation, with no particles, species, heat
		// release or flow.
		this(TempRegulation.newDefault(), null, null, null, null, IGeometry.DEFAULT);
	}

}
