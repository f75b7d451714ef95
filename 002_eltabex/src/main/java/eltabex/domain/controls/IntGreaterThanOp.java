package eltabex.domain.controls;

/**
 * True when the count is greater than N.
 */
public class IntGreaterThanOp extends AIntCompareOp {
	static final long serialVersionUID = 1L;

	/**
	 * n is compared with the count at the input.
	 */
	public IntGreaterThanOp(int n) {
		super(n);
	}
}
