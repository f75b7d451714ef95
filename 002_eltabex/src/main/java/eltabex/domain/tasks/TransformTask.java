/*
 * Undoable task that either moves objects in place or pastes transformed copies of them, with
 * subclasses supplying the transform for each iteration. With zero copies, run saves the old
 * geometry and applies the iteration 1 transform to every geometry source under the objects, and
 * undo puts the old geometry back. Otherwise the first run copies the objects once per iteration,
 * transforms each copy and pastes it next to its original. It caches all of this as a task that
 * also selects the originals plus the copies, and later runs and undo replay that cached task.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.PyroDataContainer;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.io.ObjectSelection;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.Task;
import melvotra.util.theTimer;

public abstract class TransformTask extends AUndoableTask
{
    private final PyroMod d_mediator;
    private final Collection<? extends IPyroObject> d_objs;
    /**
     * Geometry as it was before the first move, in flatten order; null until then.
     */
    private List<IGeomNode> d_oldGeom = null;
    /**
     * Built on the first copying run and reused by each redo and undo.
     */
    private Task d_copyTask = null;
    /**
     * Number of copies; zero means the objects are moved instead of copied.
     */
    private final int d_n;

    /**
     * Iterations count from 1: copying asks for 1 up to the number of copies, and moving asks only
     * for 1.
     */
    public abstract ITransform getXFormForIteration(int iteration);

    public TransformTask(PyroMod pyMod, Collection<? extends IPyroObject> objs, int numCopies)
    {
        d_mediator = pyMod;
        d_objs = new ArrayList<>(objs);
        d_n = numCopies;
    }

    @Override
    public int getEst()
    {
        return 1;
    }

    private static String generateName(INamed obj, int copyIx)
    {
        return obj.getName() + "[" + (copyIx + 1) + "]";
    }

    private void runCopyTask()
    {
        // A redo replays the cached task instead of copying again, so the same copy objects come
        // back.
        if ( d_copyTask != null )
        {
            d_copyTask.run();
            return;
        }

        theTimer timer = new theTimer();
        System.out.print("Transforming/Copying...");
        CompositeTask copies = new CompositeTask(d_mediator);

        // A raw list, so it can hold both the originals and the pasted objects for the final
        // selection.
        List selObjs = new ArrayList<>();
        selObjs.addAll(d_objs);
        for ( int i = 0; i < d_n; i++ )
        {
            // Each copy is made from the originals, not from the previous copy, so the transform
            // for iteration k must carry the full offset. With 3 copies, the transforms for 1, 2
            // and 3 are each applied once to fresh copies.
            TransformInfo ti = getXFormForIteration(i + 1).getInfo();
            try
            {
                ObjectSelection copy = Actions.copyObjects(d_mediator, d_objs, true, Actions.PYRO_DATA_FLAVOR);
                PyroDataContainer data = (PyroDataContainer)copy.getTransferData(Actions.PYRO_DATA_FLAVOR);
                Collection<? extends IPyroObject> copiedObjs = data.getObjects();
                Map<IPyroObject, IPyroObject> copyMap = getCopyMap(d_objs, copiedObjs); //save mapping of copies to the originals so that we know where to put them
                for ( IPyroGeomSrc newObject : Hierarchy.flatten(copiedObjs, IPyroGeomSrc.class) )
                {
                    IGeomNode node = newObject.getGeom();
                    // The copied data is transformed before pasting, and the originals' geometry
                    // is left unchanged.
                    newObject.setGeom(node.transform(ti));
                }
                Task task = Actions.taskPasteObjects(d_mediator, data.getObjects(), "", 0, new PasteCallback(copyMap)).task;
                copies.addTask(task);
                selObjs.addAll(data.getObjects());
            }
            catch ( Throwable t )
            {
                // A failed copy is reported and skipped, so the remaining iterations still run and
                // fewer copies may result.
                t.printStackTrace();
            }
        }

        double time = timer.curr();
        System.out.printf("done (%g s)%n", time);
        // The selection covers the originals and every pasted copy, and the composite of pastes
        // runs inside this wrapper.
        SelectTask wrapper = new SelectTask(d_mediator, selObjs);
        wrapper.addTask(copies);
        d_copyTask = wrapper;
        d_copyTask.run();
    }

    private static Map<IPyroObject, IPyroObject> getCopyMap(Collection<? extends IPyroObject> originalObjs, Collection<? extends IPyroObject> copiedObjs)
    {
        // Pairing follows iteration order: the first originals.size() copies map to the originals
        // in the same order, and any extra copies stay unmapped.
        assert(copiedObjs.size() >= originalObjs.size());
        Map<IPyroObject,IPyroObject> copyMap = new IdentityHashMap<>();
        Iterator<? extends IPyroObject> copyit = copiedObjs.iterator();
        Iterator<? extends IPyroObject> objit = originalObjs.iterator();
        while ( objit.hasNext() )
            copyMap.put(copyit.next(), objit.next());

        return copyMap;
    }

    /**
     * Paste settings for the copies: existing model objects win conflicts, active reactions stay
     * as they were, and each copy goes under its original's parent when that parent accepts it.
     */
    private static class PasteCallback extends Actions.APasteCallback
    {
        private final Map<IPyroObject,IPyroObject> d_copyMap;

        public PasteCallback(Map<IPyroObject,IPyroObject> copyMap)
        {
            super();
            d_copyMap = copyMap;
        }

        @Override
        public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException
        {
            return Actions.PasteOverwrite.KEEP_EXISTING;
        }
        
        @Override
        public Object getPasteLocation(PyroMod pasteMod, Object pasteObj)
        {
            IPyroObject original = d_copyMap.get(pasteObj);
            // Objects not in the map, and parents that refuse the paste, fall back to the default
            // location.
            if ( original != null )
            {
                IPyroObject parent = original.getParent();
                if ( TVEntryPoints.ep(parent).canPaste(pasteMod, parent, pasteObj) )
                    return parent;
            }
            
            return super.getPasteLocation(pasteMod, pasteObj);
        }

        @Override
        public List<Reaction> getActiveReactions(Collection<Reaction> oldReactions, Map<Reaction, Actions.PasteCommand> newReactions, List<Reaction> oldActives) throws CancellationException
        {
            return oldActives;
        }
    }

    private boolean isKeyedByName(Object o)
    {
        return Util.isKeyedByName(d_mediator, o);
    }

    private void undoCopyTask()
    {
        assert(d_copyTask != null);
        d_copyTask.undo();
    }

    private void runMoveTask()
    {
        Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
        // The snapshot is taken only once, so a redo after undo does not overwrite it with moved
        // geometry.
        if ( this.d_oldGeom == null )
        {
            this.d_oldGeom = new ArrayList<>(geoms.size());
            for ( IPyroGeomSrc obj : geoms )
                this.d_oldGeom.add(obj.getGeom());
        }

        TransformInfo xform = getXFormForIteration(1).getInfo();
        for ( IPyroGeomSrc o : geoms )
        {
            // The transform is applied to the current geometry, so after undo restores the
            // snapshot, a rerun moves from the same starting point.
            IGeomNode newGeom = o.getGeom().transform(xform);
            o.setGeom(newGeom);
        }
    }

    private void undoMoveTask()
    {
        assert(this.d_oldGeom != null);
        // Geometry is restored by position, which relies on flatten returning the sources in the
        // same order as when the snapshot was taken.
        int ix = 0;
        Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
        for ( IPyroGeomSrc o : geoms )
            o.setGeom(d_oldGeom.get(ix++));
    }

    @Override
    public void run()
    {
        d_mediator.pauseUpdates();
        // Zero copies selects move mode, and the same test in undo picks the matching reversal.
        if ( d_n == 0 )
            runMoveTask();
        else
            runCopyTask();
        d_mediator.resumeUpdates();
    }

    @Override
    public void undo()
    {
        d_mediator.pauseUpdates();
        if ( d_n == 0 )
            undoMoveTask();
        else
            undoCopyTask();
        d_mediator.resumeUpdates();
    }
}
