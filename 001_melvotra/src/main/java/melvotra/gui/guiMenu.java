package melvotra.gui;

import javax.swing.JMenu;

/**
 * A menu whose name may mark its mnemonic with '&' ("&File": Alt+F).
 */
public class guiMenu extends JMenu
{
	private static final long serialVersionUID = 1L;

	public guiMenu(String name)
	{
		super();
		int amp = name.indexOf('&');
		// Only the first '&' counts; with none, or with '&' as the last character, the name is
		// shown as given.
		if (amp >= 0 && amp + 1 < name.length())
		{
			String text = name.substring(0, amp) + name.substring(amp + 1);
			setText(text);
			setMnemonic(Character.toUpperCase(name.charAt(amp + 1)));
			setDisplayedMnemonicIndex(amp);
		}
		else
			setText(name);
	}
}
