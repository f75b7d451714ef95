/*
 * Base for manipulators that move a selection of objects, holding the selection, a copy count and
 * an agent-reseed flag shared by every subclass. Setters change state only inside lock()/release()
 * and fire a property event per change. transform() snapshots that state plus one TransformInfo
 * per result, resets the subclass UI, and hands UIHook an AMerlinOp that applies the transforms in
 * one undo step under a write lock. Subclasses supply canTransform, reset, getXform and the action
 * name.
 */
package merlin.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * manipulates a set of merlin objects. handles undoable actions.
 */
public abstract class ATransformManip extends MerlinProps {
	////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////
	public static final Object
		SEL_CHANGED = "ATransformManip.SEL_CHANGED",
		OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED",
		CANCELLED = "ATransformManip.CANCELLED",
		TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED",
		COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED",
		RANDOMIZE_AGENT_COPIES = "RANDOMIZE_AGENT_COPIES"
		;
	////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////
	private Collection<? extends IMerlinObj> d_selection = Collections.emptySet();
	/**
	 * Zero moves the selection in place; n greater than zero makes n transformed copies.
	 */
	private int d_copies = 0;
	private boolean d_randomizeAgentCopies = true;
	////////////////////////////////////////////////////////
	// Methods - Public
	////////////////////////////////////////////////////////
	public abstract boolean canTransform();
	public void setSelection(Collection<? extends IMerlinObj> objs) {
		// If lock() fails the new selection is dropped and no event fires.
		if (!lock())
			return;
		this.d_selection = objs;
		firePropChanged(SEL_CHANGED);
		release();
	}
	public Collection<? extends IMerlinObj> getSelection() {
		return d_selection;
	}
	public void setNumCopies(int numCopies) {
		// Unchanged values are skipped so no redundant COPY_MODE_CHANGED event is sent.
		if (d_copies != numCopies && lock()) {
			d_copies = numCopies;
			firePropChanged(COPY_MODE_CHANGED);
			release();
		}
	}
	public int getNumCopies() {
		return d_copies;
	}
	public void setRandomizeAgentCopies(boolean randomize) {
		if (d_randomizeAgentCopies != randomize && lock()) {
			d_randomizeAgentCopies = randomize;
			firePropChanged(RANDOMIZE_AGENT_COPIES);
			release();
		}
	}
	public boolean getRandomizeAgentCopies() {
		return d_randomizeAgentCopies;
	}
	/**
	 * resets manip.
	 */
	public void cancel() {
		reset();
		firePropChanged(CANCELLED);
	}
	public void transform(Component c) {
		if (d_selection.isEmpty()) {
			// just in case
			reset();
			return;
		}
		// With no copies one transform, getXform(0), is built; with d_copies = 3, getXform(0),
		// getXform(1) and getXform(2) give one per copy.
		final TransformInfo[] xforms = new TransformInfo[d_copies>0?d_copies:1];
		for (int m=0; m<xforms.length; m++) {
			xforms[m] = getXform(m).getInfo();
		}
		final String actionName = getActionName();
		// Selection, count and flag are captured into locals before reset() so the deferred op
		// works from this snapshot rather than from manip fields.
		final List<IMerlinObj> objs = new ArrayList<>(d_selection);
		final int numCopies = d_copies;
		final boolean randomizeAgentCopies = d_randomizeAgentCopies;
		reset();
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				data.beginWrite();
				try {
					// With copies the undo entry reads like "Copy/Move"; otherwise just the action
					// name.
					String name = numCopies > 0 ? Intl.intl("Copy")+"/"+actionName : actionName;
					Undo.begin(name);
					
					List<EgressRoom> newRooms = new ArrayList<>();
					
					// Rooms created during the transform are reported through newRooms::add and
					// collected for cleanup below.
					List<List<IMerlinObj>> copies = TransformAction.transform(MerlinApp.getApp(), data, 
							newRooms::add, objs, numCopies, xforms);
					// randomize agents
					if (numCopies > 0 && randomizeAgentCopies) {
						// Each copy's objects are flattened to their agents, and every one gets a
						// new profile seed.
						for (List<IMerlinObj> objs : copies) {
							for (EgressAgent agent : MerlinUtil.flatten(objs, EgressAgent.class)) {
								agent.newProfileSeed();
							}
						}
					}
					
					// Topology is rebuilt before the new rooms are cleaned up.
					data.updateTopology();
					newRooms.forEach(EgressRoom::cleanupModel);
					
					Undo.end(data);
				} finally {
					// The write lock is released even if the transform throws; Undo.end is then
					// not reached.
					data.endWrite();
				}
			}
		};
		UIHook.run(c, "ATransformManip.transform", op, 4);
		this.firePropChanged(OBJS_TRANSFORMED);
	}
	////////////////////////////////////////////////////////
	// implementation methods
	////////////////////////////////////////////////////////
	/**
	 * resets manip's ui.
	 */
	protected abstract void reset();
	protected abstract ITransform getXform(int copyCt);
	protected abstract String getActionName();
}
