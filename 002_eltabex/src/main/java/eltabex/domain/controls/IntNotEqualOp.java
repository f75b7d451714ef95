package eltabex.domain.controls;

/**
 * True when the count differs from N.
 */
public class IntNotEqualOp extends AIntCompareOp {
	static final long serialVersionUID = 1L;

	/**
	 * n is compared with the count at the input.
	 */
	public IntNotEqualOp(int n) {
		super(n);
	}
}
