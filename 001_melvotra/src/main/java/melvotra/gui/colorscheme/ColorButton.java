package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import melvotra.Intl;
import melvotra.gui.ColorIcon;
import melvotra.gui.Comm;
import melvotra.gui.Modifiable;

/**
 * A button showing a colour; clicking it lets the user choose another. Its observers hear each
 * choice.
 * <p>
 * Options: ALPHA shows see-through colours over a checker board.
 */
public class ColorButton extends JButton implements Modifiable
{
	private static final long serialVersionUID = 1L;

	public static final int ALPHA = 1;

	private final Comm d_comm = new Comm();
	private final int d_options;
	private Color d_color = Color.WHITE;
	private boolean d_modified = false;

	public ColorButton()
	{
		this(0);
	}

	public ColorButton(int options)
	{
		d_options = options;
		// The icon is built before any colour is chosen, so the button shows the initial white.
		updateIcon();
		addActionListener(e -> editColor());
	}

	/** Lets the user choose the colour; a new choice is kept and told to the observers. */
	public void editColor()
	{
		Color c = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color);
		// A cancelled dialog (null) or the same colour again changes nothing and tells no
		// observer.
		if (c != null && !c.equals(d_color))
		{
			setColor(c);
			// Only a choice by the user marks the button modified and notifies; setColor alone
			// does neither.
			d_modified = true;
			d_comm.touch(c);
		}
	}

	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color color)
	{
		d_color = color;
		updateIcon();
	}

	private void updateIcon()
	{
		int opts = ColorIcon.BORDER | ((d_options & ALPHA) != 0 ? ColorIcon.CHECKER : 0);
		// A null colour shows no icon. The checker board is drawn only with the ALPHA option.
		setIcon(d_color == null ? null : new ColorIcon(d_color, 24, 12, opts));
	}

	@SuppressWarnings("deprecation")
	public void addObserver(Observer o)
	{
		d_comm.addObserver(o);
	}

	@SuppressWarnings("deprecation")
	public void removeObserver(Observer o)
	{
		d_comm.deleteObserver(o);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
