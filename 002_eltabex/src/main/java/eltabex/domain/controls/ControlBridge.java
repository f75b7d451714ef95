package eltabex.domain.controls;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.util.Task;

/**
 * A named control of the model (an entry of the Controls list): the objects it activates connect
 * to its output, and its input takes the output of the control logic behind it.
 */
public class ControlBridge extends ASingleOutCtrl implements IDirectDependent {
	static final long serialVersionUID = 1L;

	public ControlBridge(String name) {
		super();
		// Goes through the overridden setName, so any control already feeding this one is renamed
		// as well.
		setName(name);
	}

	/** The control that feeds this one takes its name too, as its CTRL record's ID is made from it. */
	@Override
	public void setName(String name) {
		super.setName(name);
		// Only IControl sources are renamed; other signal sources keep their names.
		for (ISignalSource src : getInputPin().getConnectedSources())
			if (src instanceof IControl)
				((IControl) src).setName(name);
	}

	@Override
	protected IInPin newInputPin() {
		return new OneLogicInPin(this);
	}

	@Override
	protected String getDefaultName() {
		return "";
	}

	@Override
	public boolean isWire() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// Also compares the input pins, so two bridges are equal only when they are fed alike.
		return super.equals(obj) && obj instanceof ControlBridge &&
			getInputPin().equals(((ControlBridge)obj).getInputPin());
	}

	@Override
	public int hashCode() {
		// The input pin is left out of the hash; equal bridges still hash alike.
		return super.hashCode();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Depends on what feeds its input, not on the objects it activates.
		getInputPin().takeDepSnapshot(deps);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		getInputPin().removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		return getInputPin().taskReplaceDep(old, replacement);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return getInputPin().taskUpdateDep(dep, changes);
	}
}
