package melvotra.gui;

/**
 * A view of the application's document, shown in a guiFrame. The application remembers the
 * active one.
 */
public interface View
{
	/** The document this view shows. */
	public Document getDocument();
}
