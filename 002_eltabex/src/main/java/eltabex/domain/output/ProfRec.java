/*
 * Holds one profile record: a name, an orientation code (IOR), a measured quantity and a point.
 * Each setter compares against the stored value and fires a change event only when it differs. The
 * quantity is the record's only dependency; it is registered as a strong link, and replacing it
 * runs a task that goes back through setQuantity.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.units.UnitPoint3D;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * represents an FDS '&PROF' entry in a simulation.
 */
public class ProfRec
    extends NamedPyroObject
    implements Serializable, Cloneable, IDirectDependent
{
    static final long serialVersionUID = 1L;

    /**
     * IOR values: the axis direction, negative values for the negative
     * direction along that axis
     */
    public static final int IOR_X = 1, IOR_X_NEG = -1,
                            IOR_Y = 2, IOR_Y_NEG = -2,
                            IOR_Z = 3, IOR_Z_NEG = -3;
                            
    /**
     * Stored as given; nothing here checks it against the IOR constants.
     */
    private int d_ior;
    private IQuantity d_q;
    private UnitPoint3D d_pt;
    

    public ProfRec(
        String id,
        int ior,
        IQuantity q,
        UnitPoint3D pt)
    {
        super(id);

        d_ior = ior;
        d_q = q;
        d_pt = pt;
    }

    public ProfRec(ProfRec rec)
    {
        super(rec.getName());

        // The copy shares the source's quantity and point objects rather than duplicating them.
        d_ior = rec.d_ior;
        d_q = rec.d_q;
        d_pt = rec.d_pt;
    }

    public Object clone()
    {
        return new ProfRec(this);
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof ProfRec))
            return false;

        ProfRec pr = (ProfRec)obj;

        // Adds orientation, quantity and point to whatever super.equals checks.
        return
            super.equals(obj) &&
            d_ior == pr.d_ior &&
            d_q.equals(pr.d_q) &&
            d_pt.equals(pr.d_pt);
    }

    public int getIOR()
    {
        return d_ior;
    }

    public IQuantity getQuantity()
    {
        return d_q;
    }

    public UnitPoint3D getPoint()
    {
        return d_pt;
    }

    public void setIOR(int ior)
    {
        if (d_ior == ior)
            return;

        d_ior = ior;
        changedEvt();
    }

    public void setQuantity(IQuantity q)
    {
        if (d_q.equals(q))
            return;

        d_q = q;
        changedEvt();
    }

    public void setPoint(UnitPoint3D pt)
    {
        // Both points are read in the stored point's unit, so the same position given in another
        // unit counts as unchanged and fires no event.
        Unit u = d_pt.getUnit();
        if (d_pt.getValue(u).equals(pt.getValue(u)))
            return;

        d_pt = pt;
        changedEvt();
    }

    public void takeDepSnapshot(DepList deps)
    {
        QuantityUtil.takeDepSnapshot(
            deps,
            DLink.STRONG,
            getQuantity());
    }

    public <T extends IPyroObject> void removeInvalidReplacements(
        T old,
        Set<T> objs)
    {
        // A new replacer is created for each call, bound to this record's current domain.
        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(
            old,
            objs,
            getQuantity());
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(
            old,
            replacement,
            getQuantity());
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // Changes inside the quantity need no work here, so an empty task is returned.
        return EmptyTask.INSTANCE;
    }

    private class QuantReplacer extends QuantityReplacer
    {
        public QuantReplacer()
        {
            super(ProfRec.this.getDomain());
        }

        @Override protected Task taskReplaceQuant(
            IQuantity oldMsr,
            IQuantity newMsr)
        {
            assert newMsr != null;
            // The task applies the new quantity through setQuantity, so listeners get the usual
            // change event.
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr)
            {
                @Override protected void set(IQuantity obj)
                {
                    ProfRec.this.setQuantity(obj);
                }
            };
        }
    }
}
