package eltabex.gui;

/**
 * The menu builder of the tools' context menus. It is the library's
 * {@link melvotra.gui.MenuBuilder} under the name the EltaBex tools use.
 */
public class MenuBuilder extends melvotra.gui.MenuBuilder {
}
