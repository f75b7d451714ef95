/*
 * Shows a per-direction table of navigation-mesh costs for one occupant, read from the debug
 * object stored for it under "NAVMESH_DIR", and can also list high-cost occupants below it. The
 * constructor builds a panel with a bold label above a scrolled table. When the list is enabled,
 * picking a name in it selects the matching active agent, re-renders the GL view and refreshes the
 * window's tables. update fills one row per direction, puts the occupant's name in the label,
 * stores the best direction's index as the table's "HIGHLIGHTED_ROW" client property and refills
 * the list; null input blanks the table and sets that property to -1. The two function fields
 * choose which per-behavior values and which total fill each row, so one class can show different
 * cost views.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.NavigateMeshData;
import inferno.data2.NavigateMeshData.Behavior;
import inferno.data2.NavigateMeshData.DirData;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import melvotra.util.Global;
import melvotra.util.theUtil;

public class NavigateMeshTable extends AbstractTable
{
	private JList<?> d_highCostOccsList;
	private KB d_kb;
	private GLWindow d_glWindow;
	private String d_selectedAgentName;
	private JPanel d_panel = new JPanel(new BorderLayout());
	private JLabel d_label;
	/**
	 * Maps a direction's data to the values shown in its behavior columns, read by index up to the
	 * length of that direction's costs array.
	 */
	private Function<DirData, double[]> d_getDirData;
	private Function<DirData, Double> d_getTotal;
	/**
	 * When false the list is never created and stays null, so every use of d_highCostOccsList is
	 * guarded by this flag.
	 */
	private boolean d_showHighCostOccs;
	private String d_msg;

	
	public NavigateMeshTable(KB kb, GLWindow glWindow, Function<DirData, double[]> getDirData, Function<DirData, Double> getTotal, String msg, boolean showHighCostOccs) {
		d_kb = kb;
		d_glWindow = glWindow;
		d_getDirData = getDirData;
		d_getTotal = getTotal;
		d_msg = msg;
		d_showHighCostOccs = showHighCostOccs;
		
		d_label = new JLabel(d_msg + ", showing results for: ");
		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);
		JScrollPane p = new JScrollPane(d_table);
		// Keeps the scroll pane's preferred width but fixes its height at 330 pixels.
		p.setPreferredSize(new Dimension(p.getPreferredSize().width, 330));
		d_panel.add(p, BorderLayout.CENTER);
		if (d_showHighCostOccs) {
			d_highCostOccsList = new JList<>();
			d_highCostOccsList.setPreferredSize(new Dimension(100, 100));
			d_highCostOccsList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			d_highCostOccsList.setName("High cost occupants");
			d_highCostOccsList.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// The cast holds because showHighCostOccs fills the model with occupant names
					// only.
					String occName = (String) d_highCostOccsList.getSelectedValue();
					if (occName != null) {
						// Every active agent is visited: each one whose name matches is selected
						// and triggers a render and table update, and all others are deselected.
						for (OccAgent agent : d_kb.getActiveAgents()) {
							if (agent.getOcc().name.equals(occName)) {
								agent.setSelected(true);
								d_glWindow.getD_glView().render();
								d_glWindow.updateTables(agent);
							} else {
								agent.setSelected(false);
							}
						}
					}
				}
			});
			JPanel navMeshListPanel = new JPanel(new BorderLayout());
			navMeshListPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("High cost occupants"),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			navMeshListPanel.add(d_highCostOccsList, BorderLayout.WEST);
			d_panel.add(navMeshListPanel, BorderLayout.SOUTH);
		}
	}
	
	@Override
	public void initModel(String className) throws SecurityException, ClassNotFoundException
	{
		List<String> columnNames = new ArrayList<>();
		columnNames.add("dir");
		// One column per Behavior constant sits between "dir" and "total", so with three constants
		// there are five columns.
		for (Behavior behavior : Behavior.values()) {
			columnNames.add(behavior.desc);
		}
		columnNames.add("total");
		d_columnNames = (String[]) theUtil.toArray(columnNames, String.class);
		// The table model is sized for 15 rows.
		d_values = new Object[15][d_columnNames.length];
	}
	
	@Override
	public void update(List<Object> data)
	{
		if (data != null) {
			// Blanking first stops rows left from an occupant with more directions from showing
			// next to the new data.
			clearTable();
			
			IProps props = d_kb.getProps();
			
			// Only the first element is read, and it must be an Occupant.
			Occupant occ = (Occupant)data.get(0);
			int rowIndex = 0;
			Serializable ser = props.getDbgObj(occ, "NAVMESH_DIR");
			// Without debug data the table stays blank, while the label, highlight and list keep
			// their previous contents.
			if (ser != null ) {
				List<DirData> navMeshData = ((NavigateMeshData)ser).getData();
				for (DirData rD : navMeshData) {
					addRow(rD, rowIndex++);
				}
				
				d_selectedAgentName = occ.name;
				updateLabel();
				// The stored index marks the best direction's row, since rows follow the order of
				// getData.
				d_table.putClientProperty("HIGHLIGHTED_ROW", ((NavigateMeshData)ser).getBestDirIndex());
				d_table.repaint();
				
				showHighCostOccs(((NavigateMeshData)ser).getHighCostOccs());
			}
		} else {
			clearTable();
			
			d_selectedAgentName = "";
			updateLabel();
			
			if (d_showHighCostOccs) {
				d_highCostOccsList.clearSelection();
			}
				
			d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
			d_table.repaint();
		}
	}
	
	/**
	 * Sets every cell to an empty string instead of removing rows, so the row count set up in
	 * initModel stays fixed.
	 */
	private void clearTable() {
		for (int row = 0; row < d_table.getRowCount(); row++) {
			for (int col = 0; col < d_table.getColumnCount(); col++) {
				d_table.setValueAt("", row, col);
			}
		}
	}

	private void updateLabel() {
		d_label.setText(d_msg + ": showing results for: " + d_selectedAgentName );
	}

	private void addRow(DirData rowData, int rowIndex)
	{
		int colIndex = 0;
		
		d_table.setValueAt(format(rowData.dir), rowIndex, colIndex++);
			
		// The loop bound comes from costs.length, so the total lands in column costs.length + 1;
		// d_getDirData is applied again for each column.
		for (int m = 0; m < rowData.costs.length; m++) {				
			d_table.setValueAt(Global.format(d_getDirData.apply(rowData)[m]), rowIndex, colIndex++);
		}
		
		d_table.setValueAt(Global.format(d_getTotal.apply(rowData).doubleValue()), rowIndex, colIndex++);
	}
	
	private void showHighCostOccs(Collection<OccAgent> highCostOccs) {
		// Returns at once when the list was never built.
		if (!d_showHighCostOccs) return;
		
		DefaultListModel listModel = new DefaultListModel();
		highCostOccs.forEach(x -> listModel.addElement(x.getOcc().name));
		// Replaces the whole model, so names from the previously shown occupant disappear.
		d_highCostOccsList.setModel(listModel);
	}
	
	
	public JList<?> getHighCostOccsList() {
		return d_highCostOccsList;
	}

	public Component getPanel() {
		return d_panel;
	}
}
