/*
 * Loads two native libraries when the class initializes and wraps the native pathfinder in static
 * calls that create a new instance for each native invocation. createMesh hands over the flat mesh
 * arrays and sets a static flag that GeodesicPlanner reads. findPath splits the two points into
 * coordinates and returns the native point array unchanged.
 */
package inferno.sim.steering.geodesics;

import javax.vecmath.Point3d;

public class GeodesicsJNI {
	
	static{
		System.loadLibrary("FreeImage");
		System.loadLibrary("Pathfinder_jni");
	}

	/**
	 * Set only after setMesh returns; nothing shown clears it.
	 */
	private static boolean meshCreated;
	
	public static void createMesh(double[] points, int[] faces, int[] forcedBoundaryEdges) {
		new GeodesicsJNI().setMesh(points, faces, forcedBoundaryEdges);
		meshCreated = true;
	}
	
	private native void setMesh(double[] points, int[] faces, int[] forcedBoundaryEdges);
	
	private native Point3d[] findPath(double startX, double startY, double startZ, int startTriId, double targetX, double targetY, double targetZ, int targetTriId);
		
	private native double[] findPathDouble(double startX, double startY, double startZ, int startTriId, double targetX, double targetY, double targetZ, int targetTriId);
	
	public static Point3d[] findPath(Point3d start, int startTriId, Point3d target, int targetTriId) {
		return new GeodesicsJNI().findPath(start.x, start.y, start.z, startTriId, target.x, target.y, target.z, targetTriId);
	}
	
	/**
	 * Unpacks x, y, z triples into points, so six doubles give two points. The length check runs
	 * only when assertions are enabled.
	 */
	private static Point3d[] convert(double pathDouble[]) {
		assert pathDouble.length %3 == 0;
		Point3d[] ret = new Point3d[pathDouble.length/3];
		for (int i=0; i < ret.length; ++i) {
			ret[i] = new Point3d(pathDouble[3*i], pathDouble[3*i+1], pathDouble[3*i+2]);
		}
		return ret;
	}
	
	public static boolean isMeshCreated() {
		return meshCreated;
	}
}
