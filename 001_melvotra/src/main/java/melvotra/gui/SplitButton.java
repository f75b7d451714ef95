package melvotra.gui;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button carrying a menu of more choices, which its action listeners open below it.
 */
public class SplitButton extends JButton
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty. Nothing in this class opens it, so callers fill it and show it.
	 */
	private final JPopupMenu d_menu = new JPopupMenu();

	public SplitButton(String text)
	{
		super(text);
	}

	public JPopupMenu getMenu()
	{
		return d_menu;
	}
}
