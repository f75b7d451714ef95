/*
 * Kinds of output file that a chooser is requested for.
 */
package results.api;

public enum FileType {
	LIVEVIDEO,
	MOVIE,
	SCREENSHOT,
}
