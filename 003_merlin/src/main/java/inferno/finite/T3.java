/*
 * Assembles a linear-triangle finite-element system in the XY plane. For each triangle, getB maps
 * the reference shape-function gradients through the inverse Jacobian, and getK forms Bᵀ·B scaled
 * by the triangle area. getF gives each vertex one third of the area. The two add methods then
 * scatter these 3×3 and 3-entry element pieces into global arrays through a vertex-to-row map.
 * Example: with n1=(1,0), n2=(0,1), n3=(0,0), detJ is 1, the area is 0.5, and each load entry is
 * 1/6.
 */
package inferno.finite;

import java.util.Map;

import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.Point3d;

public class T3 {


	/**
	 * The scale detJ/2 is the signed triangle area, so clockwise vertex order in XY gives a
	 * negated matrix.
	 */
	public static GMatrix getK(Point3d n1, Point3d n2, Point3d n3) {
		GMatrix b = getB(n1, n2, n3);
		GMatrix k = new GMatrix(3,3);
		k.mulTransposeLeft(b, b);
		GMatrix detJScale = new GMatrix(3,3);
		detJScale.setScale(detJ(n1, n2, n3)/2);
		k.mul(detJScale);
		return k;
	}

	public static GVector getF(Point3d n1, Point3d n2, Point3d n3) {
		double f = detJ(n1, n2, n3) / 6;
		double[] fvector = {f, f, f};
		return new GVector(fvector, 3);
	}

	/**
	 * Vertices missing from vertToDof add no row or column. Contributions to an existing entry are
	 * summed, so a shared vertex collects terms from every element that touches it.
	 */
	public static void addKToGlobal(GMatrix k, GMatrix elemK, Point3d[] elemVerts, Map<Point3d, Integer> vertToDof) {
		for (int i = 0; i < 3; ++i) {
			if (vertToDof.containsKey(elemVerts[i])) {
				int row = vertToDof.get(elemVerts[i]).intValue();
				for (int j = 0; j < 3; ++j) {
					if (vertToDof.containsKey(elemVerts[j])) {
						int col = vertToDof.get(elemVerts[j]).intValue();
						double coef = k.getElement(row, col);
						k.setElement(row, col, coef + elemK.getElement(i, j));
					}
				}
			}
		}
	}

	public static void addFToGlobal(GVector f, GVector elemF, Point3d[] elemVerts, Map<Point3d, Integer> vertToDof) {
		for (int i = 0; i < 3; ++i) {
			if (vertToDof.containsKey(elemVerts[i])) {
				int row = vertToDof.get(elemVerts[i]).intValue();
				double coef = f.getElement(row);
				f.setElement(row, coef + elemF.getElement(i));
			}
		}
	}


	/**
	 * Row r of the Jacobian is node r minus n3. The third column is minus the sum of the first two
	 * because the third shape function is 1 minus the other two.
	 */
	private static GMatrix getB(Point3d n1, Point3d n2, Point3d n3) {
		double[] jCoef = {n1.x-n3.x, n1.y-n3.y,
			n2.x-n3.x, n2.y-n3.y};
		GMatrix j = new GMatrix(2,2,jCoef);
		GMatrix jInv = new GMatrix(2,2);
		jInv.invert(j);
		
		GMatrix b = new GMatrix(2,3);
		b.setElement(0, 0, jInv.getElement(0, 0));
		b.setElement(0, 1, jInv.getElement(0, 1));
		b.setElement(0, 2, -jInv.getElement(0, 0) - jInv.getElement(0, 1));
		b.setElement(1, 0, jInv.getElement(1, 0));
		b.setElement(1, 1, jInv.getElement(1, 1));
		b.setElement(1, 2, -jInv.getElement(1, 0) - jInv.getElement(1, 1));
		return b;
	}

	private static double detJ(Point3d n1, Point3d n2, Point3d n3) {
		return ((n1.x - n3.x)*(n2.y - n3.y) - (n2.x-n3.x)*(n1.y-n3.y));
	}

}
