package melvotra.scene3d.picking;

/**
 * The kind of geometry a pick hit: a face, an edge or a vertex, alone or as part of a face or an
 * edge.
 */
public enum GeomType
{
    /**
     * The no-argument DefaultFilter takes GeomType.values(), so any value added here is accepted
     * by default.
     */
    FACE,
    EDGE,
    VERTEX,
    FACE_EDGE,
    FACE_VERTEX,
    EDGE_VERTEX
}
