package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Utilities to walk up and down a hierarchy.
 *
 */
public class Hierarchy {
    public static Object[] getPath(Object child, Function<Object, Object> parentMap) {
        return getPath(child, null, false, parentMap);
    }

    /**
     * Builds the chain from the root down to child; it stops below stopParent and includes it only
     * when includeStopParent is set.
     */
    public static Object[] getPath(Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> parentMap) {
        List<Object> path = new ArrayList<>();

        getPath(path, child, stopParent, includeStopParent, parentMap);

        return path.toArray();
    }

    public static void getPath(List<Object> path, Object child, Object stopParent, boolean includeStopParent, Function<Object, Object> parentMap) {
        // If stopParent is never met, the path runs up to the element whose parent is null; a
        // cycle in parentMap would recurse without end.
        if (child != stopParent) {
            Object parent = parentMap.apply(child);

            if (parent != null) {
                getPath(path, parent, stopParent, includeStopParent, parentMap);
            }

            // Added after the recursion, so ancestors come before child in the path.
            path.add(child);
        }

        if (child == stopParent && includeStopParent) {
            path.add(child);
        }
    }

    public static <T> Iterator<T> iterateParents(Class<T> parentType, Object child, Function<Object, Object> parentMap) {
        return new ParentIterator<>(parentType, child, parentMap);
    }

    public static Set<Object> getParents(Collection<?> objs, Function<Object, Object> parentMap) {
        Set<Object> parents = new LinkedIdentityHashSet<>();

        for (Object o : objs) {
            Object[] path = getPath(o, parentMap);

            // path.length - 1 leaves the object itself out, so only its ancestors are collected.
            for (int i = 0; i < path.length - 1; i++) {
                parents.add(path[i]);
            }
        }

        return parents;
    }

    public static boolean isDescendent(Object parent, Object child, Function<Object, Object> parentMap) {
        Object path[] = getPath(child, parentMap);

        for (Object o : path) {
            // Uses identity, and the path includes child itself, so an object counts as its own
            // descendant.
            if (o == parent) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the lowest common parent of the objects in the hierarchy.
     * @param objs
     * @param parentMap
     * @return the common parent, or null if there is none.
     */
    public static Object getCommonParent(Collection<?> objs, Function<Object, Object> parentMap) {
        if (objs.isEmpty()) {
            return null;
        }

        Iterator<?> it = objs.iterator();

        // the candidates are the parents of the first object
        Object path[] = getPath(it.next(), parentMap);
        // path.length - 2 is the immediate parent; a root object gives -1, so there is no common
        // parent.
        int best = path.length - 2;

        // move up the first path until the candidate is an ancestor of every other object
        while (it.hasNext() && best >= 0) {
            Object node = it.next();

            // best only decreases, so each later object can only move the candidate higher in the
            // first object's path.
            while (best >= 0 && !isDescendent(path[best], node, parentMap)) {
                best--;
            }
        }

        return best >= 0 ? path[best] : null;
    }

    public static class ParentIterator<T> implements Iterator<T> {
        /**
         * Maps object -> parent.
         */
        private final Function<Object, Object> d_parentMap;

        /**
         * The desired type.
         */
        private final Class<T> d_parentType;

        /**
         * Next parent to return.
         */
        private T d_nextParent = null;

        /**
         * ctor
         *
         * @param parentType
         * @param o
         * @param parentMap
         */
        public ParentIterator(Class<T> parentType, Object o, Function<Object, Object> parentMap) {
            d_parentType = parentType;
            d_parentMap = parentMap;

            prefetchNext(o);
        }

        /**
         * Fetches the next item
         *
         * @param o
         */
        private void prefetchNext(Object o) {
            // Reset first so hasNext turns false once no ancestor of the wanted type is left.
            d_nextParent = null;

            // move up the hierarchy to the next parent of the desired type
            for (Object next = d_parentMap.apply(o); next != null;) {
                if (d_parentType.isInstance(next)) {
                    d_nextParent = d_parentType.cast(next);
                    break;
                }

                next = d_parentMap.apply(next);
            }
        }

        @Override
        public boolean hasNext() {
            return d_nextParent != null;
        }

        @Override
        public T next() {
            T next = d_nextParent;

            // Continues upward from the value just returned; after the end, next returns null
            // rather than throwing.
            prefetchNext(next);

            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
