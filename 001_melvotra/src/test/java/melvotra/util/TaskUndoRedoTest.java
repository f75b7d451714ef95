/*
 * Checks TaskManager undo and redo with a CompositeTask. Two name additions grouped in one
 * composite run, undo and redo as a single step with its own label, and each step's changes reach
 * the observer as one batch of events. Executing a new task after an undo drops the redo history.
 */
package melvotra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melvotra.gui.Mediator;

import org.junit.jupiter.api.Test;

class TaskUndoRedoTest {
	/**
	 * The change kind that both run and undo report on the model.
	 */
	private static final Object ADDED = "ADDED";

	/** A model: a list of names, each change told through the mediator's events. */
	private static class Model extends Mediator {
		final List<String> names = new ArrayList<>();
	}

	/**
	 * run appends the name and undo removes the last element, so undo is right only while steps
	 * are undone in the reverse order of their runs.
	 */
	private static class AddName extends AUndoableTask {
		private final Model d_model;
		private final String d_name;

		AddName(Model model, String name) {
			d_model = model;
			d_name = name;
		}

		@Override
		public void run() {
			d_model.names.add(d_name);
			d_model.getEvents().changed(d_model, ADDED);
		}

		@Override
		public void undo() {
			d_model.names.remove(d_model.names.size() - 1);
			d_model.getEvents().changed(d_model, ADDED);
		}
	}

	@Test
	void compositeTaskIsOneStepAndOneBatchOfEvents() {
		Model model = new Model();
		// A one-element array, so the observer lambda can change the count.
		int[] batches = { 0 };
		model.getEvents().addObserver(events -> {
			// Counts a batch once if it holds any ADDED change; the composite's two additions
			// still make one batch, which is why two execs give 2.
			if (events.getEvents(Model.class).containsChange(ADDED))
				batches[0]++;
		});
		TaskManager mgr = new TaskManager();

		CompositeTask<Model> ct = new CompositeTask<>(model);
		ct.addTask(new AddName(model, "a"));
		ct.addTask(new AddName(model, "b"));
		mgr.exec(ct, "Add two");
		mgr.exec(new AddName(model, "c"), "Add c");
		assertEquals(Arrays.asList("a", "b", "c"), model.names);
		assertEquals(2, batches[0]);
		assertEquals("Undo Add c", mgr.describeUndo());

		mgr.undo();
		mgr.undo();
		assertTrue(model.names.isEmpty());
		assertFalse(mgr.canUndo());
		// After both undos the next redo is the composite, the first step run.
		assertEquals("Redo Add two", mgr.describeRedo());

		mgr.redo();
		assertEquals(Arrays.asList("a", "b"), model.names);
		assertEquals("Redo Add c", mgr.describeRedo());

		// a new task drops what could be redone
		mgr.exec(new AddName(model, "d"), "Add d");
		assertFalse(mgr.canRedo());
		assertEquals("Redo", mgr.describeRedo());
		assertEquals(Arrays.asList("a", "b", "d"), model.names);
		// Each step delivers one batch: 2 execs, 2 undos, 1 redo and the last exec make 6.
		assertEquals(6, batches[0]); // two execs, two undos, one redo, one exec
	}
}
