/*
 * Defines the application's keyboard shortcuts as shared Swing KeyStroke constants, each built by
 * ks from an extended modifier mask and a virtual key code. One key can serve several actions
 * under different masks: VK_S is Ctrl+S for SAVE, Alt+Shift+S for SHOW and Ctrl+Shift+S for
 * NEW_SECTION_BOX.
 */
package eltabex;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class Accelerators {
	/**
	 * Masks use the extended *_DOWN_MASK flags, which KeyStroke.getKeyStroke accepts, and each
	 * combined mask below is a plain bitwise OR of these flags.
	 */
	private final static int Ctrl = InputEvent.CTRL_DOWN_MASK;
	private final static int Shift = InputEvent.SHIFT_DOWN_MASK;
	private final static int Alt = InputEvent.ALT_DOWN_MASK;
	private final static int CtrlShift = Ctrl | Shift;
	private final static int AltShift = Alt | Shift;
	private final static int CtrlAlt = Ctrl | Alt;
	private final static int CtrlAltShirt = Ctrl | Alt | Shift;
	

	public final static KeyStroke 
		NEW = ks(Ctrl, KeyEvent.VK_N), 
		OPEN = ks(Ctrl, KeyEvent.VK_O), 
		SAVE = ks(Ctrl, KeyEvent.VK_S),
		COPY = ks(Ctrl, KeyEvent.VK_C),
		PASTE = ks(Ctrl, KeyEvent.VK_V),
		CUT = ks(Ctrl, KeyEvent.VK_X),
		HIDE = ks(AltShift, KeyEvent.VK_H),
		FILTER = ks(AltShift, KeyEvent.VK_F),
		SHOW_ALL = ks(AltShift, KeyEvent.VK_A),
		SHOW = ks(AltShift, KeyEvent.VK_S),
		UNDO = ks(Ctrl, KeyEvent.VK_Z),	
		REDO = ks(Ctrl, KeyEvent.VK_Y),
		RESET_VIEW = ks(Ctrl, KeyEvent.VK_R),
		RESET_SELECTED = ks(Ctrl, KeyEvent.VK_E),
		GARBAGE_COLLECTOR = ks(CtrlShift, KeyEvent.VK_G),	
		CRASH = ks(CtrlAlt, KeyEvent.VK_F6),
		NEW_VIEW = ks(CtrlShift, KeyEvent.VK_V),
		NEW_SECTION_BOX = ks(CtrlShift, KeyEvent.VK_S),
		RESET_SECTION_BOX = ks(CtrlShift, KeyEvent.VK_R),
		SAVE_VIEWPOINT = ks(CtrlShift, KeyEvent.VK_P),
		SHOW_VIEWPOINT = ks(CtrlShift, KeyEvent.VK_I),
		SHOW_SECTION_BOXES = ks(CtrlShift, KeyEvent.VK_D),
		ENABLE_SECTION_BOXES = ks(CtrlShift, KeyEvent.VK_E),		
		FIND = ks(Ctrl, KeyEvent.VK_F);
	
	/**
	 * View resets use Ctrl with the digit keys: 1 to 4 for front, back, left and right, and 5 and
	 * 6 for top and bottom.
	 */
	public final static KeyStroke 
		RESET_TOP = ks(Ctrl, KeyEvent.VK_5),
		RESET_BOTTOM = ks(Ctrl, KeyEvent.VK_6),
		RESET_FRONT = ks(Ctrl, KeyEvent.VK_1),
		RESET_BACK = ks(Ctrl, KeyEvent.VK_2),
		RESET_LEFT = ks(Ctrl, KeyEvent.VK_3),
		RESET_RIGHT = ks(Ctrl, KeyEvent.VK_4);
	
	
	/**
	 * Takes the modifiers first and swaps them into getKeyStroke's (keyCode, modifiers) order.
	 */
	private static KeyStroke ks(int modifiers, int c) {
		return KeyStroke.getKeyStroke(c, modifiers);
	}

	
}
