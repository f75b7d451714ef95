package eltabex.gui.grid;

/**
 * Common ground of the mesh creators that give a mesh's cells explicitly (MeshmakerGridCreatorFDS):
 * the tolerance, in the model's length unit, within which two cell widths count as equal (a mesh
 * whose widths all agree within it is a regular mesh, see RegularGridCreator.isGridRegular).
 */
public abstract class MeshmakerGridCreator implements GridCreator {
    /** Cell widths closer than this (model length unit) are the same width. */
    public static final double TOL = 1e-6;
}
