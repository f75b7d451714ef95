/*
 * Presents several collections as one view: queries ask each sub-collection in turn, clear and the
 * remove methods act on every sub-collection, and iteration walks them in array order through
 * CompositeIterator. The varargs array is kept as given rather than copied. Adding falls to
 * AbstractCollection, whose add throws UnsupportedOperationException.
 */
package inferno.sim;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/** A view of multiple collections combined into one.
    Modifications through this view are passed on to the sub-collections. */
public class CompositeCollections<T> extends AbstractCollection<T> {

    private final Collection<? extends T>[] d_collections;
    private transient int d_cachedSize;

    public CompositeCollections(Collection<? extends T>... collections) {
        d_collections = collections;
        // A size of -1 means it is not known yet; size() sums the sub-collections on each call.
        d_cachedSize = -1; // Deferred calculation
    }

    /**
     * No arguments give the shared empty list, and a single collection is returned itself rather
     * than wrapped, so only two or more build a composite view.
     */
    public static <T> Collection<? extends T> group(Collection<? extends T>... collections) {
        if (collections.length == 0) {
            return Collections.EMPTY_LIST;
        }
        if (collections.length == 1) {
            return collections[0];
        }
        return new CompositeCollections(collections);
    }

    @Override
    public void clear() {
        for (Collection<? extends T> coll : d_collections) {
            coll.clear();
        }
        // Changes made through this view reset the cached size; size() sums the sub-collections
        // afresh, so changes made straight to a sub-collection count too.
        d_cachedSize = -1;
    }

    @Override
    public boolean contains(Object o) {
        for (Collection<? extends T> coll : d_collections) {
            if (coll.contains(o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        for (Collection<? extends T> coll : d_collections) {
            if (!coll.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean modified = false;
        for (Collection<? extends T> coll : d_collections) {
            modified |= coll.removeAll(c);
        }
        d_cachedSize = -1;
        return modified;
    }

    @Override
    public boolean remove(Object o) {
        boolean modified = false;
        // Every sub-collection is asked, so an element held in two of them loses one occurrence
        // from each, not just the first.
        for (Collection<? extends T> coll : d_collections) {
            modified |= coll.remove(o);
        }
        d_cachedSize = -1;
        return modified;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean modified = false;
        for (Collection<? extends T> coll : d_collections) {
            modified |= coll.retainAll(c);
        }
        d_cachedSize = -1;
        return modified;
    }

    @Override
    public Iterator<T> iterator() {
        return new CompositeIterator<>(d_collections);
    }

    @Override
    public int size() {
        d_cachedSize = 0;
        for (Collection<? extends T> coll : d_collections) {
            d_cachedSize += coll.size();
        }
        return d_cachedSize;
    }

    private static class CompositeIterator<T> implements Iterator<T> {

        private final Collection<? extends T>[] d_collections;
        private int d_currColl;
        private Iterator<? extends T> d_currIt;
        /**
         * The iterator that produced the last returned element, kept so remove() can act on it
         * after inc() has moved on.
         */
        private Iterator<? extends T> d_lastIt;

        // Constructors


        public CompositeIterator(Collection<? extends T>... collections) {
            d_collections = collections;
            // A value of -1 marks the iterator as not yet positioned; init() does that lazily on
            // the first call to hasNext, next or remove.
            d_currColl = -1;
            d_currIt = null;
        }

        // Operations

        @Override
        public boolean hasNext() {
            init();
            return (d_currIt != null) && d_currIt.hasNext();
        }

        @Override
        public T next() {
            init();
            T result = null;
            if (d_currIt != null) {
                d_lastIt = d_currIt;
                result = d_currIt.next();
                // Moving on right after each element keeps the rule that d_currIt is either null
                // or has a next element, so hasNext only checks it; for ([a], [b]) returning a
                // moves straight to b's iterator.
                inc();
            }
            return result;
        }

        @Override
        public void remove() {
            init();
            if (d_lastIt != null) {
                // next() may already have moved on to the next collection, so the element is
                // removed through the iterator that returned it.
                d_lastIt.remove();
                inc();
            }
        }

        // Helpers
        
        protected void inc() {
            // A loop rather than a single step, so a run of empty collections is skipped; once
            // past the last one d_currIt becomes null for good.
            while (d_currIt != null && !d_currIt.hasNext()) {
                d_currColl++;
                if (d_currColl < d_collections.length) {
                    d_currIt = d_collections[d_currColl].iterator();
                } else {
                    d_currIt = null;
                }
            }
        }

        protected void init() {
            if (d_currColl == -1) {
                // Starts at the first collection that has an element, e.g. ([], [], [x]) lands on
                // index 2.
                for (d_currColl = 0; d_currColl < d_collections.length; d_currColl++) {
                    d_currIt = d_collections[d_currColl].iterator();
                    if (d_currIt.hasNext()) {
                        return;
                    }
                }
                // Reached when every collection is empty or none were given; d_currColl is left at
                // the array length, so init() does not scan again.
                d_currIt = null;
            }
        }
    }
}
