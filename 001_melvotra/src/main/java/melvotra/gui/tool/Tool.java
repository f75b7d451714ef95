package melvotra.gui.tool;

/**
 * A tool of a view: while it is the current tool it receives the view's keyboard and mouse
 * events.
 */
public interface Tool extends IDeviceListener
{
	/** The tool becomes current. */
	public void activate();

	/** The tool stops being current. */
	public void deactivate();

	/** Drops the work in progress. */
	public void cancel();

	/** Redraws what the tool shows. */
	public void repaintSurface();

	/**
	 * Listeners are told when the tool finishes or is cancelled.
	 */
	public void addToolListener(IToolListener listener);

	public void removeToolListener(IToolListener listener);
}
