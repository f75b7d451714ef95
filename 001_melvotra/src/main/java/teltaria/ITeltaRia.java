package teltaria;

/**
 * Instance created when the TeltaRia plugin is loaded.
 * This interface allows the client GUI application to have explicit control
 * of which version of the TeltaRia plugin is used.
 * All further communication with the TeltaRia plugin occurs via the API
 * interface.
 * This instance is used only to instantiate the IPyroDataStore instance
 * that will represent a loaded data-model.
 */
public interface ITeltaRia
{
    // Nothing to do here
}
