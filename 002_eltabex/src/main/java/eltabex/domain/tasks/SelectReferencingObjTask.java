/*
 * Selects the objects that depend on the given objects, as found in a dependency snapshot from the
 * mediator, and keeps only those shown in the tree. Model updates are paused while the selection
 * is replaced. The task reports an estimate of 1 and overrides no undo.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AOneTimeTask;
import melvotra.util.LinkedIdentityHashSet;

public class SelectReferencingObjTask extends AOneTimeTask
{
    private final PyroMod d_mediator;
    private final Collection<? extends IPyroObject> d_selObjs;

    public SelectReferencingObjTask(PyroMod med, Collection<? extends IPyroObject> objs)
    {
        d_mediator = med;
        d_selObjs = new ArrayList<>(objs);
    }

    @Override
    public int getEst()
    {
        return 1;
    }

    @Override
    public void run()
    {
        d_mediator.pauseUpdates();
        DepSnapshot ds = d_mediator.getDependencies(d_selObjs);
        // Accepts only model objects that have a tree entry point which shows them; anything else
        // is left out of the result.
        Predicate<Object> filter = new Predicate<Object>()
        {
            @Override
            public boolean test(Object o)
            {
                if ( !(o instanceof IPyroObject) )
                    return false;
                TVEntryPoint ep = TVEntryPoints.ep(o);
                if ( ep == null )
                    return false;
                return ep.showInTree(d_mediator, o);
            }
        };
        Set<IPyroObject> total = new LinkedIdentityHashSet<>();
        // Each seed's dependents are collected into one identity set in first-found order, so an
        // object reached from several seeds is selected once.
        for ( IPyroObject obj : d_selObjs )
            ds.findAllDependents(filter, obj, total);

        // Clearing first makes the dependents replace the selection instead of adding to it.
        d_mediator.getSelectionModel().clearSelection();
        d_mediator.getSelectionModel().selectAll(total);

        d_mediator.resumeUpdates();
    }

}
