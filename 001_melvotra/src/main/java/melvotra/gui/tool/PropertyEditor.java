package melvotra.gui.tool;

/**
 * A tool with properties the user can edit (the tool manager's "Tool Properties" action).
 */
public interface PropertyEditor
{
	/**
	 * Called when the user asks to edit the tool's properties.
	 */
	public void editProperties();
}
