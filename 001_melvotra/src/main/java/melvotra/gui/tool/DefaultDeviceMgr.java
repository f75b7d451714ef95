package melvotra.gui.tool;

/**
 * The devices of a Swing view: its keyboard and mouse.
 */
public class DefaultDeviceMgr implements IDeviceManager
{
	private final SwingKeyboard d_keyboard;
	private final SwingMouse d_mouse;

	public DefaultDeviceMgr(SwingKeyboard keyboard, SwingMouse mouse)
	{
		// The keyboard and mouse given are returned as they are.
		d_keyboard = keyboard;
		d_mouse = mouse;
	}

	@Override
	public SwingKeyboard getKeyboard()
	{
		return d_keyboard;
	}

	@Override
	public SwingMouse getMouse()
	{
		return d_mouse;
	}
}
