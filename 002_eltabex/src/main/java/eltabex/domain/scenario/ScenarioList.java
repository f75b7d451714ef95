package eltabex.domain.scenario;

import java.util.Collection;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * Holds the model's scenarios and the single active one; it depends on the active scenario so it
 * can be replaced when that scenario is deleted.
 */
public class ScenarioList extends Composite<Scenario> implements IDirectDependent {
	private static final long serialVersionUID = 1L;

	/** maintains a reference to the active Scenario for the parent model */
	private Scenario d_activeScenario;

	public ScenarioList() {
		super(Intl.intl("Scenarios"), Scenario.class);
	}

	/** Initialize a Scenario list with a default scenario and set it active */
	public void addDefaults() {
		pauseUpdates();
		Scenario defaultScenario = new Scenario(Intl.intl("Default"));
		add(defaultScenario);
		// The first call runs with no active scenario, so activate only disables this scenario's
		// objects, and the new default has none.
		setActive(defaultScenario);
		resumeUpdates();
	}

	/** Activate a particular Scenario from the available set of Scenario objects */
	public void setActive(Scenario obj) {
		pauseUpdates();
		// activate needs the old active scenario to know which objects to re-enable; changing the
		// order here would leave stale disabled objects.
		d_activeScenario = Scenario.activate(d_activeScenario, obj);
		resumeUpdates();
		this.changedEvt(PyroMod.EVT_SCENARIO_CHANGED);

	}

	/** Returns the currently Active scenario */
	public Scenario getActive() {
		return d_activeScenario;
	}

	/** Remove the object from any Scenario definitions in which it is referenced */
	public void removeDeletedObjs(Collection<IPyroObject> deletedObjs) {
		flatten().forEach(scenario -> scenario.removeDeletedObjs(deletedObjs));
	}

	/** Returns a task that activates the scenario specified */
	public Task taskSetActive(Scenario obj) {
		// Stores the current active scenario when the task is created, not when it runs, so undo
		// goes back to that scenario.
		final Scenario oldObj = this.getActive();
		final Scenario newObj = obj;

		return new AUndoableTask() {
			@Override
			public void run() {
				pauseUpdates();
				setActive(newObj);
				resumeUpdates();
			}

			@Override
			public void undo() {
				pauseUpdates();
				setActive(oldObj);
				resumeUpdates();
			}
		};
	}

	@Override
	public String toString() {
		return String.format("%s@%s [getActive()=%s]", this.getClass().getName(), Integer.toHexString(hashCode()), getActive());
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// The active scenario is a required dependency, so it cannot be removed without a
		// replacement.
		deps.add(DLink.REQUIRED, d_activeScenario);
	}

	/** only scenarios contained in this list are valid replacements */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		objs.retainAll(flatten());
	}

	/** Handle replacing the active scenario dependency with the given replacement */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Returns null when the replaced object is not the active scenario, since nothing else
		// here refers to it.
		if (d_activeScenario != old) return null;

		return new AUndoableTask() {
			@Override
			public void undo() {
				setActive((Scenario)old);
			}

			@Override
			public void run() {
				setActive((Scenario)replacement);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return EmptyTask.INSTANCE;
	}
}
