/*
 * Scalar field over a triangle mesh. Values live at vertices and are read by vertex id through
 * vertVals; a point's value comes from finding its triangle and interpolating the three corner
 * values with that triangle's precomputed interpolator. Private adapters wrap float and double
 * arrays into the same int-to-double lookup, and calcTriInfo builds the interpolator array for the
 * mesh. Fields compare and hash by id alone.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.function.IntToDoubleFunction;

import javax.vecmath.Point3d;

import melvotra.geometry.TriInterpolator3d;

public class ValueFld implements Serializable, IValueField<Double>
{
	static final long serialVersionUID=1L;
	
	public final int id;
	
	public final IntToDoubleFunction vertVals;
	
	public final ConnectedMesh mesh;
	
	public final TriInterpolator3d[] triInfo;
	
	/** [min,max] */
	public final double[] dataBounds;

	
	public ValueFld(final int id, final ConnectedMesh nodeMesh, final TriInterpolator3d[] triInfo, final float[] vertVals, final float[] dataBounds)
	{
		// Float bounds are widened into a new two-element array, and only the first two entries
		// are read.
		this(id,nodeMesh,triInfo,new FloatVals(vertVals),new double[] {dataBounds[0],dataBounds[1]});
	}
	
	public ValueFld(final int id, final ConnectedMesh nodeMesh, final TriInterpolator3d[] triInfo, final double[] vertVals, final double[] dataBounds)
	{	
		// The double bounds array is stored as given, not copied.
		this(id,nodeMesh,triInfo,new DoubleVals(vertVals),dataBounds);
	}
	
	public ValueFld(final int id, final ConnectedMesh nodeMesh, final TriInterpolator3d[] triInfo, final IntToDoubleFunction vertVals, final double[] dataBounds)
	{
		this.id=id;
		this.mesh=nodeMesh;
		this.triInfo=triInfo;
		this.vertVals=vertVals;
		this.dataBounds=dataBounds;
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		if(obj==this)
			return true;
		if(!(obj instanceof ValueFld))
			return false;

		// Two fields with the same id are equal even if their meshes or values differ.
		return id==((ValueFld)obj).id;
	}

	@Override
	public int hashCode()
	{
		return Integer.hashCode(id);
	}

	@Override
	public Double getValue(final TriPoint tp)
	{
		final ConnectedMesh.Tri tri=mesh.find(tp.p);
		
		// Points outside the mesh yield NaN rather than null, so callers test with Double.isNaN.
		if(tri==null)
			return Double.NaN;
		
		return getValue(tri,tp.p);
	}
	
	public double getValue(final ConnectedMesh.Tri tri, final Point3d p)
	{
		final double v1=vertVals.applyAsDouble(tri.verts[0].id);
		final double v2=vertVals.applyAsDouble(tri.verts[1].id);
		final double v3=vertVals.applyAsDouble(tri.verts[2].id);
		
		// Vertex ids index vertVals and tri.id indexes triInfo, so both must follow this mesh's
		// numbering.
		return triInfo[tri.id].interpolate(p, v1, v2, v3);
	}
	
	public static TriInterpolator3d[] calcTriInfo(final ConnectedMesh mesh)
	{
		final TriInterpolator3d[] tris=new TriInterpolator3d[mesh.tris.length];
		for (int m=0;m<mesh.tris.length;m++)
		{
			final ConnectedMesh.Tri t=mesh.tris[m];
			// Interpolators are stored by array position m, while lookups use tri.id, so this
			// relies on each triangle's id matching its position.
			tris[m]=new TriInterpolator3d(t.verts[0].p,t.verts[1].p,t.verts[2].p);
		}
		
		return tris;
	}
	
	private static class FloatVals implements Serializable,IntToDoubleFunction
	{
			public final float[] vals;
			
			public FloatVals(final float[] vals)
			{
				this.vals=vals;
			}
		
			@Override
			public double applyAsDouble(final int value)
			{
				// An id outside the array throws ArrayIndexOutOfBoundsException.
				return vals[value];
			}
	}

	private static class DoubleVals implements Serializable, IntToDoubleFunction
	{
		public final double[] vals;
		
		public DoubleVals(final double[] vals)
		{
			this.vals=vals;
		}
	
		@Override
		public double applyAsDouble(final int value)
		{
			return vals[value];
		}
}
	
}
