/*
 * Converts an older stair record into the current EgressStair, adding rise and run while reusing
 * EgressCorridor's readObject defaults, boundary calculation and convertParams.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.ObjectStreamException;

import melvotra.units.UnitDouble;

public class EgressStair extends EgressCorridor
	{
	//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
	static final long serialVersionUID = 1L;
	//</editor-fold>
	
	private UnitDouble d_rise, d_run;

	
	private Object readResolve() throws ObjectStreamException
		{
		merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(), d_door1.conn, d_door2.conn, d_door1.attachedEdge, d_door2.attachedEdge, d_rise, d_run, getBoundary());
		convertParams(stair);
		
		return stair;
		}
	}
