/*
 * Builds replace and delete tasks and picks the task type from the objects. replace either deletes
 * and then re-adds, or builds a ReplacePreserveTask. delete splits the objects by whether their
 * parent's tree entry point wants indexes kept. It builds one task for each group that is not
 * empty and combines the two when both occur.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Tasks
{
    public static Task replace(List<? extends IPyroObject> objects, List<? extends IPyroObject> replacements, boolean preserveIndexes)
    {
        // Empty input returns the shared empty task before the size check or any domain lookup on
        // the first element.
        if ( objects.isEmpty() )
            return EmptyTask.INSTANCE;

        assert (objects.size() == replacements.size());
        if ( !preserveIndexes )
        {
            // Without preserving, all deletions come first and then each replacement is added
            // under its original's parent. That parent is read now, while the original is still
            // attached.
            CompositeTask task = new CompositeTask(objects.get(0).getDomain());
            task.addTask(delete(objects));
            for ( int i = 0; i < objects.size(); i++ )
            {
                IPyroObject parent = objects.get(i).getParent();
                task.addTask(new AddTask<>(parent, replacements.get(i)));
            }
            return task;
        }
        return new ReplacePreserveTask(objects, replacements);
    }

    public static Task replace(IPyroObject object, IPyroObject replacement, boolean preserveIndex)
    {
        // Wraps the single pair as one-element lists.
        return replace(Arrays.asList(object), Arrays.asList(replacement), preserveIndex);
    }

    public static Task delete(IPyroObject... objs)
    {
        return delete(Arrays.asList(objs));
    }

    public static Task delete(Collection<? extends IPyroObject> objs)
    {
        assert(!objs.contains(null)) : "Attempting to delete null object. See case 28897.";
        // Nulls are dropped here as well, so with assertions off they are skipped rather than
        // reaching the filters.
        objs = theUtil.filter(objs, obj -> obj != null);
        Collection<? extends IPyroObject> preserveObjs = theUtil.filter(objs, new PreserveIxFilter(true));
        Collection<? extends IPyroObject> noPreserveObjs = theUtil.filter(objs, new PreserveIxFilter(false));

        boolean preserve = !preserveObjs.isEmpty();
        boolean noPreserve = !noPreserveObjs.isEmpty();
        if ( preserve && noPreserve )
        {
            // When both groups are present, one composite task runs the preserving deletes before
            // the plain ones and uses the first remaining object's domain.
            CompositeTask task = new CompositeTask(objs.iterator().next().getDomain());
            task.addTask(new DeletePreserveTask(preserveObjs));
            task.addTask(new DeleteTask(noPreserveObjs));
            return task;
        }
        if ( preserve )
            return new DeletePreserveTask(objs);
        if ( noPreserve )
            return new DeleteTask(objs);

        return EmptyTask.INSTANCE;
    }

    /**
     * The test is true when the parent entry point's preserveIndexOnDelete answer matches the
     * flag. Filters built with true and with false therefore split the objects into two disjoint
     * groups, and each object must have a parent.
     */
    private static class PreserveIxFilter<T extends IPyroObject> implements Predicate<T>
    {
        private final boolean d_preserve;

        public PreserveIxFilter(boolean preserve)
        {
            d_preserve = preserve;
        }

        @Override
        public boolean test(T o)
        {
            IPyroObject parent = o.getParent();
            assert(parent != null);
            return d_preserve == TVEntryPoints.ep(parent).preserveIndexOnDelete(o.getDomain(), parent, o);
        }
    }
}
