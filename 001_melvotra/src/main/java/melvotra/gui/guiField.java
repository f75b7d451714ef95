package melvotra.gui;

import java.util.Observer;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import melvotra.Intl;

/**
 * Base of the typed text fields of the editors: a modified flag, a Comm touched when the value
 * changes, and helpers to report a wrong entry.
 */
public abstract class guiField extends JTextField implements Modifiable, Validateable
{
	private static final long serialVersionUID = 1L;

	protected final Comm d_comm = new Comm();
	protected boolean d_modified = false;

	public guiField()
	{
		super();
	}

	public Comm getComm()
	{
		return d_comm;
	}

	public void addObserver(Observer o)
	{
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o)
	{
		d_comm.deleteObserver(o);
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

	public boolean validateData()
	{
		// Warns the user and lets the check change the value.
		return validateData(true, true);
	}

	/** A field that is hidden, disabled or read-only needs no check. */
	protected boolean shouldValidate()
	{
		return isEnabled() && isEditable();
	}

	protected void showMessageBox(String msg)
	{
		// The warning is centred over the field's window, or shown without a parent when the field
		// is in none.
		JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), msg,
			Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}

	/** Gives the focus back to the field once the message box is gone. */
	protected void requestFocusHack()
	{
		// Runs after the message box is gone. The whole entry is selected so the user can retype
		// it.
		SwingUtilities.invokeLater(() -> {
			requestFocusInWindow();
			selectAll();
		});
	}
}
