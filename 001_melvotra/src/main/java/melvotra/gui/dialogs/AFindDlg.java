package melvotra.gui.dialogs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;

/**
 * The Find dialog: the user types a query, and the objects of the domain matching it (find) are
 * selected one after the other (Find Next) or all at once (Select All). Past queries are offered
 * in the combo box.
 */
public abstract class AFindDlg<T, D> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** What follows a query. */
	public enum ActionAfterQuery
	{
		SELECT_NEXT,
		SELECT_ALL
	}

	private final D d_domain;
	private final guiComboBox<String> d_findFld = new guiComboBox<>();
	private final guiLabel d_message = new guiLabel(" ");
	/**
	 * null, so the first run always runs a query.
	 */
	private String d_lastQuery = null;
	private List<T> d_selection = Collections.emptyList();
	/**
	 * Both stay empty until the first query.
	 */
	private Iterator<T> d_iterator = Collections.emptyIterator();

	public AFindDlg(Window owner, D domain)
	{
		super(owner, Intl.intl("Find"), CLOSE);
		d_domain = domain;
		d_findFld.setEditable(true);

		JButton next = new JButton(Intl.intl("Find Next"));
		next.addActionListener(e -> perform(d_findFld, d_message, ActionAfterQuery.SELECT_NEXT));
		JButton all = new JButton(Intl.intl("Select All"));
		all.addActionListener(e -> perform(d_findFld, d_message, ActionAfterQuery.SELECT_ALL));
		getActionPanel().add(next, 0);
		getActionPanel().add(all, 1);
		getRootPane().setDefaultButton(next);

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Find:"), d_findFld, 1.0);
		gb.addFilledRow(d_message);
		gb.finalizeRows();
	}

	public D getDomain()
	{
		return d_domain;
	}

	/** Runs the query of findFld (in the domain's way, e.g. on its thread), then the action. */
	public abstract void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action);

	/** The objects matching the query. */
	protected abstract Collection<T> find(String query);

	/** Selects the next object found. */
	protected abstract void selectNext();

	/** Selects all the objects found. */
	protected abstract void selectAll();

	/** The objects found by the last query. */
	protected Collection<T> getSelection()
	{
		return d_selection;
	}

	/** The objects of the last query not yet selected by selectNext. */
	protected Iterator<T> getIterator()
	{
		return d_iterator;
	}

	/**
	 * Does the query (again only when it changed, or when the last results are used up), reports
	 * the count in message and takes the action.
	 */
	protected void run(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action)
	{
		Object item = findFld.getEditor().getItem();
		// An empty editor counts as the empty query.
		String query = item == null ? "" : item.toString();
		// && binds tighter than ||. The query runs again when its text changed, or when Find Next
		// has used up the results; Find Next then starts over at the first match. Select All with
		// an unchanged query reuses the last results.
		if (!query.equals(d_lastQuery) || !d_iterator.hasNext() && action == ActionAfterQuery.SELECT_NEXT)
		{
			d_lastQuery = query;
			// Copied into a list, so the iterator walks a fixed snapshot of the results.
			d_selection = new ArrayList<>(find(query));
			d_iterator = d_selection.iterator();
			// Empty queries are not kept in the combo box's history.
			if (!query.isEmpty())
				SwingUtilities.invokeLater(() -> {
					// Adding the item resets the editor to the selected item: the query is selected.
					if (!findFld.contains(query))
						findFld.insertItemAt(query, 0);
					findFld.setSelectedItem(query);
				});
		}
		message.setText(d_selection.isEmpty() ? Intl.intl("No objects found.")
			: String.format(Intl.intl("%d object(s) found."), d_selection.size()));
		// With nothing found, the selection is left as it was.
		if (d_selection.isEmpty())
			return;
		if (action == ActionAfterQuery.SELECT_ALL)
			selectAll();
		else
			selectNext();
	}
}
