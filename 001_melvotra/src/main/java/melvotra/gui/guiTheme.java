package melvotra.gui;

import javax.swing.plaf.metal.OceanTheme;

/**
 * The Metal theme of the applications (used when the Metal look and feel is chosen).
 */
public class guiTheme extends OceanTheme
{
	@Override
	public String getName()
	{
		// The name Swing reports for this Metal theme.
		return "melvotra";
	}
}
