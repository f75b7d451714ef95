package eltabex.mv.displays;

/**
 * The kinds of scene a display draws into: the normal model scene, and the
 * scene of the caps drawn where clipping planes cut solids.
 */
public enum RenderTarget {
    NORMAL,
    CLIP_CAPS
}
