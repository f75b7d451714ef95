package eltabex.legacy_2006_2.melvotra.gui;

/**
 * The 2006.2 name of {@link melvotra.gui.guiField}.
 */
@Deprecated
public abstract class guiField extends melvotra.gui.guiField
{
   /**
    * Adds nothing to melvotra.gui.guiField except the 2006.2 class name.
    */
   private static final long serialVersionUID = 1L;
}
