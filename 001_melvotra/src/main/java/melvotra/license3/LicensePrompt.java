package melvotra.license3;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.SplashScreen;

/**
 * Reminds the user, at start-up, that the licence runs out soon.
 */
public class LicensePrompt
{
	private LicensePrompt()
	{
	}

	/**
	 * When the licence is valid and ends within warnDays days, tells the user so (with the
	 * vendor's address) and offers to renew it through renewAction.
	 *
	 * @param splash the start-up picture, hidden before the message is shown (may be null)
	 */
	public static void checkRenewPrompt(Component parent, LicenseManager lm, String product, String url,
		Icon icon, Action renewAction, int warnDays, SplashScreen splash)
	{
		if (lm == null || !lm.isAuthorized())
			return;
		int days = lm.getDaysRemaining();
		// 0 days stands for a licence without end
		if (days <= 0 || days > warnDays)
			return;
		// Hidden first so that the start-up picture does not cover the message.
		if (splash != null)
			splash.hideSplash();
		String msg = String.format(Intl.intl("Your %1$s license expires in %2$d day(s).\n"
			+ "Visit %3$s to renew it."), product, days, url);
		String renew = Intl.intl("Renew...");
		String later = Intl.intl("Later");
		int choice = JOptionPane.showOptionDialog(parent, msg, String.format(Intl.intl("%s License"), product),
			JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, new Object[] {renew, later}, later);
		// Choice 0 is "Renew...", the first option. Closing the dialog gives -1 and counts as
		// "Later".
		if (choice == 0 && renewAction != null)
			renewAction.actionPerformed(new ActionEvent(parent == null ? lm : parent, ActionEvent.ACTION_PERFORMED, "renew"));
	}
}
