package melvotra.gui;

import java.util.Observer;

/**
 * An editor of one kind of model object, shown in an editing dialog: init loads an object into the
 * editor, preview gives a copy showing the edits, commit writes the edits into an object.
 */
public interface IEditor<T>
{
	/** Loads obj into the editor. */
	public void init(T obj);

	/** Writes the edits into obj and gives it back. */
	public T commit(T obj);

	/** An object showing the edits, without touching the model (by default obj itself). */
	public default T preview(T obj)
	{
		return obj;
	}

	/** The panel of the editor. */
	public guiPanel getEditorPanel();

	/**
	 * Modified state, validation and observers all go to the editor panel, so getEditorPanel must
	 * not return null.
	 */
	public default boolean isModified()
	{
		return getEditorPanel().isModified();
	}

	/**
	 * Both flags are passed to the panel unchanged.
	 */
	public default boolean validateData(boolean showWarn, boolean allowModify)
	{
		return getEditorPanel().validateData(showWarn, allowModify);
	}

	public default void addObserver(Observer o)
	{
		getEditorPanel().addObserver(o);
	}

	public default void removeObserver(Observer o)
	{
		getEditorPanel().removeObserver(o);
	}
}
