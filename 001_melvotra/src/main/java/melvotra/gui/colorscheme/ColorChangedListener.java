package melvotra.gui.colorscheme;

import java.util.EventListener;

/**
 * Hears the colour changes of a ColorMgr.
 */
public interface ColorChangedListener extends EventListener
{
	/**
	 * Called synchronously by the ColorMgr for each change, in the order the listeners were added.
	 */
	public void colorChanged(ColorChangedEvent e);
}
