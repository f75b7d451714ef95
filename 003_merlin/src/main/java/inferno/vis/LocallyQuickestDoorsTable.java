package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetCostComparer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * LocallyQuickestDoorsTable
 * <p/>
 * Table comparing the target costs of an agent against each other.
 */
public class LocallyQuickestDoorsTable extends AbstractTable {

	private String d_selectedAgentName;

	public LocallyQuickestDoorsTable(KB kb) {
		super(kb);
	}

	public void initModel(String style) throws SecurityException,
			ClassNotFoundException {

		// A 1x1 table with header "0" is the empty state; it fills the d_values[0] column count
		// that AbstractTable needs.
		d_values = new Object[1][1];
		d_columnNames = new String[] { "0" };
	}

	/**
	 * Updates the table from the debug data of the agent passed in, or resets
	 * the table if no data is given.
	 */
	public void update(List<Object> data) {
		// Check if data was passed in
		if (data != null) {
			IProps props = d_kb.getProps();

			// Element 0 must be an OccAgent, since the cast throws otherwise.
			OccAgent agent = (OccAgent) data.get(0);
			Occupant occ = agent.getOcc();

			//get the target info and best target from dbgObj 
			List<TargetCostComparer> targetCosts = null;
			ILocalTarget best = null;
			
			Serializable ser0 = props.getDbgObj(occ,
					"LOCQUICKEST_TARGETCOSTS");
			if (ser0 != null) {
				targetCosts = (List<TargetCostComparer>) ser0;
			}

			
			Serializable ser3 = props
					.getDbgObj(occ, "LOCQUICKEST_BEST");
			if (ser3 != null) {
				best = (ILocalTarget) ser3;
			}

			d_selectedAgentName = occ.name;

			if (targetCosts != null) {
				updateDoorsTable(targetCosts, best, agent);
				d_table.repaint();
			}

		} else {
			// no data so reset table
			d_values = new Object[1][1];
			d_columnNames = new String[] { "0" };

			d_tableModel.setColumnCount(1);
			d_selectedAgentName = "";
			d_table.repaint();
		}
	}

	private void updateDoorsTable(List<TargetCostComparer> targetCosts,
			final ILocalTarget best, OccAgent agent) {

		if (agent.isDone())
			return;

		// sort targetCosts by target name
		Collections.sort(targetCosts, new Comparator<TargetCostComparer>() {
			public int compare(TargetCostComparer o1, TargetCostComparer o2) {
				return o1.target.toString().compareTo(o2.target.toString());
			}
		});
		
		// Row 0 holds the column headers, so the table needs one row more than the number of
		// targets, and each target is row i+1 and column i+1.
		d_values = new Object[targetCosts.size() + 1][1];

		for (int row = 0; row < targetCosts.size(); row++) {
			d_table.setValueAt(targetCosts.get(row).target.toString(), row + 1,
					0);

			for (int col = 0; col < targetCosts.size(); col++) {
				// Columns are only ever added, never removed, so a shorter list later leaves extra
				// columns from the previous agent.
				if (d_tableModel.getColumnCount() <= col + 1)
					d_tableModel.addColumn(col, new Object[targetCosts.size()]);
				// add column header
				if (row == 0)
					d_tableModel.setValueAt(targetCosts.get(col).target
							.toString(), row, col + 1);

				// fill cells
				if (row != col) {
					d_tableModel.setValueAt(targetCosts.get(row).compareTo(d_kb, agent, best,
							targetCosts.get(col)), row + 1, col + 1);
				}

				d_tableModel.fireTableDataChanged();
			}
		}



    }
}
