package melvotra.gui.table;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.TableModel;

/**
 * The row order of a sorted guiTable: the model rows sorted on one column, ascending or
 * descending (nulls last), without changing the model. Rows beyond the sorted ones (a newly added
 * row, the add row) map to themselves.
 */
public class SortMod
{
	private int[] d_viewToModel = new int[0];
	private int[] d_modelToView = new int[0];
	private int d_sortColumn = -1;
	private int d_sortOrder = guiTable.NONE;

	public int getSortColumn()
	{
		return d_sortColumn;
	}

	public int getSortOrder()
	{
		return d_sortOrder;
	}

	/** Sorts the rows of model on column in order dir (guiTable.NONE keeps the model order). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void sort(TableModel model, int column, int dir)
	{
		d_sortColumn = column;
		d_sortOrder = dir;
		int n = model.getRowCount();
		Integer[] rows = new Integer[n];
		for (int i = 0; i < n; i++)
			rows[i] = i;
		if (dir != guiTable.NONE && column >= 0 && column < model.getColumnCount())
		{
			Comparator<Integer> cmp = (a, b) -> {
				Object va = model.getValueAt(a, column), vb = model.getValueAt(b, column);
				if (va == null || vb == null)
					return va == null ? (vb == null ? 0 : 1) : -1;
				// Values that are not Comparable compare by their text.
				int c = va instanceof Comparable ? ((Comparable) va).compareTo(vb)
					: va.toString().compareTo(vb.toString());
				return dir == guiTable.DESCENDING ? -c : c;
			};
			// Arrays.sort on objects is stable, so rows with equal values keep their model order.
			Arrays.sort(rows, cmp);
		}
		d_viewToModel = new int[n];
		d_modelToView = new int[n];
		for (int v = 0; v < n; v++)
		{
			d_viewToModel[v] = rows[v];
			// E.g. rows sorted to {2, 0, 1}: viewToModel is {2, 0, 1} and modelToView is {1, 2,
			// 0}.
			d_modelToView[rows[v]] = v;
		}
	}

	/** The view row of a model row. */
	public int getSortIndex(int modelRow)
	{
		// Rows outside the sorted ones, such as rows added since the last sort, map to themselves.
		if (modelRow < 0 || modelRow >= d_modelToView.length)
			return modelRow;
		return d_modelToView[modelRow];
	}

	/** The model row of a view row. */
	public int getModelIndex(int viewRow)
	{
		if (viewRow < 0 || viewRow >= d_viewToModel.length)
			return viewRow;
		return d_viewToModel[viewRow];
	}
}
