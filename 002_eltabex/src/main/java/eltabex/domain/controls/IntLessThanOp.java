package eltabex.domain.controls;

/**
 * True when the count is less than N.
 */
public class IntLessThanOp extends AIntCompareOp {
	static final long serialVersionUID = 1L;

	/**
	 * n is compared with the count at the input.
	 */
	public IntLessThanOp(int n) {
		super(n);
	}
}
