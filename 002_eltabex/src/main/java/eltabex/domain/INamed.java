package eltabex.domain;

/**
 * An object with a user-given name.
 */
public interface INamed {
	public String getName();

	public void setName(String name);
}
