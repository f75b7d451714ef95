/*
 * R-tree keyed by object identity: leaf entries hold objects with a copied box, and inner entries
 * hold child nodes with the union of their boxes. insert descends by least growth, splits overfull
 * nodes upward and grows a new root when the root splits. remove deletes the entry, then walks up,
 * dropping under-full nodes and reinserting their objects one by one. A transient identity map
 * from object to leaf backs size, contains and remove, and leafOf rebuilds it lazily after
 * deserializing. A pause counter suspends the dropping of under-full nodes during batches of
 * removals.
 */
package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * An R-tree of objects by their bounding boxes (Guttman's, with the quadratic split). Objects are
 * held by identity; each object is in the tree at most once.
 *
 * @param <T> the type of stored object
 */
public class RTree<T> implements Serializable
{
    static final long serialVersionUID = 1L;

    private final int d_minEntries;
    private final int d_maxEntries;
    private Node<T> d_root;
    /**
     * Every stored object maps to the leaf holding its entry; addTo keeps this current, including
     * for entries moved by a split.
     */
    private transient Map<T, Node<T>> d_leafOf;
    /**
     * Nesting depth of pauseCondensing calls; clear does not reset it.
     */
    private int d_pauseCount;

    /**
     * A node's leaf flag decides which of obj or child is used; inner entries are built with obj
     * null.
     */
    private static class Entry<T> implements Serializable
    {
        static final long serialVersionUID = 1L;

        AABox box;
        // the stored object in a leaf entry
        T obj;
        // the child node in an inner entry
        Node<T> child;

        Entry(AABox box, T obj, Node<T> child)
        {
            this.box = box;
            this.obj = obj;
            this.child = child;
        }
    }

    private static class Node<T> implements Serializable
    {
        static final long serialVersionUID = 1L;

        final boolean leaf;
        /**
         * Null for the root; addTo sets it whenever a node is added as a child.
         */
        Node<T> parent;
        final List<Entry<T>> entries = new ArrayList<>();

        Node(boolean leaf)
        {
            this.leaf = leaf;
        }

        /**
         * Recomputed on each call as the union of the entry boxes, so an empty node gives a fresh
         * AABox.
         */
        AABox bounds()
        {
            final AABox bb = new AABox();
            for (Entry<T> e : entries) {
                bb.add(e.box);
            }
            return bb;
        }
    }

    public RTree()
    {
        this(4, 16);
    }

    public RTree(int minEntries, int maxEntries)
    {
        // The minimum is clamped to [1, maxEntries / 2] so a split can fill both halves: (10, 16)
        // gives 8, and (3, 1) gives a minimum of 1 and a maximum of 2.
        d_minEntries = Math.max(1, Math.min(minEntries, maxEntries / 2));
        d_maxEntries = Math.max(2, maxEntries);
        clear();
    }

    public void clear()
    {
        d_root = new Node<>(true);
        d_leafOf = new IdentityHashMap<>();
    }

    public int size()
    {
        return leafOf().size();
    }

    public boolean isEmpty()
    {
        return leafOf().isEmpty();
    }

    public boolean contains(T obj)
    {
        return leafOf().containsKey(obj);
    }

    /**
     * @return the box the object was inserted with (an AABox), or null if it is not in the tree
     */
    public Object getBounds(T obj)
    {
        final Node<T> leaf = leafOf().get(obj);
        if (leaf != null) {
            for (Entry<T> e : leaf.entries) {
                if (e.obj == obj) {
                    return new AABox(e.box);
                }
            }
        }
        return null;
    }

    /**
     * @return the bounds of all stored objects (an invalid box when empty)
     */
    public AABox getBoundingBox()
    {
        return d_root.bounds();
    }

    /**
     * Stops under-full nodes being merged on remove until resumeCondensing is called as often.
     */
    public void pauseCondensing()
    {
        d_pauseCount++;
    }

    public void resumeCondensing()
    {
        if (d_pauseCount > 0) {
            d_pauseCount--;
        }
    }

    public void insert(AABox bounds, T obj)
    {
        // Re-inserting an object replaces its old entry, keeping one entry per object.
        if (leafOf().containsKey(obj)) {
            remove(obj);
        }
        insertEntry(new Entry<>(new AABox(bounds), obj, null), 0);
    }

    /**
     * @return true if the object was in the tree
     */
    public boolean remove(T obj)
    {
        // The map is updated first; the leaf's list is then filtered by identity, not equals.
        final Node<T> leaf = leafOf().remove(obj);
        if (leaf == null) {
            return false;
        }
        leaf.entries.removeIf(e -> e.obj == obj);
        condense(leaf);
        return true;
    }

    /**
     * Reports each object whose box the test does not find OUTSIDE. Objects in a node found INSIDE
     * are reported INSIDE without testing their own boxes.
     */
    public void find(ITest<AABox> test, IResult<? super T> result)
    {
        find(d_root, test, result);
    }

    private void find(Node<T> node, ITest<AABox> test, IResult<? super T> result)
    {
        // Loops over a snapshot, so changes made to this node during result callbacks do not
        // affect the loop.
        for (Entry<T> e : new ArrayList<>(node.entries)) {
            final Containment c = test.test(e.box);
            if (c == Containment.OUTSIDE) {
                continue;
            }
            if (node.leaf) {
                result.mark(e.obj, c);
            } else if (c == Containment.INSIDE) {
                markAll(e.child, result);
            } else {
                find(e.child, test, result);
            }
        }
    }

    private void markAll(Node<T> node, IResult<? super T> result)
    {
        for (Entry<T> e : new ArrayList<>(node.entries)) {
            if (node.leaf) {
                result.mark(e.obj, Containment.INSIDE);
            } else {
                markAll(e.child, result);
            }
        }
    }

    /**
     * Reports every object, INSIDE.
     */
    public void getAll(IResult<? super T> result)
    {
        markAll(d_root, result);
    }

    public List<T> getAll()
    {
        final List<T> all = new ArrayList<>();
        getAll((o, c) -> all.add(o));
        return all;
    }

    private Map<T, Node<T>> leafOf()
    {
        // The map is transient, so it is null after deserializing and is rebuilt from the leaves.
        if (d_leafOf == null) {
            // rebuilt after deserializing
            d_leafOf = new IdentityHashMap<>();
            index(d_root);
        }
        return d_leafOf;
    }

    private void index(Node<T> node)
    {
        for (Entry<T> e : node.entries) {
            if (node.leaf) {
                d_leafOf.put(e.obj, node);
            } else {
                index(e.child);
            }
        }
    }

    private int height(Node<T> node)
    {
        int h = 0;
        while (!node.leaf) {
            // All leaves sit at the same depth, so following the first child is enough; a leaf
            // root gives 0.
            node = node.entries.get(0).child;
            h++;
        }
        return h;
    }

    /**
     * Inserts the entry at the given level above the leaves (0 for objects).
     */
    private void insertEntry(Entry<T> entry, int level)
    {
        Node<T> node = d_root;
        int h = height(d_root);
        // Descends one level per step until the node sits the requested number of levels above the
        // leaves.
        while (h > level) {
            node = chooseChild(node, entry.box);
            h--;
        }
        addTo(node, entry);
        // A node is split only once it holds more than d_maxEntries; with a maximum of 16, the
        // 17th entry triggers it.
        Node<T> split = node.entries.size() > d_maxEntries ? split(node) : null;
        // adjust the boxes up the tree, propagating splits
        while (node != d_root) {
            final Node<T> parent = node.parent;
            for (Entry<T> e : parent.entries) {
                if (e.child == node) {
                    // The entry box is refreshed even after a split, shrinking it to the entries
                    // the node kept.
                    e.box = node.bounds();
                }
            }
            if (split != null) {
                addTo(parent, new Entry<>(split.bounds(), null, split));
                split = parent.entries.size() > d_maxEntries ? split(parent) : null;
            }
            node = parent;
        }
        if (split != null) {
            // A root split adds one level: a new inner root takes the old root and its sibling as
            // its only two children.
            final Node<T> root = new Node<>(false);
            addTo(root, new Entry<>(d_root.bounds(), null, d_root));
            addTo(root, new Entry<>(split.bounds(), null, split));
            d_root = root;
        }
    }

    private void addTo(Node<T> node, Entry<T> e)
    {
        node.entries.add(e);
        if (node.leaf) {
            leafOf().put(e.obj, node);
        } else {
            e.child.parent = node;
        }
    }

    private Node<T> chooseChild(Node<T> node, AABox box)
    {
        Entry<T> best = null;
        double bestGrow = Double.MAX_VALUE;
        double bestVol = Double.MAX_VALUE;
        for (Entry<T> e : node.entries) {
            final double vol = measure(e.box);
            final AABox grown = new AABox(e.box);
            grown.add(box);
            final double grow = measure(grown) - vol;
            // Picks the child whose box grows least; ties go to the smaller box. For a new box
            // already inside a child, growth is 0 there.
            if (grow < bestGrow || grow == bestGrow && vol < bestVol) {
                best = e;
                bestGrow = grow;
                bestVol = vol;
            }
        }
        return best.child;
    }

    /**
     * The volume, or for flat boxes the sum of the sides, so flat boxes still compare.
     */
    private static double measure(AABox b)
    {
        final double w = Math.max(0, b.getWidth());
        final double d = Math.max(0, b.getDepth());
        final double h = Math.max(0, b.getHeight());
        // Negative sides, as in an empty box, count as 0. The side-sum term keeps flat boxes
        // apart: 2×3×0 measures 5e-9, not 0.
        return w * d * h + 1e-9 * (w + d + h);
    }

    /**
     * Quadratic split: moves about half the entries of node into a new sibling node.
     */
    private Node<T> split(Node<T> node)
    {
        final List<Entry<T>> all = new ArrayList<>(node.entries);
        node.entries.clear();
        final Node<T> other = new Node<>(node.leaf);
        // the pair wasting the most volume seeds the two groups
        int s1 = 0, s2 = 1;
        double worst = -Double.MAX_VALUE;
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                final AABox bb = new AABox(all.get(i).box);
                bb.add(all.get(j).box);
                final double waste = measure(bb) - measure(all.get(i).box) - measure(all.get(j).box);
                if (waste > worst) {
                    worst = waste;
                    s1 = i;
                    s2 = j;
                }
            }
        }
        final Entry<T> e1 = all.get(s1);
        final Entry<T> e2 = all.get(s2);
        // s1 < s2, so removing s2 first keeps index s1 valid.
        all.remove(s2);
        all.remove(s1);
        addTo(node, e1);
        addTo(other, e2);
        final AABox b1 = new AABox(e1.box);
        final AABox b2 = new AABox(e2.box);
        while (!all.isEmpty()) {
            // When a group can only reach the minimum by taking every remaining entry, it takes
            // them all: with a minimum of 4, one entry plus 3 left sends all 3 there.
            if (node.entries.size() + all.size() == d_minEntries) {
                for (Entry<T> e : all) {
                    addTo(node, e);
                }
                break;
            }
            if (other.entries.size() + all.size() == d_minEntries) {
                for (Entry<T> e : all) {
                    addTo(other, e);
                }
                break;
            }
            final Entry<T> e = all.remove(all.size() - 1);
            final AABox g1 = new AABox(b1);
            g1.add(e.box);
            final AABox g2 = new AABox(b2);
            g2.add(e.box);
            final double d1 = measure(g1) - measure(b1);
            final double d2 = measure(g2) - measure(b2);
            // Each entry joins the group whose box grows less; on equal growth it joins the
            // smaller group, or node when sizes match.
            if (d1 < d2 || d1 == d2 && node.entries.size() <= other.entries.size()) {
                addTo(node, e);
                b1.add(e.box);
            } else {
                addTo(other, e);
                b2.add(e.box);
            }
        }
        return other;
    }

    private void condense(Node<T> node)
    {
        final List<Entry<T>> orphans = new ArrayList<>();
        while (node != d_root) {
            final Node<T> parent = node.parent;
            final Node<T> child = node;
            // The root is never checked, so it may hold fewer than d_minEntries entries; while
            // paused, under-full nodes stay and only their boxes are refreshed.
            if (node.entries.size() < d_minEntries && d_pauseCount == 0) {
                parent.entries.removeIf(e -> e.child == child);
                orphans.addAll(node.entries);
            } else {
                for (Entry<T> e : parent.entries) {
                    if (e.child == node) {
                        e.box = node.bounds();
                    }
                }
            }
            node = parent;
        }
        // An inner root left with one child hands the root to that child, lowering the height by
        // one; an empty inner root becomes a fresh leaf.
        if (!d_root.leaf && d_root.entries.size() == 1) {
            d_root = d_root.entries.get(0).child;
            d_root.parent = null;
        } else if (!d_root.leaf && d_root.entries.isEmpty()) {
            d_root = new Node<>(true);
        }
        // Reinsertion waits until the root is settled, so height() in insertEntry sees the final
        // tree.
        for (Entry<T> e : orphans) {
            reinsert(e);
        }
    }

    private void reinsert(Entry<T> e)
    {
        if (e.child == null) {
            insertEntry(e, 0);
        } else {
            // re-add the objects of a dropped subtree one by one
            final List<Entry<T>> leaves = new ArrayList<>();
            collect(e.child, leaves);
            for (Entry<T> le : leaves) {
                insertEntry(le, 0);
            }
        }
    }

    private void collect(Node<T> node, List<Entry<T>> out)
    {
        for (Entry<T> e : node.entries) {
            if (node.leaf) {
                out.add(e);
            } else {
                collect(e.child, out);
            }
        }
    }
}
