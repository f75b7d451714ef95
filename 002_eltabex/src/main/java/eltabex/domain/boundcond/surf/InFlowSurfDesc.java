package eltabex.domain.boundcond.surf;

/**
 * An exhaust: air leaves the domain through the surface at a prescribed rate.
 */
public class InFlowSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	public final AirFlow d_airFlow;
	public final TempRegulation d_temperature;

	public InFlowSurfDesc(AirFlow airFlow, TempRegulation temperature) {
		d_airFlow = airFlow;
		d_temperature = temperature;
	}

	public InFlowSurfDesc() {
		// Defaults to zero volume flux with a top hat profile and the default temperature
		// regulation.
		this(new AirFlow(), TempRegulation.newDefault());
	}

}
