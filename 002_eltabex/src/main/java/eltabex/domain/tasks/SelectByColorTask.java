/*
 * Replaces the selection with every obstruction that shares at least one color with the given
 * objects, and pauses model updates around the change. Undo selects exactly the given objects
 * again.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.AFDSObject;

import melvotra.util.ATask;
import melvotra.util.LinkedIdentityHashSet;

public class SelectByColorTask extends ATask
{
    private final PyroMod d_mediator;
    private final Collection<? extends AFDSObject> d_selObjs;

    public SelectByColorTask(PyroMod med, Collection<? extends AFDSObject> objs)
    {
        super(true);
        d_mediator = med;
        // The objects are copied, so the task keeps the set it was built with even if the caller's
        // collection changes later.
        d_selObjs = new ArrayList<>(objs);
    }

    @Override
    public void run()
    {
        d_mediator.pauseUpdates();
        Set<IPyroObject> toSelect = new LinkedIdentityHashSet<>();
        // Colors from all seed objects are pooled and compared with Color equality; a seed that
        // has no colors adds nothing.
        Set<Color> selColors = new HashSet<>();
        for ( AFDSObject obj : d_selObjs )
            Collections.addAll(selColors, obj.getColors());

        Collection<AFDSObject> objs = d_mediator.getObstructions().flatten(AFDSObject.class);
        for ( AFDSObject obj : objs )
        {
            for ( Color c : obj.getColors() )
            {
                if ( selColors.contains(c) )
                {
                    toSelect.add(obj);
                    // One matching color is enough, so the break skips that object's remaining
                    // colors.
                    break;
                }
            }
        }

        // Clearing first makes the matches replace the selection rather than add to it.
        d_mediator.getSelectionModel().clearSelection();
        d_mediator.getSelectionModel().selectAll(toSelect);
        d_mediator.resumeUpdates();
    }

    @Override
    public void undo()
    {
        d_mediator.pauseUpdates();
        d_mediator.getSelectionModel().clearSelection();
        d_mediator.getSelectionModel().selectAll(d_selObjs);
        d_mediator.resumeUpdates();
    }
}
