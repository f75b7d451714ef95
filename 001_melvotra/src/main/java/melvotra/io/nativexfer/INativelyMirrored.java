package melvotra.io.nativexfer;

import melvotra.util.Keyable;

/**
 * An object whose state is copied to its native peer: once marked dirty, the next flush writes it
 * with writeNativeData and marks it clean.
 */
public interface INativelyMirrored
    extends Keyable
{
    void writeNativeData( INativeStream writer );

    void markNativeDirty();

    void markNativeClean();

    void nativeConstructed( Class<?> clazz );

    Class<?> resolveNativeClass();
}
