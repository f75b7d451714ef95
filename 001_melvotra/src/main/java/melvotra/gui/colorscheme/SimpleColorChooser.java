/*
 * Puts a Swing JColorChooser into an OK/Cancel guiDialog. Callers give it the starting colour with
 * setColor and read the chosen colour with getColor.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JColorChooser;

import melvotra.gui.guiDialog;

/**
 * A dialog choosing one colour.
 */
public class SimpleColorChooser extends guiDialog
{
	private static final long serialVersionUID = 1L;

	private final JColorChooser d_chooser = new JColorChooser();

	/** @param options unused, reserved (0) */
	public SimpleColorChooser(Window owner, String title, int options)
	{
		super(owner, title, OK | CANCEL);
		getDialogPane().setLayout(new java.awt.BorderLayout());
		getDialogPane().add(d_chooser, java.awt.BorderLayout.CENTER);
	}

	public void setColor(Color color)
	{
		// A null colour keeps the chooser's current colour instead of clearing it.
		if (color != null)
			d_chooser.setColor(color);
	}

	public Color getColor()
	{
		return d_chooser.getColor();
	}
}
