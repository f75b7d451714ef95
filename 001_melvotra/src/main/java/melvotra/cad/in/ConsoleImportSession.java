/*
 * Prints a readable trace of import callbacks to standard output, one line per call, so an import
 * can be followed on the console. Each line is the calling method's name, read from the stack,
 * followed by its arguments. Lines are indented three spaces per open geometry or node. beginGeom
 * and beginNode push that indent, and endGeom and endNode pop it, so balanced calls keep the
 * nesting right. Every callback returns 0 or false.
 */
package melvotra.cad.in;

import java.util.Arrays;
import java.util.HashSet;

public class ConsoleImportSession implements IImportSession {

	/**
	 * Number of spaces printed before each trace line; push and pop change it by three, and a
	 * value below zero prints no indent.
	 */
	private int d_indent = 0;

	public ConsoleImportSession push() {
		d_indent += 3;
		return this;
	}

	public ConsoleImportSession pop() {
		d_indent -= 3;
		return this;
	}

	private HashSet<String> d_blocksVisited = new HashSet<>();

	private ConsoleImportSession trace(String... args) {
		for (int i = 0; i < d_indent; ++i) {
			System.out.print(" ");
		}

		// Element 0 is trace itself, so element 1 is the callback that called it; for example
		// endMaterial prints "endMaterial".
		StackTraceElement[] trace = new Throwable().getStackTrace();
		System.out.print(trace[1].getMethodName());
		// With arguments a line reads like "setCurrentMatl[id=4]"; with none, only the method name
		// is printed.
		String yarrgs = (0 < args.length) ? Arrays.toString(args) : "";
		System.out.println(yarrgs);
		return this;
	}

	@Override
	public void beginMaterial(int id, String name, boolean twoSided) {
		trace("id=" + id, "name=" + name, "twoSided=" + twoSided);
	}

	@Override
	public void endMaterial() {
		trace();
	}

	@Override
	public void setMatlChnlColor(int chnl, double r, double g, double b) {
		// Channel values are truncated to int and printed as hex padded to two characters, e.g.
		// 255.0 gives "ff" and 10.7 gives " a".
		trace("chnl=" + chnl, String.format("rgb=%2x,%2x,%2x", (int) r, (int) g, (int) b));
	}

	@Override
	public void setMatlChnlMap(int chnl, double blendFactor, int uTiling, int vTiling, String filename, String uvSet) {
		trace("chnl=" + chnl, "blendFactor=" + blendFactor, "uTiling=" + uTiling, "vTiling=" + vTiling, "filename=" + filename);
	}

	@Override
	public void setMatlChnlParams(int chnl, double... params) {
		trace("chnl=" + chnl, "num_params=" + params.length);
	}

	@Override
	public void pushModelTransform(double[] xform) {
		trace();
	}

	@Override
	public void popModelTransform() {
		trace();
	}

	@Override
	public long beginGeom() {
		// The line is printed before pushing, so beginGeom appears at the outer level and later
		// lines are indented three more spaces until endGeom.
		trace("beginGeom").push();
		return 0;
	}

	@Override
	public void endGeom() {
		pop();
	}

	@Override
	public long beginNode(String name, NodeProps props) {
		// NodeProps is printed through its string form after "solid=", and the indent is raised
		// until endNode.
		trace("type=" + name, "solid=" + props).push();
		return 0;
	}

	@Override
	public void endNode() {
		pop();
	}

	@Override
	public void endSession() {
		// Marks the end of a session with a separator line, printed without indent.
		System.out.println("*****");
	}

	public void setEntityInfo(String layer, String name) {
		trace("layer=" + layer, "name=" + name);
	}

	@Override
	public void setCurrentColor(int r, int g, int b, int a) {
		trace("r=" + r, "g=" + g, "b=" + b, "a=" + a);
	}

	@Override
	public void setCurrentMatl(int id) {
		trace("id=" + id);
	}

	@Override
	public void insertReference(long id) {
		trace("insertReference=" + id);
	}

	@Override
	public void polygonOut(final double[] flatverts, final double[] texuv, final double[] normal) {
		trace();
	}

	@Override
	public void polylineOut(final double[] flatverts) {
		trace();
	}

	@Override
	public void shellProc(int faceOrient, final double[] flatverts, final int[] faceList, final double[] uvs, final String[] uvSetNames,
			final int[] uvSets, final int normalMapping, final double[] flatNormals, final int[] normalFaceList, final int creaseMapping,
			final boolean[] creases, final int[] creaseFaceList,  int[] materials) {
		trace();
	}

	@Override
	public void meshProc(int faceOrient, int rows, int cols, final double[] flatverts, final boolean[] creases) {
		trace();
	}

	@Override
	public boolean circleProc(final double[] center, double radius, final double[] normal, final double[] extrusion) {
		trace();
		// Returns false, as every boolean callback in this class does.
		return false;
	}

	@Override
	public void metafileProc(final double[] origin, final double[] u, final double[] v) {
		trace();
	}

	@Override
	public boolean circularArcProc(final double[] center, double radius, final double[] normal, final double[] startVector, double sweepAngle, int arcType,
			final double[] extrusion) {
		trace();
		return false;
	}

	@Override
	public boolean circularArcProc(final double[] firstPoint, final double[] secondPoint, final double[] thirdpoint, int arcType,
			final double[] extrusion) {
		trace();
		return false;
	}

	@Override
	public boolean ellipticalArcProc(final double[] center, final double[] majorAxis, double majorRadius, final double[] minorAxis, double minorRadius,
			final double[] normal, double startAngle, double endAngle, final double[] endPointOverrides, int arcType, final double[] extrusion) {
		trace();
		return false;
	}

	@Override
	public boolean plineProc(double elevation, final double[] verts2d, final double[] bulges, final double[] widths, final int[] segTypes,
			double thickness, final double[] normal, boolean isClosed, final double[] planeXform, int segStart, int numSegs) {
		trace();
		return false;
	}

	@Override
	public boolean textProc(final double[] position, final double[] direction, final double[] upVector, final String msg, boolean raw, int style,
			final double[] extrusion) {
		trace();
		return false;
	}

}
