package melvotra.util;

import java.io.Serializable;

import melvotra.Intl;

/**
 * A problem found and the action taken for it.
 */
public class Warning implements IWarning, Serializable {
	private static final long serialVersionUID = 1L;

	/** Info type of the problem text. */
	public static final int WARNINGINFO_WARNING = 0;
	/** Info type of the action taken. */
	public static final int WARNINGINFO_ACTION = 1;

	private final String d_warning;
	private final String d_actionTaken;

	public Warning(String warning, String actionTaken) {
		d_warning = warning;
		d_actionTaken = actionTaken;
	}

	public String getWarning() {
		return d_warning;
	}

	public String getActionTaken() {
		return d_actionTaken;
	}

	@Override
	public Comparable<?> getWarningInfo(int type) {
		if (type == WARNINGINFO_WARNING)
			return d_warning;
		if (type == WARNINGINFO_ACTION)
			return d_actionTaken;
		// Other info types give null, which WarningReport shows as an empty cell and sorts first.
		return null;
	}

	/** The info types of a plain warning: problem and action. */
	public static int[] getWarningInfoTypes() {
		// Same order as getWarningInfoDescriptions(): the title at index i belongs to the info
		// type at index i.
		return new int[] { WARNINGINFO_WARNING, WARNINGINFO_ACTION };
	}

	/** The column titles of {@link #getWarningInfoTypes()}. */
	public static String[] getWarningInfoDescriptions() {
		return new String[] { Intl.intl("Warning"), Intl.intl("Action Taken") };
	}

	@Override
	public String toString() {
		// The action is left out when null or empty, e.g. "x (y)" or just "x".
		return d_warning + (d_actionTaken == null || d_actionTaken.isEmpty() ? "" : " (" + d_actionTaken + ")");
	}
}
