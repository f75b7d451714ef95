package eltabex.mv.tools.popupmenu;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.IPyroTool;

/**
 * Adds a tool's own entries to its context menu.
 */
public interface IPopupMenuBuilder {
    /**
     * The tool whose menu is built is passed in, so one builder can serve several tools.
     */
    void buildMenu(IPyroTool tool, MenuBuilder menuBuilder);
}
