/*
 * Keeps a list of AWT components so that one call enables, disables, shows or hides each of them,
 * in the order they were added.
 */
package melvotra.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Components that are shown, hidden, enabled and disabled together.
 */
public class ComponentGroup<T extends Component>
{
	private final List<T> d_elements = new ArrayList<>();

	@SafeVarargs
	public ComponentGroup(T... items)
	{
		d_elements.addAll(Arrays.asList(items));
	}

	public ComponentGroup(Collection<? extends T> items)
	{
		d_elements.addAll(items);
	}

	public void add(T item)
	{
		d_elements.add(item);
	}

	public List<T> getElements()
	{
		// The live list is returned, so adding to or removing from it changes the group itself.
		return d_elements;
	}

	public void setEnabled(boolean enabled)
	{
		for (T c : d_elements)
			c.setEnabled(enabled);
	}

	public void setVisible(boolean visible)
	{
		for (T c : d_elements)
			c.setVisible(visible);
	}
}
