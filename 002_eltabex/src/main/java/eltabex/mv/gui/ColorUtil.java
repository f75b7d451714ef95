package eltabex.mv.gui;

import java.awt.Color;

import eltabex.Intl;

/**
 * Text forms of colours for menus and hover windows.
 */
public final class ColorUtil {
    private ColorUtil() { }

    /** @return the colour as "R, G, B" (with ", A" when not opaque), or "None" for null */
    public static String format(Color color) {
        if (color == null)
            return Intl.intl("None");
        String rgb = color.getRed() + ", " + color.getGreen() + ", " + color.getBlue();
        // e.g. opaque red gives "255, 0, 0"; red at alpha 128 gives "255, 0, 0, 128".
        return color.getAlpha() == 255 ? rgb : rgb + ", " + color.getAlpha();
    }
}
