/*
 * Lets the user pick one object of a given class for editing. The current choice is shown as a
 * name, or "[mixed]" or "[none]", in an HTML label that turns into a link while candidates exist.
 * Candidates are gathered from the Composite children of the MerlinData, filtered, and sorted by
 * name. Clicking the link opens a modal single-selection list. Confirming it replaces the value,
 * marks the chooser modified, runs the registered commit actions in order and touches the comm.
 * The chooser observes data events and, when its class is affected, rebuilds the candidate list
 * and drops a uniform choice that is no longer available.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;
import melvotra.util.Property;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

/**
 * Chooses a discrete object to be edited.
 *
 * @param <T> The type of object to choose.
 */
public class DiscreteChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {

    private boolean d_modified = false;
    private final List<Runnable> d_commitActions;
    private final MerlinData d_data;
    private final String d_desc;
    private final JEditorPane d_editor;
    private List<T> d_availObjs;
    private Property<T> d_obj;
    private Class<T> d_clazz;
    private Predicate<? super T> d_filter;

    /**
     * Initialize it empty, with the defined description.
     *
     * @param md The data to pull objects from.
     * @param desc The description of this object field.
     * @param clazz The type of object to find in md.
     * @param availFilter The filter for what qualifies as available.
     */
    public DiscreteChooser(MerlinData md, String desc, Class<T> clazz, Predicate<? super T> availFilter) {
        d_data = md;
        d_commitActions = new ArrayList();
        d_desc = desc;
        d_clazz = clazz;
        d_obj = Property.of(null);
        // A null filter is replaced by an accept-all filter, so getAllAvailableObjs can always
        // apply d_filter.
        d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks (ACTIVATED) open the dialog, not hover events, and a disabled editor
                // ignores them.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled()) {
                    edit();
                }
            }
        });

        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(new Object[]{
            d_editor, 1.
        });
        gb.finalizeRows();

        d_data.getEvents().addObserver(this);

        // Must come after d_editor and d_obj are set, because updateDesc reads both. It also
        // guarantees d_availObjs is non-null before updateDesc checks isEmpty.
        updateAvailable();
    }

    protected void edit() {
        Window parent = guiUtil.getWindow(this);

        DiscreteObjDlg<T> dlg = new DiscreteObjDlg(parent, d_desc, d_data);
        // A mixed (non-uniform) value passes null, so no row is preselected.
        dlg.setObjs(d_availObjs, d_obj.isUniform() ? d_obj.get() : null);
        if (dlg.doModal() != 1) {
            return;
        }

        // setObj resets d_modified to false, so the flag must be set again after it, as the next
        // line does.
        setObj(Property.of(dlg.getObj()));
        d_modified = true;
        d_commitActions.forEach(action -> action.run());
        getComm().touch(this);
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

    protected List<T> getAllAvailableObjs() {
        List<T> items = new ArrayList();
        // Only direct children that are Composite are searched. Each one is flattened to d_clazz
        // and filtered, and other children contribute nothing.
        for (IMerlinObj o : d_data.getChildren()) {
            if (o instanceof Composite) {
                items.addAll(theUtil.filter(((Composite) o).flatten(d_clazz), d_filter));
            }
        }
        // Ordering ignores case, so "alpha", "Beta", "charlie" sort in that order.
        Collections.sort(items, (IMerlinObj o1, IMerlinObj o2) ->
            MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2))
        );
        return items;
    }

    /**
     * @param obj The object to set.
     */
    public void setObj(Property<T> obj) {
        // No availability check is made here. The label is refreshed and the modified flag is
        // cleared, treating the value as the saved state.
        d_obj = obj;
        updateDesc();
        d_modified = false;
    }

    /**
     * @return The object.
     */
    public T getObj() {
        return d_obj.get();
    }

    private static class DiscreteObjDlg<T extends IMerlinObj> extends guiDialog {
        private final DefaultListModel<T> model;
        private JList<T> list;

        public DiscreteObjDlg(Window parent, String desc, MerlinData md) {
            super(parent, desc, 9);

            this.model = new DefaultListModel<>();
            list = new JList(model);

            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setLayoutOrientation(JList.VERTICAL);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Null entries keep the default rendering and skip the data-based decoration.
                    if (value != null) {
                        guiUtil.decorateCellRenderer(md, value, this, isSelected, cellHasFocus);
                    }
                    return this;
                }
            });

            JScrollPane listScroller = new JScrollPane(list);

            GridBagHelper gb = new GridBagHelper(this.getDialogPane());
            // The weights of 1 in both directions let the list grow as the resizable dialog is
            // enlarged.
            gb.addRow(new Object[]{
                listScroller, new double[]{1., 1.}
            });

            setResizable(true);
        }

        public T getObj() {
            // Returns null when nothing is selected, which edit stores as "[none]".
            T selection = list.getSelectedValue();
            return selection;
        }

        public void setObjs(List<T> availObjs, T selectedObject) {
            // The model starts empty on each new dialog, so m equals the model index. A null
            // selectedObject never matches, and if several entries are equal the last one stays
            // selected.
            for (int m = 0; m < availObjs.size(); ++m) {
                T obj = availObjs.get(m);
                boolean selected = (obj).equals(selectedObject);
                model.addElement(obj);
                if (selected) {
                    list.setSelectedIndex(m);
                }
            }
        }

        private String getObjName(MerlinData md, Object o) {
            if (!(o instanceof IMerlinObj)) {
                return o == null ? "" : o.toString();
            }
            EntryPoint<IMerlinObj> ep = EntryPointFactory.get((IMerlinObj) o);
            return ep.tvEntryPoint.getName(md, (IMerlinObj) o);
        }
    }

    public void addCommitAction(Runnable action) {
        d_commitActions.add(action);
    }

    protected void updateAvailable() {
        d_availObjs = getAllAvailableObjs();
        // Only a uniform, non-null value is checked. A mixed value is kept even if some of its
        // members disappeared.
        if (d_obj != null && d_obj.isUniform() && d_obj.get() != null && d_availObjs != null) {
            if (!d_availObjs.contains(d_obj.get())) {
                d_obj = Property.of(null);
            }
        }
        updateDesc();
    }

    @Override
    public void update(Events events) {
        // Events that do not affect d_clazz leave the candidate list unchanged.
        if (events.isAffected(d_clazz)) {
            updateAvailable();
        }
    }

    protected void updateDesc() {
        String desc = null;
        if (!d_obj.isUniform()) {
            desc = Intl.intl("[mixed]");
        } else if (d_obj.get() == null) {
            desc = Intl.intl("[none]");
        } else {
            desc = MerlinUtil.getName(d_obj.get());
        }

        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        // The shortening check compares the text before link markup is added, so the HTML wrapper
        // is never mistaken for shortening.
        String displayDesc = guiUtil.shorten(desc, 100, fm);
        boolean isShortened = !displayDesc.equals(desc);
        // With no candidates the label stays plain text, which leaves no link to click, so edit
        // cannot be reached.
        if (!d_availObjs.isEmpty()) {
            displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
        }
        d_editor.setText(displayDesc);

        // The full text goes in the tooltip only when the visible text was cut. Otherwise any
        // stale tooltip is cleared.
        if (isShortened) {
            d_editor.setToolTipText(desc);
        } else {
            d_editor.setToolTipText(null);
        }
    }
}
