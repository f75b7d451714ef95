package melvotra.gui;

import java.awt.Dimension;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label of several lines: the text wraps at word ends to the preferred width.
 */
public class MultiLineLabel extends JTextArea
{
	private static final long serialVersionUID = 1L;

	private int d_preferredWidth = -1;

	public MultiLineLabel(String text)
	{
		super(text);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
	}

	/** The width the lines wrap at (the height follows from the text). */
	public void setPreferredWidth(int width)
	{
		d_preferredWidth = width;
		// Giving the text area its width first makes the preferred height follow the lines wrapped
		// at that width.
		setSize(width, Short.MAX_VALUE);
		revalidate();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// A width of 0 or less, or a size set on purpose, gives the usual preferred size.
		if (d_preferredWidth <= 0 || isPreferredSizeSet())
			return super.getPreferredSize();
		// The width is set again each time, since layout may have changed it.
		setSize(d_preferredWidth, Short.MAX_VALUE);
		Dimension d = super.getPreferredSize();
		return new Dimension(d_preferredWidth, d.height);
	}
}
