/*
 * Shows an animation session's state as text in four label panes of a status bar: playing, paused
 * or stopped, the time, the speed and the frame rate. The public constructors only choose where
 * the events come from, a Mediator or a SwingAnimSession. All of them end in the private
 * constructor, which keeps the BarInfo and fills the panes at once. After connect, each session
 * event calls sync again.
 */
package melvotra.gui.animate;

import java.awt.Component;

import javax.swing.JLabel;

import melvotra.Intl;
import melvotra.animate.IAnimSession;
import melvotra.animate.SwingAnimSession;
import melvotra.gui.Mediator;
import melvotra.gui.guiLabel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.util.Events;

/**
 * Shows the state of an animation in panes of a status bar: playing or paused, the time, the
 * speed and the frame rate.
 */
public class StatusView extends AAnimView
{
	/** The status bar and the indexes of its four panes. */
	public static class BarInfo
	{
		public final guiStatusBar bar;
		/**
		 * Pane indexes as returned by guiStatusBar.addPane; sync writes each text to the pane at
		 * its index.
		 */
		public final int statusIx, timeIx, speedIx, fpsIx;

		public BarInfo(guiStatusBar bar, int statusIx, int timeIx, int speedIx, int fpsIx)
		{
			this.bar = bar;
			this.statusIx = statusIx;
			this.timeIx = timeIx;
			this.speedIx = speedIx;
			this.fpsIx = fpsIx;
		}
	}

	private final BarInfo d_barInfo;

	/** A view with a status bar of its own (pane 0 is left for the status message). */
	public StatusView(Mediator mediator, IAnimSession session)
	{
		// The bar is built here by newBar, and events come from the mediator.
		this(mediator.getEvents(), session, newBar());
	}

	public StatusView(Mediator mediator, IAnimSession session, BarInfo barInfo)
	{
		this(mediator.getEvents(), session, barInfo);
	}

	public StatusView(SwingAnimSession events, IAnimSession session, BarInfo barInfo)
	{
		this(events.getEvents(), session, barInfo);
	}

	private StatusView(Events events, IAnimSession session, BarInfo barInfo)
	{
		super(events, session);
		d_barInfo = barInfo;
		// Filling the panes here shows the session even before connect is called.
		sync();
	}

	private static BarInfo newBar()
	{
		guiStatusBar bar = new guiStatusBar();
		bar.setStatusMessage(new guiStatusMessage());
		// The panes are added in status, time, speed, fps order, and their indexes are taken from
		// addPane rather than assumed.
		int s = bar.addPane(new guiLabel(), 0.0);
		int t = bar.addPane(new guiLabel(), 0.0);
		int v = bar.addPane(new guiLabel(), 0.0);
		int f = bar.addPane(new guiLabel(), 0.0);
		return new BarInfo(bar, s, t, v, f);
	}

	public BarInfo getBarInfo()
	{
		return d_barInfo;
	}

	@Override
	public Component getViewUI()
	{
		return d_barInfo.bar;
	}

	private void setPane(int ix, String text)
	{
		Component c = d_barInfo.bar.getPane(ix);
		// A pane that is not a JLabel, as a caller's BarInfo may name, is left unchanged.
		if (c instanceof JLabel)
			((JLabel) c).setText(text);
	}

	@Override
	public void sync()
	{
		IAnimSession.State state = d_session.get(IAnimSession.STATE);
		// Any state other than PLAYING or PAUSED shows as Stopped.
		setPane(d_barInfo.statusIx, state == IAnimSession.State.PLAYING ? Intl.intl("Playing")
			: state == IAnimSession.State.PAUSED ? Intl.intl("Paused") : Intl.intl("Stopped"));
		setPane(d_barInfo.timeIx, formatTime(d_session.get(IAnimSession.TIME)));
		// %.2g keeps two significant digits: a time scale of 0.5 shows "0.50X" and 2 shows "2.0X".
		setPane(d_barInfo.speedIx, String.format("%.2gX", d_session.get(IAnimSession.TIME_SCALE)));
		// The pattern goes through Intl, so a translation may change the wording; the rate is
		// rounded to a whole number.
		setPane(d_barInfo.fpsIx, String.format(Intl.intl("%.0f fps"), d_session.getFPS()));
	}
}
