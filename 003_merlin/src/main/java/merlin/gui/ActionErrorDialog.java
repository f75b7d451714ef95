package merlin.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import merlin.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiSeparator;

/**
 * A dialog for reporting error messages that occur during actions. Errors
 * should be reserved for states that are not recoverable or runaway exceptions.
 */
@SuppressWarnings("serial")
public class ActionErrorDialog extends guiDialog {

	private MultiLineLabel d_labMsg; // label for the error message

	/**
	 * Create a new ActionErrorDialog
	 * 
	 * @param owner
	 *            Owner of this dialog
	 */
	public ActionErrorDialog(JFrame owner) {
		super(owner, Intl.intl("Pathfinder Error"),
				1);
		setResizable(true);
		Container content = getDialogPane();
		content.setLayout(new GridBagLayout());

		// Add the error message
		String defaultMsg =
		Intl.intl("Pathfinder has encountered an internal error.");
		d_labMsg = new MultiLineLabel(defaultMsg);
		// The fixed 480 by 180 size keeps long messages from sizing the dialog; since it is
		// resizable, the user can still enlarge it.
		d_labMsg.setPreferredSize(new Dimension(480, 180));
		// A 12-pixel bottom gap separates the message from the separator, and weighty 1.0 gives
		// extra height to the message.
		GridBagUtil.add(content, d_labMsg, 0, 0, 1, 1, 0, 0, 12, 0, 3, 0.0,
				1.0);

		// Horizontal separator between text and buttons
		guiSeparator sep = new guiSeparator();
		// Row 1 with weightx 1.0 makes the separator span the width under the message.
		GridBagUtil.add(content, sep, 0, 1, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0);
	}

	/**
	 * Set the error message
	 * 
	 * @param msg
	 *            Text to display to user
	 */
	public void setMsg(String msg) {
		d_labMsg.setText(msg);
	}
}
