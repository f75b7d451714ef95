package melvotra.util;

/**
 * A problem reported to the user, as a row of a warning table: one value per info type.
 */
public interface IWarning {
	/** The value shown for one info type (a column of the warning table). */
	Comparable<?> getWarningInfo(int type);
}
