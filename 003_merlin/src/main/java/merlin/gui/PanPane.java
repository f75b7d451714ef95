package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The PanPane is a PAN-able (or scroll-able) window. Arrow buttons are provided
 * to click-n-scroll the panned pane. These arrow buttons are only enabled when
 * there is additional scrolling possible.
 */
public class PanPane extends JPanel
{
	/** SCROLL_DT */
	public static final int SCROLL_DT = 1;
	/**
	 * Both scroll bars are hidden, so only the arrow buttons or scroll() move the view.
	 */
	private final JScrollPane d_scrollPane;
	private final ArrowButton d_west;
	private final ArrowButton d_east;
	

	/** ScrollDir */
	public enum ScrollDir
	{
		/** d_left */
		LEFT,
		/** d_right */
		RIGHT,
		/** d_top */
		TOP,
		/** d_bottom */
		BOTTOM
	}

	/** Set to internal scroll pause time in ms. */
	private int d_scrollDt = SCROLL_DT;

	/** d_compListener */
	private ComponentAdapter d_compListener;

	/** Construct a new PanPane */
	public PanPane()
	{
		this(null);
	}

	/** Construct a new PanPane */
	public PanPane(final Component c)
	{
		setLayout(new BorderLayout());
		setBorder(null);

		d_scrollPane = new JScrollPane(c, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		d_scrollPane.setBorder(null);

		final JScrollBar horizontal = d_scrollPane.getHorizontalScrollBar();
		// The action command names the scroll bar's action map entry, so the button steps the bar
		// by one unit.
		d_west = createArrowButton(horizontal, BasicArrowButton.WEST, "negativeUnitIncrement");
		add(d_west, BorderLayout.WEST);
		d_east = createArrowButton(horizontal, BasicArrowButton.EAST, "positiveUnitIncrement");
		add(d_east, BorderLayout.EAST);
		add(d_scrollPane);

		d_compListener = new ComponentAdapter()
		{
			/** componentResized */
			@Override
			public void componentResized(final ComponentEvent e)
			{
				updateBtnVis();
			}
		};

		// Resizing the pane or the view, or moving the viewport, can change which arrows are
		// usable, so all three events refresh them.
		d_scrollPane.addComponentListener(d_compListener);
		d_scrollPane.getViewport().addChangeListener((e) ->
		{
			// This is deferred so the scroll bar value is read after the viewport change has been
			// applied.
			SwingUtilities.invokeLater(() ->
			{
				updateBtnVis();
			});
		});

		if (c != null)
		{
			c.addComponentListener(d_compListener);
		}

		updateBtnVis();
	}

	/** Get scroll pane */
	public JScrollPane getScrollPane()
	{
		return d_scrollPane;
	}

	/** Creates the appropriate arrow button also adds the listeners */
	private ArrowButton createArrowButton(final JScrollBar bar, final int dir, final String actionCommand)
	{
		final ArrowButton btn = new ArrowButton(dir);
		btn.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		final ActionMapAction action = new ActionMapAction("", bar, actionCommand);
		btn.setAction(action);
		btn.addMouseListener(new MouseAdapter()
		{
			private Timer timer;

			/** mousePressed */
			@Override
			public void mousePressed(final MouseEvent e)
			{
				if (e.getButton() != MouseEvent.BUTTON1)
				{
					return;
				}
				// Holding the left button repeats the step every d_scrollDt ms until release; the
				// delay is read when the press happens.
				timer = new Timer(d_scrollDt, (evt) ->
				{
					action.actionPerformed(new ActionEvent(bar, ActionEvent.ACTION_PERFORMED, actionCommand, e.getWhen(), e.getModifiers()));
				});
				timer.start();
			}

			/** mouseReleased */
			@Override
			public void mouseReleased(final MouseEvent e)
			{
				// A release with no running timer, such as after a press with another button, is
				// ignored.
				if (e.getButton() != MouseEvent.BUTTON1 || timer == null)
				{
					return;
				}
				timer.stop();
				timer = null;
			}
		});
		return btn;
	}

	/**
	 * <p>
	 * Scroll in the specified ScrollDir
	 * </p>
	 *
	 * @param dir {@link ScrollDir Scrolling direction}.
	 */
	public void scroll(final ScrollDir dir)
	{
		final JScrollBar bar;
		final int value;
		switch (dir)
		{
			case LEFT:
				bar = getScrollPane().getHorizontalScrollBar();
				value = 0;
				break;

			case RIGHT:
				bar = getScrollPane().getHorizontalScrollBar();
				// The end position is the maximum minus the visible amount, for example 500 - 200
				// = 300.
				value = bar.getMaximum() - bar.getVisibleAmount();
				break;

			case TOP:
				bar = getScrollPane().getVerticalScrollBar();
				value = 0;
				break;

			default:
				bar = getScrollPane().getVerticalScrollBar();
				value = bar.getMaximum() - bar.getVisibleAmount();
				break;
		}
		// The value is set later on the event thread so it applies after any pending layout.
		SwingUtilities.invokeLater(() -> bar.setValue(value));
	}

	/**
	 * <p>
	 * Set the delay in ms will pause while scrolling (if you hold the left mouse
	 * button down over the scroll buttons.
	 * </p>
	 *
	 * @param dt Scroll pause in ms.
	 */
	public void setScrollDt(final int dt)
	{
		d_scrollDt = dt;
	}

	/** Return the internal scroll pause delay in ms. */
	public int getScrollDt()
	{
		return d_scrollDt;
	}

	/** Change the panned component */
	public void setViewportView(final Component c)
	{
		// The listener is moved from the old view to the new one so that only the shown view
		// triggers updates.
		if (getViewportView() != null)
		{
			getViewportView().removeComponentListener(d_compListener);
		}
		d_scrollPane.setViewportView(c);
		if (c != null)
		{
			c.addComponentListener(d_compListener);
		}

		updateBtnVis();
	}

	/** Return the viewport object */
	public Component getViewportView()
	{
		return d_scrollPane.getViewport().getView();
	}

	/** Update the enabled status of the arrow buttons. */
	protected void updateBtnVis()
	{
		final Component comp = d_scrollPane.getViewport().getView();
		boolean vis = false;
		if (comp != null)
		{
			final Dimension d = comp.getPreferredSize();
			// Arrows can be active only when the view's preferred width is larger than the pane.
			vis = d.width > d_scrollPane.getSize().width;
		}

		final JScrollBar sb = d_scrollPane.getHorizontalScrollBar();
		final int pos = sb.getValue();
		final boolean wvis = vis && pos > 0;
		// The east arrow is active until the value reaches maximum minus visible amount.
		final boolean evis = vis && pos < sb.getMaximum() - sb.getVisibleAmount();

		d_west.setDrawEnabled(wvis);
		d_east.setDrawEnabled(evis);
	}

	/** ArrowButton */
	private static class ArrowButton extends BasicArrowButton
	{
		private boolean d_drawEnabled;

		/** Construct a new ArrowButton */
		public ArrowButton(final int dir)
		{
			super(dir);
			d_drawEnabled = true;
		}

		/** Set the draw status, enabled/disabled. */
		public void setDrawEnabled(final boolean enabled)
		{
			d_drawEnabled = enabled;
			repaint();
		}

		/** Paint */
		@Override
		public void paint(final Graphics g)
		{
			// A disabled arrow is painted as plain background, but the button still takes clicks.
			if (!d_drawEnabled)
			{
				final int w = getSize().width;
				final int h = getSize().height;
				g.setColor(getBackground());
				g.fillRect(0, 0, w, h);
				return;
			}
			super.paint(g);
		}
	}
}
