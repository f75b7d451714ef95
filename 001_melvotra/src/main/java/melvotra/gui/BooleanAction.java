package melvotra.gui;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * An on/off action. Used from a toggle button or check box item it follows the button; used from
 * a plain button it flips its state. The optional consumer hears every new state.
 */
public class BooleanAction extends SelectableAction
{
	private static final long serialVersionUID = 1L;

	private final Consumer<Boolean> d_onChange;

	public BooleanAction(String name)
	{
		this(name, false, null, null);
	}

	public BooleanAction(String name, boolean selected)
	{
		this(name, selected, null, null);
	}

	public BooleanAction(String name, Icon icon)
	{
		this(name, false, icon, null);
	}

	public BooleanAction(String name, boolean selected, Icon icon)
	{
		this(name, selected, icon, null);
	}

	public BooleanAction(String name, boolean selected, Icon icon, Consumer<Boolean> onChange)
	{
		super(name, selected, icon);
		d_onChange = onChange;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A toggle button or check box item has already set SELECTED_KEY from its own state.
		Object src = e == null ? null : e.getSource();
		// A toggle button model has already flipped SELECTED_KEY from the click, so flipping it
		// here would undo it. A plain button, or execute() with a null event, has no state of its
		// own, so the action flips itself.
		boolean toggleSource = src instanceof AbstractButton
			&& ((AbstractButton) src).getModel() instanceof javax.swing.JToggleButton.ToggleButtonModel;
		if (!toggleSource)
			setSelected(!isSelected());
	}

	@Override
	protected void stateChanged()
	{
		if (d_onChange != null)
			d_onChange.accept(isSelected());
	}
}
