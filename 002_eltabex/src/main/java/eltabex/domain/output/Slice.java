/*
 * Base output slice holding a measured quantity, a flow-vector flag, a cell-centered flag and a
 * visibility flag. Equality and hashing use the quantity and the two flags only, so visibility
 * never affects them. Geometry comes from getSliceGeom, which is empty here and overridden by
 * subclasses such as PlanarSlice; it is wrapped in a node and drawn as a translucent pink face.
 * The quantity is registered as a strong dependency and can be swapped by a replacement task.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * EltaBex's representation of an output slice
 */
public class Slice extends APyroObject implements IPyroGeomSrc, IDirectDependent
{
    static final long serialVersionUID = 1L;

    /**
     * Called with equals and hashCode in equality and hashing, so it must not be null there.
     */
    private IQuantity d_measurement;
    private boolean d_includeFlowVector;
    private boolean d_visible;
    private boolean d_cellCentered;

    public Slice(
        IQuantity measurement,
        boolean includeFlowVector,

        boolean cellCentered)
    {
        d_measurement = measurement;
        d_includeFlowVector = includeFlowVector;
        // Every new slice starts visible.
        d_visible = true;

        d_cellCentered = cellCentered;
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Visibility is set before the stream's fields are applied, so any value stored in the
        // stream replaces it.
        d_visible = true;
        in.defaultReadObject();
    }

    /**
     * Returns the measured quantity of this slice
     */
    public IQuantity getQuantity()
    {
        return d_measurement;
    }

    /**
     * Sets the measured quantity of this slice
     * @param m the quantity to set
     */
    public void setQuantity(IQuantity m)
    {
        // Unlike the other setters, this fires a change event even when the quantity is unchanged.
        d_measurement = m;
        changedEvt();
    }

    /**
     * Determines if this slice is to be associated with a flow vector
     */
    public boolean includeFlowVector()
    {
        return d_includeFlowVector;
    }

    /**
     * Determines if this slice is to be associated with a flow vector
     */
    public void setIncludeFlowVector(boolean include)
    {
        if (d_includeFlowVector == include)
            return;

        d_includeFlowVector = include;
        changedEvt();
    }

    public boolean isCellCentered()
    {
        return d_cellCentered;
    }

    public void setCellCentered(boolean cellCentered)
    {
        if (d_cellCentered == cellCentered)
            return;

        d_cellCentered = cellCentered;
        changedEvt();
    }

    @Override
    public boolean isEquiv(Object obj)
    {
        if (obj == this)
            return true;

        if (obj instanceof Slice)
        {
            Slice rec = (Slice)obj;
            // Same test as equals; visibility is left out.
            return
                rec.d_includeFlowVector == d_includeFlowVector &&
                rec.d_cellCentered == d_cellCentered &&
                rec.d_measurement.equals(d_measurement);
        }
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Uses the same three fields as equals, so equal slices hash alike.
        hash = 31 * hash + d_measurement.hashCode();
        hash = 31 * hash + (d_cellCentered ? 1 : 0);
        hash = 31 * hash + (d_includeFlowVector ? 1 : 0);
        return hash;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (obj instanceof Slice)
        {
            Slice rec = (Slice)obj;
            return
                rec.d_includeFlowVector == d_includeFlowVector &&
                rec.d_cellCentered == d_cellCentered &&
                rec.d_measurement.equals(d_measurement);
        }
        else
            return false;
    }

    public boolean isVisible()
    {
        return d_visible;
    }

    public void setVisible(boolean visible)
    {
        if (d_visible == visible)
            return;

        d_visible = visible;
        // Sends the dedicated visibility event instead of a general change event.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    /**
     * Pink with alpha 150 out of 255, so slice faces are drawn partly transparent.
     */
    private static final Color s_color = new Color(
        Color.PINK.getRed(),
        Color.PINK.getGreen(),
        Color.pink.getBlue(),
        150);

    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getSliceGeom());
    }

    /**
     * Returns the geometry of this slice; empty by default
     */
    public IGeom getSliceGeom()
    {
        return EmptyGeom.INSTANCE;
    }

    public void setGeom(IGeomNode geom)
    {
        // Flattens the node and passes its local geometry on, so subclasses only need to override
        // setGeom(IGeom).
        setGeom(geom.flatten().getLocalGeom());
    }

    /**
     * Ignores all geometry here; subclasses that store a position override it.
     */
    public void setGeom(IGeom geom)
    {
        // nothing
    }

    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(
            getGeom(),
            new IPrimProps.Face(s_color, null, 0));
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
        // A new replacer for each call, bound to the slice's current domain.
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
        // Changes inside the quantity need no update, so an empty task is returned.
        return EmptyTask.INSTANCE;
    }

    private class QuantReplacer extends QuantityReplacer
    {
        public QuantReplacer()
        {
            super(Slice.this.getDomain());
        }

        @Override protected Task taskReplaceQuant(
            IQuantity oldMsr,
            IQuantity newMsr)
        {
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr)
            {
                @Override protected void set(IQuantity obj)
                {
                    // Goes through setQuantity so the change event fires.
                    Slice.this.setQuantity(obj);
                }
            };
        }
    }
}
