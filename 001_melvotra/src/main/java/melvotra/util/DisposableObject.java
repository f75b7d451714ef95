package melvotra.util;

/**
 * A {@link Disposable} that counts its users: it is disposed on the release that ends the last use.
 */
public abstract class DisposableObject implements Disposable {
	/**
	 * This only counts users; subclasses say what dispose frees.
	 */
	private final DisposableCounter d_dc = new DisposableCounter();

	@Override
	public void acquire() {
		d_dc.acquire(this);
	}

	@Override
	public void release() {
		d_dc.release(this);
	}
}
