/*
 * Base for controls whose name is either set explicitly or supplied by the subclass as a default.
 * Equality and hashing use only the explicit name field, so a control that has no explicit name is
 * compared by that unset field and not by its default name.
 */
package eltabex.domain.controls;

import java.io.Serializable;

import eltabex.domain.APyroObject;

import melvotra.util.theUtil;

public abstract class AControl extends APyroObject implements IControl, Serializable {
	static final long serialVersionUID = 1;
	
	
	private String d_name = null;
	
	
	public AControl() { }
	public AControl(String name) {
		d_name = name;
	}

	
	protected abstract String getDefaultName();
	
	@Override
	public String getName() {
		return d_name == null ? getDefaultName() : d_name;
	}
	
	@Override
	public void setName(String name) {
		if (theUtil.equal(d_name, name)) return;
		// The domain's name registry is told about the change before the field is overwritten, so
		// it still receives the old name alongside the new one.
		if (getDomain() != null) { getDomain().getNames(this).updateRegisteredName(d_name, name); }
		d_name = name;
		changedEvt();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof AControl && theUtil.equal(d_name, ((AControl)obj).d_name);
	}
	
	@Override
	public int hashCode() {
		return 0x999384f ^ theUtil.hashCode(d_name);
	}

	
	@Override
	public boolean isComplete() {
		// A control counts as complete once at least one input on its input pin is complete.
		return Util.countNumCompleteInputs(getInputPin()) > 0;
	}

}
