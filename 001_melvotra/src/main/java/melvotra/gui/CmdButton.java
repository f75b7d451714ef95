package melvotra.gui;

import javax.swing.JButton;

/**
 * A button that runs a command; it shows the command's icon and name, and its help text.
 */
public class CmdButton extends JButton
{
	private static final long serialVersionUID = 1L;

	private final Command d_command;

	public CmdButton(Command command)
	{
		d_command = command;
		javax.swing.Icon icon = command.iconPath() == null ? null
			: guiUtil.loadIcon("melvotra/gui/" + command.iconPath());
		setIcon(icon);
		setText(command.name());
		setToolTipText(command.helpText());
		addActionListener(e -> {
			// The button stays enabled whatever the command says, so the command is asked at click
			// time and a disabled one does nothing.
			if (d_command.isEnabled())
				d_command.execute();
		});
	}

	public Command getCommand()
	{
		return d_command;
	}
}
