package melvotra.gui;

import javax.swing.JLabel;

/**
 * A label whose text is shown as HTML (wrapped in html tags when it has none).
 */
public class HTMLLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	public HTMLLabel(String text)
	{
		super();
		setText(text);
	}

	@Override
	public void setText(String text)
	{
		super.setText(toHtml(text));
	}

	static String toHtml(String text)
	{
		// Null, empty or already-HTML text (tag matched case-insensitively) passes through
		// unwrapped, so text is never wrapped twice.
		if (text == null || text.isEmpty() || text.regionMatches(true, 0, "<html>", 0, 6))
			return text;
		return "<html>" + text + "</html>";
	}
}
