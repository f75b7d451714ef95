/*
 * Edits a weighted distribution over the objects of one class found under a composite root, shown
 * as a one-line HTML label whose link opens a table of percentages in a modal dialog. The
 * available objects are the root's deep members plus optional extra objects, filtered and sorted
 * by name. updateAvailable recomputes that list whenever data events touch the class, and
 * renormalises the current weights to it. The dialog's table holds percentages while the stored
 * value holds fractions, so weights are multiplied by 100 on the way in and by 0.01 on the way
 * out. updateAvailable, setAvailable and loadValue all end in updateDesc, which rebuilds the label
 * text.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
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
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.value.AValEditor;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

@SuppressWarnings("serial")
public class DistributionEditor<T extends IMerlinObj> extends AValEditor<IUrn<T>> implements IEventObserver {
    private final MerlinData d_data;
    /**
     * Own copy of the modified flag, kept in step with the base class by setModified and read by
     * isModified.
     */
    private boolean d_modified = false;
    private final JEditorPane d_editor;
    private final String d_desc;
    private final Composite<? extends ICompElement> d_root;
    private final Class<T> d_clazz;
    /**
     * Never null: a null filter passed to the constructor is replaced by one that accepts all
     * objects of the class.
     */
    private final Predicate<T> d_filter;
    /**
     * Name-sorted list of selectable objects; its first entry receives any unassigned weight in
     * updateAvailable, and updateDesc reads its size, so it must be filled before any description
     * update.
     */
    private List<T> d_availObjs;
    /**
     * Optional source of objects beyond the root's members, applied to the root's domain; null
     * means none. The dialog also uses it to italicise those objects.
     */
    private Function<MerlinData, Collection<T>> d_getExtraObjs;
    
    @SuppressWarnings("unchecked")
    public DistributionEditor(MerlinData md, String desc, Composite<? extends ICompElement> root, 
            Class<T> clazz, Predicate<T> availFilter) {
        super(IUrn.class);
        d_data = md;
        d_desc = desc;
        d_root = root;
        d_clazz = clazz;
        d_filter = (availFilter == null) ? Filters.acceptAll(clazz) : availFilter;
        
        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only activated links open the dialog, and only while the label is enabled; when
                // updateDesc shows plain text there is no link to activate.
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    if(d_editor.isEnabled()) {
                        edit();
                    }
                }
            }            
        });

        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
        
        // Registers for data events so update can refresh the available objects after changes.
        d_data.getEvents().addObserver(this);
        
        // Fills d_availObjs before any value is set, since updateDesc dereferences it.
        updateAvailable();
        d_editor.setPreferredSize(new Dimension(200, d_editor.getPreferredSize().height));
        // Starts from an empty distribution; the second updateAvailable then gives the whole
        // weight to the first available object, e.g. with objects [A, B] the value becomes A at
        // 1.0. With no objects available the value stays empty and shows "[none]".
        setValue((IUrn)UrnUtil.newUrn(Collections.<T,Double>emptyMap()));
        updateAvailable();
        // Clears the flag so the initial setup does not count as a user change.
        setModified(false);        
    }
    
    /**
     * Public so a surrounding layout can place the label in its own rows; the constructor uses it
     * on this panel.
     */
    public void add(GridBagHelper gb) {        
        gb.addRow(new Object[] {d_editor, 1.0});        
    }
    
    /**
     * The available list is refreshed before filling the table so the dialog shows current
     * objects. Only a doModal result of 1 replaces the value; any other result leaves it
     * unchanged. A null value leaves every percentage cell empty.
     */
    private void edit() {
        Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
        DistDlg<T> dlg = new DistDlg<T>(parent, d_desc, d_root, d_getExtraObjs);
        IUrn<T> val = getValue();
        updateAvailable();
        dlg.setDistribution(d_availObjs, val != null ? val.getWeights() : null);
        if(dlg.doModal() != 1)    return;
        setValue((IUrn)UrnUtil.newUrn((Map<IMerlinObj,Double>)dlg.getDistribution()));
    }
    
    public void update(Events events) {
        // Event batches that do not affect class T are ignored.
        if(!events.isAffected(d_clazz))     return;
        updateAvailable();
    }
    
    public void updateAvailable() {
        d_availObjs = getAllAvailableObjs();
        IUrn<T> val = getValue();
        // A null value or an empty object list skips renormalisation but still refreshes the text.
        if(val != null && !d_availObjs.isEmpty()) {
            Map<T,Double> weights = val.getWeights();
            Map<T,Double> distribution = new LinkedIdentityHashMap<>(weights);
            // Drops weights of objects that are no longer available, matching objects by identity.
            distribution.keySet().retainAll(new IdentityHashSet<T>(d_availObjs));
            double total = sum(distribution.values());
            // Example: weights {A:0.5, B:0.5}, B gone, available [A, C]: total is 0.5, A is first
            // with 0.5, so total drops to 0 and A gets 1.0; if C sorted first, C gets 0.5 and A
            // keeps 0.5. Totals that reach 1 within the tolerance are kept as they are.
            if(theUtil.lt(total, 1.0, 1e-6)) {
                // under-assigned ==> add extra to first object            
                assert(!d_availObjs.isEmpty());
                T firstObj = d_availObjs.get(0);
                double fracForFirst = distribution.containsKey(firstObj) ?
                        distribution.get(firstObj) : 0.0;
                total -= fracForFirst;
                double remain = 1.0 - total;
                distribution.put(firstObj, remain);
            }
            setValue((IUrn)UrnUtil.newUrn(distribution));            
        }        
        updateDesc();
    }
    
    public void setExtraObjs(Function<MerlinData, Collection<T>> getExtraObjs) {
        d_getExtraObjs = getExtraObjs;
    }
        
    private static double sum(Collection<Double> values) {
        double total = 0;
        for(double frac : values) {
            total += frac;
        }
        return total;
    }
    
    public void setModified(boolean modified) {
        d_modified = modified;
        super.setModified(modified);
    }
    
    public boolean isModified() {
        return d_modified;
    }
    
    /**
     * Root members and extra objects pass through the same filter, and the combined list is sorted
     * case-insensitively by name, so the object receiving leftover weight is the alphabetically
     * first one.
     */
    private List<T> getAllAvailableObjs() {
        List<T> all = new ArrayList<>();
        for(T obj : d_root.<T>getDeepMembers(d_clazz)) {
            if(d_filter.test(obj)) {
                all.add(obj);
            }
        }
        if(d_getExtraObjs != null) {
            // The extra objects are fetched again on every call, using the root's domain.
            Collection<T> extraObjs = d_getExtraObjs.apply(d_root.getDomain());
            extraObjs.forEach((o) -> {
                if(d_filter.test(o)) {
                    all.add(o);
                }
            });
        }
        Collections.sort(all, ObjSorter.INSTANCE);
        return all;     
    }
    
    public List<T> getAvailable() {
        return d_availObjs;
    }
    
    /**
     * Replaces the list as given, without filtering, sorting or renormalising the value; only the
     * label text is rebuilt.
     */
    public void setAvailable(List<T> avail) {
        d_availObjs = avail;
        updateDesc();
    }

    /**
     * The value is held by the base class, so loading only rebuilds the label and saving returns
     * the current value.
     */
    @Override
    public void loadValue(IUrn<T> value) {
        updateDesc();       
    }

    @Override
    protected IUrn<T> saveValue() {
        return getValue();
    }
    
    /**
     * Orders objects by name, ignoring case; one shared instance serves every element type.
     */
    private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
        public final static ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();
        
        public int compare(T o1, T o2) {
            return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
        }
        
    }
    
    /**
     * Null weights show "[mixed]", empty weights "[none]", a single object its name; more objects
     * are listed by descending share, then by name, e.g. {A:0.25, B:0.75} gives "75.0% B; 25.0%
     * A".
     */
    protected void updateDesc() {
        String desc = null;
        Map<T,Double> dist = (getValue() != null) ? getValue().getWeights() : null;
        if(dist == null) {
            desc = Intl.intl("[mixed]");
        } else if(dist.isEmpty()) {
            desc = Intl.intl("[none]");
        } else if(dist.size() == 1) {
            desc = MerlinUtil.getName(dist.keySet().iterator().next());
        } else {
            List<T> objList = new ArrayList<>(dist.keySet());
            Collections.sort(objList, new Comparator<T>() {
                public int compare(T o1, T o2) {
                    double frac1 = dist.get(o1);
                    double frac2 = dist.get(o2);
                    int comp = Double.compare(frac2, frac1);   // descending order
                    if(comp != 0)       return comp;
                    
                    comp = MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
                    return comp;
                }
            });
            desc = "";
            for(T obj : objList) {
                if(!desc.isEmpty()) {
                    desc += "; ";
                }                
                desc += String.format(Intl.intl("%.1f%% %s"), dist.get(obj) * 100, MerlinUtil.getName(obj));
            }
        }
        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        // Fits the text to 150 pixels in the label's font; a changed result means it was cut, and
        // the full text then goes into the tooltip.
        String displayDesc = guiUtil.shorten(desc, 150, fm);
        boolean isShortened = !displayDesc.equals(desc);
        // The text becomes a link, and so opens the dialog, only when more than one object is
        // available, or when the value is empty while at least one object exists; otherwise it is
        // plain text.
        if(d_availObjs.size() > 1 || dist != null && dist.isEmpty() && !d_availObjs.isEmpty()) {
            displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
        }
        d_editor.setText(displayDesc);
        if(isShortened) {
            d_editor.setToolTipText(desc);
        } else {
            d_editor.setToolTipText(null);
        }
    }
    
    @Override
    public void setPreferredSize(Dimension preferredSize) {
        // Rebuilds the label text whenever a preferred size is set.
        super.setPreferredSize(preferredSize);
        updateDesc();
    }
    
    /**
     * Dialog for occupant/object distribution
     */
    private static class DistDlg<T extends IMerlinObj> extends guiDialog {
        /**
         * Column 0 holds percentages as Double, editable and null when unknown; column 1 holds the
         * object itself and is read-only.
         */
        private final guiTable d_table;        
        private final Composite<? extends ICompElement> d_root;

        public DistDlg(Window parent, String desc, Composite<? extends ICompElement> root, 
                    Function<MerlinData, Collection<T>> getExtraObjs) {
            super(parent, desc, 9);
            d_root = root;
            JButton evenDistBtn = new JButton(Intl.intl("Distribute Evenly"));
            evenDistBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    distributeEvenly();
                }
            });
            JButton clearBtn = new JButton(Intl.intl("Clear"));
            clearBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clearDistribution();
                }
            });
            ObjTableModel tm = new ObjTableModel();
            tm.setColumnCount(2);
            d_table = new guiTable(tm, JTable.AUTO_RESIZE_OFF);
            d_table.setRowSelectionAllowed(true);
            d_table.setColumnSelectionAllowed(true);
            
            tm.setColumnClass(0, Double.class);
            d_table.getColumnModel().getColumn(0).setHeaderValue(Intl.intl("%"));
            
            TableColumn objCol = d_table.getColumnModel().getColumn(1);
            objCol.setHeaderValue(desc);
            objCol.setCellRenderer(new DefaultTableCellRenderer() {                
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
                        boolean hasFocus, int row, int column) {
                    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    // Objects supplied by the extra-object function are drawn in italics; the
                    // function is applied again for every rendered cell.
                    if(getExtraObjs != null && getExtraObjs.apply(d_root.getDomain()).contains(value)) {
                        comp.setFont(comp.getFont().deriveFont(Font.ITALIC));
                    }
                    // Shows the object's name rather than the default text of the value.
                    setText(format((IMerlinObj)value));
                    return comp;
                }
            });
            
            // Placeholder text, replaced on the first table change.
            final guiLabel countLbl = new guiLabel("test");
            countLbl.setFont(countLbl.getFont().deriveFont(Font.BOLD));
            // Recomputes the status line on every table change: red text when the table's own
            // validation fails, otherwise the running total in black.
            d_table.getModel().addTableModelListener(new TableModelListener() {    
                public void tableChanged(TableModelEvent e) {
                    Color color = countLbl.getForeground();
                    String text;
                    if(!d_table.validateData(false, false)) {
                        text = Intl.intl("Invalid table entry.");
                        color = Color.RED;
                    } else {
                        double percent = getTotalPercent();
                        text = String.format(Intl.intl("Total distribution: %.1f%%"), percent);
                        color = Color.BLACK;
                    }
                    countLbl.setText(text);
                    countLbl.setForeground(color);
                }
            });
            
            JScrollPane sp = new JScrollPane(d_table);
            sp.setPreferredSize(new Dimension(150, 120));
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new Object[] {sp, new double[] {1.0, 1.0}, 0});
            gb.addRow(new Object[] {countLbl, 0});
            gb.addRow(new Object[] {clearBtn, evenDistBtn});
            d_table.autoSizeColumns();
            setResizable(true);
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if(!super.validateData(showWarn, allowModify))      return false;
            
            for(int m = 0; m < d_table.getRowCount(); ++m) {
                Double val = (Double)d_table.getValueAt(m, 0);
                if(val == null)     continue;
                if(val < 0 || val > 100) {
                    if(showWarn) {
                        showInvalidEntryMessage(this, Intl.intl("Each percentage must be >= 0 && <= 100."));
                    }
                    return false;
                }
            }
            
            double totalPercent = getTotalPercent();
            if(!theUtil.eq(totalPercent, 100, 1e-6)) {
                if(showWarn) {
                    showInvalidEntryMessage(this, Intl.intl("The total distribution must add to 100%."));
                }
                return false;
            }
            
            return true;
        }
        
        private void distributeEvenly() {
            TableModel model = d_table.getModel();
            int numEntries = model.getRowCount();
            // Example: 3 rows give 33.333... each, which sums to 100 within the tolerance; with no
            // rows the division yields infinity but the loop sets nothing.
            Double val = 100.0 / numEntries;
            for(int m = 0; m < numEntries; ++m) {
                d_table.setValueAt(val, m, 0);
            }
        }
        
        /**
         * Sets every row to 0, a total that fails validation until new percentages are entered.
         */
        private void clearDistribution() {
            TableModel model = d_table.getModel();
            for(int m = 0; m < model.getRowCount(); ++m) {
                d_table.setValueAt(0.0, m, 0);
            }
        }
        
        private static <T extends IMerlinObj> String format(T mobj) {
            return MerlinUtil.getName(mobj);
        }
        
        private static class ObjTableModel extends guiDefaultTableModel {
            public boolean isCellEditable(int row, int column) {
                return (column == 0);
            }
        }
        
        /**
         * One row per available object, in list order; objects missing from the map get 0, and a
         * null map leaves every percentage cell empty. Example: a weight of 0.25 shows as 25.0.
         */
        public void setDistribution(List<T> availObjs, Map<T, Double> objs) {
            DefaultTableModel model = (DefaultTableModel)d_table.getModel();
            // Sizes the model to the list before filling, so no rows from an earlier load remain.
            model.setRowCount(availObjs.size());
            for(int m = 0; m < availObjs.size(); ++m) {
                T obj = availObjs.get(m);
                Double percent = null;
                if(objs != null) {
                    if(objs.containsKey(obj)) {
                        percent = objs.get(obj) * 100;
                    } else {
                        percent = 0.0;
                    }
                }
                model.setValueAt(percent, m, 0);
                model.setValueAt(obj, m, 1);
            }
        }
        
        /**
         * Empty and zero rows are left out, so the map holds only positive shares, in row order;
         * 40 becomes 0.4.
         */
        public Map<T, Double> getDistribution() {
            Map<T, Double> dist = new LinkedIdentityHashMap<>();
            TableModel model = d_table.getModel();
            for(int m = 0; m < model.getRowCount(); ++m) {
                Double percent = (Double)model.getValueAt(m, 0);
                if(percent != null && percent > 0) {
                    dist.put((T)model.getValueAt(m, 1), percent * 0.01);
                }
            }
            return dist;
        }
        
        /**
         * Sums the filled cells; empty cells add nothing.
         */
        private double getTotalPercent() {
            double percent = 0;
            for(int m = 0; m < d_table.getRowCount(); ++m) {
                Double val = (Double)d_table.getValueAt(m, 0);
                if(val != null) {
                    percent += val;
                }
            }
            return percent;
        }
    }
    
    /**
     * Render a boolean in a JTable
     */
    private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener {
        private final static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
      
        public BooleanRenderer() {
          setHorizontalAlignment(CENTER);
        }
      
        /**
         * Returns the check box itself for every cell; each call detaches and reattaches it as a
         * mouse listener on the table header, so it stays registered once rather than once per
         * render.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
          if (table != null) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
              header.removeMouseListener( this );
              header.addMouseListener( this );
            }
          }
          return this;
        }

        public void mouseClicked(MouseEvent e) {
            // A click on the table header toggles the check box immediately.
            doClick(0);
        }
        
        public void mouseEntered(MouseEvent e) {        
        }
      
        public void mouseExited(MouseEvent e) {
        }
      
        public void mousePressed(MouseEvent e) {
        }
      
        public void mouseReleased(MouseEvent e) {
        }      
    }
    
    
}
