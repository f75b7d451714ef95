package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The colours the user chose last (for quick choice menus), oldest first. A colour chosen again
 * moves to the end; the oldest are dropped beyond MAX_COLORS.
 */
public class ColorHistory
{
	public static final int MAX_COLORS = 16;

	/**
	 * Shared by the whole application; every access holds the class lock.
	 */
	private static final List<Color> s_colors = new ArrayList<>();

	private ColorHistory()
	{
	}

	public static synchronized void add(Color color)
	{
		if (color == null)
			return;
		// Removing first moves a colour chosen again to the end instead of holding it twice.
		s_colors.remove(color);
		s_colors.add(color);
		// The 17th distinct colour drops the oldest, at index 0.
		while (s_colors.size() > MAX_COLORS)
			s_colors.remove(0);
	}

	/** The colours, oldest first (a copy). */
	public static synchronized List<Color> get()
	{
		return new ArrayList<>(s_colors);
	}
}
