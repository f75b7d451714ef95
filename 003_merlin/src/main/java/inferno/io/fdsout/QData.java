/*
 * Holds one mesh's flow values as a flat array: five quantities one after another, each stored
 * with i varying fastest, then j, then k.
 */
package inferno.io.fdsout;

public class QData {
	public QData(int ibar1, int jbar1, int kbar1, float[] valuesIJKQ) {
		this.ibar1 = ibar1;
		this.jbar1 = jbar1;
		this.kbar1 = kbar1;
		this.valuesIJKQ = valuesIJKQ;
	}
	
	public float[] getDataAtIxes(int[] ijk){
		int iComp = ijk[0];
		int jComp = ijk[1]*ibar1;
		int kComp = ijk[2]*ibar1*jbar1;
		int baseComp = iComp + jComp + kComp;

		// With sizes 2, 3 and 4, qBase is 24, and ijk {1,2,3} gives base 23, so the components sit
		// at 23, 47, 71, 95 and 119.
		int qBase = ibar1*jbar1*kbar1; 
		int comp0 = 0*qBase + baseComp;
		int comp1 = 1*qBase + baseComp;
		int comp2 = 2*qBase + baseComp;
		int comp3 = 3*qBase + baseComp;
		int comp4 = 4*qBase + baseComp;
		
		return new float[]{
				valuesIJKQ[comp0],
				valuesIJKQ[comp1],
				valuesIJKQ[comp2],
				valuesIJKQ[comp3],
				valuesIJKQ[comp4]
		};
	}
	
	public final int ibar1, jbar1, kbar1;
	public final float[] valuesIJKQ;
}
