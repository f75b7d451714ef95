package melvotra.util;

import java.util.function.Supplier;

/**
 * Asks a supplier once, on first use, and keeps its answer.
 */
public class CachedSupplier<T> implements Supplier<T> {
	private Supplier<? extends T> d_supplier;
	private T d_value;

	public CachedSupplier(Supplier<? extends T> supplier) {
		d_supplier = supplier;
	}

	@Override
	public synchronized T get() {
		// A null supplier marks the answer as taken; a null answer is still kept and not asked for
		// again.
		if (d_supplier != null) {
			d_value = d_supplier.get();
			d_supplier = null;
		}
		return d_value;
	}
}
