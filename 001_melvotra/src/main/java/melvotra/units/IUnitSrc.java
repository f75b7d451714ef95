package melvotra.units;

import org.jscience.physics.units.Unit;

/**
 * Something that supplies the unit values are shown in (e.g. the length unit of the unit system in use).
 */
public interface IUnitSrc {
	/**
	 * A source need not give the same unit on every call.
	 */
	Unit getUnit();
}
