/*
 * Dialog for editing the list of meshes (Grid) held in a GridList, built on ManagerDlg, which
 * supplies the list view and hosts the GridEditor. init binds the GridList; until then d_mgr is
 * null and all three actions are disabled. Creating, editing and reordering a mesh each run a task
 * through the domain's TaskManager. The editor also shows how the selected mesh lines up with the
 * other meshes, using Validator.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.util.GeomUtil;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;
import melvotra.util.TaskManager;

public class GridManagerDlg extends ManagerDlg<Grid, GridList> {

	private static final long serialVersionUID = 3083871787606522107L;
	/**
	 * The order is fixed: 0 is New, 1 is Rename, 2 is Delete. updateActions and init use these
	 * indices.
	 */
	private final Action[] d_actions;
	private final IEditor d_editor = new GridEditor();

	private GridList d_mgr;

	/**
	 * The Grid Manager Dialog.
	 * 
	 * @param owner
	 *            Managing GUI window.
	 */
	public GridManagerDlg(JFrame owner) {
		super(owner, Intl.intl("Edit Meshes"), true);

		d_actions = new Action[] { new NewAction(),
				new RenameAction<Grid, GridList>(this, Intl.intl("mesh")),
				new ManagerDlg.DeleteAction() };

		d_mgr = null;
		updateActions();
	}

	public void updateActions() {
		// disable actions while no mesh list is loaded
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}

	/**
	 * The list view shows the flattened grids, so meshes nested in composites appear as one flat
	 * list.
	 */
	protected Collection<? extends Grid> getModelColl(final GridList manager) {
		return manager.flatten();
	}

	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	public void update(Observable o, Object evt) {
		super.update(o, evt);
	}

	/**
	 * d_mgr is set first because updateActions, NewAction and the editor all read it.
	 */
	public void init(GridList mgr, Grid init) {
		d_mgr = mgr;

		((RenameAction) d_actions[1]).init(mgr);

		super.init(d_mgr, d_editor, d_actions, init);

		updateActions();
	}

	private class NewAction extends guiAction {
		private static final long serialVersionUID = -8901054711690594357L;

		public NewAction() {
			super(Intl.intl("New..."));
		}

		/**
		 * preSave returning false cancels the whole action. If anything in the try block throws,
		 * the dialog is shown again and the first-mesh cell size grows by half. Cancelling the
		 * dialog (doModal not 1) leaves resolution true and ends the loop.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!preSave()) {
				return;
			}

			final PyroMod domain = (PyroMod) d_mgr.getDomain();
			boolean resolution = false;
			// Cell edge, in metres, used only when sizing the first mesh from the geometry bounds.
			// Each retry multiplies it by 1.5: 0.25, 0.375, 0.5625.
			double defCellSz = 0.25;
			while (!resolution) {
				resolution = true;
				final NewDlg<Grid> dlg = new NewDlg<Grid>(d_mgr, Grid.class, Intl.intl("mesh"));

				try {
					if (dlg.doModal() == 1) {
						Grid grid = null;

						// Use the bounding box of all geometry if it's the first mesh created.
						if (d_mgr.flatten().isEmpty()) {
							AABox box = GeomUtil.getBounds(domain.getAllGeom());
							if (box.isValid()) {
								final double dx = box.getWidth();
								final double dy = box.getDepth();
								final double dz = box.getHeight();
								final double tol = 0.01;
								// If the bounding box is thinner than 1 cm on any axis, this
								// branch is skipped and the default mesh below is used.
								if (dx > tol && dy > tol && dz > tol) {
									// The box is widened outward to whole metres before it is
									// divided. For example, bounds (0.3, -1.2, 0) to (4.6, 2.1,
									// 2.5) become (0, -2, 0) to (5, 3, 3). With 0.25 m cells that
									// gives nx = 20, ny = 20, nz = 12, and every count is at least
									// 1.
									final AABox rounded = new AABox(new Point3d(Math.floor(box
											.getMinX()), Math.floor(box.getMinY()), Math.floor(box
											.getMinZ())), new Point3d(Math.ceil(box.getMaxX()), Math
											.ceil(box.getMaxY()), Math.ceil(box.getMaxZ())));
									final int nx = Math.max(
											(int) Math.round(rounded.getWidth() / defCellSz), 1);
									final int ny = Math.max(
											(int) Math.round(rounded.getDepth() / defCellSz), 1);
									final int nz = Math.max(
											(int) Math.round(rounded.getHeight() / defCellSz), 1);

									grid = new Grid(dlg.getName(), new UnitPoint3D(rounded.getMin(),
											SI.METER), new UnitPoint3D(rounded.getMax(), SI.METER),
											nx, ny, nz);
								}
							}
						}

						// The fallback is a 10 x 10 x 3 m box with 40 x 40 x 12 cells, i.e. 0.25 m
						// cells.
						if (grid == null) {
							grid = new Grid(dlg.getName(), new UnitPoint3D(
									new Point3d(0.0, 0.0, 0.0), SI.METER), new UnitPoint3D(
									new Point3d(10.0, 10.0, 3.0), SI.METER), 40, 40, 12);
						}
						// If adding the grid or refreshing the list fails, undo is called on the
						// task manager. The error is then rethrown to the outer catch, which
						// triggers a retry.
						try {
							TaskManager tMan = domain.getTaskManager();
							tMan.exec(new AddTask<Grid>(d_mgr, grid), Intl.intl("New Mesh"));
							getList().updateModelView(d_mgr);
							getList().select(grid);
							updateActions();
						} catch (Throwable t) {
							final TaskManager tMan = domain.getTaskManager();
							tMan.undo();
							throw t;
						}
					}
				} catch (Throwable t) {
					// retry with coarser cells
					resolution = false;
					defCellSz *= 1.5;
				}
			}
		}
	}

	private double getSmallCellLen(UnitPoint3D min, UnitPoint3D max, int nx, int ny, int nz) {
		final Unit uLen = max.getUnit();
		final double dx = max.x(uLen) - min.x(uLen);
		final double dy = max.y(uLen) - min.y(uLen);
		final double dz = max.z(uLen) - min.z(uLen);
		return Math.min(dx / nx, Math.min(dy / ny, dz / nz));
	}

	/**
	 * Edits the grid selected in the dialog. Form values are copied into a separate Grid and then
	 * imprinted onto the real one.
	 */
	public class GridEditor implements IEditor<Grid>, ChangeListener {
		private final JTabbedPane d_tabs;
		private final guiPanel d_editorPanel;
		private final guiTextField d_fyi;
		private final JSpinner d_spinner;
		private final guiCheckBox d_colorCB;
		private final ColorButton d_colorBtn;
		private final GridPanel d_panel = new GridPanel(0, 1);
		private final guiLabel d_alignQ;
		private final CustomFDSPanel d_advancedPanel = new CustomFDSPanel(6);

		public GridEditor() {
			d_tabs = new JTabbedPane();
			d_tabs.addTab(Intl.intl("Properties"), d_panel);
			d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);

			// Glue:
			int r;
			d_editorPanel = new guiPanel(new GridBagLayout());
			d_fyi = new guiTextField();
			d_spinner = new JSpinner();
			// Spinner changes reorder the selected mesh right away, through stateChanged.
			d_spinner.addChangeListener(this);
			d_spinner.setPreferredSize(new JButton("M").getPreferredSize());

			Component spinLab = new guiLabel(Intl.intl("Order / Priority") + ":");

			d_colorCB = new guiCheckBox(Intl.intl("Specify Color:"));
			d_colorBtn = new ColorButton(1);
			d_colorBtn.addObserver(d_editorPanel.getComm());

			guiLabel labAlignQ = new guiLabel(Intl.intl("Mesh Alignment Test:"));
			d_alignQ = new guiLabel();
			d_alignQ.setFont(d_alignQ.getFont().deriveFont(Font.BOLD));

			guiLabel fyiLbl = new guiLabel(Intl.intl("Description:"));

			// Assemble
			r = 0;
			GridBagUtil.add(d_editorPanel, fyiLbl, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_fyi, 1, r, 5, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
					GridBagConstraints.WEST);
			++r;
			GridBagUtil.add(d_editorPanel, spinLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_spinner, 1, r, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			++r;
			GridBagUtil.add(d_editorPanel, d_colorCB, 0, r, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_colorBtn, 1, r, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			++r;
			GridBagUtil.add(d_editorPanel, labAlignQ, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_editorPanel, d_alignQ, 1, r, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0,
					GridBagConstraints.WEST);
			++r;
			GridBagUtil.add(d_editorPanel, d_tabs, 0, r++, 3, 1, 0, 0, 6, 12, 1, 1.0, 1.0,
					GridBagConstraints.WEST);

			// Tweak
			LinkStatus.link(d_colorCB, new Component[] { d_colorBtn });

			// Starts out disabled and empty, as if nothing were selected.
			init(null);
		}

		/**
		 * With null, the panel is disabled and the description is cleared. The spinner, colour,
		 * alignment test and advanced properties are loaded only for a real grid. The modified
		 * flag is cleared after loading, so the loaded values are not reported as unsaved edits.
		 */
		public void init(Grid grid) {
			d_editorPanel.setEnabled(grid != null);
			d_panel.setValues(grid);
			d_fyi.setText("");
			if (grid != null) {
				d_fyi.setText(grid.getFYI());
				updateSpinner(grid);

				final Color color = grid.getColor();
				d_colorCB.setSelected(color != null);
				if (color != null) {
					d_colorBtn.setColor(color);
				}

				updateAlignmentQuality(grid);

				d_advancedPanel.load(Collections.singleton(grid));

			}
			d_editorPanel.setModified(false);
			getGridPanel().giveFocus();
		}

		/**
		 * Returns null when validation fails. Otherwise it writes the form straight into the grid
		 * passed in, without going through the task manager.
		 */
		public Grid preview(Grid grid) {
			if (!validateData(false, false))
			{
				return null;
			}

			saveGrid(grid);
			return grid;
		}

		/**
		 * A disabled grid is not tested and is shown in grey. Otherwise the grid is checked
		 * against all flattened grids: green for a pass, orange for a failure. On failure the
		 * label gets a shortened text and the tooltip gets the full list of names.
		 */
		private void updateAlignmentQuality(Grid g) {
			if (!g.isEnabled()) {
				d_alignQ.setForeground(new Color(100, 100, 100));
				d_alignQ.setText(Intl.intl("Mesh Disabled, Test Skipped"));
				d_alignQ.setToolTipText("");
				return;
			}

			final List<Grid> gs = new ArrayList<Grid>(d_mgr.flatten());
			final Validator.Alignment iResult = Validator.getValidity(gs, g);
			if (iResult.isValid()) {
				d_alignQ.setForeground(new Color(0, 124, 36));
				d_alignQ.setText(Intl.intl("Passed"));
				d_alignQ.setToolTipText("");
			}
			else {
				// Meshes that touch without aligning and meshes that overlap without aligning are
				// reported together under one "Unaligned" heading.
				final List<Grid> unaligned = new ArrayList<Grid>(iResult.unalignedTouch);
				unaligned.addAll(iResult.unalignedOverlap);

				String shrtMsg = Intl.intl("Failed: ");
				String longMsg = "";
				// The short text keeps the first two names and then adds ",...". For overlaps A,
				// B, C, D the short text is "A,B,..." and the long text is "A,B,C,D".
				final int maxNumToPrint = 2;
				if (!iResult.alignedOverlap.isEmpty()) {
					String shrtOverlapStr = "";
					String longOverlapStr = "";
					for (int m = 0; m < iResult.alignedOverlap.size(); m++) {
						String append = "";
						if (m != 0) append += ",";
						append += iResult.alignedOverlap.get(m).getName();
						longOverlapStr += append;
						if (m < maxNumToPrint) shrtOverlapStr += append;
						else if (m == maxNumToPrint) shrtOverlapStr += ",...";
					}
					shrtMsg += String.format(Intl.intl("Overlaps with %s"), shrtOverlapStr);
					longMsg += String.format(Intl.intl("Overlaps with %s"), longOverlapStr);
				}

				if (!unaligned.isEmpty()) {
					String shrtOverlapStr = "";
					String longOverlapStr = "";
					for (int m = 0; m < unaligned.size(); m++) {
						String append = "";
						if (m != 0) append += ",";
						append += unaligned.get(m).getName();
						longOverlapStr += append;
						if (m < maxNumToPrint) shrtOverlapStr += append;
						else if (m == maxNumToPrint) shrtOverlapStr += ",...";
					}
					// The spacing is added only when both an overlap part and an unaligned part
					// are present.
					if (!iResult.alignedOverlap.isEmpty()) {
						shrtMsg += "    ";
						longMsg += "    ";
					}
					shrtMsg += String.format(Intl.intl("Unaligned with %s"), shrtOverlapStr);
					longMsg += String.format(Intl.intl("Unaligned with %s"), longOverlapStr);
				}

				d_alignQ.setForeground(new Color(217, 128, 13));
				d_alignQ.setText(shrtMsg);
				d_alignQ.setToolTipText(longMsg);
			}
		}

		/**
		 * order is the grid's 1-based position, and the allowed range is one step either side,
		 * clamped to the list. The third of five gives value 3 with range 2..4; a lone grid gives
		 * 1..1. With a step of -1, the spinner's next value is value - 1, so its up arrow moves
		 * the mesh earlier.
		 */
		private void updateSpinner(Grid g) {
			final int order = Util.indexOf(d_mgr.flatten(), g) + 1;
			final int min = Math.max(1, order - 1);
			final int max = Math.min(d_mgr.flatten().size(), order + 1);
			d_spinner.setModel(new SpinnerNumberModel(order, min, max, -1));
		}

		public boolean isModified() {
			return d_editorPanel.isModified();
		}

		/**
		 * A fresh Grid is built from the form; only dest's name and custom properties carry over
		 * to it. It is then imprinted onto dest by running the task directly, not through the task
		 * manager.
		 */
		public void saveGrid(Grid dest) {
			final Grid grid = d_panel.getGrid();
			grid.setName(dest.getName());
			grid.setFYI(d_fyi.getText());

			final Color color = d_colorCB.isSelected() ? d_colorBtn.getColor() : null;
			grid.setColor(color);

			// dest's custom properties are copied onto the new grid before the advanced panel
			// saves into it.
			grid.setCustomFDSProps(dest.getCustomFDSProps());
			d_advancedPanel.save(Collections.singleton(grid));

			dest.taskImprint(grid).run();
		}

		/**
		 * The form is saved into a clone, so dest stays unchanged at this point. dest is then
		 * updated by an imprint task run through the task manager under "Apply Mesh Changes". The
		 * same dest object is returned.
		 */
		public Grid commit(Grid dataObj) {
			assert dataObj != null;
			Grid dest = (Grid) dataObj;

			Grid tmp = (Grid) dest.clone();
			saveGrid(tmp);

			final PyroMod domain = (PyroMod) d_mgr.getDomain();
			domain.getTaskManager().exec(dest.taskImprint(tmp), Intl.intl("Apply Mesh Changes"));

			d_editorPanel.setModified(false);
			updateAlignmentQuality(dest);
			return dest;
		}

		public guiPanel getEditorPanel() {
			return d_editorPanel;
		}

		public void addObserver(Observer o) {
			d_editorPanel.addObserver(o);
		}

		public void removeObserver(Observer o) {
			d_editorPanel.removeObserver(o);
		}

		/**
		 * The 1-based spinner value becomes the 0-based target index newIx. The loop walks the
		 * flattened list, skipping g, and stops once newIx other grids have been passed; the last
		 * of them becomes the predecessor. g is then moved to sit right after that predecessor
		 * within the predecessor's parent, or to the front of d_mgr when newIx is 0. For example,
		 * in A, B, C, D, moving C to position 2 gives newIx 1 and before = A, so the order becomes
		 * A, C, B, D.
		 */
		public void stateChanged(ChangeEvent e) {
			final int newIx = ((Integer) d_spinner.getValue()).intValue() - 1;
			final Grid g = (Grid) getList().getItem(getList().getSelectedIx());

			PyroMod domain = (PyroMod) d_mgr.getDomain();
			final TaskManager tMan = domain.getTaskManager();

			// Find the grid that should come right before g in the new ordering
			Grid before = null;
			int ix = 0;
			for (Iterator<Grid> it = d_mgr.flatten().iterator(); it.hasNext() && ix < newIx;) {
				final Grid next = it.next();
				if (next != g) {
					before = next;
					++ix;
				}
			}

			final Composite<Grid> parent = before == null ? d_mgr : (Composite<Grid>) before.getParent();
			final int index = before == null ? 0 : parent.indexOf(before) + 1;
			final Task t = new ReorderObjectsTask(parent, index, g);
			tMan.exec(t, Intl.intl("Reorder Meshes"));

			d_edix = newIx;
			getList().updateModelView(d_mgr);

			// The spinner is rebuilt because its allowed range depends on the new position.
			// Alignment is tested again because the test's result may depend on the order.
			updateSpinner(g);
			updateAlignmentQuality(g);
		}

		public GridPanel getGridPanel() {
			return d_panel;
		}
	}
}
