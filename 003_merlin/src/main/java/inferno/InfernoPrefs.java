/*
 * Holds four shared typed preference keys with defaults: a long keyed "sid" defaulting to 10000,
 * and three booleans defaulting to true.
 */
package inferno;

import melvotra.util.TypedProp;

public class InfernoPrefs {
    public static final TypedProp<Long> SID_OVERRIDE = new TypedProp<Long>("sid", 10000L);
    public static final TypedProp<Boolean> INCLUDE_POUT = new TypedProp<Boolean>("pout", true);
    public static final TypedProp<Boolean> INCLUDE_TOUT = new TypedProp<Boolean>("tout", true);
    public static final TypedProp<Boolean> INCLUDE_SNAPSHOT = new TypedProp<Boolean>("snapshotout", true);
}
