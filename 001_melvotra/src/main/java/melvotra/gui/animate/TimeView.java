/*
 * Builds the time controls of an animation session: buttons on the left, a slider in the middle,
 * and the time plus an optional extra component on the right. Clicks and slider moves write TIME,
 * STATE or TIME_SCALE into the session. sync reads those values back into the controls. While sync
 * runs, d_syncing stops the slider's listener from writing its rounded position back as a new
 * time. The slider maps the session's TIME_RANGE linearly onto 0..STEPS.
 */
package melvotra.gui.animate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import melvotra.Intl;
import melvotra.animate.IAnimSession;
import melvotra.animate.SwingAnimSession;
import melvotra.gui.Mediator;
import melvotra.util.Events;

/**
 * The time controls of an animation: play/pause, back to the start, a time slider and the time.
 * <p>
 * Options: SPEED adds faster/slower buttons, LOOP a button going back to the start.
 */
public class TimeView extends AAnimView
{
	/**
	 * These are bit flags to combine with |; SPEED | LOOP adds both button sets.
	 */
	public static final int SPEED = 1, LOOP = 2;

	/**
	 * Resolution of the slider: a 0 to 20 s range moves 0.02 s per step.
	 */
	private static final int STEPS = 1000;

	private final JPanel d_panel = new JPanel(new BorderLayout(4, 0));
	private final JButton d_play = new JButton(Intl.intl("Play"));
	private final JSlider d_slider = new JSlider(0, STEPS, 0);
	private final JLabel d_time = new JLabel();
	/**
	 * True only while sync sets the controls, so its slider changes are not taken as user edits.
	 */
	private boolean d_syncing = false;

	public TimeView(Mediator mediator, IAnimSession session, int options)
	{
		this(mediator.getEvents(), session, options, null);
	}

	public TimeView(Mediator mediator, IAnimSession session, int options, Component extra)
	{
		this(mediator.getEvents(), session, options, extra);
	}

	public TimeView(SwingAnimSession events, IAnimSession session, int options)
	{
		this(events.getEvents(), session, options, null);
	}

	private TimeView(Events events, IAnimSession session, int options, Component extra)
	{
		super(events, session);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		if ((options & LOOP) != 0)
		{
			JButton start = new JButton("|<");
			start.setToolTipText(Intl.intl("Go to the start"));
			// Jumps to the start of the range, element 0 of TIME_RANGE.
			start.addActionListener(e -> setTime(range()[0]));
			buttons.add(start);
		}
		d_play.addActionListener(e -> togglePlay());
		buttons.add(d_play);
		if ((options & SPEED) != 0)
		{
			JButton slower = new JButton("-");
			slower.setToolTipText(Intl.intl("Slower"));
			// Each click halves or doubles TIME_SCALE, for example 1, then 0.5, then 0.25.
			slower.addActionListener(e -> d_session.set(IAnimSession.TIME_SCALE, d_session.get(IAnimSession.TIME_SCALE) / 2));
			JButton faster = new JButton("+");
			faster.setToolTipText(Intl.intl("Faster"));
			faster.addActionListener(e -> d_session.set(IAnimSession.TIME_SCALE, d_session.get(IAnimSession.TIME_SCALE) * 2));
			buttons.add(slower);
			buttons.add(faster);
		}
		d_slider.addChangeListener(e -> {
			// Without this check, each sync would set TIME again to the slider's rounded position.
			if (d_syncing)
				return;
			double[] r = range();
			// For a range of [2, 12] and a slider at 250: 2 + 10 * 250 / 1000 = 4.5 s.
			setTime(r[0] + (r[1] - r[0]) * d_slider.getValue() / STEPS);
		});
		d_panel.add(buttons, BorderLayout.WEST);
		d_panel.add(d_slider, BorderLayout.CENTER);
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		right.add(d_time);
		if (extra != null)
			right.add(extra);
		d_panel.add(right, BorderLayout.EAST);
		sync();
	}

	private double[] range()
	{
		return d_session.get(IAnimSession.TIME_RANGE);
	}

	private void setTime(double t)
	{
		d_session.set(IAnimSession.TIME, t);
		// Both the start button and the slider come through here, so each time change is followed
		// by wakeUp.
		d_session.wakeUp();
	}

	private void togglePlay()
	{
		boolean playing = d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING;
		d_session.set(IAnimSession.STATE, playing ? IAnimSession.State.PAUSED : IAnimSession.State.PLAYING);
		d_session.wakeUp();
		// Syncing here relabels the play button at once, without waiting for a session event.
		sync();
	}

	@Override
	public Component getViewUI()
	{
		return d_panel;
	}

	@Override
	public void sync()
	{
		d_syncing = true;
		try
		{
			double[] r = range();
			double t = d_session.get(IAnimSession.TIME);
			double len = r[1] - r[0];
			// For a range of [0, 10] and t = 2.5, the slider is set to 250. An empty or reversed
			// range puts it at 0 and avoids dividing by zero.
			d_slider.setValue(len > 0 ? (int) Math.round((t - r[0]) / len * STEPS) : 0);
			d_time.setText(formatTime(t));
			boolean playing = d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING;
			// The button names what a click would do, so it reads Pause while playing.
			d_play.setText(playing ? Intl.intl("Pause") : Intl.intl("Play"));
		}
		finally
		{
			// Resetting in finally keeps user slider moves working even if a session read throws.
			d_syncing = false;
		}
	}
}
