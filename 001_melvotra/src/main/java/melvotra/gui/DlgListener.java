package melvotra.gui;

/**
 * Hears the buttons of a guiDialog.
 */
public interface DlgListener
{
	/**
	 * Each button of the dialog calls its own method.
	 */
	public void okPressed();

	public void applyPressed();

	public void cancelPressed();

	public void helpPressed();

	public void resetPressed();

	public void closePressed();
}
