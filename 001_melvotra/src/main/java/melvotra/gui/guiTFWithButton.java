/*
 * A text field and a button sit side by side in one panel; pressing the button runs the Command
 * set last, and does nothing until one is set. Enabling or disabling the panel does the same to
 * both parts. The nested BrowseFileCmd takes a field and a chooser: it opens the chooser at the
 * path already typed, then writes the chosen path back into that field.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import melvotra.Intl;

/**
 * A text field with a button beside it (e.g. "..." to browse for a file).
 */
public class guiTFWithButton extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final guiTextField d_textField = new guiTextField();
	private final JButton d_button = new JButton("...");
	private Command d_command;

	public guiTFWithButton()
	{
		super(new BorderLayout(4, 0));
		add(d_textField, BorderLayout.CENTER);
		add(d_button, BorderLayout.EAST);
		d_button.addActionListener(e -> {
			if (d_command != null)
				d_command.execute();
		});
	}

	public guiTextField getTextField()
	{
		return d_textField;
	}

	public JButton getButton()
	{
		return d_button;
	}

	public void setButtonCommand(Command command)
	{
		d_command = command;
		d_button.setToolTipText(command.helpText());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// JPanel's own setEnabled does not reach its children, so the field and button are
		// switched explicitly.
		super.setEnabled(enabled);
		d_textField.setEnabled(enabled);
		d_button.setEnabled(enabled);
	}

	/** Lets the user pick a file (or folder) with a chooser and puts its path in the text field. */
	public static class BrowseFileCmd extends AbstractCommand
	{
		private final JTextField d_field;
		private final JFileChooser d_chooser;

		public BrowseFileCmd(JTextField field, JFileChooser chooser)
		{
			super(Intl.intl("Browse..."), null);
			d_field = field;
			d_chooser = chooser;
		}

		@Override
		public void execute()
		{
			super.execute();
			String text = d_field.getText().trim();
			if (!text.isEmpty())
			{
				// An existing folder opens the chooser inside it; any other text, even a path that
				// does not exist, is preselected as the file.
				File f = new File(text);
				if (f.isDirectory())
					d_chooser.setCurrentDirectory(f);
				else
					d_chooser.setSelectedFile(f);
			}
			// The dialog is owned by the field's window; on cancel or close the field keeps its
			// text.
			if (d_chooser.showOpenDialog(SwingUtilities.getWindowAncestor(d_field)) == JFileChooser.APPROVE_OPTION)
				d_field.setText(d_chooser.getSelectedFile().getPath());
		}

		@Override
		public String helpText()
		{
			return Intl.intl("Choose a file");
		}
	}
}
