/*
 * Computes planar texture coordinates by projecting each vertex onto a tangent/bitangent pair that
 * lies perpendicular to a normal, measured from a fixed texture origin and divided by the texture
 * width and height from the surface's TextureInfo. The polygon overload of generate takes the
 * face's own normal, while the mesh overload averages its triangle normals first. Both share
 * generateLocalVecs and generateTexUV and append results to the caller's list in vertex order.
 * fromLegacy turns the stored origin into a PlanarCoordMapper from the newer code.
 */
package eltabex.legacy_2012_1.geom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.melvotra.geometry.GeomConstants;
import eltabex.legacy_2012_1.melvotra.geometry.Util3D;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IFace;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.melvotra.geometry.objs.Mesh;
import eltabex.legacy_2012_1.melvotra.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.melvotra.scene3d.geom.ITexCoordGenerator;

import melvotra.geometry.objs.elem.IElemSource;
import melvotra.scene3d.geom.PlanarCoordMapper;

/**
 * Assigns texture coordinates based on object space of the model.
 */
public class TexCoordGenerator implements ITexCoordGenerator, Serializable {
	static final long serialVersionUID = 1;
	
	private final Point3d	d_texOrigin;
	
	public TexCoordGenerator(IGeom geom, TexOrigin origin) {
		// A null origin falls back to GeomConstants.PNT3D_ORIGIN; otherwise the origin's world
		// position for this geometry is read in Geometry.LU units.
		this(origin!=null ? origin.getWorld(geom).getValue(Geometry.LU) : GeomConstants.PNT3D_ORIGIN);
	}
	
	public TexCoordGenerator(Point3d texOrigin) {
		d_texOrigin = texOrigin;
	}
	
	@Override
	public IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 dict) {
		// Builds the newer mapper from the same origin, so only d_texOrigin carries over.
		PlanarCoordMapper mapper = eltabex.geom.TexCoordGenerator.newGenerator(d_texOrigin);
		// Reuse the shared default mapper when the result is equal to it.
		return mapper.equals(eltabex.geom.TexCoordGenerator.DEFAULT_OBJ) ? eltabex.geom.TexCoordGenerator.DEFAULT_OBJ
				: mapper;
	}
	
	@Override
	public void generate(int primIx, IPolygon face, IPrimProps props, List<Point2d> texuv) {
		// get texture info
		Surface surf = (Surface)props.getMaterial();
		TextureInfo ti = surf.getTextureInfo();	
		// Inverse sizes turn division into multiplication per vertex: a width of 2 gives iwidth
		// 0.5, so a point 4 units along the tangent gets u = 2.0, two texture repeats.
		double iwidth = 1.0 / ti.getWidth().getValue(Geometry.LU);
		double iheight = 1.0 / ti.getHeight().getValue(Geometry.LU);
		
		// One basis serves the whole face, so every point of a planar face maps without
		// distortion.
		Vector3d[] localVecs = generateLocalVecs(face.getNormal());
		
		int numLoops = face.getNumLoops();
		// Points of every loop are appended loop by loop, in point order, so texuv lines up with
		// the face's point sequence.
		for(int m=0; m<numLoops; ++m) {
			int numVerts = face.getNumPoints(m);
			for(int n=0; n<numVerts; ++n) {
				Point3d p = face.getPoint(m, n);
				Point2d p2d = generateTexUV(d_texOrigin, iwidth, iheight, localVecs[0], localVecs[1], p);
				texuv.add(p2d);
			}
		}
	}
	
	@Override
	public void generate(int primIx, IFace face, IPrimProps props, Mesh tmesh, List<Point2d> texuv) {
		// The mesh must be triangles, because the loop below reads indices three at a time.
		assert(tmesh.primtype==2);
		
		// Average the triangle normals of the mesh
		Point3d[] tempPoints = new Point3d[3];
		List<Point3d> pList = Arrays.asList(tempPoints);
		Vector3d avgNormal = new Vector3d(0, 0, 0);
		// m advances inside the body, three indices per triangle.
		for(int m=0; m<tmesh.indices.length;) {
			tempPoints[0] = tmesh.vertices[tmesh.indices[m++]];
			tempPoints[1] = tmesh.vertices[tmesh.indices[m++]];
			tempPoints[2] = tmesh.vertices[tmesh.indices[m++]];
			
			Vector3d tnorm = Util3D.simplePolygonNormal(pList);
			// Triangles whose normal comes back null are left out of the sum.
			if(tnorm!=null)
				avgNormal.add(tnorm);
		}
		
		double len = avgNormal.length();
		// A zero sum, from no usable triangles or normals that cancel, cannot be normalized, so +Z
		// is used instead.
		if(len>0) {
			int numPolys = tmesh.getNumPrims(1);
			avgNormal.scale(1.0/numPolys);
			avgNormal.normalize();
		} else {	// This is all that we can do
			avgNormal = GeomConstants.VEC3D_ZPOS;
		}
		
		// Generate local tangent base
		Vector3d[] localVecs = generateLocalVecs(avgNormal);
		
		// get texture info
		Surface surf = (Surface)props.getMaterial();
		TextureInfo ti = surf.getTextureInfo();	
		double iwidth = 1.0 / ti.getWidth().getValue(Geometry.LU);
		double iheight = 1.0 / ti.getHeight().getValue(Geometry.LU);
		
		// Generate texture coordinates for each vertex
		for(Point3d p : tmesh.vertices) {
			Point2d p2d = generateTexUV(d_texOrigin, iwidth, iheight, localVecs[0], localVecs[1], p);
			texuv.add(p2d);
		}
	}
	
	/** Generates texture coordinates for a point */
	private static Point2d generateTexUV(Point3d origin, double iwidth, double iheight, Vector3d tangent, Vector3d bitangent, Point3d p) {
		// Calculate local coordinates in tangent base
		double dx = p.x - origin.x;
		double dy = p.y - origin.y;
		double dz = p.z - origin.z;
		
		// Dot products with the basis vectors. With tangent (1,0,0), bitangent (0,1,0), origin at
		// zero, p = (3,4,5), width 2 and height 4, this gives lx 3 and ly 4, and the result is
		// (1.5, 1.0).
		double lx = tangent.x*dx + tangent.y*dy + tangent.z*dz;
		double ly = bitangent.x*dx + bitangent.y*dy + bitangent.z*dz;
		
		// Convert texture coordinates into texture space.
		return new Point2d(lx*iwidth, ly*iheight);
	}
	
	/**
	 * Picks a tangent with no Z part: (1,0,0) when the normal is along Z, otherwise (-ny, nx, 0)
	 * normalized. A normal of (1,0,0) gives tangent (0,1,0). The bitangent is Util3D.cross(normal,
	 * tangent), normalized.
	 */
	private static Vector3d[] generateLocalVecs(Vector3d normal) {
		Vector3d tangent;
		if(normal.x==0 && normal.y==0) {
			tangent = new Vector3d(1, 0, 0);
		} else {
			tangent = new Vector3d(-normal.y, normal.x, 0);	// Orthogonal to the Z axis and normal.
			tangent.normalize();
		}
		Vector3d bitangent = Util3D.cross(normal, tangent);
		bitangent.normalize();
		
		return new Vector3d[] {tangent, bitangent};
	}
}
