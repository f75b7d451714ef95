/*
 * Makes tapping the control key on its own call the toggleModifier hook, while control used with
 * another typed key does not. keyTyped records whether control was held when a key was typed. A
 * control press clears that record. A control release calls toggleModifier only if nothing was
 * typed in between. Both key handlers pause repainting around their work, so the superclass
 * handling and the toggle show up as one redraw.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import merlin.mv.ModelView;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;

public class AMerlinTool extends CursorTool
{
	public AMerlinTool(ModelView mv) {
	    this(mv, null);
    }

	public AMerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
	    super(mv, func);
    }

	@Override
	public void keyPressed(KeyEvent e)
	{
		pauseRepaint();
		
		super.keyPressed(e);
		
		// A new control press starts a fresh tap, so any earlier chord must not block the next
		// toggle.
		if (e.getKeyCode() == KeyEvent.VK_CONTROL)
			t_modifierConsumed = false;
		
		resumeRepaint();
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		super.keyTyped(e);

		int mask = 0;
		// modKey is fixed to the control key, so the switch always picks CTRL_DOWN_MASK.
		int modKey = KeyEvent.VK_CONTROL;
		switch (modKey)
		{
			case KeyEvent.VK_SHIFT:
				mask = KeyEvent.SHIFT_DOWN_MASK;
				break;

			case KeyEvent.VK_CONTROL:
				mask = KeyEvent.CTRL_DOWN_MASK;
				break;

			case KeyEvent.VK_META:
				mask = KeyEvent.META_DOWN_MASK;
				break;

			case KeyEvent.VK_ALT:
				mask = KeyEvent.ALT_DOWN_MASK;
				break;
		}
		
		/*
		 *	See if modifier key has been consumed before... If it has any time a key is
		 *	pressed while the modifier is held down it won't be toggled.
		 */
		t_modifierConsumed |= (mask != 0) && testBit(e.getModifiersEx(), mask);
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		pauseRepaint();
		
		super.keyReleased(e);
		
		// The toggle fires only for a bare tap: press, then release, with no typed key while
		// control was down.
		if (e.getKeyCode() == KeyEvent.VK_CONTROL && !t_modifierConsumed)
			toggleModifier();

		resumeRepaint();
	}
	
	protected void toggleModifier() { }

	/**
	 * Set by keyTyped, cleared by a control press, and read on control release.
	 */
	private boolean t_modifierConsumed = false;
}
