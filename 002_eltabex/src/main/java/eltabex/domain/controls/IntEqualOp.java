package eltabex.domain.controls;

/**
 * True when the count equals N.
 */
public class IntEqualOp extends AIntCompareOp {
	static final long serialVersionUID = 1L;

	/**
	 * n is compared with the count at the input.
	 */
	public IntEqualOp(int n) {
		super(n);
	}
}
