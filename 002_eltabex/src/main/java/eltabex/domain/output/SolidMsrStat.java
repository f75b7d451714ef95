/*
 * Measurement statistic limited to a set of surfaces, held in an identity-based set so distinct
 * Surface objects are never merged by equals. Quantities are offered through a SOLID type filter.
 * Surfaces are recorded as weak dependencies next to whatever the base class records; replacing a
 * surface runs a set-replacement task, and every other replacement goes to the base class.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.SetReplacementTask;
import eltabex.util.Util;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Record a material statistic on a set of surfaces
 */
public class SolidMsrStat extends AMsrStat
{
    static final long serialVersionUID = 1L;

    private final Set<Surface> d_surfaces;

    public SolidMsrStat(
        String name,
        IQuantity msr)
    {
        // Default geometry is the unit box from (0,0,0) to (1,1,1), with no surfaces and no
        // statistic flags.
        this(
            name,
            msr,
            new AABoxGeom(
                new Point3d(0, 0, 0),
                new Point3d(1, 1, 1),
                0),
            Collections.emptySet(),
            Collections.emptySet());
    }

    public SolidMsrStat(
        String name,
        IQuantity msr,
        IGeom geom,
        Collection<Surface> srcs,
        Collection<Long> statFlags)
    {
        super(name, msr, statFlags, geom);

        // Copies the given surfaces into a new identity set, so later changes to the caller's
        // collection do not reach this one.
        d_surfaces = new LinkedIdentityHashSet<Surface>(srcs);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // A deserialized set of another class is rebuilt as a LinkedIdentityHashSet; the field is
        // final, so it is reassigned through theUtil.assignFinalField, and on failure the trace is
        // printed and the set stays as read.
        if (!(d_surfaces instanceof LinkedIdentityHashSet))
        {
            try
            {
                theUtil.assignFinalField(
                    this,
                    SolidMsrStat.class,
                    "d_surfaces",
                    new LinkedIdentityHashSet<Surface>(d_surfaces));
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    @Override public boolean equals(Object obj)
    {
        // Surface sets are compared by identity, not by Surface.equals.
        return
            obj == this ||
            (obj instanceof SolidMsrStat &&
            super.equals(obj) &&
            Util.identitySetsEqual(
                ((SolidMsrStat)obj).d_surfaces,
                d_surfaces));
    }

    @Override public Predicate<Quantity> getQuantityFilter()
    {
        return new QuantityUtil.TypeFilter(
            1L,
            QuantityType.SOLID);
    }

    public Set<Surface> getSurfaces()
    {
        // Read-only view; changes go through setSurfaces so a change event fires.
        return Collections.unmodifiableSet(d_surfaces);
    }

    public void setSurfaces(Collection<Surface> surfs)
    {
        // Replaces the whole set in place and fires a change event even when the contents are the
        // same.
        d_surfaces.clear();
        d_surfaces.addAll(surfs);

        changedEvt();
    }

    @Override public void takeDepSnapshot(DepList deps)
    {
        super.takeDepSnapshot(deps);
        // Surfaces are weak links, unlike the quantity link added by the base class.
        deps.add(DLink.WEAK, d_surfaces);
    }

    @Override public <T extends IPyroObject> void removeInvalidReplacements(
        T old,
        Set<T> objs)
    {
        super.removeInvalidReplacements(old, objs);
    }

    @SuppressWarnings("unchecked")
    @Override public Task taskReplaceDep(
        IPyroObject old,
        IPyroObject replacement)
    {
        // A replaced surface is swapped inside d_surfaces by the task; any other dependency goes
        // to the base class.
        if (old instanceof Surface)
            return new SetReplacementTask(
                this,
                d_surfaces,
                old,
                replacement);
        else
            return super.taskReplaceDep(old, replacement);
    }
}
