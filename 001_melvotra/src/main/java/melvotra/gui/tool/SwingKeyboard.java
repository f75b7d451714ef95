package melvotra.gui.tool;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The keyboard of a view: which keys are held down, from its key events.
 */
public class SwingKeyboard extends KeyAdapter
{
	/**
	 * Key codes held down, in the order they were pressed.
	 */
	private final Set<Integer> d_pressed = new LinkedHashSet<>();

	@Override
	public void keyPressed(KeyEvent e)
	{
		// A held key repeats keyPressed; the set keeps it once.
		d_pressed.add(e.getKeyCode());
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		d_pressed.remove(e.getKeyCode());
	}

	public boolean isKeyPressed(int keyCode)
	{
		return d_pressed.contains(keyCode);
	}

	public Set<Integer> getPressedKeys()
	{
		// A read-only view that follows later presses and releases.
		return Collections.unmodifiableSet(d_pressed);
	}

	/** Forgets the held keys (e.g. when the view loses the focus and misses their release). */
	public void clearPressedKeys()
	{
		d_pressed.clear();
	}
}
