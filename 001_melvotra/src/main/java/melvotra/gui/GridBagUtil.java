package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;

/**
 * One-call placing of a component on a GridBagLayout.
 */
public class GridBagUtil
{
	private GridBagUtil()
	{
	}

	/** Places comp with no fill, no weight, at the left of its cell. */
	public static void add(Container container, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right)
	{
		// No fill, no weight and a WEST anchor are the defaults here.
		add(container, comp, x, y, w, h, top, left, bottom, right,
			GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
	}

	/** Places comp at the left of its cell. */
	public static void add(Container container, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty)
	{
		add(container, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty,
			GridBagConstraints.WEST);
	}

	public static void add(Container container, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty,
		int anchor)
	{
		add(container, comp, x, y, w, h, top, left, bottom, right, 0, fill, weightx, weighty,
			anchor);
	}

	/**
	 * @param ipad extra width and height given to the component inside its cell
	 */
	public static void add(Container container, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int ipad, int fill, double weightx,
		double weighty, int anchor)
	{
		// ipad goes to both ipadx and ipady.
		GridBagConstraints gc = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
			new Insets(top, left, bottom, right), ipad, ipad);
		container.add(comp, gc);
	}

	/** Adds a filler below and right of everything, so the rest stays at the top left. */
	public static void addGlue(Container container)
	{
		// Cell 100,100 lies below and right of every cell with indices under 100. GridBagLayout
		// gives no size to empty rows and columns, so the gap takes no room.
		add(container, Box.createGlue(), 100, 100, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.BOTH, 1.0, 1.0);
	}

	public static void addHorizontalGlue(Container container)
	{
		// Column 100 of row 0 takes the spare width at the right.
		add(container, Box.createHorizontalGlue(), 100, 0, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.HORIZONTAL, 1.0, 0.0);
	}

	public static void addVerticalGlue(Container container)
	{
		// Row 100 of column 0 takes the spare height at the bottom.
		add(container, Box.createVerticalGlue(), 0, 100, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.VERTICAL, 0.0, 1.0);
	}
}
