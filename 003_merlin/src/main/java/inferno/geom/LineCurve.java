/*
 * Represents an unbounded straight line p + dir·t as a parametric 3D curve. Points come from the
 * base point and direction, the tangent is always a copy of dir, and the length is infinite. Plane
 * intersection yields a single parameter, transform maps the point and direction through the same
 * matrix, and reverse negates the direction while keeping the base point. Projection to a plane
 * and 2D transforms throw UnsupportedOperationException.
 */
package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;

/**
 * Infinite line as an IParametric3D.
 * p + dir t
 * Does not support all IParametric3D.
 */
public class LineCurve implements IParametric3D, Serializable
{
	static final long serialVersionUID = 1L;

	public final Point3d p;

	public final Vector3d dir;
	
	public LineCurve(final Point3d p, final Vector3d dir)
	{
		// p and dir are the caller's objects, stored without copying, so changing them later
		// changes this line and its hash code.
		this.p= p;
		this.dir= dir;
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		// Equality compares the base point and the direction exactly, so the same geometric line
		// with another base point or a scaled direction is not equal.
		return obj == this || (obj instanceof LineCurve && ((LineCurve)obj).p.equals(this.p) && ((LineCurve)obj).dir.equals(this.dir));
	}
	
	@Override
	public int hashCode()
	{
		return 31 * this.p.hashCode() + this.dir.hashCode();
	}

	@Override
	public Point3d get(final double t)
	{
		return Util3D.linePoint(p, dir, t);
	}

	@Override
	public Vector3d getTangent(final double t)
	{
		// dir is not normalized, so the tangent's length is the speed of the parameter t.
		return new Vector3d(this.dir);
	}

	@Override
	public double length()
	{
		return Double.POSITIVE_INFINITY;
	}

	public double getClosestT(final Point3d point)
	{
		return Inter3D.nearestTOnLine(this.p, this.dir, point);
	}

	public double [] getIsects(final melvotra.geometry.Plane3d plane, final double tol)
	{
		double t= Inter3D.linePlaneIntersectionT(p, dir, plane, tol);
		return new double [] { t };
	}

	@Override
	public IParametric2D projectToPlane(final melvotra.geometry.Plane3d pln, final Matrix4d wlXform)
	{
		throw new java.lang.UnsupportedOperationException();
	}


	public IParametric3D transform(final Matrix4d xform)
	{
		final Point3d p2= Util3D.xform(xform, this.p);
		final Vector3d v2= Util3D.xform(xform, this.dir);
		
		return new LineCurve(p2, v2);
	}

	public IParametric2D transform2D(final Matrix4d xform)
	{
		throw new java.lang.UnsupportedOperationException();
	}

	
	public IParametric3D reverse()
	{
		// Because p is kept, get(t) on the reversed line equals get(-t) on this one, since p +
		// (-dir)t = p + dir(-t).
		return new LineCurve(this.p, Util3D.negate(dir));
	}

	@Override
	public boolean isLinear()
	{
		return true;
	}
}
