package eltabex.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Handler class that keeps the tree selection and the model selection in sync,
 * enforcing the hierarchical behavior when selecting objects in the tree.
 */
public class PyroTreeSelectionHandler implements TreeSelectionListener {
	private final PyroMod d_pyMod;
	private final TreeSelectionModel d_tsm;
	private final PyroTreeModel d_ptm;
	/**
	 * This one-permit semaphore is a non-blocking guard. While one direction of the sync holds it,
	 * listener calls caused by that sync return early instead of echoing back.
	 */
	private final Semaphore d_sema;
	
	
	public PyroTreeSelectionHandler(PyroMod mediator, TreeSelectionModel tsm, PyroTreeModel ptm) {
		d_pyMod = mediator;
		d_tsm = tsm;
		d_ptm = ptm;
		d_sema = new Semaphore(1);
		tsm.addTreeSelectionListener(this);
	}
	
	/**
	 * Returns false at once if the permit is already held. It never waits.
	 */
	public boolean lock() {
		return d_sema.tryAcquire();
	}
	
	public void unlock() {
		d_sema.release();
	}
	
	private boolean containsSelEvents(Events events) {
		// added/removed objects and model changes count as selection events too
		for(EventChannel<?> channel : events.getAffectedChannels(Object.class)) {
			if(channel.hasAddedObjs()
				|| channel.hasRemovedObjs()
				|| channel.containsChange(PyroMod.EVT_SEL)
				|| channel.containsChange(PyroMod.EVT_MODEL_CHANGED))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void preUpdate(Events events) {
		// If the guard is held, the clear is skipped.
		if(containsSelEvents(events) && lock()) {
			// when items change in the model, the selection in the view
			// is cleared first and rebuilt in update()
			d_tsm.clearSelection();
			unlock();
		}
	}
	
	public void update(Events events) {
		if(!containsSelEvents(events) || !lock())
			return;

		// Each model selection is mapped to a tree path. Objects with no path to the root are left
		// unselected in the view.
		Set sel = d_pyMod.getSelectionModel().getSelection();
		List<TreePath> newSel = new ArrayList<TreePath>(sel.size());
		for(Object o : sel) {
			TreePath path = d_ptm.pathForObject(o);
			if(path != null)
				newSel.add(path);
		}
		
		d_tsm.setSelectionPaths(newSel.toArray(new TreePath[newSel.size()]));

		unlock();
	}
	
	private boolean objectInModel(Object obj) {
		TVEntryPoint ep = TVEntryPoints.ep(obj);
		if(ep == null)
			return false;

		return ep.objectInModel(d_pyMod, obj);
	}

	@Override
	public void valueChanged(TreeSelectionEvent evt) {
		// Selection changes during a drag are not passed to the model.
		if(d_ptm.isDragging())
			return;
		if(!lock())
			return;
		
		TreePath changedNodes[] = evt.getPaths();
		
		if(changedNodes.length == 0) {
			unlock();
			return;
		}
		
		// ignore selections of objects that are no longer in the model
		if(!objectInModel(changedNodes[0].getLastPathComponent())) {
			d_tsm.clearSelection();
			unlock();
			return;
		}
		
		// Model updates stay paused across both passes below and are resumed before the guard is
		// released.
		d_pyMod.pauseUpdates();
		
		// deselections first, then selections
		for(int i = 0; i < changedNodes.length; ++i) {
			assert(changedNodes[i] != null);
			Object treeObj = changedNodes[i].getLastPathComponent();

			// Added paths are handled in the second loop.
			if(evt.isAddedPath(i))
				continue;

			// for IPyroObjects, only deselect if the parent isn't
			// also selected.
			if(treeObj instanceof IPyroObject) {
				if(!objectsParentIsSelected((IPyroObject)treeObj))
					d_pyMod.getSelectionModel().deselect(treeObj);
			} else {
				d_pyMod.getSelectionModel().deselect(treeObj); // notify the model it's changed
			}
		}
		
		for(int i = 0; i < changedNodes.length; ++i) {
			assert(changedNodes[i] != null);
			Object treeObj = changedNodes[i].getLastPathComponent();
			
			if(evt.isAddedPath(i)) {
				d_pyMod.getSelectionModel().select(treeObj); // notify the model it's changed
			}
		}

		d_pyMod.resumeUpdates();

		unlock();
	}
	
	private boolean objectsParentIsSelected(IPyroObject obj) {
		IPyroObject parent = obj.getParent();
		if(parent == null)
			return false;
		
		return d_pyMod.getSelectionModel().isSelected(parent);
	}
}
