package eltabex.domain.scenario;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import eltabex.Intl;
import eltabex.PyroMod;

/**
 * Makes a scenario the active one (an undoable step of its model).
 */
public class ActivateAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	private final Scenario d_scenario;

	public ActivateAction(Scenario scenario) {
		// With no scenario the action has an empty name and does nothing.
		super(scenario == null ? "" : scenario.getName());
		d_scenario = scenario;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A scenario that has no model is left alone.
		if (d_scenario != null && d_scenario.getDomain() != null)
			run(d_scenario.getDomain(), d_scenario);
	}

	/** Makes the scenario the active one of the model. */
	public static void run(PyroMod domain, Scenario scenario) {
		// An already active scenario queues no task, so no empty undo step is made.
		if (scenario == null || domain.getScenarios().getActive() == scenario) return;
		domain.getTaskManager().exec(domain.getScenarios().taskSetActive(scenario), Intl.intl("Activate Scenario"));
	}

	@Override
	public String toString() {
		return d_scenario == null ? "" : d_scenario.getName();
	}
}
