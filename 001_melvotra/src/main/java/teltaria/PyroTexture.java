/*
 * Holds one texture's file name, UV-set name, raw bytes, blend and wrap modes and border colour in
 * final fields set once by the constructor.
 */
package teltaria;

import java.awt.Color;

public class PyroTexture
{
    public enum Mode {MODULATE, REPLACE, DECAL, BLEND}
    public enum Wrap {CLAMP, CLAMP_TO_EDGE, REPEAT}

    public final String filename;
    public final String uvset;
    public final byte[] data;
    public final Mode mode;
    public final Wrap wrap;
    public final Color borderColor;

    public PyroTexture(String filename, String uvset, Mode mode, Wrap wrap,
        Color borderColor, byte[] data)
    {
        this.filename = filename;
        this.uvset = uvset;
        // The byte array is kept as given, not copied, so later writes to the caller's array show
        // through here.
        this.data = data;
        this.mode = mode;
        this.wrap = wrap;
        this.borderColor = borderColor;
    }
}
