/*
 * Direction field over a triangle mesh where each vertex points toward a precomputed sink vertex
 * named by vertSinks, scaled to unit length. A query point is located in its triangle, and the
 * three corner directions are blended with that triangle's interpolator and renormalized; points
 * outside the mesh give null. Unlike NodeValueToVectorFld, no neighbour search runs at query time.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.TriInterpolator3d;
import melvotra.geometry.Util3D;

public class VectorFld implements Serializable, IValueField<Vector3d>
{
	static final long serialVersionUID=1L;
	
	public final ConnectedMesh mesh;
	
	/** triangle interpolators */
	public final TriInterpolator3d[] triInterp;
	
	/** e.g. vec for vert i vertex position is new Vector3d(pos,mesh.verts[vertSinks[i]].p) */
	public final int[] vertSinks;
	
	public VectorFld(final ConnectedMesh mesh, final TriInterpolator3d[] triInfo, final int[] vertSinks)
	{
		this.mesh=mesh;
		this.triInterp=triInfo;
		this.vertSinks=vertSinks;
	}
	
	@Override
	public Vector3d getValue(final TriPoint tp)
	{
		final ConnectedMesh.Tri tri=mesh.find(tp.p);
		
		if(tri==null)
			return null;
		
		return getValue(tri,tp.p);
	}
	
	private Vector3d getMinDir(final ConnectedMesh.Vertex vert)
	{

		// vertSinks is indexed by vertex id and holds an index into mesh.verts; a vertex that is
		// its own sink gives a zero difference before normalizing.
		final int adjId=vertSinks[vert.id];
		
		final ConnectedMesh.Vertex sinkVert=mesh.verts[adjId];
		
		final Vector3d v=Util3D.vector(vert.p, sinkVert.p);
		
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
		
		// The triangle's parameters are computed once and reused for x, y and z, and the blend is
		// renormalized because averaging unit vectors shortens them.
		final TriInterpolator3d interp=triInterp[tri.id];
		
		final double[] params=interp.getParams(p);
		final Vector3d result=new Vector3d(
				interp.interpolate(params,vvals[0].x,vvals[1].x,vvals[2].x),
				interp.interpolate(params,vvals[0].y, vvals[1].y, vvals[2].y),
				interp.interpolate(params,vvals[0].z, vvals[1].z, vvals[2].z) );
		
		Util3D.safeNormalize(result,0.0);
		return result;
		
	}
	
}
