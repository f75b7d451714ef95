package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Lays out a panel row by row on a GridBagLayout.
 * <p>
 * A row is given as a list of items. Each Component (or String, which becomes a label) takes the
 * next column; the items after it set how it is placed:
 * <ul>
 * <li>Integer: the number of columns it spans (0 = {@link #REMAINING}, to the end of the row)</li>
 * <li>Double: its horizontal weight</li>
 * <li>double[]: its horizontal and vertical weights</li>
 * <li>int[]: the columns and rows it spans</li>
 * <li>{@link Fill}, {@link Anchor}: how it fills its cell and where it sits in it</li>
 * <li>Object[]: a list of items, read in place</li>
 * </ul>
 * Components other than buttons fill their cell horizontally unless told otherwise. Rows are separated by
 * d_rowSpace and columns by d_colSpace; indent() moves the first column of the next rows to the
 * right. finalizeRows() adds the filler that keeps the rows at the top left.
 */
public class GridBagHelper
{
	/** Span to the end of the row. */
	public static final int REMAINING = GridBagConstraints.REMAINDER;

	public static final int DEF_ROW_SPACE = 6;
	public static final int DEF_COL_SPACE = 6;
	public static final int DEF_INDENT = 12;
	public static final int DEF_BORDER = 12;

	/**
	 * The groups are stored on the panel itself, so getGroup finds them without this helper.
	 */
	private static final String GROUPS_KEY = "GridBagHelper.groups";

	public enum Fill
	{
		NONE(GridBagConstraints.NONE),
		HORIZONTAL(GridBagConstraints.HORIZONTAL),
		VERTICAL(GridBagConstraints.VERTICAL),
		BOTH(GridBagConstraints.BOTH);

		public final int value;

		private Fill(int value)
		{
			this.value = value;
		}
	}

	public enum Anchor
	{
		CENTER(GridBagConstraints.CENTER),
		LEFT(GridBagConstraints.WEST),
		RIGHT(GridBagConstraints.EAST),
		TOP(GridBagConstraints.NORTH),
		BOTTOM(GridBagConstraints.SOUTH),
		TOP_LEFT(GridBagConstraints.NORTHWEST),
		TOP_RIGHT(GridBagConstraints.NORTHEAST),
		BOTTOM_LEFT(GridBagConstraints.SOUTHWEST),
		BOTTOM_RIGHT(GridBagConstraints.SOUTHEAST);

		public final int value;

		private Anchor(int value)
		{
			this.value = value;
		}
	}

	/**
	 * These are read each time a cell is placed, so a change applies only to cells added
	 * afterwards.
	 */
	public int d_rowSpace = DEF_ROW_SPACE;
	public int d_colSpace = DEF_COL_SPACE;
	public int d_indent = DEF_INDENT;

	private final Container d_panel;
	/**
	 * Saved spacings for popSpacing. A pop with no matching push throws NoSuchElementException.
	 */
	private final Deque<int[]> d_spacing = new ArrayDeque<>();
	private int d_row = 0;
	private int d_col = 0;
	private int d_maxCol = 0;
	private int d_indentLevel = 0;
	private boolean d_anyWeightX = false;
	private boolean d_anyWeightY = false;
	private ComponentGroup2<Component> d_group = null;

	public GridBagHelper(Container panel)
	{
		this(panel, false);
	}

	/**
	 * @param insetBorder put an empty border around the panel
	 */
	public GridBagHelper(Container panel, boolean insetBorder)
	{
		d_panel = panel;
		// An existing GridBagLayout is kept; any other layout is replaced.
		if (!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
		if (insetBorder)
			addBorder();
	}

	public GridBagHelper(Container panel, boolean insetBorder, int colSpace, int rowSpace)
	{
		this(panel, insetBorder);
		d_colSpace = colSpace;
		d_rowSpace = rowSpace;
	}

	public Container getPanel()
	{
		return d_panel;
	}

	public int getCurrentRow()
	{
		return d_row;
	}

	/** Puts an empty border of the default width around the panel. */
	public void addBorder()
	{
		if (d_panel instanceof JComponent)
			((JComponent) d_panel).setBorder(BorderFactory.createEmptyBorder(
				DEF_BORDER, DEF_BORDER, DEF_BORDER, DEF_BORDER));
	}

	public void indent()
	{
		d_indentLevel++;
	}

	public void unindent()
	{
		// Extra unindent calls are ignored; the level never goes below 0.
		if (d_indentLevel > 0)
			d_indentLevel--;
	}

	public void pushSpacing(int colSpace, int rowSpace)
	{
		d_spacing.push(new int[] {d_colSpace, d_rowSpace});
		d_colSpace = colSpace;
		d_rowSpace = rowSpace;
	}

	public void popSpacing()
	{
		int[] spacing = d_spacing.pop();
		d_colSpace = spacing[0];
		d_rowSpace = spacing[1];
	}

	/**
	 * The components added until endGroup() make a group that the panel's owner reaches with
	 * getGroup(key) (see {@link #getGroup(Container, Object)}).
	 */
	public void beginGroup(Object key)
	{
		// Groups do not nest: this replaces any open group, and a key used again replaces the
		// earlier group under it.
		d_group = new ComponentGroup2<>();
		// This throws IllegalStateException when the panel is not a JComponent.
		groupsOf(d_panel).put(key, d_group);
	}

	/** Ends the group begun with beginGroup and gives it back. */
	public ComponentGroup2<Component> endGroup()
	{
		// Without a preceding beginGroup, this gives null.
		ComponentGroup2<Component> group = d_group;
		d_group = null;
		return group;
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, ComponentGroup2<Component>> groupsOf(Container panel)
	{
		if (!(panel instanceof JComponent))
			throw new IllegalStateException("groups need a JComponent panel");
		JComponent jc = (JComponent) panel;
		Map<Object, ComponentGroup2<Component>> groups
			= (Map<Object, ComponentGroup2<Component>>) jc.getClientProperty(GROUPS_KEY);
		if (groups == null)
		{
			groups = new HashMap<>();
			jc.putClientProperty(GROUPS_KEY, groups);
		}
		return groups;
	}

	/** The group made with beginGroup(key) on panel, or null. */
	public static ComponentGroup2<Component> getGroup(Container panel, Object key)
	{
		if (!(panel instanceof JComponent))
			return null;
		// For a JComponent with no groups yet, this leaves an empty group map on the panel.
		return groupsOf(panel).get(key);
	}

	/** Adds the items to the current row, after those already in it. */
	public void add(Object... items)
	{
		// The last cell is placed only after all items are read, because options after its
		// component may still change it.
		place(addItems(null, items));
	}

	/** Lays out items after cell (a nested array continues the same list); returns the last cell, not yet placed. */
	private Cell addItems(Cell cell, Object[] items)
	{
		for (Object item : items)
		{
			if (item instanceof Object[])
				cell = addItems(cell, (Object[]) item);
			else if (item instanceof Component || item instanceof String)
			{
				// A new component ends the previous one's options, so the previous cell is placed
				// now. place always returns null.
				place(cell);
				Component c = item instanceof String ? new guiLabel((String) item) : (Component) item;
				cell = new Cell(c);
			}
			else if (item == null)
				continue;
			else if (cell == null)
				throw new IllegalArgumentException("option before any component: " + item);
			else if (item instanceof Integer)
				cell.gc.gridwidth = (Integer) item;
			else if (item instanceof Double || item instanceof Float)
				cell.gc.weightx = ((Number) item).doubleValue();
			else if (item instanceof double[])
			{
				double[] w = (double[]) item;
				cell.gc.weightx = w[0];
				cell.gc.weighty = w[1];
				// A vertical weight alone makes the cell fill both ways; a Fill given before it is
				// kept, and one given after it replaces this.
				if (w[1] > 0 && !cell.fillSet)
					cell.gc.fill = GridBagConstraints.BOTH;
			}
			else if (item instanceof int[])
			{
				int[] span = (int[]) item;
				cell.gc.gridwidth = span[0];
				cell.gc.gridheight = span[1];
			}
			else if (item instanceof Fill)
			{
				cell.gc.fill = ((Fill) item).value;
				cell.fillSet = true;
			}
			else if (item instanceof Anchor)
				cell.gc.anchor = ((Anchor) item).value;
			else
				throw new IllegalArgumentException("unknown layout item: " + item);
		}
		return cell;
	}

	/** Adds the items as the next columns of the current row (same as add). */
	public void addCol(Object... items)
	{
		add(items);
	}

	/** Adds the items to the current row and begins the next row. */
	public void addRow(Object... items)
	{
		add(items);
		nextRow();
	}

	/** Adds a row indented one step further than the current rows. */
	public void addIdentRow(Object... items)
	{
		indent();
		addRow(items);
		unindent();
	}

	/** Adds a row holding one component over the whole width. */
	public void addFilledRow(Object... items)
	{
		// The first item is the component; REMAINING and weight 1.0 follow it, so options given
		// later override them. For example, (panel, Fill.BOTH) becomes (panel, 0, 1.0, Fill.BOTH).
		// An empty call throws ArrayIndexOutOfBoundsException.
		Object[] all = new Object[items.length + 2];
		all[0] = items[0];
		all[1] = REMAINING;
		all[2] = 1.0;
		System.arraycopy(items, 1, all, 3, items.length - 1);
		addRow(all);
	}

	public void addTitle(String title)
	{
		addFilledRow(new TitleSeparator(title));
	}

	public void addSeparator()
	{
		addFilledRow(new JSeparator());
	}

	/** Adds an empty row of the given extra height. */
	public void addRowSpace(int height)
	{
		// Except on row 0, the row is height plus d_rowSpace high, because place adds the row
		// space above it.
		addRow(Box.createVerticalStrut(height), REMAINING);
	}

	public void nextRow()
	{
		// Calling this on an empty row does nothing, so repeated calls make no empty rows.
		if (d_col > 0)
			d_row++;
		d_col = 0;
	}

	/**
	 * Ends the layout: a filler in a last column and a last row takes up the free space that no
	 * component stretches into, so the rows stay at the top left of the panel.
	 */
	public void finalizeRows()
	{
		nextRow();
		GridBagConstraints gc = new GridBagConstraints();
		// After nextRow, d_row is the first unused row and d_maxCol is one past the widest column,
		// so the filler lies below and right of all components.
		gc.gridx = d_maxCol;
		gc.gridy = d_row;
		// The filler takes space only in a direction that no component has weight in. For example,
		// one field with weightx 1.0 leaves the filler only vertical weight, which pushes the rows
		// to the top.
		gc.weightx = d_anyWeightX ? 0.0 : 1.0;
		gc.weighty = d_anyWeightY ? 0.0 : 1.0;
		gc.fill = GridBagConstraints.BOTH;
		d_panel.add(Box.createGlue(), gc);
		// Rows added after this go below the filler.
		d_row++;
	}

	private Cell place(Cell cell)
	{
		if (cell == null)
			return null;
		GridBagConstraints gc = cell.gc;
		gc.gridx = d_col;
		gc.gridy = d_row;
		// The first column gets only the indent, with no column space. For example, indent level 2
		// gives 24 px.
		int left = d_col == 0 ? d_indentLevel * d_indent : d_colSpace;
		// Row 0 gets no space above it.
		gc.insets = new Insets(d_row == 0 ? 0 : d_rowSpace, left, 0, 0);
		d_panel.add(cell.comp, gc);
		d_anyWeightX |= gc.weightx > 0;
		d_anyWeightY |= gc.weighty > 0;
		if (d_group != null)
			d_group.add(cell.comp);
		// REMAINING counts as one column, and widths below 1 (RELATIVE is -1) also count as one.
		if (gc.gridwidth == GridBagConstraints.REMAINDER)
			d_col++;
		else
			d_col += Math.max(1, gc.gridwidth);
		// finalizeRows places its filler at d_maxCol.
		d_maxCol = Math.max(d_maxCol, d_col);
		return null;
	}

	private static class Cell
	{
		final Component comp;
		final GridBagConstraints gc = new GridBagConstraints();
		boolean fillSet = false;

		Cell(Component comp)
		{
			this.comp = comp;
			// Cells sit at the left unless an Anchor says otherwise.
			gc.anchor = GridBagConstraints.WEST;
			// buttons keep their size; fields, combo boxes and panels fill the cell's width
			gc.fill = comp instanceof javax.swing.AbstractButton ? GridBagConstraints.NONE
				: GridBagConstraints.HORIZONTAL;
		}
	}
}
