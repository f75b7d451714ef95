/*
 * Swing combo-box model over the model's scenarios, with no stored state of its own: size,
 * elements and selection are read live from the model on every call. Elements are ordered by name,
 * and the selected item is always the active scenario. Selecting an item runs an ActivateAction.
 * As an event observer, it schedules a contents-changed notification whenever the model, the
 * scenario list or any scenario changes.
 */
package eltabex.domain.scenario;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import eltabex.PyroMod;
import eltabex.domain.NamedPyroObject;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class ScenariosListModel
	extends AbstractListModel<Scenario>
	implements ComboBoxModel<Scenario>, IEventObserver
{
	private static final long serialVersionUID = 1L;

	public ScenariosListModel(PyroMod pyMod)
	{
		d_pyMod = pyMod;
	}

	@Override
	public int getSize()
	{
		return d_pyMod.getScenarios().flatten().size();
	}

	@Override
	public Scenario getElementAt(int index)
	{
		// Every call copies and sorts the whole list, so index i is the i-th scenario by name; for
		// example, with "B" and "A", index 0 returns "A".
		Scenario[] objs = new Scenario[getSize()];
		objs = d_pyMod.getScenarios().flatten().toArray(objs);

		Arrays.sort(objs, Comparator.comparing(NamedPyroObject::getName));
		return objs[index];
	}

	@Override
	public void setSelectedItem(Object anItem)
	{
		// No selection is stored here: the action changes the active scenario, which
		// getSelectedItem then reads back.
		new ActivateAction((Scenario) anItem).actionPerformed(null);
	}

	@Override
	public Object getSelectedItem()
	{
		return d_pyMod.getScenarios().getActive();
	}

	@Override
	public void update(Events events)
	{
		if(events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED) ||
				events.getEvents(ScenarioList.class).isModified() ||
				events.getEvents(Scenario.class).isModified())
		{
			// Defers the notification to the Swing event thread, where list listeners run; getSize
			// is evaluated when the task runs, not when the event arrives.
			EventQueue.invokeLater(() -> fireContentsChanged(this, 0, getSize()));
		}
	}


	private PyroMod d_pyMod;
}
