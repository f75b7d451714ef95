package melvotra.gui;

import java.awt.Graphics;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/**
 * A check box with a third, mixed state (shown with a bar), for a choice that differs among the
 * objects being edited. States: 0 off, 1 on, 2 mixed. A click on a mixed box turns it on.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable
{
	private static final long serialVersionUID = 1L;

	public static final int OFF = 0, ON = 1, MIXED = 2;

	private boolean d_mixed = false;
	private boolean d_modified = false;

	public guiMultiStateCheckBox(String text)
	{
		this(text, false);
	}

	public guiMultiStateCheckBox(String text, boolean selected)
	{
		super(text, selected);
		// Any select or deselect, by code too, ends the mixed state, so setSelected alone gives a
		// plain two-state value.
		addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED)
				d_mixed = false;
		});
		// Only action events (a click) mark the box modified; setState leaves the flag alone.
		addActionListener(e -> {
			d_mixed = false;
			d_modified = true;
			repaint();
		});
	}

	/** Mode 0: a plain two-state box; any other: three states (the mixed state allowed). */
	public void setMode(int mode)
	{
		// The mixed state shows as off in mode 0; any other mode changes nothing here.
		if (mode == 0 && d_mixed)
			setState(OFF);
	}

	public void setMixed()
	{
		setState(MIXED);
	}

	public boolean isMixed()
	{
		return d_mixed;
	}

	public int getState()
	{
		return d_mixed ? MIXED : isSelected() ? ON : OFF;
	}

	public void setState(int state)
	{
		if (state == MIXED)
		{
			// setSelected must come before d_mixed is set: its item event clears d_mixed.
			setSelected(false);
			d_mixed = true;
		}
		else
		{
			d_mixed = false;
			setSelected(state == ON);
		}
		repaint();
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

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (!d_mixed)
			return;
		// a bar across the box marks the mixed state
		javax.swing.Icon icon = javax.swing.UIManager.getIcon("CheckBox.icon");
		// 13 pixels is assumed when the look and feel gives no check box icon.
		int size = icon != null ? icon.getIconHeight() : 13;
		// In a right-to-left layout the box sits at the right edge.
		int x = getInsets().left + (getComponentOrientation().isLeftToRight() ? 0 : getWidth() - size);
		int y = (getHeight() - size) / 2;
		g.setColor(isEnabled() ? getForeground() : java.awt.Color.GRAY);
		// The bar is half the box wide, 2 pixels high and centred; for size 13 it starts 3 pixels
		// in, is 6 wide and starts at y + 5.
		g.fillRect(x + size / 4, y + size / 2 - 1, size / 2, 2);
	}
}
