/*
 * Shows the objects of one type held in a MerlinData in a combo box, kept filtered by a predicate
 * and sorted by a comparator. The constructor registers the box as an event observer and fills it
 * with updateEntries, which calls getItems and then restores the previous selection where it can.
 * Events that add or remove objects of the type rebuild the entries, and events that only change
 * objects just repaint. A one-permit semaphore makes update ignore events while anyone holds it.
 * The nested subclass puts a null entry first, and the renderer shows that entry under the null
 * name.
 */
package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * A combobox that lists the objects of one type from the MerlinData object.
 * The listed objects can be restricted by a filter and ordered by a custom
 * sorter. The entries are refreshed when objects of that type are added or
 * removed.
 */
@SuppressWarnings("serial")
public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T>
        implements IEventObserver {

    private final MerlinData d_data;
    private final Class<T> d_type;
    private Predicate<? super T> d_filter;
    private String d_nullName; // name to show for the null object

    private Comparator<T> d_sorter;
    /**
     * One permit; while another holder has it, update drops incoming events instead of waiting.
     */
    private Semaphore d_updateLock = new Semaphore(1);

    public MerlinComboBox(final MerlinData md, final Class<T> type) {
        this(md, type, Predicates.alwaysTrue());
    }

    public MerlinComboBox(final MerlinData md, final Class<T> type,
            final Predicate<? super T> filter) {
        d_data = md;
        d_type = type;
        d_filter = filter;
        d_nullName = "";
        d_sorter = new DefComparator();
        // Registers before the first fill so that update is called for later changes to the data.
        md.getEvents().addObserver(this);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    final JList<?> list, final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                // Null entries, and values for which decorateCellRenderer returns false, are shown
                // with d_nullName; in all other cases the text comes from the decorator.
                if (value == null
                        || !guiUtil.decorateCellRenderer(md, value, this,
                                isSelected, cellHasFocus)) {
                    setText(d_nullName);
                }
                return this;
            }
        });
        // Must stay after the field assignments above, because getItems (including a subclass
        // override, which already runs here) reads d_type, d_filter and d_sorter.
        updateEntries();
    }

    public Semaphore getUpdateLock() {
        return d_updateLock;
    }

    public void setFilter(final Predicate<? super T> filter) {
        d_filter = filter;
        updateEntries();
    }

    public void setNullName(final String nullName) {
        d_nullName = nullName;
        // The null name only affects rendering, so a repaint is enough and the entry list is not
        // rebuilt.
        repaint();
    }

    /** Sets the comparator used to order the entries. */
    public void setSorter(final Comparator<T> sorter) {
        d_sorter = sorter;
        updateEntries();
    }

    /**
     * Orders entries by display name, ignoring case, so "beam" sorts before "Column"; it resolves
     * names through the application's current data rather than d_data, and through getName, so
     * subclass overrides of getName also change the order.
     */
    private class DefComparator implements Comparator<T> {
        @Override
        public int compare(final T o1, final T o2) {
            final String name1 = getName(MerlinApp.getApp().getData(), o1);
            final String name2 = getName(MerlinApp.getApp().getData(), o2);
            return name1.compareToIgnoreCase(name2);
        }
    }

    /**
     * Objects that are not IMerlinObj show their toString, and null shows ""; merlin objects use
     * the tree-view name from their entry point.
     */
    protected String getName(final MerlinData md, final Object o) {
        if (!(o instanceof IMerlinObj))
            return (o == null) ? "" : o.toString();
        final EntryPoint<IMerlinObj> ep = EntryPointFactory
                .get((IMerlinObj) o);
        return ep.tvEntryPoint.getName(md, (IMerlinObj) o);
    }

    /**
     * Materials are taken by flattening md.materials; any other type is collected from the deep
     * members of each Composite child of d_data, and non-Composite children are skipped. The
     * filter is applied in both cases and the result is sorted with d_sorter.
     */
    protected List<T> getItems(final MerlinData md) {
        final List<T> items = new ArrayList<>();

        if (d_type.equals(Material.class)) {
            items.addAll(theUtil.filter(md.materials.flatten(Material.class),
                    d_type, d_filter));
        } else {
            for (final IMerlinObj member : d_data.getChildren()) {
                if (member instanceof Composite) {
                    items.addAll(theUtil.filter(((Composite) member)
                            .getDeepMembers(d_type), d_filter));
                }
            }
        }
        Collections.sort(items, d_sorter);
        return items;
    }

    /**
     * Keeps the old selection if it is still listed, otherwise selects the first entry; when the
     * new list is empty, the selection is whatever setItems leaves.
     */
    private void updateEntries() {
        final T selItem = (T) getSelectedItem();
        final List<T> items = getItems(d_data);
        setItems(items);
        if (items.contains(selItem)) {
            setSelectedItem(selItem);
        } else if (!items.isEmpty()) {
            setSelectedIndex(0);
        }
    }

    @Override
    public void update(final Events events) {
        // A held lock means the event is skipped entirely, not deferred.
        if (!d_updateLock.tryAcquire())
            return;
        try {
            final IEventRecord<T> evt = events.getEvents(d_type);
            // Only additions or removals change the entry list; pure changes may alter displayed
            // names, so they just repaint.
            if (evt.getAddedObjs().isEmpty() && evt.getRemovedObjs().isEmpty()) {
                if (evt.hasChangedObjs()) {
                    repaint();
                }
            } else {
                updateEntries();
            }
        } finally {
            d_updateLock.release();
        }
    }

    /**
     * Adds a leading null entry, labelled with msg or by default with the localized "[None]", so
     * the user can choose no object.
     */
    public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj>
            extends MerlinComboBox<T> {

        public MerlinComboBoxWithEmptyOption(final MerlinData md,
                final Class<T> type, final String msg,
                final Predicate<? super T> filter) {
            super(md, type, filter);
            setNullName(msg);
        }

        public MerlinComboBoxWithEmptyOption(final MerlinData md,
                final Class<T> type, final String msg) {
            this(md, type, msg, Predicates.alwaysTrue());
        }

        public MerlinComboBoxWithEmptyOption(final MerlinData md,
                final Class<T> type, final Predicate<? super T> filter) {
            this(md, type, Intl.intl("[None]"), filter);
        }

        public MerlinComboBoxWithEmptyOption(final MerlinData md,
                final Class<T> type) {
            this(md, type, Intl.intl("[None]"));
        }

        @Override
        public List<T> getItems(final MerlinData md) {
            final List<T> list = super.getItems(md);
            // Put at index 0 on every rebuild, so it always sorts ahead of the real objects.
            list.add(0, null);
            return list;
        }

        @Override
        public int getSelectedIndex() {
            int index = super.getSelectedIndex();
            // No selection is reported as index 0, the null entry, so callers never see -1.
            if (index == -1) {
                index = 0;
            }
            return index;
        }
    }
}
