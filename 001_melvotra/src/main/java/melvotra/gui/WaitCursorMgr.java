package melvotra.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.RootPaneContainer;
import javax.swing.Timer;

/**
 * Shows the wait cursor over some components while long work runs. Calls nest: the cursor comes
 * back only after as many endWaitCursor calls as there were beginWaitCursor calls. While it is
 * shown over a window, the window's glass pane takes the mouse input.
 */
public class WaitCursorMgr
{
	/** The delay used by beginWaitCursor(true), in milliseconds. */
	public static final int DEF_DELAY = 500;

	private static final Cursor WAIT = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	private final Component[] d_comps;
	private final Cursor[] d_oldCursors;
	private int d_count = 0;
	private Timer d_timer = null;
	private boolean d_shown = false;

	public WaitCursorMgr(Component... comps)
	{
		d_comps = comps;
		// Saved cursors, one per component at the same index.
		d_oldCursors = new Cursor[comps.length];
	}

	public void beginWaitCursor()
	{
		beginWaitCursor(0);
	}

	/** @param delay wait DEF_DELAY ms before showing the cursor, so quick work shows none */
	public void beginWaitCursor(boolean delay)
	{
		beginWaitCursor(delay ? DEF_DELAY : 0);
	}

	/** @param delay milliseconds to wait before showing the cursor */
	public void beginWaitCursor(int delay)
	{
		d_count++;
		// Nested begins only count. The first one sets the cursor, and only its delay applies.
		if (d_count > 1)
			return;
		if (delay <= 0)
			show();
		else
		{
			d_timer = new Timer(delay, e -> {
				// Shows nothing if every wait has already ended.
				if (d_count > 0)
					show();
			});
			d_timer.setRepeats(false);
			d_timer.start();
		}
	}

	public void endWaitCursor()
	{
		// An end with no matching begin is ignored, so the count never goes below zero.
		if (d_count == 0)
			return;
		d_count--;
		if (d_count > 0)
			return;
		if (d_timer != null)
		{
			d_timer.stop();
			d_timer = null;
		}
		// If the delay never ran out, nothing was shown, so there is nothing to undo.
		if (d_shown)
			hide();
	}

	/** True while a wait is in progress (between the first begin and the last end). */
	public boolean isInputBlocked()
	{
		return d_count > 0;
	}

	private void show()
	{
		for (int i = 0; i < d_comps.length; i++)
		{
			Component c = d_comps[i];
			if (c instanceof RootPaneContainer)
			{
				Component glass = ((RootPaneContainer) c).getGlassPane();
				glass.setCursor(WAIT);
				// A visible glass pane with no mouse listener lets clicks pass through to the
				// window. An empty listener makes the glass pane take them, and it is added only
				// once.
				if (glass.getMouseListeners().length == 0)
					glass.addMouseListener(new MouseAdapter() {});
				glass.setVisible(true);
			}
			else
			{
				// Null means the cursor was only inherited, so hide returns the component to
				// inheriting rather than to a fixed copy.
				d_oldCursors[i] = c.isCursorSet() ? c.getCursor() : null;
				c.setCursor(WAIT);
			}
		}
		d_shown = true;
	}

	private void hide()
	{
		for (int i = 0; i < d_comps.length; i++)
		{
			Component c = d_comps[i];
			if (c instanceof RootPaneContainer)
			{
				Component glass = ((RootPaneContainer) c).getGlassPane();
				glass.setVisible(false);
				// Null returns the glass pane to its inherited cursor.
				glass.setCursor(null);
			}
			else
				c.setCursor(d_oldCursors[i]);
		}
		d_shown = false;
	}
}
