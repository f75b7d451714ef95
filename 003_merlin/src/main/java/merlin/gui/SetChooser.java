/*
 * Shows a chosen set of objects of one class as a one-line HTML link, and lets the user edit that
 * set in a modal dialog opened from the link. The candidates are the filtered deep members of a
 * composite root, sorted by name. The panel observes data events; when the class is affected it
 * rebuilds the candidates and drops any selected object that is no longer among them. The dialog's
 * table has a checkbox column and a name column, and a header checkbox checks or clears every row.
 * A one-permit semaphore and temporary listener removal keep row updates and header updates from
 * triggering each other.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.IListenerStripper;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class SetChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {
	protected final MerlinData d_data;
	protected boolean d_modified = false;
	private final JEditorPane d_editor;
	protected final String d_desc;
	private final String d_emptyDesc;
	protected final Composite<? extends ICompElement> d_root;
	protected final Class<T> d_clazz;
	/**
	 * Never null once set: both the constructor and setFilter replace a null predicate with an
	 * accept-all one.
	 */
	protected Predicate<? super T> d_filter;
	protected boolean d_anyAllowed;
	/**
	 * Sorted case-insensitively by name and rebuilt only by updateAvailable. Whether it is empty
	 * decides if the description is rendered as a clickable link.
	 */
	protected List<T> d_availObjs;
	//objects that are selected; null means mixed, empty means any (or the empty description)
	protected Set<T> d_objs;
	private boolean d_showGroupsAllowed;
	/**
	 * The editor must exist before updateAvailable runs, because updateDesc reads its font metrics
	 * and writes its text.
	 */
	public SetChooser(MerlinData md, String desc, String emptyDesc, boolean anyAllowed, boolean showGroupsAllowed, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<? super T> availFilter) {
		d_data = md;
		d_desc = desc;
		d_emptyDesc = emptyDesc;
		d_anyAllowed = anyAllowed;
		d_showGroupsAllowed = showGroupsAllowed;
		d_root = root;
		d_clazz = clazz;
		// Starting from an empty set makes the first description show the any or empty wording.
		// The isEmpty check in updateAvailable also keeps retainAll off this immutable set.
		d_objs = Collections.EMPTY_SET;
		d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
		d_editor = guiUtil.newHTMLLabel();
		d_editor.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					// A disabled panel ignores the link, so the dialog cannot be opened.
					if (d_editor.isEnabled()){
						edit();
					}
				}
			}
		});
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_editor, 1.0);
		gb.finalizeRows();
		d_data.getEvents().addObserver(this);
		updateAvailable();
	}
	protected void edit(){
		Window parent = guiUtil.getWindow(this);
	    ObjDlg<T> dlg = new ObjDlg<T>(parent, d_desc, d_root, d_anyAllowed, d_showGroupsAllowed);
		dlg.setObjs(d_availObjs, d_objs);
		// Any result other than 1 counts as a cancel and leaves the current set untouched.
		if (dlg.doModal() != 1){
			return;
		}
		setObjs(dlg.getObjs());
		// setObjs clears d_modified, so the flag has to be raised after that call and before
		// notifying through touch.
		d_modified = true;
		getComm().touch(this);
	}
	@Override
	public void update(Events events) {
		// Events that do not concern the chosen class leave the candidate list as it is.
		if (events.isAffected(d_clazz)){
			updateAvailable();
		}
	}
	protected void updateAvailable(){
		d_availObjs = getAllAvailableObjs();
		//remove anything that isn't a valid choice anymore
		if (d_objs!=null && !d_objs.isEmpty()){
			// Works on a new identity set rather than the set handed to setObjs. A null (mixed)
			// selection skips this block and stays null.
			d_objs = new LinkedIdentityHashSet<T>(d_objs);
			d_objs.retainAll(d_availObjs);
		}
		updateDesc();
	}
	@Override
	public void setModified(boolean modified){
		d_modified = modified;
		super.setModified(modified);
	}
	@Override
	public boolean isModified() {
		return d_modified;
	}
	/**
	 * Walks every deep member of the given class under the root, keeps those the filter accepts,
	 * and returns them sorted by name.
	 */
	protected List<T> getAllAvailableObjs(){
		List<T> all = new ArrayList<T>();
		for (T obj:d_root.getDeepMembers(d_clazz)){
			if (d_filter.test(obj)){
				all.add(obj);
			}
		}
		Collections.sort(all, ObjSorter.INSTANCE);
		return all;
	}
	public void setFilter(Predicate<? super T> filter){
		// Skips the rebuild when the same filter is set again; a null filter accepts all, as in
		// the constructor.
		if (Objects.equals(d_filter, filter)){
			return;
		}
		d_filter = filter == null ? Filters.acceptAll(d_clazz) : filter;
		updateAvailable();
	}
	/**
	 * Changes only the wording used for an empty selection; the candidate list is not rebuilt.
	 */
	public void setAnyAllowed(boolean anyAllowed){
		d_anyAllowed = anyAllowed;
		updateDesc();
	}
	/**
	 * Stores the given reference as is, with null meaning mixed. It refreshes the text and clears
	 * the modified flag, but notifies no one.
	 */
	public void setObjs(Set<T> objs){
		d_objs = objs;
		updateDesc();
		d_modified = false;
	}
	public Set<T> getObjs(){
		return d_objs;
	}
	/**
	 * Returns the candidates not in the current selection. With an empty selection, every
	 * candidate is returned.
	 */
	public Set<T> getUnselectedObjs(){
		return theUtil.filter(d_availObjs, o -> !d_objs.contains(o));
	}

	/**
	 * Orders objects by name, ignoring case. A single raw instance is shared for every element
	 * type.
	 */
	protected static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
		public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();
		@Override
		public int compare(T o1, T o2) {
			return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
		}
	}
	/**
	 * For a non-empty set, names are sorted and joined with "; ", so objects named "beta" and
	 * "Alpha" give "Alpha; beta". Text over the 100 limit is shortened to fit the editor's font,
	 * and the full text then goes into the tooltip.
	 */
	protected void updateDesc(){
		String desc = null;
		if (d_objs==null){
			desc = Intl.intl("[mixed]");
		} else if (d_objs.isEmpty()){
			String emptyDesc;
			if (d_anyAllowed){
				emptyDesc = Intl.intl("any");
			} else {
				emptyDesc = d_emptyDesc;
			}
			desc = "[" + emptyDesc + "]";
		} else {
			List<T> objList = new ArrayList<T>(d_objs);
			Collections.sort(objList, ObjSorter.INSTANCE);
			desc = "";
			for (T obj:objList){
				if (!desc.isEmpty()){
					desc = desc + "; ";
				}
				desc = desc + MerlinUtil.getName(obj);
			}
		}
		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		String displayDesc = guiUtil.shorten(desc, 100, fm);
		boolean isShortened = !displayDesc.equals(desc);
		// With no candidates the text stays plain, so no hyperlink event can fire and the dialog
		// cannot open.
		if (!d_availObjs.isEmpty()){
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		}
		d_editor.setText(displayDesc);
		if (isShortened){
			d_editor.setToolTipText(desc);
		} else {
			d_editor.setToolTipText(null);
		}
	}
	/**
	 * Modal editor whose table rows are the candidates: column 0 holds a Boolean, column 1 the
	 * object. The Any and Choose radio buttons decide what getObjs returns.
	 */
	private static class ObjDlg<T extends IMerlinObj> extends guiDialog {
		private final guiRadioButton d_anyBtn, d_chooseBtn;
		private final guiTable d_table;
		private final BooleanRenderer d_enabledRend;
		private final Composite<? extends ICompElement> d_root;
		private final boolean d_anyAllowed;
		private final guiLabel d_countLbl;
		private final Semaphore d_lock;
		public ObjDlg(Window parent, String desc, Composite<? extends ICompElement> root, boolean anyAllowed,
				boolean showGroupsAllowed){
			super(parent, desc, 9);
			d_root = root;
			d_anyAllowed = anyAllowed;
			d_anyBtn = new guiRadioButton(Intl.intl("Any"));
			d_chooseBtn = new guiRadioButton(Intl.intl("Choose"));
			// One permit, used as a busy flag: code that fails tryAcquire skips its step, so the
			// header and the rows do not update each other in a loop.
			d_lock = new Semaphore(1);
			d_countLbl = new guiLabel("test");
			d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));
			new guiButtonGroup(new AbstractButton[]{d_anyBtn, d_chooseBtn});
			// When "any" is not allowed, both radio buttons are hidden and Choose is forced on, so
			// getObjs always reads the table.
			if (!d_anyAllowed){
				d_anyBtn.setVisible(false);
				d_chooseBtn.setVisible(false);
				d_chooseBtn.setSelected(true);
			} else {
				d_anyBtn.setVisible(true);
				d_chooseBtn.setVisible(true);
				// Neither button is chosen here; setObjs selects the right one from the incoming
				// set.
				d_chooseBtn.setSelected(false);
			}
			ObjTableModel tm = new ObjTableModel();
			tm.setColumnCount(2);
			d_table = new guiTable(tm, 0);
			d_table.setRowSelectionAllowed(true);
			d_table.setColumnSelectionAllowed(false);
			d_table.setShowVerticalLines(false);
			d_enabledRend = new BooleanRenderer();
			// A one-element array lets the name renderer and the "Show groups" listener share a
			// flag they can both change.
			final boolean showPath[] = new boolean[]{false};
			TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
			// The header cell's value is a Boolean, and it is drawn by the checkbox renderer,
			// which handles select-all.
			enabledCol.setHeaderValue(Boolean.FALSE);
			enabledCol.setHeaderRenderer(d_enabledRend);
			enabledCol.setCellRenderer(d_table.getDefaultRenderer(Boolean.class));
			enabledCol.setCellEditor(d_table.getDefaultEditor(Boolean.class));
			TableColumn objCol = d_table.getColumnModel().getColumn(1);
			objCol.setHeaderValue(desc);
			//clicking on the name column toggles the row's checkbox
			MouseAdapter selColList = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e)){
						int col = d_table.columnAtPoint(e.getPoint());
						if (col == 1){
							int row = d_table.rowAtPoint(e.getPoint());
							Boolean val = (Boolean)d_table.getValueAt(row, 0);
							// A null cell becomes true; otherwise the value flips. Going through
							// setValueAt fires a model event, so the count and header are
							// refreshed.
							val = val==null ? true : !val;
							d_table.setValueAt(val, row, 0);
						}
					}
				}
			};
			d_table.addMouseListener(selColList);
			objCol.setCellRenderer(new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					Component comp = super.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);
					// Replaces the default toString text with the object's name, or with its group
					// path when the flag is set.
					setText(format((IMerlinObj)value, showPath[0], d_root));
					return comp;
				}
			});
			d_enabledRend.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The row loop below runs with the model listeners removed, so a change per
					// row does not recount. One handleTableChanged call after restore updates the
					// count and the header.
					if (!d_lock.tryAcquire()){
						return;
					}
					IListenerStripper listeners = stripModelListeners(d_table);
					for (int i=0; i<d_table.getModel().getRowCount(); i++){
						d_table.setValueAt(d_enabledRend.isSelected(), i, 0);
					}
					// The permit is released before handleTableChanged runs, so that call can
					// acquire it and sync the header checkbox.
					d_lock.release();
					listeners.restore();
					handleTableChanged();
					d_table.getTableHeader().repaint();
					d_table.repaint();
				}
			});
			d_table.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					handleTableChanged();
				}
			});
			guiCheckBox showPathBox = new guiCheckBox(Intl.intl("Show groups"));
			showPathBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only repaints; the renderer reads the flag each time a cell is drawn.
					showPath[0] = showPathBox.isSelected();
					d_table.repaint();
				}
			});
			LinkStatus.link(d_chooseBtn, new Component[]{d_table, d_countLbl, showPathBox});
			JScrollPane sp = new JScrollPane(d_table);
			sp.setPreferredSize(new Dimension(150, 120));
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(d_anyBtn);
			gb.addRow(d_chooseBtn);
			gb.indent();
			gb.addRow(sp, new double[]{1.0, 1.0});
			gb.addRow(d_countLbl);
			if (showGroupsAllowed){
				gb.addRow(showPathBox);
			}
			enabledCol.sizeWidthToFit();
			setResizable(true);
		}
		/**
		 * Always refreshes the count label. It syncs the header checkbox only if the permit is
		 * free; for example, 3 checked out of 3 rows checks the header.
		 */
		private void handleTableChanged(){
			int count = getEnabledCount();
			String text;
			if (count == 1){
				text = Intl.intl("1 object selected.");
			} else {
				text = String.format(Intl.intl("%d objects selected."), count);
			}
			d_countLbl.setText(text);
			if (!d_lock.tryAcquire()){
				return;
			}
			boolean allEnabled = areAllEnabled();
			d_enabledRend.setSelected(allEnabled);
			d_table.getTableHeader().repaint();
			d_lock.release();
		}
		/**
		 * Builds a path from the hierarchy, skipping elements that are not merlin objects or have
		 * no name, and joins the rest with "->". Names "A" and "B" give "A->B".
		 */
		private static <T extends IMerlinObj> String format(T mobj, boolean showPath, Composite<? extends ICompElement> root){
			MerlinData md = MerlinApp.getApp().getData();
			if (showPath){
				Object path[] = md.hierarchy.getPath(mobj, root, false);
				String desc = "";
				for (int i=0; i<path.length; i++){
					Object obj = path[i];
					if (!(obj instanceof IMerlinObj)){
						continue;//skip path elements that are not merlin objects
					}
					String name = MerlinUtil.getName((IMerlinObj)obj);
					if (name == null || name.isEmpty()){
						continue;//skip unnamed elements
					}
					if (!desc.isEmpty()){
						desc += "->";
					}
					desc += name;
				}
				return desc;
			} else {
				return MerlinUtil.getName(mobj);
			}
		}
		/**
		 * Only the checkbox column can be edited; clicks on the name column toggle it through the
		 * mouse listener.
		 */
		private static class ObjTableModel extends DefaultTableModel {
			@Override
			public boolean isCellEditable(int row, int column) {
				return column==0;
			}
		}
		private IListenerStripper stripModelListeners(JTable table){
			DefaultTableModel model = (DefaultTableModel)d_table.getModel();
			// The returned handle puts the removed listeners back when restore is called.
			return guiUtil.stripListeners(model::addTableModelListener, model::getTableModelListeners, model::removeTableModelListener);
		}
		public void setObjs(List<T> availObjs, Set<T> objs){
			DefaultTableModel model = (DefaultTableModel)d_table.getModel();
			IListenerStripper listeners;
			listeners = stripModelListeners(d_table);
			model.setRowCount(availObjs.size());
			for (int i=0; i<availObjs.size(); i++){
				T obj = availObjs.get(i);
				// A null (mixed) set leaves every row unchecked. An empty set with "any" allowed
				// checks every row; otherwise a row is checked only if its object is in the set.
				boolean enabled = objs!=null && (
						(d_anyAllowed && objs.isEmpty())
						|| objs.contains(obj)
					);
				model.setValueAt(enabled, i, 0);
				model.setValueAt(obj, i, 1);
			}
			listeners.restore();
			handleTableChanged();
			// Null leaves both radio buttons off, so getObjs returns null again unless the user
			// picks one.
			if (objs==null){
				d_anyBtn.setSelected(false);
				d_chooseBtn.setSelected(false);
			} else if (objs.isEmpty() && d_anyAllowed){
				d_anyBtn.setSelected(true);
			} else {
				d_chooseBtn.setSelected(true);
			}
		}
		/**
		 * Any gives an empty set and Choose gives the checked rows in table order. With neither
		 * button selected, it returns null, meaning mixed.
		 */
		public Set<T> getObjs(){
			if (d_anyBtn.isSelected()){
				return Collections.emptySet();
			} else if (d_chooseBtn.isSelected()){
				Set<T> objs = new LinkedIdentityHashSet<T>();
				TableModel model = d_table.getModel();
				for (int i=0; i<model.getRowCount(); i++){
					Boolean enabled = (Boolean)model.getValueAt(i, 0);
					if (enabled){
						objs.add((T)model.getValueAt(i, 1));
					}
				}
				return objs;
			} else {
				return null;
			}
		}
		private boolean areAllEnabled(){
			// An empty table counts as all enabled, since 0 equals 0.
			return getEnabledCount() ==  d_table.getRowCount();
		}
		private int getEnabledCount(){
			int count = 0;
			for (int i=0; i<d_table.getRowCount(); i++){
				// Null cells count as unchecked.
				Boolean val = (Boolean)d_table.getValueAt(i, 0);
				if (val!=null && val){
					count++;
				}
			}
			return count;
		}
	}
	/**
	 * A checkbox that draws the header cell and listens for header clicks. Each render removes and
	 * re-adds it as a header mouse listener, so it stays registered once.
	 */
	private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener {
		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
		public BooleanRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			if (table != null){
				JTableHeader header = table.getTableHeader();
				if (header != null){
					header.removeMouseListener(this);
					header.addMouseListener(this);
				}
			}
			return this;
		}
		@Override
		public void mouseClicked(MouseEvent e) {
			// doClick toggles the checkbox and fires an ActionEvent to the dialog's select-all
			// listener. A click anywhere on the header reaches this method.
			doClick(0);
		}
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {}
		@Override
		public void mouseReleased(MouseEvent e) {}
	}
	/**
	 * Returns the element class given to the constructor, as a raw Class.
	 */
	public Class getObjClass(){
		return d_clazz;
	}
}
