/*
 * Turns a scalar vertex field into a unit direction field. At each mesh vertex the direction
 * points to the neighbouring vertex that wins the less test against the others. Inside a triangle,
 * the three corner directions are blended with the triangle's interpolator and renormalized. A
 * lookup from a TriPoint finds the containing triangle through the field's mesh and returns null
 * outside it. The less predicate sets the ordering, so passing a greater-than test makes the field
 * seek maxima.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.TriInterpolator3d;
import melvotra.geometry.Util3D;
import melvotra.util.BiDoublePredicate;

public class NodeValueToVectorFld implements Serializable, IValueField<Vector3d>
{
	static final long serialVersionUID=1L;
	
	public final ValueFld values;
	
	public final BiDoublePredicate less;
	
	public NodeValueToVectorFld(final ValueFld values, final BiDoublePredicate less)
	{
		this.values=values;
		this.less=less;
	}
	
	@Override
	public Vector3d getValue(final TriPoint tp)
	{
		final ConnectedMesh.Tri tri=values.mesh.find(tp.p);
		
		if(tri==null)
			return null;
		
		return getValue(tri,tp.p);
	}
	
	private Vector3d getMinDir(final ConnectedMesh.Vertex vert)
	{
		double minVal=values.vertVals.applyAsDouble(vert.id);
		ConnectedMesh.Vertex minVert=vert;
		
		for (ConnectedMesh.Tri tri: vert.tris)
		{
			int m=0;
			// Finds vert's slot in this triangle; if vert is not among the three corners, the
			// triangle is skipped.
			while(m<3 && (tri.verts[m] != vert))
				m++;
			if(m==3)
				continue;
			
			// The next and previous corners are vert's two neighbours here, so across all
			// triangles around vert each edge neighbour is checked, some of them twice.
			final ConnectedMesh.Vertex nvert=tri.verts[Util.PLUS1MOD3[m]];
			final ConnectedMesh.Vertex pvert=tri.verts[Util.MINUS1MOD3[m]];
			
			final double vn=values.vertVals.applyAsDouble(nvert.id);
			final double vp=values.vertVals.applyAsDouble(pvert.id);

			// Because minVal starts at vert's own value, a neighbour replaces vert only when less
			// ranks it ahead of the best so far.
			if(less.test(vn,minVal))
			{
				minVal=vn;
				minVert=nvert;
			}
			if(less.test(vp,minVal))
			{
				minVal=vp;
				minVert=pvert;
			}

		}
		
		//flat
		if(minVert==vert)
			return GeomConstants.VEC3D_ZERO;

		// This is reached only when some neighbour won, and the step toward it is scaled to unit
		// length.
		final Vector3d v=Util3D.vector(vert.p, minVert.p);
		
		Util3D.safeNormalize(v,0.0);
		return v;
	}
	
	
	
	public Vector3d getValue(final ConnectedMesh.Tri tri, final Point3d p)
	{
		// get per vertex values
		
		final Vector3d[] vvals=new Vector3d[3];
		for (int m=0;m<3;m++)
		{
			final ConnectedMesh.Vertex v=tri.verts[m];
			vvals[m]=getMinDir(v);
		}
		
		// triInfo is indexed by tri.id, so it must have been built for this same mesh.
		final TriInterpolator3d interp=values.triInfo[tri.id];
		
		final double[] params=interp.getParams(p);
		final Vector3d result=new Vector3d(
				interp.interpolate(params,vvals[0].x,vvals[1].x,vvals[2].x),
				interp.interpolate(params,vvals[0].y, vvals[1].y, vvals[2].y),
				interp.interpolate(params,vvals[0].z, vvals[1].z, vvals[2].z) );
		
		// Blending unit vectors shortens them, or cancels them when corner directions oppose, so
		// the result is renormalized.
		Util3D.safeNormalize(result,0.0);
		return result;
		
	}
	
}
