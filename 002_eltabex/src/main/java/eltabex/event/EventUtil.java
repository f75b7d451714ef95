package eltabex.event;

import java.util.function.Predicate;

import melvotra.util.Filters;

/**
 * Adapters to make it easier to handle events.
 */
public class EventUtil {
	/**
	 * Returns a predicate that accepts any event that modifies something, and
	 * rejects the NonModifyingEvent ones.
	 */
	public static Predicate<Object> acceptOnlyModifying() {
		// Every event in NonModifyingEvent.getAll() is rejected; all others pass.
		return Filters.reject(NonModifyingEvent.getAll());
	}
}
