package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

import melvotra.Intl;

/**
 * Shows the progress of a long task (a TaskProgress) in a small window: its message and a bar,
 * with a button that cancels the task. The window appears only when the task runs longer than the
 * popup delay, and goes at end(), or as soon as the task is finished or cancelled.
 */
public class guiProgressMonitor
{
	/**
	 * Milliseconds.
	 */
	public static final int DEF_POPUP_DELAY = 500;

	private final Component d_parent;
	private final String d_title;
	private final boolean d_cancellable;
	private final melvotra.util.TaskProgress d_progress;
	private final boolean d_showPercent;
	private int d_popupDelay;
	private String d_cancelText = Intl.intl("Cancel");

	private JDialog d_dialog;
	private JProgressBar d_bar;
	private JLabel d_message;
	private Timer d_timer;
	private final ChangeListener d_listener = e -> {
		// The task may report from any thread: refreshes are posted to the event thread, and a
		// task no longer running closes the window.
		if (((melvotra.util.TaskProgress) e.getSource()).isRunning())
			SwingUtilities.invokeLater(this::refresh);
		else
			end();
	};

	public guiProgressMonitor(Component parent, String title, boolean cancellable,
		melvotra.util.TaskProgress progress)
	{
		this(parent, title, cancellable, progress, DEF_POPUP_DELAY, false);
	}

	/**
	 * @param popupDelay milliseconds before the window appears
	 * @param showPercent show the percentage done on the bar
	 */
	public guiProgressMonitor(Component parent, String title, boolean cancellable,
		melvotra.util.TaskProgress progress, int popupDelay, boolean showPercent)
	{
		d_parent = parent;
		d_title = title;
		d_cancellable = cancellable;
		d_progress = progress;
		d_popupDelay = popupDelay;
		d_showPercent = showPercent;
	}

	public void setPopupDelay(int millis)
	{
		d_popupDelay = millis;
	}

	public void setCancelText(String text)
	{
		d_cancelText = text;
	}

	/** Starts watching the task; the window shows after the popup delay. */
	public void begin()
	{
		d_progress.addChangeListener(d_listener);
		// A delay of 0 or less still waits 1 ms; the timer fires once.
		d_timer = new Timer(Math.max(1, d_popupDelay), e -> show());
		d_timer.setRepeats(false);
		d_timer.start();
	}

	/** Stops watching and closes the window. */
	public void end()
	{
		// The listener goes first, so no new refresh is posted; a refresh already posted finds
		// d_dialog null and does nothing.
		d_progress.removeChangeListener(d_listener);
		Runnable close = () -> {
			if (d_timer != null)
				d_timer.stop();
			if (d_dialog != null)
			{
				d_dialog.setVisible(false);
				d_dialog.dispose();
				d_dialog = null;
			}
		};
		// The window is closed on the event thread, wherever end() is called from.
		if (SwingUtilities.isEventDispatchThread())
			close.run();
		else
			SwingUtilities.invokeLater(close);
	}

	private void show()
	{
		// Nothing is shown when the window is already up or the task ended within the popup delay.
		if (d_dialog != null || !d_progress.isRunning())
			return;
		Window owner = d_parent instanceof Window ? (Window) d_parent
			: d_parent == null ? null : SwingUtilities.getWindowAncestor(d_parent);
		d_dialog = new JDialog(owner, d_title);
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// A single space keeps the label's height while there is no message.
		d_message = new JLabel(" ");
		d_bar = new JProgressBar();
		d_bar.setStringPainted(d_showPercent);
		panel.add(d_message, BorderLayout.NORTH);
		panel.add(d_bar, BorderLayout.CENTER);
		if (d_cancellable)
		{
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			JButton cancel = new JButton(d_cancelText);
			cancel.addActionListener(e -> d_progress.cancel());
			buttons.add(cancel);
			panel.add(buttons, BorderLayout.SOUTH);
		}
		d_dialog.setContentPane(panel);
		// The width is fixed at 360; the height is the preferred one plus 40.
		d_dialog.setSize(360, d_dialog.getPreferredSize().height + 40);
		d_dialog.setLocationRelativeTo(owner);
		refresh();
		d_dialog.setVisible(true);
	}

	private void refresh()
	{
		if (d_dialog == null)
			return;
		String msg = d_progress.getMessage();
		d_message.setText(msg == null || msg.isEmpty() ? " " : msg);
		int[] progress = d_progress.getProgress();
		// No progress means an indeterminate bar; otherwise progress is {done, total}, e.g. {3,
		// 10} fills 30%.
		d_bar.setIndeterminate(progress == null);
		if (progress != null)
		{
			// A total of 0 or less is taken as 1.
			d_bar.setMaximum(Math.max(1, progress[1]));
			d_bar.setValue(progress[0]);
		}
	}
}
