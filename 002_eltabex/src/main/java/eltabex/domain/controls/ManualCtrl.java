package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.MultiLogicInPin;

/**
 * Control logic the user typed as FDS records; the text is written as it stands and its output
 * is the CTRL of the given name.
 */
public class ManualCtrl extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	private final String d_fdsText;
	private final String d_ctrlName;

	public ManualCtrl(String fdsText, String name) {
		super();
		d_fdsText = fdsText;
		d_ctrlName = name;
		// getName keeps returning this ID even if setName is called later.
		setName(name);
	}

	/** The ID of the text's CTRL that is the output, whatever name the control is given later. */
	@Override
	public String getName() {
		return d_ctrlName;
	}

	/** The FDS records. */
	public String getFDSText() {
		return d_fdsText;
	}

	@Override
	protected IInPin newInputPin() {
		return new MultiLogicInPin(this);
	}

	@Override
	public boolean isComplete() {
		// The logic lies in the text, so nothing is needed on the input pin.
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// The text is compared here; d_ctrlName is not.
		return super.equals(obj) && obj instanceof ManualCtrl && d_fdsText.equals(((ManualCtrl)obj).d_fdsText);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + d_fdsText.hashCode();
	}
}
