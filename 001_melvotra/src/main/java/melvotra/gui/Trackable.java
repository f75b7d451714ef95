package melvotra.gui;

/**
 * Something whose use can be tracked under a name (e.g. an action of the user).
 */
public interface Trackable
{
}
