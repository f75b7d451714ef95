package melvotra.gui;

/**
 * The data an application edits (its model). The application creates it in createDocument().
 */
public interface Document
{
	/** True when the document holds changes not yet saved. */
	public boolean isModified();
}
