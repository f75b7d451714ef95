package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneDoubleInPin;

/**
 * Compares a count (the output of a SumOp) with a whole number N.
 */
public abstract class AIntCompareOp extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	private final int d_n;

	protected AIntCompareOp(int n) {
		d_n = n;
	}

	public int getN() {
		return d_n;
	}

	@Override
	protected IInPin newInputPin() {
		// One numeric input, the count.
		return new OneDoubleInPin(this);
	}

	@Override
	public boolean equals(Object obj) {
		// The class check keeps, say, an IntEqualOp and an IntLessThanOp with the same N unequal.
		return super.equals(obj) && obj.getClass() == getClass() && ((AIntCompareOp)obj).d_n == d_n;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + d_n;
	}
}
