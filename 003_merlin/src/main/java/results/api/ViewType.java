/*
 * View kinds that the results factory can create.
 */
package results.api;

public enum ViewType {
	MODELVIEW
}
