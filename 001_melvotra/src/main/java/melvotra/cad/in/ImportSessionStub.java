package melvotra.cad.in;

/**
 * Stub/no-op implementation of the import session interface.
 */
public class ImportSessionStub implements IImportSession {
	
	/* material-related methods */
	public void beginMaterial(int id, String name, boolean twoSided) {}

	/**
	 * Every method here does nothing, so it can serve as a base class that overrides only the
	 * callbacks it needs.
	 */
	public void endMaterial() {}

	/**
	 * Set current material channel color to specified value
	 */
	public void setMatlChnlColor(int chnl, double r, double g, double b) {}

	/**
	 *
	 * @param blendFactor range 0 to 1.0, amount to blend into the corresponding channel's base color
	 * @param uTiling number of times the map should be tiled along the u-axis, 1 being do not tile, 0 being nothing
	 *                is displayed for this map property
	 * @param vTiling number of times the map should be tiled along the v-axis
	 */
	public void setMatlChnlMap(int chnl, double blendFactor, int uTiling, int vTiling, String filename, String uvSet) {}

	// used for specifying all channel parameters (reflectivity, IOR, specular scalars, shininess)
	public void setMatlChnlParams(int chnl, double... params) {}
	
	/* transformation methods */
	// arg: 4x4 transform
	public void pushModelTransform(double[] xform) {} 

	/**
	 * Does nothing; pushes and pops are not tracked, so an unbalanced pop is not detected here.
	 */
	public void popModelTransform() {} 

	/* hierarchy methods (nodes and geom) */
	public long beginNode(String name, NodeProps props) {
		// Returns 0 for every node, so ids from this stub cannot tell nodes apart.
		return 0;
	}

	/**
	 * Begin geometry section
	 * @return geometry ID if used (may be optional - SDXF does not support)
	 */
	public long beginGeom() {
		// Also 0, since no geometry ids are assigned.
		return 0;
	}
	public void endGeom() {}
	
	public void endNode() {}

	public void insertReference(long id) {}

	public void endSession() {}

	/**
	 * Not part of IImportSession; calls made through the interface never reach it.
	 */
	public void setEntityInfo(String layerName, String name) {}

	/* entity rendering properties */
	public void setCurrentColor(int r, int g, int b, int a) {}

	// assigns a material ID to use

	public void setCurrentMatl(int id) {}

	/* geometry methods (nested runs)
	 * ensure faceOrient is treated uniformly (see theGeometryFormats.compatibleFaceWinding(InFormat,NewFormat)
	 */

    // optional texture point and normal data for the first point in the list
	// assumes vertex order (winding) is provided in the expected orientation for the given engine
	public void polygonOut(double[] flatverts, double[] texuv, double[] normal) {}
	/**
	 * flatverts is a flat x,y,z list, so its length is three times the number of points.
	 */
	public void polylineOut(double[] flatverts) {}

	/*
	 *  winding orientation, first vertex index is offset, array of remaining indexes is the run of values/indices
	 *
	 * stored based on rhino3dm usage (a flat vtx-based list for both normals and UVs, so no explicit pair-based list
	 * management needed [group of 3, 18 per face w/ single UVs and normals])
	 */
	public void shellProc(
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
	) {}

	/*
	 * assumes a mesh with rows * cols matching number of vertices (#verts == r*c) u coord of a 2d range and
	 * v coord, which is reversed to map children vertices in face rows from right to left instead of left to right
	 *
	 * stored based on rhino3dm usage (a flat vtx-based list for both normals and UVs, so no explicit pair-based list
	 * management needed [group of 3, 18 per face w/ singled UVs and normals])
	 */
	public void meshProc(
		int faceOrient,
		int rows,
		int cols,
		double[] flatverts,
		boolean[] creases
	) {}

	/* higher-level geometry methods (nested runs) */

	/**
	 *
	 * @return true if a local geometry wrapper is created, should be closed by call demultiplexer with additional
	 *         geometry wrapper-level {@link IImportSession#endGeom()} call when len of any single dim of extrusion is
	 *         greater than epsilon norm "1E-10".
	 */
	public boolean circleProc(
		double[] center,
		double radius,
		double[] normal,
		double[] extrusion
	) {
		// Returns true although no wrapper is created, so a caller that follows the contract will
		// still issue a closing endGeom.
		return true;
	}

	/**
	 * @see IImportSession#circleProc(double[], double, double[], double[])
	 */
	// ex. see Autocad and Inventor SVG
	public boolean ellipticalArcProc(
		double[] center,
		double[] majorAxis,
		double majorRadius,
		double[] minorAxis,
		double minorRadius,

		double[] normal,

		double startAngle,
		double endAngle,
		double[] endPointOverrides,

		int arcType,
		double[] extrusion
	) {
		// Returns true like circleProc, so a caller will issue the matching endGeom.
		return true;
	}

	// ex ACAD WMF EMF
	public void metafileProc(
		double[] origin,
		double[] u,
		double[] v
	) {}

	/**
	 * @see IImportSession#circleProc(double[], double, double[], double[])
	 */
	public boolean circularArcProc(
		double[] center,
		double radius,
		double[] normal,
		double[] startVector,
		double sweepAngle,
		int arcType,
		double[] extrusion
	) {
		// Reports a wrapper for every arc, whatever the extrusion.
		return true;
	}

	public boolean circularArcProc(double[] firstPoint, double[] secondPoint, double[] thirdpoint, int arcType, double[] extrusion) {
		// Same return as the center-based form.
		return true;
	}

	public boolean plineProc(
		double elevation,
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
	) {
		// Returns true whatever segStart and numSegs are; nothing is checked or drawn.
		return true;
	}

	public boolean textProc(
		double[] position,
		double[] direction,
		double[] upVector,
		String msg,
		boolean raw,
		int style,
		double[] extrusion
	) {
		// Returns true whatever the message, including an empty or null one.
		return true;
	}
}
