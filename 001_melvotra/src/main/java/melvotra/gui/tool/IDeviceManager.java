package melvotra.gui.tool;

/**
 * The input devices of a view.
 */
public interface IDeviceManager
{
	/**
	 * The keyboard whose held keys the view's tools can ask for.
	 */
	public SwingKeyboard getKeyboard();

	public SwingMouse getMouse();
}
