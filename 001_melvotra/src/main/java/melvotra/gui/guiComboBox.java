package melvotra.gui;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * The combo box used in the editors, typed by its items. A choice of the user marks it modified.
 */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable, Validateable
{
	private static final long serialVersionUID = 1L;

	private boolean d_modified = false;

	public guiComboBox()
	{
		super();
		init();
	}

	@SafeVarargs
	public guiComboBox(T... items)
	{
		super(items);
		init();
	}

	public guiComboBox(Collection<? extends T> items)
	{
		super(new DefaultComboBoxModel<T>());
		for (T item : items)
			addItem(item);
		// The listener is added only after the fill, so filling the box never marks it modified.
		init();
	}

	@SuppressWarnings("unchecked")
	public guiComboBox(ComboBoxModel<?> model)
	{
		super((ComboBoxModel<T>) model);
		init();
	}

	private void init()
	{
		// setSelectedItem from code also fires action events, so it marks the box modified too.
		addActionListener(e -> d_modified = true);
	}

	/** Adds an item at the end of the list (the model must be mutable). */
	@SuppressWarnings("unchecked")
	public void add(Object item)
	{
		addItem((T) item);
	}

	/** Editors set models of their own item types. */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setModel(ComboBoxModel model)
	{
		super.setModel(model);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ComboBoxModel getModel()
	{
		return super.getModel();
	}

	/** Renderers of any item type that the model holds. */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setRenderer(javax.swing.ListCellRenderer renderer)
	{
		super.setRenderer(renderer);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getSelectedItem()
	{
		// Null when nothing is selected; the cast is not checked.
		return (T) super.getSelectedItem();
	}

	/** Replaces the items; the selected item stays selected when it is still among them. */
	@SuppressWarnings("unchecked")
	public void setItems(Object[] items)
	{
		// Items are taken as T without a check; a wrong type shows only when an item is read as T.
		setItems((Collection<? extends T>) (Collection<?>) Arrays.asList(items));
	}

	public void setItems(Collection<? extends T> items)
	{
		// Any action event fired while the model is replaced is not the user's choice, so the flag
		// is restored afterwards.
		boolean modified = d_modified;
		Object selected = super.getSelectedItem();
		DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
		for (T item : items)
			model.addElement(item);
		// The old selection is kept only when an equal item is in the new list. Otherwise the
		// first new item stays selected, or none when the list is empty.
		if (selected != null && model.getIndexOf(selected) >= 0)
			model.setSelectedItem(selected);
		setModel(model);
		d_modified = modified;
	}

	/** All the items, in order. */
	public java.util.List<T> getAllItems()
	{
		java.util.List<T> items = new java.util.ArrayList<>();
		for (int i = 0; i < getItemCount(); i++)
			items.add(getItemAt(i));
		return items;
	}

	/** True when item is one of the items. */
	public boolean contains(T item)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			T it = getItemAt(i);
			// Items are compared with equals; null matches only null.
			if (it == null ? item == null : it.equals(item))
				return true;
		}
		return false;
	}

	/** A choice from the list is always valid; editable combos with rules override this. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return true;
	}

	/** Tells the user that the entry is wrong. */
	protected void showMessageBox(String msg)
	{
		guiDialog.showInvalidEntryMessage(this, msg);
	}

	/** Gives the focus back to the combo box once the message box is gone. */
	protected void requestFocusHack()
	{
		javax.swing.SwingUtilities.invokeLater(this::requestFocusInWindow);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
