package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import melvotra.util.IPropertySet;

/**
 * The colour schemes of an application's views and the one in use. Its listeners hear each
 * change. The schemes' colours and the choice are kept in the preferences (load, store).
 */
public class ColorMgr
{
	private static final String PREFIX = "ColorScheme.";
	private static final String CURRENT_KEY = PREFIX + "current";

	private final List<ColorScheme> d_schemes = new ArrayList<>();
	private final List<ColorChangedListener> d_listeners = new ArrayList<>();
	private ColorScheme d_current;

	public ColorMgr()
	{
	}

	public void addScheme(ColorScheme scheme)
	{
		// The first scheme added becomes the one in use, so getColor reads a scheme as soon as any
		// exists.
		d_schemes.add(scheme);
		if (d_current == null)
			d_current = scheme;
	}

	/** Drops the scheme of that name (the one in use stays in use). */
	public void removeScheme(String name)
	{
		// When the removed scheme is in use, it stays current and store still writes its name.
		d_schemes.removeIf(s -> s.getName().equals(name));
	}

	public List<ColorChangedListener> getListeners()
	{
		// The live list, not a copy.
		return d_listeners;
	}

	public List<ColorScheme> getSchemes()
	{
		return d_schemes;
	}

	public ColorScheme getScheme(String name)
	{
		for (ColorScheme s : d_schemes)
			if (s.getName().equals(name))
				return s;
		return null;
	}

	public ColorScheme getCurrentColorScheme()
	{
		return d_current;
	}

	public void setCurrentColorScheme(ColorScheme scheme)
	{
		d_current = scheme;
		fireColorChanged();
	}

	/** The colour of prop in the scheme in use. */
	public Color getColor(IPropertySet.Prop<Color> prop)
	{
		// With no scheme, the property's default is used.
		return d_current != null ? d_current.getColor(prop) : prop.defVal;
	}

	/** Sets a colour of the scheme in use. */
	public void setColor(IPropertySet.Prop<Color> prop, Color color)
	{
		// Needs a scheme in use (d_current not null).
		d_current.setColor(prop, color);
		fireColorChanged();
	}

	public void addColorChangedListener(ColorChangedListener l)
	{
		d_listeners.add(l);
	}

	public void removeColorChangedListener(ColorChangedListener l)
	{
		d_listeners.remove(l);
	}

	protected void fireColorChanged()
	{
		ColorChangedEvent e = new ColorChangedEvent(this, d_current);
		// Iterates over a copy, so a listener may add or remove listeners while being told.
		for (ColorChangedListener l : new ArrayList<>(d_listeners))
			l.colorChanged(e);
	}

	/** Reads the schemes' colours and the scheme in use (by name). */
	public void load(Properties props)
	{
		for (ColorScheme s : d_schemes)
		{
			String prefix = PREFIX + s.getName() + ".";
			// The rest of a matching key after the prefix is the colour's key in the scheme.
			for (String key : props.stringPropertyNames())
			{
				if (!key.startsWith(prefix))
					continue;
				try
				{
					// Parsing as long, then casting to int, accepts the full ARGB range.
					// "80ff0000" is 2164195328, above Integer.MAX_VALUE; its low 32 bits give
					// -2130771968, with alpha 0x80.
					s.setColor(key.substring(prefix.length()),
						new Color((int) Long.parseLong(props.getProperty(key), 16), true));
				}
				catch (NumberFormatException e)
				{
					// a damaged entry keeps the scheme's colour
				}
			}
		}
		// An absent or unknown name keeps the scheme in use.
		ColorScheme current = getScheme(props.getProperty(CURRENT_KEY, ""));
		if (current != null)
			d_current = current;
		// Listeners are told even when nothing changed.
		fireColorChanged();
	}

	/** Writes the schemes' colours (as ARGB hex) and the name of the scheme in use. */
	public void store(Properties props)
	{
		for (ColorScheme s : d_schemes)
			for (Map.Entry<Object, Color> e : s.getColors().entrySet())
				props.setProperty(PREFIX + s.getName() + "." + e.getKey(),
					Integer.toHexString(e.getValue().getRGB()));
		if (d_current != null)
			props.setProperty(CURRENT_KEY, d_current.getName());
	}
}
