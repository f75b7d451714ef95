package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import melvotra.util.IPropertySet;

/**
 * A named set of the colours of a view (background, axes, tools, ...), each under its property.
 */
public class ColorScheme
{
	private final String d_name;
	/**
	 * Insertion order, so store writes the colours in the order they were first set.
	 */
	private final Map<Object, Color> d_colors = new LinkedHashMap<>();

	public ColorScheme(String name)
	{
		d_name = name;
	}

	public String getName()
	{
		return d_name;
	}

	public void setColor(IPropertySet.Prop<Color> prop, Color color)
	{
		// Keyed by prop.key, so every Prop with the same key shares the colour.
		d_colors.put(prop.key, color);
	}

	/** The scheme's colour of prop, or the property's default when the scheme has none. */
	public Color getColor(IPropertySet.Prop<Color> prop)
	{
		Color c = d_colors.get(prop.key);
		return c != null ? c : prop.defVal;
	}

	/** The colours set in the scheme, by property key. */
	public Map<Object, Color> getColors()
	{
		// The live map, not a copy.
		return d_colors;
	}

	/**
	 * Untyped, for keys read from the preferences.
	 */
	void setColor(Object key, Color color)
	{
		d_colors.put(key, color);
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
