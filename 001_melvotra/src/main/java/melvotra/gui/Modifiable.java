package melvotra.gui;

/**
 * Something whose content can be edited and that remembers whether it was.
 */
public interface Modifiable
{
	public boolean isModified();

	public void setModified(boolean modified);
}
