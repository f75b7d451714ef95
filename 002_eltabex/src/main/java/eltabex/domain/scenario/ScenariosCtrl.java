/*
 * Keeps the active scenario in step with changes to model objects. attach stores the model's
 * scenario list and registers one listener on the model's event hub. It must run before any events
 * arrive, since the list field is null until then. On each event batch, the listener records the
 * status of every object whose enabled flag changed in the active scenario, then passes the
 * removed objects to the scenario list.
 */
package eltabex.domain.scenario;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

public class ScenariosCtrl
{
	public ScenariosCtrl()
	{
		d_scenarios = null;
	}

	public void attach(PyroMod pyMod)
	{
		d_scenarios = pyMod.getScenarios();
		listenForPropertyChanges(pyMod.getEvents());
	}

	private void listenForPropertyChanges(Events pyModEvents)
	{
		// Calling attach again does not add a second listener, which would otherwise process each
		// change twice.
		if(!pyModEvents.getObservers().contains(d_modelObjListener))
			pyModEvents.addObserver(d_modelObjListener);
	}

	public void ignorePropertyChanges(Events pyModEvents)
	{
		pyModEvents.removeObserver(d_modelObjListener);
	}

	private void modelObjChangeHandler(Events pyModEvents)
	{
		Scenario active = d_scenarios.getActive();
		// With no active scenario the handler returns early, so removed objects are not passed to
		// the list on that batch either.
		if(active == null)
			return;

		IEventRecord<IPyroObject> objEvts = pyModEvents.getEvents(IPyroObject.class);
		for(IPyroObject obj : objEvts.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED))
			active.recordStatus(obj);
		d_scenarios.removeDeletedObjs(objEvts.getRemovedObjs());
	}


	/**
	 * The lambda is kept in a field so that the same instance is found by contains and removed by
	 * removeObserver; a freshly created lambda would not match.
	 */
	private IEventObserver d_modelObjListener = events -> modelObjChangeHandler(events);

	private ScenarioList d_scenarios;
}
