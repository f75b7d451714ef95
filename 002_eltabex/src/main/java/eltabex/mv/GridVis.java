package eltabex.mv;

/**
 * The parts of a mesh's display that the view filter shows or hides one by
 * one; the types are the keys of the display filter.
 */
public final class GridVis {
    /**
     * Neither this class nor its member types are ever instantiated; only their Class objects
     * serve as filter keys.
     */
    private GridVis() { }

    /** the mesh's cell divisions */
    public static final class Divisions { private Divisions() { } }

    /** the mesh's boundary faces */
    public static final class Boundary { private Boundary() { } }

    /** the mesh's outline edges */
    public static final class Outline { private Outline() { } }
}
