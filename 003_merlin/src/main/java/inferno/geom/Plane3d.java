/*
 * Stores a plane as the coefficients of x*X + y*Y + z*Z + w = 0 and builds it either from three
 * points or from a normal and a point, with w chosen so that point satisfies the equation. dot
 * evaluates the equation at a point, distance divides its absolute value by the normal's length,
 * and project subtracts the normal scaled by dot. Planes are compared by their largest absolute
 * coefficient difference.
 */
package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Plane x*X + y*Y + z*Z + w = 0.
 */
public class Plane3d implements Serializable 
{
	static final long serialVersionUID = 1L;
	
	public double x, y, z,	w;

	public Plane3d() {}
	
	public Plane3d( final double _x, final double _y, final double _z, final double _w) {
		x = _x;
		y = _y;
		z = _z;
		w = _w;
	}


	public Plane3d( final Vector3d normal, final Point3d pointOnPlane) {
		set( normal, pointOnPlane);
	}

	public Plane3d( final Point3d a, final Point3d b, final Point3d c) {
		set( a, b, c);
	}

	public void set( final Point3d a, final Point3d b, final Point3d c)
	{
		final Vector3d edge1= new Vector3d();
		edge1.sub( b, a);

		final Vector3d edge2= new Vector3d();
		edge2.sub( c, a);

		final Vector3d normal= new Vector3d();
		// Crossing b-a with c-a gives a normal by the right-hand rule for the order a, b, c.
		// Collinear points give a zero cross product, and normalizing it gives NaN coefficients.
		normal.cross( edge1, edge2);
		
		normal.normalize();

		x= normal.x;
		y= normal.y;
		z= normal.z;
		w= calcD( normal, a);
	}

	/**
	 * The normal is used as given, not normalized, so dot and project measure true distance only
	 * for a unit normal.
	 */
	public void set( final Vector3d normal, final Point3d pointOnPlane) {
		x = normal.x;
		y = normal.y;
		z = normal.z;
		w = calcD( normal, pointOnPlane);
	}

	public Vector3d getNormal()
	{
		return new Vector3d( x, y, z);
	}

	public static double calcD( final Vector3d normal, final Point3d pointOnPlane)
	{
		// For example, normal (0,0,1) through (5,5,2) gives w = -2, which is the plane Z = 2.
		return -normal.x * pointOnPlane.x -normal.y * pointOnPlane.y -normal.z * pointOnPlane.z;
	}

	/** 
	 * Calculates the distance between this plane and a point
	 * @return the distance
	 */
	public double distance( final Point3d p)
	{
		final double m= Math.abs( x * p.x + y * p.y + z * p.z + w);
		// Dividing by the normal's length keeps this correct for non-unit normals, unlike project.
		final double n= Math.sqrt( x * x + y * y + z * z);
		return m / n;
	}

	public Point3d project( Point3d p)
	{
		final Point3d result= new Point3d();
		project( result, p);
		return result;
	}
	
	/**
	 * This is correct only for a unit normal. With normal (0,0,1), w = -2 and p = (1,1,5), dot is
	 * 3 and the result is (1,1,2).
	 */
	public void project( final Point3d result, final Point3d p)
	{
		final double dot= dot( p);
		result.set( p.x - x * dot, p.y - y * dot, p.z - z * dot);
	}

	/**
	 * Calculates the dot product of the plane and a point
	 * @returns xX+yY+zZ+W
	 */
	public double dot( Point3d p)
	{
		return x * p.x + y * p.y + z * p.z + w;
	}

	public String toString() {
		return "(" +x +", " +y +", " +z +", " +w +")";
	}

	/**
	 * Raw coefficients are compared, so the same plane with a scaled or flipped normal counts as
	 * far apart.
	 */
	public double distanceLInf( final Plane3d p)
	{
		double max= Math.abs( this.x - p.x);
		max= Math.max( max, Math.abs( this.y - p.y));
		max= Math.max( max, Math.abs( this.z - p.z));
		max= Math.max( max, Math.abs( this.w - p.w));
		return max;
	}
	
	public boolean epsilonEquals( final Plane3d p, final double epsilon)
	{
		return distanceLInf( p) <= epsilon;
	}
}
