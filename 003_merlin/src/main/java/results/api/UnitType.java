/*
 * Quantities for which the host supplies a unit source.
 */
package results.api;

public enum UnitType {
	LENGTH,
	TIME
}
