package melvotra.gui;

/**
 * A part of an application that offers commands; Application.addEditor adds them to its own.
 */
public interface Editor
{
	public Command[] getCommands();
}
