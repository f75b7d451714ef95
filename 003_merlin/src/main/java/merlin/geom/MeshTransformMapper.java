/*
 * Counts meshes that are copies of one another under a rigid mapping. MeshHash wraps a mesh as a
 * map key, and equal keys share one entry of a static map holding a representative mesh and a copy
 * count. Two keys are equal when primtype, vertex count and index arrays match and a fitted
 * transform carries every vertex of one mesh onto the other within 1e-6. That transform is built
 * from the edge frames of the first non-degenerate primitive, placed between translations of the
 * first indexed vertices. printInstanceCounts reports the entries, heaviest first.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.Mesh;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** This class is used to find isomorphic copies of meshes (within the same type), so that for flattened meshes, they can be mapped to transforms and instanced as
 * needed for each transform matrix.
 * TODO implement this */
public class MeshTransformMapper {

	/**
	 * The map is static, so counts build up across all calls for the life of the class.
	 */
	private static Map<MeshHash, Pair<Mesh,Integer>> s_instanceCount = new HashMap<>();
	
	private static void addMesh(Mesh mesh) {
		// The first mesh of a group stays as the representative, and later equal meshes only raise
		// the count. Three equal meshes give (first mesh, 3).
		s_instanceCount.compute(new MeshHash(mesh), (mh,pair) -> pair == null ? new Pair<>(mesh, 1) : new Pair<>(pair.v1, pair.v2+1));
	}

	public static void printInstanceCounts() {
		s_instanceCount.entrySet().stream().sorted((e1,e2) -> {
			// The weight is copies times index count. Four copies with 36 indices (144) rank above
			// ten copies with 6 indices (60).
			int count1 = e1.getValue().v2 * e1.getValue().v1.indices.length;
			int count2 = e2.getValue().v2 * e2.getValue().v1.indices.length;
			return count2 - count1; //greater number = larger instance count = comes first in ordering
		}).forEachOrdered((e) -> {
			System.out.println(e.getKey() + "=" + e.getValue().v2);
		});
	}
	
	private static class MeshHash {
		public final Mesh mesh;
		
		public MeshHash(Mesh mesh) {
			this.mesh = mesh;
		}
		
		@Override
		public int hashCode() {
			// Coordinates are left out of the hash, so moved or rotated copies land in the same
			// bucket and equals decides between them.
			return mesh.primtype + Arrays.hashCode(mesh.indices) + mesh.vertices.length;
		}
		
		@Override
		public boolean equals(Object obj) {
			// The cheap checks come first, so the costly transform fit runs only for meshes with
			// the same structure.
			return obj instanceof MeshHash
					&& ((MeshHash) obj).mesh.primtype == mesh.primtype
					&& ((MeshHash) obj).mesh.vertices.length == mesh.vertices.length
					&& Arrays.equals(((MeshHash) obj).mesh.indices, mesh.indices)
					&& getMappingTransform(((MeshHash) obj).mesh, mesh) != null;
		}
		
		/**
		 * Returns true only if edge lengths and corner angles agree within 1e-6 at the same index
		 * positions in both meshes. Primtypes other than 2 and 3 give false.
		 */
		private static boolean lengthsMatch(Mesh mesh1, Mesh mesh2) {
			if(!(mesh1.primtype == 2 || mesh1.primtype == 3))
				return false;
			
			int vpp = mesh1.getNumVertsPerPrim();
			for(int i = 0; i < mesh1.indices.length; i+=vpp) {
				for(int j = 0; j < vpp; j++) {
					Point3d m1p1a = mesh1.vertices[mesh1.indices[j]],
							m1p2a = mesh1.vertices[mesh1.indices[(j+1) % vpp]],
							m2p1a = mesh2.vertices[mesh2.indices[j]],
							m2p2a = mesh2.vertices[mesh2.indices[(j+1) % vpp]];
					
					double dist1 = m1p1a.distance(m1p2a),
							dist2 = m2p1a.distance(m2p2a);
					
					if(!theUtil.eq(dist1, dist2, 1e-6))
						return false;
					
					Point3d m1p3a = mesh1.vertices[mesh1.indices[(j+2) % vpp]],
							m2p3a = mesh2.vertices[mesh2.indices[(j+2) % vpp]];
					
					Vector3d m1v1 = Util3D.vector(m1p1a, m1p2a),
							 m1v2 = Util3D.vector(m1p2a, m1p3a);
					
					double angle1 = m1v1.angle(m1v2);
					
					
					Vector3d m2v1 = Util3D.vector(m2p1a, m2p2a),
							 m2v2 = Util3D.vector(m2p2a, m2p3a);
					
					double angle2 = m2v1.angle(m2v2);
					
					if(!theUtil.eq(angle1, angle2, 1e-6)) {
						return false;
					}	
				}
			}
			
			return true;
		}
				
		private static Matrix4d getMappingTransform(Mesh mesh1, Mesh mesh2) {
			// Returns null unless at least one of the two meshes has primtype 2.
			if(!((mesh1.primtype == 2) || mesh2.primtype == 2)) return null;
			
			Matrix4d xform = calcMappingTransform(mesh1, mesh2);

			// Vertex i of mesh1 must land within 1e-6 of vertex i of mesh2. This needs mesh2 to
			// have at least as many vertices, which equals has already checked.
			for(int i = 0; i < mesh1.vertices.length; i++) {
				Point3d m1p = mesh1.vertices[i],
						m2p = mesh2.vertices[i];
				
				Point3d xformedp = Util3D.xform(xform, m1p);
				
				double err = xformedp.distance(m2p);
				if(theUtil.gt0(err, 1e-6)) 
					return null;
			}
			
			return xform;
		}
		
		private static Matrix4d calcMappingTransform(Mesh mesh1, Mesh mesh2) {
			int vpp = mesh1.getNumVertsPerPrim();
			// Each matrix has as its columns the primitive's two edge vectors from its first
			// vertex and their cross product. Inverting mesh1's matrix lets mapTo·mapFrom carry
			// mesh1's edge frame onto mesh2's.
			BiFunction<Mesh,Integer,Matrix4d> triGen = (m1,primIx) -> { //a triangle generator function that, given part of a mesh and a triangle number, it returns a matrix for forming a triangle.
				int ioffset = vpp * primIx;
				//returned triangle is relative to the first point in the first triangle.
				Point3d offset = m1.vertices[m1.indices[ioffset]];
				Point3d[] tri = new Point3d[] {
						GeomConstants.PNT3D_ORIGIN,
						Util3D.sub(m1.vertices[m1.indices[ioffset+1]], offset),
						Util3D.sub(m1.vertices[m1.indices[ioffset+2]], offset)
				};
				Vector3d lx = Util3D.vector(tri[0], tri[1]),
						 ly = Util3D.vector(tri[0], tri[2]),
						 lz = Util3D.cross(lx,ly);
				// A zero cross product means the edges are collinear. Throwing here makes the loop
				// below try the next primitive.
				if(lz.equals(GeomConstants.VEC3D_ZERO)) throw new IllegalArgumentException(); //FIXME implement a better check for co-linear triangle
				//local coordinate system plane positions
				Matrix4d mat = new Matrix4d( lx.x, ly.x, lz.x, 0,
								lx.y, ly.y, lz.y, 0,
								lx.z, ly.z, lz.z, 0,
								0,    0,    0,    1);
				return mat;
			};

			Matrix4d mapFrom = null;
			Matrix4d mapTo = null;
			int numPrims = mesh1.indices.length / vpp;
			// The first primitive whose frames can be built, and whose mesh1 frame can be
			// inverted, supplies the mapping. A singular matrix also throws and is skipped.
			for(int pix = 0; pix < numPrims; pix++) {
				try {
					Matrix4d from	= triGen.apply(mesh1, pix);
					from.invert();
					Matrix4d to		= triGen.apply(mesh2, pix);
					mapFrom = from;
					mapTo = to;
					break;

				}catch(Throwable e) {
					/*caught later. attempts to find a non-colinear
					triangle to create a mapping matrix*/
				}
			}

			// If no primitive works, the result is only the translation between the first indexed
			// vertices.
			if(mapFrom == null || mapTo == null) {
				System.err.println("Could not find a rotation mapping matrix between meshes.");
			}
			
			Point3d m1p1 = mesh1.vertices[mesh1.indices[0]],
					m2p1 = mesh2.vertices[mesh2.indices[0]];

			// The product applies right to left. It moves mesh1's first indexed vertex to the
			// origin, changes basis between the edge frames, then moves to mesh2's first indexed
			// vertex. A copy shifted by (5,0,0) has equal frames and maps by that shift alone.
			Matrix4d result = Util.translateMat(m2p1.x, m2p1.y, m2p1.z);

			if(mapTo != null && mapFrom != null) {
				result.mul(mapTo);
				result.mul(mapFrom);
			}
			result.mul(Util.translateMat(- m1p1.x , - m1p1.y , - m1p1.z));

			return result;
		}

		/**
		 * Builds the mapping from a single rotation instead of edge frames. It rotates about the
		 * cross product of the first corresponding edges that are not parallel, by the angle
		 * between them, placed between translations of their start points. If every pair is
		 * parallel, the first two indexed vertices are used.
		 */
		private static Matrix4d calcMappingTransform2(Mesh mesh1, Mesh mesh2) {
			int vpp = mesh1.getNumVertsPerPrim();
			Point3d
				m1p1 = mesh1.vertices[mesh1.indices[0]],
				m1p2 = mesh1.vertices[mesh1.indices[1]],
				m2p1 = mesh2.vertices[mesh2.indices[0]],
				m2p2 = mesh2.vertices[mesh2.indices[1]];
			search:
			for(int i = 0; i < mesh1.indices.length; i+=vpp) {
				for(int j = 0; j < vpp; j++) {
					Point3d m1p1a = mesh1.vertices[mesh1.indices[j]],
							m1p2a = mesh1.vertices[mesh1.indices[(j+1) % vpp]],
							m2p1a = mesh2.vertices[mesh2.indices[j]],
							m2p2a = mesh2.vertices[mesh2.indices[(j+1) % vpp]];

					Vector3d m1v = Util3D.vector(m1p1a, m1p2a),
							 m2v = Util3D.vector(m2p1a, m2p2a);

					Vector3d axis = Util3D.cross(m1v, m2v);
					if(!axis.epsilonEquals(GeomConstants.VEC3D_ZERO, 1e-6)) {
						m1p1 = m1p1a; m1p2 = m1p2a;
						m2p1 = m2p1a; m2p2 = m2p2a;
						break search;
					}
				}
			}

			Vector3d m1v = Util3D.vector(m1p1, m1p2),
					 m2v = Util3D.vector(m2p1, m2p2);

			Vector3d axis = Util3D.cross(m1v, m2v);
			double angle = Util3D.angle(m1v, m2v, axis);

			//Matrix is composed because order matters
			Matrix4d xform = new Matrix4d();
			xform.setIdentity();
			xform.mul(Util.translateMat(m2p1.x , m2p1.y , m2p1.z));
			xform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
			xform.mul(Util.translateMat(- m1p1.x , - m1p1.y , - m1p1.z));

			return xform;
		}
		
		@Override
		public String toString() {
			// The number shown is the mesh's own hash code, not the MeshHash hash.
			return String.format("[MeshHash: %d, type=%d, icount=%d]", mesh.hashCode(), mesh.primtype, mesh.indices.length);
		}
	}
	
	
}
