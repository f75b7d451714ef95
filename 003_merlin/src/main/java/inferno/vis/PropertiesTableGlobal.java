/*
 * Shows nine simulation-wide figures in column 1: the time step, the active agent count, three
 * averaged occupant timing statistics and four mesh element counts. initModel ignores its argument
 * and fixes the row labels, so update must write its values in exactly the same order.
 */
package inferno.vis;

import inferno.sim.Engine;
import inferno.sim.KB;

import java.lang.reflect.Field;
import java.util.List;

import melvotra.util.Global;

public class PropertiesTableGlobal extends AbstractPropertiesTable
{
	@Override
	public void initModel(Field[] classFields) {
		d_properties = new String[]{
				"Current time step",
				"Active agents count",
				"Avg. max cont. reduced movement speed time (s)",
				"Avg. total reduced movement speed time (s)",
				"Avg. exit time (s)",
				"Mesh: number of vertices",
				"Mesh: number of edges",
				"Mesh: number of triangles",
				"Mesh: number of boundary edges"
		};
	}
	
	
	@Override
	public void update(List<Object> data)
	{
		// data must be non-null with an Engine at index 0; there is no empty case here.
		Engine engine = (Engine)data.get(0);
		KB kb = engine.getKB();
		
		int row = 0;
		
		d_table.setValueAt(engine.getCurrentTimeStep(), row++, 1);
		d_table.setValueAt(kb.getActiveAgents().size(), row++, 1);
		// Averages are formatted through Global.format, while counts go in as plain integers.
		d_table.setValueAt(Global.format(kb.getOccStats().getSlowTimeMcStats(kb).avg), row++, 1);
		d_table.setValueAt(Global.format(kb.getOccStats().getSlowTimeTotalStats(kb).avg), row++, 1);
		
		d_table.setValueAt(Global.format(kb.getOccStats().getExitTimeStats(kb).avg), row++, 1);
		
		d_table.setValueAt(kb.getMesh().getVerts().length, row++, 1);
		d_table.setValueAt(kb.getMesh().getEdges().length, row++, 1);
		d_table.setValueAt(kb.getMesh().getTris().length, row++, 1);
		d_table.setValueAt(kb.getMesh().getBoundaryEdges().length, row++, 1);
	}
}
