package eltabex.domain.controls;

import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

/**
 * A control with one input pin and one true/false output pin.
 */
public abstract class ASingleOutCtrl extends AControl {
	static final long serialVersionUID = 1L;

	private IInPin d_in;
	private IOutPin d_out;

	protected ASingleOutCtrl() {
		// These overridable methods run during the super constructor, before subclass fields are
		// set, so overrides must not read those fields.
		d_in = newInputPin();
		d_out = newOutputPin();
	}

	/** The input pin of a new control. */
	protected abstract IInPin newInputPin();

	/** The output pin of a new control: true/false. */
	protected IOutPin newOutputPin() {
		return new LogicOutPin(this, Intl.intl("OUT"));
	}

	@Override
	public ASingleOutCtrl clone() {
		ASingleOutCtrl clone = (ASingleOutCtrl)super.clone();
		// The pins are cloned with the clone as their owner; otherwise the copy would share pins
		// with the original.
		clone.d_in = (IInPin)d_in.clone(clone);
		clone.d_out = (IOutPin)d_out.clone(clone);
		return clone;
	}

	@Override
	public IInPin getInputPin() {
		return d_in;
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Collections.singletonList(d_out);
	}

	@Override
	public boolean isEquiv(Object obj) {
		// Equivalent only when equal.
		return equals(obj);
	}

	@Override
	protected String getDefaultName() {
		return getClass().getSimpleName();
	}
}
