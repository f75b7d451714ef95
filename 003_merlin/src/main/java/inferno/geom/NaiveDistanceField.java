/*
 * Gives, for a triangle point, the vector from that point to the nearest point on the goal edge's
 * base segment n1–n2, with nearness measured in the XY plane. The projection parameter is clamped
 * to [0,1] so the result lands on the segment. A segment whose XY length is nearly zero collapses
 * to its n2 end.
 */
package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class NaiveDistanceField implements Serializable, IValueField<Vector3d>
{
	private static final long serialVersionUID= 2533441525863686389L;
	
	private WingedEdge d_goal;
	
	public NaiveDistanceField(final WingedEdge goal)
	{
		assert goal != null;
		
		d_goal= goal;
	}
	
	@Override
	public Vector3d getValue(final TriPoint tp)
	{
		final double dx= d_goal.base.n2.p.x - d_goal.base.n1.p.x;
		final double dy= d_goal.base.n2.p.y - d_goal.base.n1.p.y;

		Point3d pNear;
		
		// A squared XY length below 1e-9 treats the segment as the single point n2.
		if (theUtil.eq0(dx * dx + dy * dy, 1e-9))
		{
			pNear= d_goal.base.n2.p;
		}
		else
		{

			double t= melvotra.geometry.Inter2D.nearestTOnLine(d_goal.base.n1.p.x, d_goal.base.n1.p.y, dx, dy, tp.p.x, tp.p.y);
			
			// cap to line segment on extreamities
			t= t < 0.0 ? 0.0
					: t > 1.0 ? 1.0
							: t;
			
			// t=0 gives n1 and t=1 gives n2, so a point beyond n2 that projects to t=1.3 is
			// clamped to 1 and pNear becomes n2.
			pNear= Util3D.linesegPoint(d_goal.base.n1.p, d_goal.base.n2.p, t);
		}

		// The vector runs from the query point to pNear and includes any z difference, even though
		// pNear was chosen using only x and y.
		return Util3D.vector(tp.p, pNear);
	}
}
