package melvotra.gui;

/**
 * Hears the choice of a recent file in an MRUMenu.
 */
public interface MRUListener
{
	/**
	 * @param index the place of the file in the menu
	 * @param name the file's path
	 * @return false when the file could not be used (e.g. it failed to open)
	 */
	public boolean itemSelected(int index, String name);
}
