/*
 * Shows a chosen priority ordering of objects of one class, found under a root Composite, as a
 * one-line HTML link that opens a reorder dialog. The candidates in d_availObjs are the deep
 * members of the class that pass the filter, sorted by the comparator. The priority d_objs is kept
 * to a subset of them each time data events touch that class or the filter or sorter changes. A
 * null priority is displayed as mixed. The dialog edits the priority followed by the remaining
 * candidates, and a changed result replaces the priority and marks the panel modified.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;

public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {

	private final MerlinData d_data;
	private boolean d_modified = false;
	
	private final JEditorPane d_editor;
	private final String d_desc;
	private final String d_emptyDesc;
	private final Composite<? extends ICompElement> d_root;
	private final Class<T> d_clazz;
	/**
	 * Never null after construction: both the constructor and setFilter substitute an accept-all
	 * filter for null.
	 */
	private Predicate<T> d_filter;
	private Comparator<T> d_sorter;

	private List<T> d_availObjs;
	/**
	 * Three states: null shows "[mixed]", empty shows the bracketed empty description, and
	 * otherwise it shows names joined by "; ".
	 */
	private List<T> d_objs;

	public PriorityChooser(MerlinData md, String desc, String emptyDesc, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<T> availFilter) {
		d_data = md;
		d_desc = desc;
		d_emptyDesc = emptyDesc;
		d_root = root;
		d_clazz = clazz;
		// The shared raw sorter is cast so one instance can serve any T; it orders by name
		// ignoring case.
		d_sorter = (Comparator<T>) ObjSorter.INSTANCE;
		d_objs = Collections.emptyList();
		d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;		
		d_editor = guiUtil.newHTMLLabel();
		d_editor.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					// The link's href is never read; any activation opens the editor, but only
					// while the label is enabled.
					if (d_editor.isEnabled()) {
						edit();
					}
				}
			}
		});
		
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_editor, 1.0);
		gb.finalizeRows();

		d_data.getEvents().addObserver(this);

		// Must run last: updateDesc reads d_availObjs, which is still null until this call fills
		// it.
		updateAvailable();
	}
	
	public void setSorter(Comparator<T> sorter) {
		d_sorter = sorter;
		updateAvailable();
	}
	
	/**
	 * Example: with priority [B] and available [A, B, C], the dialog opens on [B, A, C]. When the
	 * priority is null it opens on the available objects alone.
	 */
	private void edit() {		
		// current priority first, then the remaining available objects
		final List<T> fullPriority = new ArrayList<T>(d_availObjs.size());
		if (d_objs != null)
			fullPriority.addAll(d_objs);
		for (T obj : d_availObjs) {
			if (d_objs != null && d_objs.contains(obj)) {
				continue;
			}
			fullPriority.add(obj);
		}
		
		Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
		EditDlg<T> dlg = new EditDlg<T>(parent, d_desc, d_root, d_clazz, d_sorter, fullPriority);
		// Any dialog result other than 1 leaves the priority and the modified flag untouched.
		if (dlg.doModal() != 1) {
			return;
		}
		final List<T> result = dlg.get();
		
		// If only the order of the untouched tail is the same, nothing changes, so reopening and
		// accepting without moves does not mark the panel modified.
		if (result.equals(fullPriority)) {
			return;
		}

		// setPriority clears d_modified, so the flag must be set after it for the edit to count as
		// a change.
		setPriority(result);
		d_modified = true;
		getComm().touch(this);
	}

	@Override
	public void update(Events events) {
		if (events.isAffected(d_clazz)) {
			updateAvailable();
		}
	}

	public void updateAvailable() {
		d_availObjs = getAllAvailableObjs();
		
		if (d_objs != null && !d_objs.isEmpty()) {
			// Prunes a copy, so the list handed to setPriority, which may be the immutable empty
			// list, is never altered. Objects that left the root or fail the filter are dropped.
			d_objs = new ArrayList<T>(d_objs);
			d_objs.retainAll(d_availObjs);
		}

		updateDesc();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		super.setModified(modified);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	public void setFilter(Predicate<T> filter) {
		if (filter == null) {
			filter = Filters.acceptAll();
		}
		
		// The comparison is by identity, so passing the same predicate again skips the rescan,
		// while an equivalent new instance does not.
		if (d_filter == filter) {
			return;
		}
		d_filter = filter;
		updateAvailable();
	}

	private List<T> getAllAvailableObjs() {
		List<T> all = new ArrayList<T>();
		for (T obj : d_root.getDeepMembers(d_clazz)) {
			if (d_filter.test(obj)) {
				all.add(obj);
			}
		}
		
		Collections.sort(all, d_sorter);
		return all;
	}
	
	public void setPriority(List<T> objs) {
		d_objs = objs;

		updateDesc();

		// Loading a priority counts as a baseline, not a user edit.
		d_modified = false;
	}
	
	public List<T> getPriority() {
		return d_objs;
	}
	
	private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
		public static final ObjSorter<?> INSTANCE = new ObjSorter();
		
		@Override
		public int compare(T o1, T o2) {
			return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
		}
	}
	
	protected void updateDesc() {
		String desc = null;
		if (d_objs == null) {
			desc = Intl.intl("[mixed]");
		} else if (d_objs.isEmpty()) {
			desc = "[" + d_emptyDesc + "]";
		} else {			
			List<T> objList = d_objs;
			desc = "";
			for (final T l : objList) {
				if (!desc.isEmpty()) {
					desc += "; ";
				}
				
				desc += MerlinUtil.getName(l);
			}
		}
		
		
		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// The full text is kept for the tooltip when shortening changed it.
		String displayDesc = guiUtil.shorten(desc, 100, fm);
		boolean isShortened = !displayDesc.equals(desc);
		
		// With no candidates the text stays plain, with no link, so there is no way to open the
		// dialog.
		final boolean canEdit = !d_availObjs.isEmpty();
		if (canEdit) {
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		}
		d_editor.setText(displayDesc);

		if (isShortened) {
			d_editor.setToolTipText(desc);
		} else {
			d_editor.setToolTipText(null);
		}
	}
	
	/**
	 * The table's row count is fixed to the list given at construction, so set and get always deal
	 * with exactly that many rows.
	 */
	private static class EditDlg<T extends IMerlinObj> extends guiDialog {
		private Composite<? extends ICompElement> d_root;
		private final guiTable d_table;

		public EditDlg(Window parent, String desc, Composite<? extends ICompElement> root, Class<T> type, Comparator<T> sorter, List<T> priority) {
			super(parent, desc, 9);
			setResizable(true);
			d_root = root;

			JButton up = new JButton(Intl.intl("Move Up"));
			up.addActionListener(new PriorityButtonListener(-1));
			JButton down = new JButton(Intl.intl("Move Down"));
			down.addActionListener(new PriorityButtonListener(1));

			JButton sortDown = new JButton(Intl.intl("Sort top-down"));
			sortDown.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final List<T> objs = get();

					// Sorts the whole list with the same comparator used for the candidates, which
					// discards any manual ordering.
					Collections.sort(objs, sorter);

					set(objs);
				}
			});		
			
			guiDefaultTableModel model = new guiDefaultTableModel(priority.size(), 1, false, priority.size(), false, 1);
			model.setColumnClass(type);

			
			d_table = new guiTable(model, 16);
			
			d_table.getColumnModel().getColumn(0).setHeaderValue(desc);
			
			d_table.setDefaultRenderer(type, new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					setText(MerlinUtil.getName((T)value));
					return this;
				}
			});
			
			// The cells are read-only, so rows can only be reordered through the buttons.
			d_table.setColumnEditable(0, false);
			
			JScrollPane sp = new JScrollPane(d_table);
			
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addFilledRow(sp);
			
			gb.addRow(up, GridBagHelper.Anchor.CENTER, down, GridBagHelper.Anchor.CENTER);
			gb.addRow(sortDown, 0, GridBagHelper.Anchor.CENTER);
			gb.finalizeRows();
			
			set(priority);
			d_table.autoSizeColumns();
			sp.setPreferredSize(new Dimension(sp.getPreferredSize().width, 200));
			
			d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateButtonStates(up, down);
				}
			});

			// Runs once at start so both move buttons begin disabled until a row is selected,
			// which keeps selRows non-empty in the listener.
			updateButtonStates(up, down);
		}
		
		private class PriorityButtonListener implements ActionListener {
			private final int d_dir;
			
			public PriorityButtonListener(int dir) {
				d_dir = dir;
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				final List<T> priority = get();				

				final int[] selRows = d_table.getSelectedRows();
				Arrays.sort(selRows);
				// Up puts the block one row above its first selected row. Down puts it where the
				// block lands after removal, shifted one row. Example: size 6, rows [2,3] down
				// gives 3 - 2 + 2 = 3, so the block ends in rows 3 and 4.
				int insertIx = d_dir == -1 ? selRows[0] - 1 : selRows[selRows.length-1] - selRows.length + 2;
				
				// Clamps at both ends. Rows [0,1] up stays at 0, and rows [4,5] of 6 moving down
				// gives 5, which is clamped to 6 - 2 = 4.
				if (insertIx < 0) {
					insertIx = 0;
				} else if (insertIx >= priority.size() - selRows.length) {
					insertIx = priority.size() - selRows.length;					
				}
				
				final List<T> modObjs = new ArrayList<T>(selRows.length);
				for (int selRow : selRows) {
					modObjs.add(priority.get(selRow));					
				}
				
				// A selection with gaps is gathered into one block. Example: rows [1,4] of 6
				// moving up become rows 0 and 1.
				priority.removeAll(modObjs);
				priority.addAll(insertIx, modObjs);
				
				set(priority);
				d_table.setRowSelectionInterval(insertIx, insertIx + modObjs.size() - 1);
			}
		}
		
		private void updateButtonStates(JButton up, JButton down) {
			final boolean enabled = d_table.getSelectedRowCount() > 0;
			up.setEnabled(enabled);
			down.setEnabled(enabled);		
		}
				
		/**
		 * Overwrites rows in place and relies on the list being the same length as the table.
		 */
		public void set(List<T> priority) {
			guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
			for (int m = 0; m < priority.size(); m++) {
				model.setValueAt(priority.get(m), m, 0);				
			}
		}
		
		/**
		 * Returns a new mutable list on each call, so callers may sort or rearrange it freely.
		 */
		public List<T> get() {
			List<T> newPriority = new ArrayList<T>(d_table.getModel().getRowCount());
			for (int m = 0; m < d_table.getModel().getRowCount(); m++) {
				@SuppressWarnings("unchecked")
				T obj = (T) d_table.getModel().getValueAt(m, 0);
				newPriority.add(obj);
			}
			
			return newPriority;
		}
	}
    
}
