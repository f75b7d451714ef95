package eltabex.treeview;

import java.awt.image.FilteredImageSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.AutoRenameTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.Tasks;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * The tree view's and the model operations' view of one kind of model object:
 * its category (the manager that holds every object of the kind), its icons,
 * its children, and how it is added, removed, reordered, renamed, dropped and
 * pasted. {@link TVEntryPoints} finds the entry point of an object or type.
 */
public class TVEntryPoint<T> {

    /** How a pasted object that conflicts with an existing one is inserted. */
    public enum ConflictResolution {
        /** the pasted object takes the place of the existing one */
        OVERWRITE_EXISTING,
        /** the pasted object is added under a new name */
        RENAME_NEW
    }

    /** Types whose change may change how the objects that reference them look or behave. */
    private static final Set<Class<?>> s_refUpdateTypes = new HashSet<>();

    private final Class<T> d_type;
    private final String d_categoryName;
    private final Function<PyroMod, ?> d_categoryRoot;
    private final String d_iconName;
    /**
     * Filled on the first getIcons call and then kept. It always has two entries, enabled then
     * disabled, both null when no icon file is found.
     */
    private Icon[] d_icons;

    /**
     * @param type          the objects' type
     * @param categoryName  the name of the kind shown to the user
     * @param categoryRoot  the manager of the kind in a model, or null when the kind has no manager
     * @param iconName      the file under /eltabex/icons/, or null
     */
    public TVEntryPoint(Class<T> type, String categoryName, Function<PyroMod, ?> categoryRoot, String iconName) {
        d_type = type;
        d_categoryName = categoryName;
        d_categoryRoot = categoryRoot;
        d_iconName = iconName;
    }

    /**
     * Registers types whose objects, when changed, may require the objects that
     * reference them to be updated (e.g. an obstruction shows its surface's colour).
     */
    public static void registerReferencedUpdateTypes(Class<?>... types) {
        // Guarded by the set itself, as is the read in getDependentsMayNeedUpdate. Registering a
        // type twice changes nothing.
        synchronized (s_refUpdateTypes) {
            Collections.addAll(s_refUpdateTypes, types);
        }
    }

    public Class<T> getType() { return d_type; }

    public String getCategoryName() { return d_categoryName; }

    /** @return the enabled and the disabled icon of the object */
    public Icon[] getIcons(PyroMod domain, T obj) {
        if (d_icons == null) {
            // A missing resource gives null rather than an exception, which leads to the two null
            // icons.
            java.net.URL url = d_iconName == null ? null : TVEntryPoint.class.getResource("/eltabex/icons/" + d_iconName);
            if (url == null) {
                d_icons = new Icon[2];
            } else {
                ImageIcon icon = new ImageIcon(url);
                // GrayFilter(true, 50) makes a brightened copy at 50 percent grey.
                ImageIcon disabled = new ImageIcon(java.awt.Toolkit.getDefaultToolkit().createImage(
                        new FilteredImageSource(icon.getImage().getSource(), new GrayFilter(true, 50))));
                d_icons = new Icon[] { icon, disabled };
            }
        }
        return d_icons;
    }

    /** @return the manager of this kind in the given model */
    public Object getCategoryRoot(PyroMod domain, Object obj) {
        // The object is not consulted: every object of the kind has the same manager.
        return d_categoryRoot == null ? null : d_categoryRoot.apply(domain);
    }

    // ------------------------------------------------------------------ tree

    public Collection<?> getTreeviewChildren(PyroMod domain, Object obj) {
        // The model's children are its root categories, not members.
        if (obj instanceof PyroMod)
            return TVEntryPoints.getRootCategories((PyroMod) obj);
        // Objects without a member list have no children. Members their entry point hides are left
        // out, and the order is kept.
        if (!(obj instanceof IPyroObject) || ((IPyroObject) obj).getMembers() == null)
            return Collections.emptyList();
        List<Object> children = new ArrayList<>();
        for (IPyroObject child : ((IPyroObject) obj).getMembers())
            if (TVEntryPoints.ep(child).showInTree(domain, child))
                children.add(child);
        return children;
    }

    public boolean isLeaf(PyroMod domain, Object obj) {
        // Only the model and Composites count as non-leaves, even a Composite with no members.
        return !(obj instanceof PyroMod) && !(obj instanceof Composite);
    }

    public Object getTreeviewParent(PyroMod domain, Object obj) {
        if (obj instanceof PyroMod)
            return null;
        // Root categories hang directly under the model.
        if (TVEntryPoints.getRootCategories(domain).contains(obj))
            return domain;
        return obj instanceof IPyroObject ? ((IPyroObject) obj).getParent() : null;
    }

    /**
     * @return whether the object shows in the tree: not when its kind's manager is left out of it,
     *         nor when it is of no kind (but the model itself), nor when it is no member of its
     *         parent (the default view, a removed object) or its parent does not show
     */
    public boolean showInTree(PyroMod domain, Object obj) {
        Object root = getCategoryRoot(domain, obj);
        // For the category itself, for non-objects and for kinds without a manager, showing
        // depends only on being the model or on the manager being a root category.
        if (root == null || root == obj || !(obj instanceof IPyroObject))
            return root == null ? obj instanceof PyroMod : TVEntryPoints.getRootCategories(domain).contains(root);
        IPyroObject parent = ((IPyroObject) obj).getParent();
        // Recurses up the parents until it reaches the category, where root == obj ends it.
        return parent != null && parent.getMembers() != null && parent.getMembers().contains(obj)
                && TVEntryPoints.ep(parent).showInTree(domain, parent);
    }

    /** @return whether the object is (still) in the given model */
    public boolean objectInModel(PyroMod domain, Object obj) {
        if (obj instanceof PyroMod)
            return obj == domain;
        Object root = getCategoryRoot(domain, obj);
        // The category manager counts as in the model because it is the kind's manager for this
        // model.
        if (root == obj)
            return true;
        return root instanceof Composite && obj instanceof IPyroObject && ((Composite<?>) root).containsDeep((IPyroObject) obj);
    }

    // ------------------------------------------------------------------ naming

    public boolean canRename(PyroMod domain, Object obj) {
        // Root categories keep their fixed names.
        return obj instanceof INamed && !TVEntryPoints.getRootCategories(domain).contains(obj);
    }

    public void setName(PyroMod domain, Object obj, String newName) {
        ((INamed) obj).setName(newName);
    }

    // ------------------------------------------------------------------ structure

    public boolean add(Object parent, IPyroObject obj) {
        // parent must be a Composite; otherwise the cast throws ClassCastException.
        return ((Composite<?>) parent).add(obj);
    }

    public boolean addAll(Object parent, Collection<? extends IPyroObject> objs) {
        return ((Composite<?>) parent).addAll(objs);
    }

    public boolean remove(Object parent, IPyroObject obj) {
        return ((Composite<?>) parent).remove(obj);
    }

    public void reorder(Object parent, Collection<? extends IPyroObject> newOrder) {
        ((Composite<?>) parent).reorder(newOrder);
    }

    /** @return whether a deleted object keeps its place so that an undo puts it back there */
    public boolean preserveIndexOnDelete(PyroMod domain, Object parent, IPyroObject obj) {
        return true;
    }

    // ------------------------------------------------------------------ drag and drop

    /** @return whether the object may be dragged onto another node */
    public boolean isDroppable(PyroMod domain, Object leaf) {
        return leaf instanceof IPyroObject && !TVEntryPoints.getRootCategories(domain).contains(leaf);
    }

    /** @return whether the objects may be dropped into the target */
    public boolean canDrop(PyroMod domain, Object target, Set<Object> objs, IPyroObject commonParent) {
        if (!(target instanceof Composite))
            return false;
        Composite<?> comp = (Composite<?>) target;
        // Every object must pass all three checks. The first one that fails rejects the whole
        // drop.
        for (Object o : objs) {
            if (!(o instanceof IPyroObject) || !comp.accept((IPyroObject) o))
                return false;
            // a group cannot go into itself or its own members
            if (o == target || Hierarchy.isDescendent((IPyroObject) o, comp))
                return false;
            // only within one category
            if (!Objects.equals(TVEntryPoints.ep(o).getCategoryRoot(domain, o), TVEntryPoints.ep(target).getCategoryRoot(domain, target)))
                return false;
        }
        return true;
    }

    /** @return the task that moves the objects into the target at the given place */
    public Task drop(PyroMod domain, Object target, int insertPos, Set<Object> objs) {
        // Expects what canDrop checked: target a Composite and every object an IPyroObject.
        Composite<?> comp = (Composite<?>) target;
        CompositeTask<PyroMod> task = new CompositeTask<>(domain);
        List<IPyroObject> moved = new ArrayList<>();
        for (Object o : objs) {
            IPyroObject obj = (IPyroObject) o;
            moved.add(obj);
            // Objects already in the target are not deleted and re-added, only reordered.
            if (obj.getParent() != comp) {
                task.addTask(Tasks.delete(obj));
                task.addTask(new AddTask<IPyroObject>(comp, obj));
            }
        }
        // Added after the moves so that the reorder sees the moved objects as members. insertPos
        // counts places before they are taken out: moving A of [A,B,C,D] to 3 gives pos 2 and
        // [B,C,A,D].
        task.addTask(new ChangeOrderTask(comp, members -> {
            List<IPyroObject> order = new ArrayList<>(members);
            int pos = insertPos;
            for (int i = 0; i < Math.min(insertPos, order.size()); i++)
                if (moved.contains(order.get(i)))
                    pos--;
            order.removeAll(moved);
            // Clamped so that an insertPos past the end appends.
            pos = Math.max(0, Math.min(pos, order.size()));
            // The moved objects keep the iteration order of objs.
            order.addAll(pos, moved);
            return order;
        }));
        return task;
    }

    // ------------------------------------------------------------------ paste

    /** @return whether the object may be pasted into the location */
    public boolean canPaste(PyroMod domain, Object pasteLoc, Object pasteObj) {
        return pasteLoc instanceof Composite && pasteObj instanceof IPyroObject
                && ((Composite<?>) pasteLoc).accept((IPyroObject) pasteObj);
    }

    /** @return where the object goes in the model when no location was chosen */
    public Object getPasteLocation(PyroMod domain, Object pasteObj) {
        // Without a chosen location, the object goes to its kind's manager.
        return getCategoryRoot(domain, pasteObj);
    }

    /** @return the object of the category that has the pasted object's name, or null */
    public Object getConflict(PyroMod domain, Object root, Object obj) {
        if (!(root instanceof Composite) || !(obj instanceof INamed))
            return null;
        // Only named objects in a Composite category can conflict.
        return ((Composite<?>) root).find(((INamed) obj).getName(), IPyroObject.class, true);
    }

    /** @return whether the existing object may stand in for the pasted one */
    public boolean isEquivalent(PyroMod domain, Object root, Object existing, Object obj) {
        return existing instanceof IPyroObject && ((IPyroObject) existing).isEquiv(obj);
    }

    /** @return whether the pasted object can be merged into its category instead of conflicting */
    public boolean canMerge(PyroMod domain, Object obj) { return false; }

    /** @return the object that results from merging the pasted one into its category, or null */
    public IPyroObject mergeToRoot(PyroMod domain, Object obj) { return null; }

    /** @return whether other objects may reference the object (so a copy must carry it along) */
    public boolean mayBeReferenced(PyroMod srcContainer, Object obj) {
        // Only objects of a kind with a manager, and no groups, may be referenced.
        return d_categoryRoot != null && !(obj instanceof Composite);
    }

    /**
     * @return the task that puts the pasted object into the location
     * @param existing  the object it conflicts with, or null
     */
    public Task paste(PyroMod domain, Object pasteLoc, IPyroObject obj, IPyroObject existing,
            ConflictResolution resolution, DepSnapshot deps) {
        // Overwriting replaces the existing object rather than adding beside it.
        if (existing != null && resolution == ConflictResolution.OVERWRITE_EXISTING)
            return Tasks.replace(existing, obj, true);
        // pasteLoc must be an IPyroObject here.
        Task add = new AddTask<IPyroObject>((IPyroObject) pasteLoc, obj);
        // With no conflict, or nothing to rename, the object is added as it is.
        if (existing == null || !(obj instanceof INamed))
            return add;
        CompositeTask<PyroMod> task = new CompositeTask<>(domain);
        // The rename comes before the add, so the object enters the location under a name that no
        // longer clashes.
        task.addTask(new AutoRenameTask<INamed>(domain, (INamed) obj));
        task.addTask(add);
        return task;
    }

    // ------------------------------------------------------------------ view

    /** @return whether the object hides what is behind it when picking */
    public boolean isOccluder(PyroMod domain, Object obj) { return true; }

    /** @return whether drawing tools snap to the object */
    public boolean isDrawingSnappable(PyroMod domain, Object obj) { return true; }

    /** @return whether a change of the object may require the objects that reference it to update */
    public boolean getDependentsMayNeedUpdate(PyroMod domain, Object obj) {
        // isInstance also matches subclasses of a registered type.
        synchronized (s_refUpdateTypes) {
            for (Class<?> type : s_refUpdateTypes)
                if (type.isInstance(obj))
                    return true;
        }
        return false;
    }
}
