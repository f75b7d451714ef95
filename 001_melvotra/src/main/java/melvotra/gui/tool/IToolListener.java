package melvotra.gui.tool;

/**
 * Hears the end of a tool's work.
 */
public interface IToolListener
{
	/** The tool finished (or was cancelled). */
	public void toolEnded(Tool tool, boolean cancelled);
}
