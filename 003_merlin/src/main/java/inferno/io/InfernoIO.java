package inferno.io;

/**
 * InfernoOOS writes the version right after the stream header, and InfernoOIS reads it back there.
 */
public class InfernoIO {
    /* the first version of inferno */
    public static final int VER_ALPHA_01 = 0;

    /* the current version of inferno */
    public static final int VER_CURRENT = VER_ALPHA_01;
}
