package eltabex.domain;

/**
 * A model object with a user-given name.
 */
public interface INamed extends IPyroObject {
	/**
	 * The name the user gave; setName replaces it.
	 */
	public String getName();

	public void setName(String name);
}
