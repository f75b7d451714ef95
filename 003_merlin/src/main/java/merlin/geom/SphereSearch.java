/*
 * Holds a spherical search region as a centre and radius, and gives its axis-aligned bounding
 * cube.
 */
package merlin.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;

public class SphereSearch {
	private final Point3d d_location;
	private final double d_radius;
    
    public SphereSearch(Point3d loc, double radius){
        d_location = loc;
        d_radius = radius;
    }
    
    public AABox getBounds(){
        // Each half-side equals the radius. A centre (1,2,3) with radius 0.5 gives the box
        // (0.5,1.5,2.5) to (1.5,2.5,3.5).
        Vector3d adder = new Vector3d(d_radius,d_radius,d_radius);
        Point3d min = Util3D.sub(d_location,adder),
        		max = Util3D.add(d_location,adder);
        return new AABox(min, max);
    }

	public Point3d getLoc() {
		return d_location;
	}

	public double getRadius() {
		return d_radius;
	}
}
