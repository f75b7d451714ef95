package melvotra.gui;

/**
 * A DlgListener that does nothing; override the buttons of interest.
 */
public abstract class AbstractDlgListener implements DlgListener
{
	/**
	 * The buttons are independent; OK does not call apply or close here.
	 */
	@Override
	public void okPressed()
	{
	}

	@Override
	public void applyPressed()
	{
	}

	@Override
	public void cancelPressed()
	{
	}

	@Override
	public void helpPressed()
	{
	}

	@Override
	public void resetPressed()
	{
	}

	@Override
	public void closePressed()
	{
	}
}
