package melvotra.gui;

import java.awt.Component;
import java.util.Collection;

/**
 * A typed component group, as made by guiUtil.group and GridBagHelper.endGroup.
 */
public class ComponentGroup2<T extends Component> extends ComponentGroup<T>
{
	/**
	 * This adds nothing to ComponentGroup; it only gives the group its own type.
	 */
	@SafeVarargs
	public ComponentGroup2(T... items)
	{
		super(items);
	}

	public ComponentGroup2(Collection<? extends T> items)
	{
		super(items);
	}
}
