/*
 * Singleton predicate that accepts egress spaces whose tags include "safe" and reports itself as
 * terminal. Combining it with itself short-circuits to the same instance.
 */
package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.APredicate;

/**
 * Filters refuge rooms (tagged as 'safe')
 */
public class RefugeFilter extends APredicate<IEgressOccupiable> implements GotoRooms.IFilter, Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final RefugeFilter INSTANCE = new RefugeFilter();
	
	private RefugeFilter() {}
	
	@Override
	public String getName() {
		return Intl.intl("Refuge");
	}

	@Override
	public boolean isTerminal() {
		return true;
	}
	
	@Override
	public boolean test(IEgressOccupiable t) {
		return t.getTags().contains("safe");
	}
	
	/**
	 * Deserialization hands back the shared instance, so identity comparisons and the and/or
	 * shortcuts below keep working on objects read from a stream.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
	
    @Override
    public Predicate<IEgressOccupiable> and(Predicate<? super IEgressOccupiable> other) {
    	// Combining the filter with itself adds nothing, since t AND t equals t, so this instance
    	// is returned instead of a composed predicate.
    	if (other instanceof RefugeFilter) {
    		return this;
    	}
        return super.and(other);
    }
    
    @Override
    public Predicate<IEgressOccupiable> or(Predicate<? super IEgressOccupiable> other) {
    	if (other instanceof RefugeFilter) {
    		return this;
    	}
        return super.or(other);
    }
}
