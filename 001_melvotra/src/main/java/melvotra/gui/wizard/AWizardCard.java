package melvotra.gui.wizard;

import java.awt.GridBagLayout;

import javax.swing.SwingUtilities;

import melvotra.gui.guiPanel;

/**
 * One page of a WizardDlg. It loads from and saves to the wizard's data, tells which of the
 * wizard's actions (WizardDlg.BACK, NEXT, FINISH) it allows, and names the card after it.
 */
public abstract class AWizardCard<T> extends guiPanel
{
	private static final long serialVersionUID = 1L;

	private String d_title;

	public AWizardCard(String title)
	{
		super(new GridBagLayout());
		d_title = title;
	}

	public String getTitle()
	{
		return d_title;
	}

	/** Changes the title shown above the card. */
	public void setSubTitle(String title)
	{
		d_title = title;
		// Null while the card is in no wizard; the new title then shows when a wizard next shows
		// the card.
		WizardDlg<T> w = getWizard();
		if (w != null)
			w.updateTitle();
	}

	/** The width and height each the largest of the sizes. */
	public static java.awt.Dimension getMaxDimension(java.awt.Dimension... sizes)
	{
		// Starts at 0 by 0, so no sizes give 0 by 0. Width and height are taken separately, e.g.
		// 300x100 and 200x250 give 300x250.
		java.awt.Dimension max = new java.awt.Dimension(0, 0);
		for (java.awt.Dimension d : sizes)
		{
			max.width = Math.max(max.width, d.width);
			max.height = Math.max(max.height, d.height);
		}
		return max;
	}

	/** True when the wizard action (WizardDlg.BACK, NEXT, FINISH) may be taken now. */
	public abstract boolean isActionEnabled(T data, int action);

	/** Shows the data in the card (each time the card is entered). */
	public abstract void initFrom(T data);

	/** Writes the card's entries into the data (before leaving it forward). */
	public abstract void saveTo(T data);

	/** The card after this one, or null when this is the last. */
	@SuppressWarnings("rawtypes")
	public abstract AWizardCard getNext();

	/** The wizard is cancelled while the card is shown (stop its work). */
	public void cancel()
	{
	}

	/** The wizard showing the card, or null. */
	@SuppressWarnings("unchecked")
	public WizardDlg<T> getWizard()
	{
		// Looks through the card's parents, so this is null until the card is added to a wizard's
		// holder.
		return (WizardDlg<T>) SwingUtilities.getAncestorOfClass(WizardDlg.class, this);
	}
}
