package melvotra.gui;

/**
 * Something whose entered data can be checked before it is used.
 */
public interface Validateable
{
	/**
	 * @param showWarn tell the user what is wrong with a message box
	 * @param allowModify the checked values may be taken in (and marked modified)
	 * @return true when all entries are valid
	 */
	public boolean validateData(boolean showWarn, boolean allowModify);
}
