package melvotra.cad.in;

import javax.vecmath.Vector3d;

import melvotra.cad.bim.BIMCoveringType;
import melvotra.cad.bim.BIMTransportType;
import melvotra.cad.bim.BIMType;
import melvotra.util.theUtil;

/**
 * Multi-state import stack
 */
public interface IImportSession {
    enum MatlChannel {
        AMBIENT,
        DIFFUSE,
        NORMAL,
        BUMP,
        SPECULAR,
        SHININESS,
        REFLECTION,
        REFRACTION,
        TRANSPARENCY,
        ILLUMINATION
    }

    enum MeshElementMapping {
        NONE,
        /**
         * With ALL_SAME a single value applies to the whole mesh.
         */
        ALL_SAME, // one element (ex. material id) for every point
        PER_FACE, // an element per face
        /**
         * With PER_INDEX the array runs parallel to the face list, one value per entry.
         */
        PER_INDEX // one element for every entry in the faceList
    }

    enum FaceOrient {
        CCW,
        CW
    }

    /**
     * Maps an "Ifc"-prefixed type name to a {@link BIMType} ordinal.
     * @param name type name
     * @return ordinal of the matching type, or of {@link BIMType#UNKNOWN}
     */
    default int findBIMType(String name) {
        // Only names with the "Ifc" prefix are looked up; anything else, including a null name, is
        // reported as UNKNOWN.
        if (theUtil.startsWithIgnoreCase(name, "Ifc")) {
            // Drops the three-character prefix, so "IfcDoor" is looked up as "Door"; the case of
            // the rest must match the constant exactly.
            String buffer = name.substring(3);
            try {
                return BIMType.valueOf(buffer.toString()).ordinal();
            } catch (IllegalArgumentException e) {
                return BIMType.UNKNOWN.ordinal();
            }
        } else {
            return BIMType.UNKNOWN.ordinal();
        }
    }

    /**
     * Maps a covering type name to its ordinal; the name must match a constant exactly, case
     * included.
     */
    default int findBIMCoveringType(String name) {
        try {
            return BIMCoveringType.valueOf(name).ordinal();
        } catch (Throwable t) {
            return BIMCoveringType.UNKNOWN.ordinal();
        }
    }

    /**
     * Same lookup as findBIMCoveringType, for transport types.
     */
    default int findBIMTransportType(String name) {
        try {
            return BIMTransportType.valueOf(name).ordinal();
        } catch (Throwable t) {
            return BIMTransportType.UNKNOWN.ordinal();
        }
    }
    /* material methods */

    void beginMaterial(int id, String name, boolean twoSided);
    void setMatlChnlColor(int chnl, double r, double g, double b);
    void setMatlChnlMap(int chnl, double blendFactor, int uTiling, int vTiling, String filename, String uvSet);
    void setMatlChnlParams(int chnl, double... params);
    void endMaterial();

    /* transformation methods */
    void pushModelTransform(double[] xform);

    void popModelTransform();

    /* hierarchy methods (nodes and geom) */
    long beginNode(String name, NodeProps props);
    void endNode();

    long beginGeom();
    void endGeom();

    void insertReference(long id);

    void endSession();

    /* entity rendering properties */
    void setCurrentColor(int r, int g, int b, int a);
    // assigns a material ID to use

    void setCurrentMatl(int id);

    /* geometry methods (nested runs)
     * ensure faceOrient is treated uniformly (see theGeometryFormats.compatibleFaceWinding(InFormat,NewFormat)
     */
    // assumes vertex order (winding) is provided in the expected orientation for the given engine
    void polygonOut(double[] flatverts, double[] texuv, double[] normal);

    void polylineOut(double[] flatverts);

    /**
     *
     * @param faceOrient one of the FaceOrient definitions
     * @param uvSetNames = null, use first set for coordinates
     */
    void shellProc(
            int faceOrient,

            double[] flatverts,
            int[] faceList,

            double[] uvs,
            String[] uvSetNames,
            int[] uvSets,

            int normalMapping,
            double[] flatNormals,
            int[] normalFaceList,

            int creaseMapping,
            boolean[] creases,
            int[] creaseFaceList,

            int[] materials
    );

    /**
     * rows * cols must equal the number of vertices in flatverts.
     */
    void meshProc(int faceOrient, int rows, int cols, double[] flatverts, boolean[] creases);

    /* higher-level geometry methods (nested runs) */
    boolean circleProc(double[] center, double radius, double[] normal, double[] extrusion);

    // ex. see Autocad and Inventor SVG
    boolean ellipticalArcProc(double[] center, double[] majorAxis, double majorRadius, double[] minorAxis, double minorRadius,
                              double[] normal, double startAngle, double endAngle, double[] endPointOverrides, int arcType, double[] extrusion);

    // ex ACAD WMF EMF
    void metafileProc(double[] origin, double[] u, double[] v);

    /**
     * Returns true when a local geometry wrapper was opened, which then needs a matching endGeom
     * call.
     */
    boolean circularArcProc(double[] center, double radius, double[] normal, double[] startVector, double sweepAngle, int arcType, double[] extrusion);
    /**
     * Three-point form of the arc; the return value has the same meaning as in the center form.
     */
    boolean circularArcProc(double[] firstPoint, double[] secondPoint, double[] thirdpoint, int arcType, double[] extrusion);

    boolean plineProc(double elevation,
                      double[] verts2d,
                      double[] bulges,
                      double[] widths,
                      int[] segTypes,
                      double thickness,
                      double[] normal,
                      boolean isClosed,
                      double[] planeXform,
                      int segStart,
                      int numSegs
                    );

    boolean textProc(double[] position, double[] direction, double[] upVector, String msg, boolean raw, int style,
                     double[] extrusion);

    // abstraction for node-creation properties
    class NodeProps implements Cloneable {
        /* ex. MicroStation or AutoCAD layer */
        public String layer = "";
        /* ex. MicroStation, AutoCAD, or SDXF entity name/type/mode */
        public String nodeType = "";

        /**
         * Defaults describe an empty node: no layer, not solid and UNKNOWN BIM types.
         */
        public boolean solid = false;

        /* enum-based */
        public int bimType = BIMType.UNKNOWN.ordinal();

        /**
         * NaN marks a door size that was never set, so 0 can stand as a real size.
         */
        public double doorWidth = Double.NaN;
        public double doorHeight = Double.NaN;
        /**
         * -1 means no door opening was given.
         */
        public long doorOpening = -1;
        // pre-normalized with doorWidth or doorHeight, which ever is the longest side
        public double doorDirX = 0, doorDirY = 0, doorDirZ = 0;

        // ex. slab
        public int coveringType = BIMCoveringType.UNKNOWN.ordinal();
        // ex. pipe
        public int transportType = BIMTransportType.UNKNOWN.ordinal();

        /**
         * The copy is shallow, which is enough here because the fields are primitives and
         * immutable strings.
         */
        @Override
        public NodeProps clone() {
            try {
                return (NodeProps) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen, since the class implements Cloneable.
                return null;
            }
        }

        public BIMType getBIMType() {
            return getType(BIMType.values(), bimType, BIMType.UNKNOWN);
        }

        public BIMCoveringType getBIMCoveringType() {
            return getType(BIMCoveringType.values(), coveringType, BIMCoveringType.UNKNOWN);
        }

        public BIMTransportType getBIMTransportType() {
            return getType(BIMTransportType.values(), transportType, BIMTransportType.UNKNOWN);
        }

        /**
         * The assert catches a stored ordinal that is out of range while assertions are enabled;
         * otherwise it falls back to defVal.
         */
        private static <T extends Enum> T getType(T[] values, int ix, T defVal) {
            assert ix >= 0 && ix < values.length;
            return ix >= 0 && ix < values.length ? values[ix] : defVal;
        }

        /**
         * Returns a new vector on each call, so changing it leaves the node's fields untouched.
         */
        public Vector3d getDoorDir() {
            return new Vector3d(doorDirX, doorDirY, doorDirZ);
        }
    }
}
