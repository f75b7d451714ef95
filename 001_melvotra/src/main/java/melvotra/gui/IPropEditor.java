package melvotra.gui;

import java.awt.Component;

/**
 * The editor of one property value, made of a row of components (e.g. a label and a field).
 */
public interface IPropEditor<T>
{
	public T getValue();

	public void setValue(T value);

	public int getNumComponents();

	/**
	 * index runs from 0 to getNumComponents() - 1.
	 */
	public Component getEditorComponent(int index);

	/** The number of grid columns the component spans. */
	public int getComponentWidth(int index);
}
