/*
 * Collects the FDS output file and a table of cluster hosts with process counts for a list of
 * grids, and shows which meshes each host would receive. The table is loaded from preferences when
 * the dialog is built and written back only when doModal returns 1. Any edit to the host or count
 * columns recomputes the read-only third column through getMeshAssignments, which hands out grids
 * in list order, one per process. The chosen output path is rewritten in UNC form unless the
 * unc_disable system property is set. validateData checks the table and warns when the file may
 * not be visible to other hosts.
 */
package eltabex.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.Grid;
import eltabex.gui.actions.Actions;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.util.Pair;
import melvotra.util.UncUtil;

@SuppressWarnings("deprecation")
public class ClusterFDSDlg extends guiDialog {
	private static final long	serialVersionUID	= 2262726238112569914L;

	/**
	 * Grids to spread over the hosts, in the order they are handed out; the size is shown as the
	 * mesh count.
	 */
	private final List<Grid> d_grids;
	private final guiTextField d_locationTF;
	private final JButton d_locationBtn;
	private final guiTableEditor d_tableEditor;
	private final guiTable d_table;

	private static Map<String,String> d_shared;

	/**
	 * Output file; stays null until the user picks one, setFDSFile is called or the moved-file
	 * prompt is accepted.
	 */
	private File d_outFile;

	public ClusterFDSDlg(JFrame owner, List<Grid> grids, PyroMod pymod) {
		super(owner, Intl.intl("Cluster FDS Parameters"), 9);

		d_grids = grids;

		GridBagHelper gb = new GridBagHelper(getDialogPane(), true);

		d_locationTF = new guiTextField();
		d_locationTF.setEditable(false);
		d_locationTF.setColumns(30);
		d_locationBtn = new JButton(PyroGuiUtil.loadTeciIcon("Open16.gif"));
		d_locationBtn.setToolTipText(Intl.intl("Click to save FDS file."));
		d_locationBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				guiFileChooser chooser = EltaBex.getFilenames().getFileChooser("FDS", "FDS 6 Input Files");
				chooser.setSelectedFile(d_outFile);
				if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					d_outFile = file;

					// UNC conversion is skipped when unc_disable is set, and a failed conversion
					// keeps the plain path chosen above.
					if (System.getProperty("unc_disable") == null) {
						try {
							d_outFile = new File(UncUtil.convertToUnc(file.getAbsolutePath()));

						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					d_locationTF.setText(d_outFile.getAbsolutePath());
					System.out.println(d_outFile.getPath());
				}
			}
		});

		guiLabel noteLbl = new guiLabel(Intl.intl("Note: FDS file should be saved in a shared location"));

		String[] columnHeaders = new String[] { Intl.intl("Host"), Intl.intl("Number of Processes"), Intl.intl("Assigned Meshes") };
		d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(columnHeaders,
		                                                                 new Class<?>[] { String.class,
		                                                                                  Integer.class,
		                                                                                  String.class } ),
		                                                                 0);
		d_table = d_tableEditor.getTable();
		// The Assigned Meshes column is filled only by updateAssignedMeshes, never by the user.
		d_table.setColumnEditable(2, false);
		d_table.setNullValuesAllowed(false);

		guiTextField numMeshTF = new guiTextField();
		numMeshTF.setEditable(false);
		numMeshTF.setText(Integer.toString(d_grids.size()));

		guiTextField localHostTF = new guiTextField();
		localHostTF.setEditable(false);

		guiLabel localHostLbl = null;
		try {
			// If the local name cannot be resolved, localHostLbl stays null and the Local Host row
			// is left out of the layout.
			String localHost = getHostname();
			localHostTF.setText(localHost);
			localHostLbl = new guiLabel(Intl.intl("Local Host:"));
		} catch (IOException e1) {
		}

		gb.addRow(Intl.intl("FDS File Location:"), d_locationTF, 1.0, 2, d_locationBtn);
		gb.addRow(noteLbl, 0);
		gb.addRow(d_tableEditor, new double[] { 1.0, 1.0 }, 0);

		if (localHostLbl != null) {
			gb.addRow(localHostLbl, 2, localHostTF);
		}
		gb.addRow(Intl.intl("Number of meshes: "), 2, numMeshTF);

		gb.finalizeRows();

		d_table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Column-2 writes from updateAssignedMeshes report column 2 and so do not re-enter
				// it; row inserts and deletes report TableModelEvent.ALL_COLUMNS (-1) and do
				// trigger it.
				if (e.getColumn() < 2) {
					updateAssignedMeshes();
				}
			}
		});

		setResizable(true);

		// populate table
		List<Pair<String,Integer>> hosts = getHostsFromPrefs();
		setHostsToTable(hosts);

		d_table.autoSizeColumns(100);

		// Run once by hand because setHostsToTable fills the rows before any user edit fires the
		// listener.
		updateAssignedMeshes();

		FDSClusterOptions opts = pymod.getClusterOptions();

		if ((opts != null) && opts.hasFileChanged) {
			// ask once the dialog has been set up
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					int answer = JOptionPane.showConfirmDialog(ClusterFDSDlg.this,
					                                           Intl.intl("Update FDS file location to match new save location?"),
					                                           Intl.intl("PSM File Moved"),
					                                           JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION) {
						EltaBex app = (EltaBex)Application.getApp();

						// The new location is the default input file of the current project file,
						// in the results folder beside it, as for a first run; UNC conversion, if
						// that succeeds, then rewrites it.
						d_outFile = Actions.getDefaultFDSInputFile(new File(app.getFilename()));

						if (System.getProperty("unc_disable") == null) {
							try {
								d_outFile = new File(UncUtil.convertToUnc(d_outFile.getAbsolutePath()));

							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						d_locationTF.setText(d_outFile.toString());
					}
				}
			});
		}
	}

	@Override
	public int doModal() {
		int result = super.doModal();

		// Hosts are stored only for a result of 1; any other result leaves the saved preferences
		// unchanged.
		if (result == 1) {
			// save table contents to preferences
			List<Pair<String,Integer>> hosts = getHostsFromTable();
			saveHostsToPrefs(hosts);
		}

		return result;
	}

	private List<Pair<String,Integer>> getHostsFromPrefs() {
		// Only the first numHosts index pairs are read, so keys left from an earlier, longer list
		// are ignored.
		int numHosts = PyroPrefs.getInt(PyroPrefs.PREF_CLUSTER_NUMHOSTS);
		List<Pair<String,Integer>> hosts = new ArrayList<>(numHosts);
		for (int i = 0; i < numHosts; i++) {
			String hostKey = "mpi_host_" + i;
			String procKey = "mpi_proc_" + i;
			@SuppressWarnings("deprecation")
			String host = PyroPrefs.instance().getString(hostKey, null);
			int num = PyroPrefs.instance().getInt(procKey, -1);
			// A slot with a missing host name or a negative stored count is skipped rather than
			// added as a blank row.
			if (host != null && num >= 0) {
				hosts.add(new Pair<String,Integer>(host,num));
			}
		}
		return hosts;
	}

	private void saveHostsToPrefs(List<Pair<String,Integer>> hosts) {
		// store how many hosts we are writing
		PyroPrefs.set(PyroPrefs.PREF_CLUSTER_NUMHOSTS, hosts.size(), true);

		int i = 0;
		for (Pair<String,Integer> host : hosts) {
			String hostKey = "mpi_host_" + i;
			String procKey = "mpi_proc_" + i;
			PyroPrefs.instance().set(hostKey, host.v1);
			PyroPrefs.instance().set(procKey, host.v2);
			i++;
		}
	}

	/**
	 * Parse the contents of the host/processes table.
	 *
	 * @return list of pairs host/processes (will not be null)
	 */
	private List<Pair<String,Integer>> getHostsFromTable() {
		List<Pair<String,Integer>> hosts = new ArrayList<>();

		TableModel tm = d_table.getModel();
		for (int i = 0; i < tm.getRowCount(); i++) {
			// process a row
			Integer count = (Integer)d_table.getValueAt(i, 1); // let a cast exception be thrown if invalid data
			String host = (String)d_table.getValueAt(i, 0); // let a cast exception be thrown if invalid data
			if (host != null) {
				// Host names are lower-cased here, so the duplicate check and the assignment map
				// compare names case-insensitively.
				host = host.toLowerCase();
			}
			hosts.add(new Pair<>(host,count));
		}

		return hosts;
	}

	/**
	 * Write the given hosts to the host/processes table.
	 */
	private void setHostsToTable(List<Pair<String,Integer>> hosts) {
		guiDefaultTableModel tm = (guiDefaultTableModel)d_table.getModel();
		// Resizing the model first drops surplus rows or adds empty ones before the values are
		// written.
		tm.setRowCount(hosts.size());

		for (int row = 0; row < hosts.size(); row++) {
			// process a row
			Pair<String,Integer> host = hosts.get(row);
			tm.setValueAt(host.v1, row, 0);
			tm.setValueAt(host.v2, row, 1);
		}
	}

	/**
	 * Get the mesh assignments.
	 *
	 * @return a mapping from host to a list of domains (will not be null)
	 */
	private Map<String, List<Grid>> getMeshAssignments() {
		// With no grids every host gets an empty mesh column.
		if (d_grids.isEmpty()) {
			return Collections.emptyMap();
		}

		List<Pair<String,Integer>> hosts = getHostsFromTable();

		// step through the table of hosts/processes and assign blocks
		List<Pair<String, List<Grid>>> assignments = new ArrayList<>();
		String firstHost = null;
		Deque<Grid> remainingGrids = new ArrayDeque<>(d_grids);

		for (Pair<String,Integer> host : hosts) {
			String hostName = host.v1;
			if (firstHost == null) {
				// firstHost ends up as the first non-null name, since a null name leaves it unset
				// for the next row.
				firstHost = hostName;
			}
			Integer numProcs = host.v2;

			// Rows with no name, no count or a count of zero take no grids, but a named zero-count
			// row can still become firstHost.
			if (hostName != null && numProcs != null && numProcs > 0) {
				// create list of meshes to assign
				List<Grid> grids = new ArrayList<>();
				// Example: grids g1..g5 with hosts a=2, b=1 gives a {g1,g2} and b {g3}, leaving g4
				// and g5 in the deque.
				for (int n = 0; n < numProcs && !remainingGrids.isEmpty(); ++n) {
					Grid grid = remainingGrids.removeFirst();
					grids.add(grid);
				}

				if (!grids.isEmpty()) {
					assignments.add(new Pair<>(hostName, grids));
				}
			}
		}

		// deal with any remaining mesh blocks (e.g., too many blocks for
		// specified number of processor, or no processors specified at all)
		if (!remainingGrids.isEmpty()) {
			// add remaining to last host assignment
			if (!assignments.isEmpty()) {
				// Continuing the example, g4 and g5 join b, so b gets {g3,g4,g5}.
				assignments.get(assignments.size() - 1).v2.addAll(remainingGrids);
			} else if (firstHost != null) {
				// Reached when every row has zero processes: all grids go to the first named host.
				assignments.add(new Pair<>(firstHost, new ArrayList<>(d_grids)));
			}
		}

		// convert assignments to a map
		Map<String, List<Grid>> result = new LinkedHashMap<>();
		for (Pair<String, List<Grid>> pair : assignments) {
			// A repeated host name keeps only its last list; validateData rejects repeated names.
			result.put(pair.v1, pair.v2);
		}

		return result;
	}

	private void updateAssignedMeshes() {
		Map<String, List<Grid>> assignments = getMeshAssignments();

		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		for (int m = 0; m < model.getRowCount(); m++) {
			String host = (String)model.getValueAt(m, 0); // let a cast exception be thrown if invalid data
			// assignments are keyed by lower-case host names
			if (host != null) {
				host = host.toLowerCase();
			}

			// Rows whose host has no assignment get an empty string, clearing any earlier mesh
			// list.
			String meshStr = "";
			if (host != null && assignments.containsKey(host)) {
				List<Grid> grids = assignments.get(host);
				for (Grid grid : grids) {
					if (!meshStr.isEmpty()) {
						// Mesh names are joined with "; ", e.g. "g1; g2".
						meshStr += "; ";
					}
					meshStr += grid.getName();
				}
			}

			model.setValueAt(meshStr, m, 2);
		}
	}

	public void setFDSFile(File fileName) {
		d_outFile = fileName;

		if (System.getProperty("unc_disable") == null) {
			try {
				d_outFile = new File(UncUtil.convertToUnc(d_outFile.getAbsolutePath()));

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		d_locationTF.setText(d_outFile.getAbsolutePath());
	}

	public File getOutFile() {
		return d_outFile;
	}

	/**
	 * Gets the specified hosts and number of processors on each.
	 *
	 * @return may contain nulls
	 */
	public Map<String,Integer> getHosts() {
		List<Pair<String,Integer>> hostsList = getHostsFromTable();

		// Insertion order follows the table rows; a repeated name keeps its position but takes the
		// later count.
		Map<String,Integer> hosts = new LinkedHashMap<>(hostsList.size());
		for (Pair<String,Integer> host : hostsList) {
			hosts.put(host.v1, host.v2);
		}

		return hosts;
	}

	/**
	 * Sets the specified hosts and number of processors on each.
	 * Hosts already in the table but not given are kept with zero processes.
	 *
	 * @param hosts may contain nulls
	 */
	public void setHosts(Map<String,Integer> hosts) {
		// Example: table {a=4, b=2} and argument {b=8, c=1} yields rows a=0, b=8, c=1 in that
		// order.
		Map<String,Integer> current = getHosts();

		Map<String,Integer> allHosts = new LinkedHashMap<>();
		for (String hostName : current.keySet()) {
			allHosts.put(hostName, 0);
		}
		// Given counts override the zeros set above, while names already in the table keep their
		// earlier row position.
		allHosts.putAll(hosts);

		List<Pair<String,Integer>> hostsList = new ArrayList<>(allHosts.size());
		for (Map.Entry<String,Integer> host : allHosts.entrySet()) {
			hostsList.add(new Pair<>(host.getKey(), host.getValue()));
		}

		setHostsToTable(hostsList);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// The base class checks run first; a failure there stops validation before the host
		// checks.
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}

		List<Pair<String,Integer>> hosts = getHostsFromTable();

		// check that host list is not empty
		if (hosts.isEmpty()) {
			if (showWarn) {
				JOptionPane.showMessageDialog(this, Intl.intl("Enter at least one host."));
			}
			return false;
		}

		// check that each host has a non-negative number of process
		for (Pair<String,Integer> entry : hosts) {
			// Zero passes this check; a negative count from an edited cell fails it.
			if (entry.v2 < 0) {
				if (showWarn) {
					JOptionPane.showMessageDialog(this, Intl.intl("The number of processes must be positive."));
				}
				return false;
			}
		}

		// check for duplicates
		Set<String> encounteredNames = new HashSet<>();
		for (Pair<String,Integer> entry : hosts) {
			// Names were lower-cased by getHostsFromTable, so "Node1" and "node1" count as
			// duplicates.
			if (!encounteredNames.add(entry.v1)) {
				if (showWarn) {
					JOptionPane.showMessageDialog(this, Intl.intl("Duplicate host names"));
				}
				return false;
			}
		}

		try {
			String name = getHostname();
			String filePath = d_outFile.getAbsolutePath();

			// Paths beginning with two backslashes skip the shared-location check entirely.
			if (filePath.startsWith("\\\\")) {
				// special case: UNC path (e.g. \\host\f$\...)
				return true;
			}

			// The visibility check applies only when work leaves the local machine: more than one
			// host, or a single host whose name differs from the local name, ignoring case.
			if (hosts.size() > 1 ||
			    (hosts.size() == 1 && !hosts.get(0).v1.equalsIgnoreCase(name)))
			{
				String errorMsg = null;
				if (!UncUtil.isShared(filePath)) {
					errorMsg = Intl.intl("FDS file may not be visible to other hosts.\nWould you like to continue with the chosen path?");
				}

				// With showWarn false an unshared path is still accepted, since the result then
				// falls through to true.
				if (errorMsg != null && showWarn) {
					int sel = JOptionPane.showConfirmDialog(this,
					                                        errorMsg,
					                                        Intl.intl("Warning"),
					                                        JOptionPane.YES_NO_OPTION,
					                                        JOptionPane.WARNING_MESSAGE);
					if (sel == JOptionPane.YES_OPTION) {
						return true;
					} else {
						return false;
					}
				}
			}

			return true;

		} catch (Throwable t) {
			System.out.println(Intl.intl("Error validating FDS output folder."));
			t.printStackTrace();
			// unexpected errors here do not block the dialog
			return true;
		}
	}

	private String getHostname() throws IOException {
		// Returns the local host name as resolved by InetAddress; an unknown host surfaces as an
		// IOException to the callers.
		InetAddress addr = InetAddress.getLocalHost();
		String hostname = addr.getHostName();
		return hostname;
	}

	private int getNumProcess() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.availableProcessors();
	}

}
