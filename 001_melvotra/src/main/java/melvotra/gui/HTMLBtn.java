package melvotra.gui;

import java.awt.Cursor;

import javax.swing.JButton;

/**
 * A button drawn as an HTML link: no border or background, a hand cursor.
 */
public class HTMLBtn extends JButton
{
	private static final long serialVersionUID = 1L;

	public HTMLBtn(String text)
	{
		super();
		// The text goes through the setText override below, which wraps it as a link.
		setText(text);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setMargin(new java.awt.Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/** Fixes the width (the height follows the text). */
	public void setPreferredWidth(int width)
	{
		// The fixed size is cleared first so that getPreferredSize gives the height of the text,
		// not an earlier fixed one.
		setPreferredSize(null);
		java.awt.Dimension d = getPreferredSize();
		setPreferredSize(new java.awt.Dimension(width, d.height));
	}

	/** Lets a long text wrap onto more lines, or keeps it on one. */
	public void setWrapEnabled(boolean wrap)
	{
		// Clearing html.disable lets Swing render the text as HTML.
		putClientProperty("html.disable", null);
		String t = getText();
		if (t != null && !wrap)
			super.setText(t.replace("<html>", "<html><nobr>").replace("</html>", "</nobr></html>"));
	}

	@Override
	public void setText(String text)
	{
		// Null, empty and <html> text (in any case) is set as it is; other text becomes a link
		// with an empty href.
		if (text == null || text.isEmpty() || text.regionMatches(true, 0, "<html>", 0, 6))
			super.setText(text);
		else
			super.setText("<html><a href=\"\">" + text + "</a></html>");
	}
}
