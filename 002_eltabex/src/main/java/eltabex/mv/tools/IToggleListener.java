package eltabex.mv.tools;

/**
 * Told when the user toggles a tool's mode (the toggle key while the tool is active).
 */
public interface IToggleListener {
    /**
     * The tool is passed in, so one listener can serve several tools.
     */
    void toolToggled(IPyroTool tool);
}
