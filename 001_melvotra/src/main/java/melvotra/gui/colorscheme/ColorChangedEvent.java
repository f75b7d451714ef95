package melvotra.gui.colorscheme;

import java.util.EventObject;

/**
 * Tells that the colours of a ColorMgr changed (its scheme was changed or switched).
 */
public class ColorChangedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * May be null when the manager has no scheme in use.
	 */
	private final ColorScheme d_scheme;

	public ColorChangedEvent(ColorMgr source, ColorScheme scheme)
	{
		super(source);
		d_scheme = scheme;
	}

	/** The scheme now in use. */
	public ColorScheme getScheme()
	{
		return d_scheme;
	}
}
