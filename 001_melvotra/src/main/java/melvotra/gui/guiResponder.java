package melvotra.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import melvotra.util.IResponder;

/**
 * Asks the user questions in dialogs over a component (e.g. the 3D view), and makes that component
 * take the keyboard focus when the mouse presses on it or enters it while its window is active, so
 * its key bindings answer at once.
 */
public class guiResponder extends MouseAdapter implements IResponder<Object>
{
	private final Component d_comp;

	public guiResponder(Component comp)
	{
		d_comp = comp;
		// The component must be focusable for requestFocusInWindow to take effect.
		comp.setFocusable(true);
		comp.addMouseListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (!d_comp.hasFocus())
			d_comp.requestFocusInWindow();
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(d_comp);
		// Only while the window is active, so moving the mouse over a window in the background
		// does not move its focus.
		if (w != null && w.isActive() && !d_comp.hasFocus())
			d_comp.requestFocusInWindow();
	}

	/** Shows the message with one button a response; closing the dialog gives defResponse. */
	@Override
	public Object getResponse(String title, String message, Object defResponse, Object[] responses)
	{
		int ix = JOptionPane.showOptionDialog(d_comp, message, title, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, responses, defResponse);
		// showOptionDialog returns -1 (CLOSED_OPTION) when the dialog is closed without a choice.
		return ix < 0 ? defResponse : responses[ix];
	}
}
