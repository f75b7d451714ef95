package eltabex.domain.boundcond.surf;

/**
 * A solid made of layers of materials (SURF MATL_ID, THICKNESS, BACKING…), with its geometry,
 * reaction, injections, an optional leak path and its thermal condition.
 */
public class LayeredSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	public final IGeometry d_geometry;
	/** The tangential wall condition; null for the default. */
	public final ISlip d_slip;
	public final Fuel.IReaction d_iReac;
	public final SurfComposition d_surfComp;
	/** Null if no species are injected. */
	public final SpecInjList d_specInj;
	/** Null if no particles are emitted. */
	public final ParticleInjection d_partInj;
	/** Whether the obstruction disappears once its mass is consumed (FDS BURN_AWAY). */
	public final boolean d_burnAway;
	/** Null if the surface does not leak. */
	public final ZonePath d_leakPath;
	public final TempRegulation d_temperature;

	/**
	 * The defaults: default geometry and slip, a material reaction, a new composition, nothing
	 * injected, no burn-away, no leak, and a calculated surface temperature.
	 */
	public LayeredSurfDesc() {
		this(IGeometry.DEFAULT, null, new Fuel.MaterialReac(), new SurfComposition(), null, null, false, null,
				TempRegulation.defaultCalcTempTR());
	}

	/**
	 * Keeps the default tangential wall condition (a null slip).
	 */
	public LayeredSurfDesc(IGeometry geometry, Fuel.IReaction iReac, SurfComposition surfComp, SpecInjList specInj,
			ParticleInjection partInj, boolean burnAway, ZonePath leakPath, TempRegulation temperature) {
		this(geometry, null, iReac, surfComp, specInj, partInj, burnAway, leakPath, temperature);
	}

	public LayeredSurfDesc(IGeometry geometry, ISlip slip, Fuel.IReaction iReac, SurfComposition surfComp,
			SpecInjList specInj, ParticleInjection partInj, boolean burnAway, ZonePath leakPath,
			TempRegulation temperature) {
		d_geometry = geometry;
		d_slip = slip;
		d_iReac = iReac;
		d_surfComp = surfComp;
		d_specInj = specInj;
		d_partInj = partInj;
		d_burnAway = burnAway;
		d_leakPath = leakPath;
		d_temperature = temperature;
	}
}
