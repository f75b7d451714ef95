package melvotra.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The frame of the applications. Closing it runs its close command (if any) or close(); it keeps
 * its last normal bounds and extended state, which the application saves with the preferences.
 */
public class guiFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	/** The placement a frame had when it was last in its normal (not maximized) state. */
	public static class FrameProps
	{
		public Rectangle lastBounds;
		public int lastExtendedState = Frame.NORMAL;
	}

	private final FrameProps d_frameProps = new FrameProps();
	private Command d_closeCommand;
	private View d_view;
	private WaitCursorMgr d_waitMgr;

	public guiFrame()
	{
		this("");
	}

	public guiFrame(String title)
	{
		super(title);
		// The window is never closed by Swing itself. The listener runs the close command or
		// close(), either of which may keep it open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if (d_closeCommand != null)
					d_closeCommand.execute();
				else
					close();
			}
		});
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				rememberBounds();
			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
				rememberBounds();
			}
		});
		// Maximizing or iconifying may not move or resize the frame, so the state is caught here
		// too.
		addWindowStateListener(e -> d_frameProps.lastExtendedState = getExtendedState());
	}

	private void rememberBounds()
	{
		// Bounds are taken only in the normal state and while shown, so a maximized frame keeps
		// the bounds to restore to.
		if (getExtendedState() == Frame.NORMAL && isShowing())
			d_frameProps.lastBounds = getBounds();
		d_frameProps.lastExtendedState = getExtendedState();
	}

	public FrameProps getFrameProps()
	{
		// A frame never moved or resized while shown falls back to its current bounds, once it has
		// a size.
		if (d_frameProps.lastBounds == null && getWidth() > 0)
			d_frameProps.lastBounds = getBounds();
		return d_frameProps;
	}

	/** The command run when the user closes the frame, instead of close(). */
	public void setCloseCommand(Command command)
	{
		d_closeCommand = command;
	}

	public View getView()
	{
		return d_view;
	}

	public void setView(View view)
	{
		d_view = view;
	}

	/**
	 * Closes the frame and tells the application. Subclasses may refuse (return false) or do
	 * their own clean-up first.
	 */
	public boolean close()
	{
		setVisible(false);
		dispose();
		// The frame is already disposed when the application drops it; this version always returns
		// true.
		if (Application.getApp() != null)
			Application.getApp().removeFrame(this);
		return true;
	}

	/** Sizes the frame to the given part of the screen in each direction. */
	public void setSize(double screenRatio)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Fractions are cut off: a ratio of 0.75 on a 1920x1080 screen gives 1440x810.
		setSize((int) (screen.width * screenRatio), (int) (screen.height * screenRatio));
	}

	/** Puts the frame in the middle of the screen. */
	public void center()
	{
		// Relative to null means centred on the screen.
		setLocationRelativeTo(null);
	}

	public WaitCursorMgr getWaitCursorMgr()
	{
		if (d_waitMgr == null)
			d_waitMgr = new WaitCursorMgr(this);
		return d_waitMgr;
	}

	public void beginWaitCursor()
	{
		getWaitCursorMgr().beginWaitCursor();
	}

	public void endWaitCursor()
	{
		getWaitCursorMgr().endWaitCursor();
	}
}
