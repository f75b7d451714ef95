package eltabex.domain.quantity;

/**
 * Where an FDS output quantity is measured.
 */
public enum QuantityType {
	/** In the gas phase. */
	GAS,
	/** On solid surfaces. */
	SOLID,
	/** In an HVAC duct. */
	HVAC_DUCT,
	/** At an HVAC node. */
	HVAC_NODE
}
