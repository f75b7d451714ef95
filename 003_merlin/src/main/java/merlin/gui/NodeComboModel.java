package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Model for a combo box of various IMerlinObjs.
 * Only node items can be selected.
 * @param <T> the subtype of IMerlinObject we are looking at
 */
public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel<Object> implements IEventObserver {
    private final MerlinData d_md;
    private final Class<T> d_type;
    private final RootFinder<T> d_rootFinder;

    /**
     * Single item via an IMerlinObj reference.
     * Provides nodes in Merlin's group tree structure.
     * @param <T> the subtype of IMerlinObj we are selecting among
     * @see RootFinder
     * @see #getObjects()
     */
    public static class CompositeItem<T extends IMerlinObj> {
        /**
         * node
         */
        public T composite;

        /**
         * node depth
         */
        public int depth;

        /**
         * Constructor
         * @param composite the node
         * @param depth the node depth
         */
        public CompositeItem(T composite, int depth) {
            this.composite = composite;
            this.depth = depth;
        }
    }

    /**
     * Supplies the roots and the filter for a NodeComboModel
     * @param <T> the subtype of IMerlinObj we are selecting among
     * @see #NodeComboModel(MerlinData, Class, RootFinder)
     */
    public interface RootFinder<T extends IMerlinObj> {
        /**
         * Gets the base collection of root elements
         * @param md the data being operated on
         * @return the base collection of root
         */
        Collection<? extends T> getRoots(MerlinData md);

        /**
         * Should the roots themselves be listed, or only their children
         * @return true to list the roots themselves, false to list their children
         */
        boolean includeRoot();

        /**
         * Gets a filter to use on objects of this type
         * @param md the data being operated on
         * @return a filter to use on objects of this type
         */
        Predicate<? super T> getFilter(MerlinData md);
    }

    /**
     * Constructor
     * @param md the data being operated on
     * @param type the type of IMerlinObj we are selecting among
     * @param rootFinder a {@link RootFinder} to find roots for the tree structure
     */
    public NodeComboModel(MerlinData md, Class<T> type, RootFinder<T> rootFinder) {
        d_md = md;
        d_type = type;
        d_rootFinder = rootFinder;

        // The model registers itself as an observer of the data, so that later changes rebuild the
        // list.
        d_md.getEvents().addObserver(this);

        regen();
    }

    /**
     * Returns the data this model observes
     * @return the data
     */
    public MerlinData getData() {
        return d_md;
    }

    /**
     * Handles the full changes list and regenerates the model if anything of the desired subtype has changed.
     * Note: selection and visibility states are not treated as changes
     * @param events the full changes list
     */
    public void update(Events events) {
        // The list is rebuilt once if any affected channel of this type has changes other than
        // selection or visibility. Changes that are only selection or visibility are ignored.
        for (EventChannel<? extends T> channel : events.getAffectedChannels(d_type)) {
            if (!channel.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY)) {
                regen();
                return;
            }
        }
    }

    private void regen() {
        // The current node is saved before the list is cleared, so that the same node can be
        // selected again after the rebuild.
        T selectedNode = getSelectedNode();

        removeAllElements();

            /* Bulk removal */
        ListDataListener[] listeners = getListDataListeners();
        for (ListDataListener listener : listeners) {
            removeListDataListener(listener);
        }

        Collection<?> objs = getObjects();
        for (Object o : objs) {
            insertElementAt(o, getSize());
        }

        for (ListDataListener listener : listeners) {
            addListDataListener(listener);
        }

        // With no objects this fires the interval 0 to -1.
        fireIntervalAdded(this, 0, objs.size() - 1);

        // Items are matched by node identity. If the old node is gone, the first node item is
        // selected; if there is none, the selection is left alone.
        CompositeItem<T> item = itemFromComposite(selectedNode);
        if (item == null) {
            item = getFirstCompositeItem();
        }
        setSelectedItem(item);
    }

    /**
     * Collect the filtered root nodes of this type into a group tree object list.
     * @return a filtered list of collected roots into a group tree object list
     * @see RootFinder#getRoots(MerlinData)
     */
    protected Collection<?> getObjects() {
        Predicate<? super T> filter = d_rootFinder.getFilter(d_md);
        Collection<Object> objs = new ArrayList<>();
        // Without includeRoot the roots are skipped and their direct children start at depth 0.
        if (d_rootFinder.includeRoot()) {
            for (IMerlinObj root : d_rootFinder.getRoots(d_md)) {
                buildGroupList(objs, filter, root, 0);
            }
        }
        else {
            for (IMerlinObj root : d_rootFinder.getRoots(d_md)) {
                for (IMerlinObj child : root.getChildren()) {
                    buildGroupList(objs, filter, child, 0);
                }
            }
        }


        return objs;
    }

    /**
     * Builds a group tree list of objects by using the supplied filter
     * @param objs list to be populated
     * @param filter a filter to use when adding the objects
     * @param item the node to add along with its descendants
     * @param depth the nesting depth of the node
     */
    private void buildGroupList(Collection<Object> objs, Predicate<? super T> filter, IMerlinObj item, int depth) {
        // A node that fails the type check or the filter is dropped together with its whole
        // subtree, even if its descendants would pass.
        if (d_type.isInstance(item) && filter.test(d_type.cast(item))) {
            objs.add(new CompositeItem<>(item, depth));

            for (IMerlinObj child : item.getChildren()) {
                buildGroupList(objs, filter, child, depth + 1);
            }
        }
    }

    /**
     * Sets the selected node
     * @param comp the passed node
     */
    public void setSelectedNode(T comp) {
        CompositeItem<T> selItem = itemFromComposite(comp);
        // A node that is not in the list leaves the current selection unchanged.
        if (selItem != null) {
            setSelectedItem(selItem);
        }
    }

    /**
     * Returns the currently selected node
     * @return the currently selected node
     */
    public T getSelectedNode() {
        CompositeItem<T> item = (CompositeItem<T>)getSelectedItem();
        return item != null ? item.composite : null;
    }

    /**
     * Selects the item only if it is a CompositeItem
     * @param anObject the item to select
     */
    @Override
    public void setSelectedItem(Object anObject) {
        // Anything that is not a node item, including null, is ignored. Once an item is selected,
        // the selection cannot be cleared through this method.
        if (anObject instanceof CompositeItem) {
            super.setSelectedItem(anObject);
        }
    }

    private CompositeItem<T> getFirstCompositeItem() {
        for (int i = 0; i < getSize(); i++) {
            Object obj = getElementAt(i);
            if (obj instanceof CompositeItem) {
                return (CompositeItem<T>)obj;
            }
        }
        return null;
    }

    private CompositeItem<T> itemFromComposite(T composite) {
        for (int i = 0; i < getSize(); i++) {
            Object obj = getElementAt(i);
            if (obj instanceof CompositeItem) {
                CompositeItem<T> item = (CompositeItem<T>)obj;
                // The match uses reference equality, not equals.
                if (item.composite == composite) {
                    return item;
                }
            }
        }
        return null;
    }
}
