package melvotra.util;

import java.util.Set;
import java.util.function.Predicate;

/**
 * The objects that were added, removed and changed (with their changes) in one batch of events.
 */
public interface IEventRecord<T> {
	/**
	 * Sets of the objects recorded in this batch, by kind of event.
	 */
	Set<T> getAddedObjs();

	Set<T> getRemovedObjs();

	/** All changed objects. */
	Set<T> getChangedObjs();

	/** The objects changed by any of the given changes. */
	Set<T> getChangedObjs(Object... changes);

	/** The objects changed by any change that the filter accepts. */
	Set<T> getChangedObjs(Predicate<Object> changeFilter);

	/** The objects changed by some change other than the given ones. */
	Set<T> getChangedNotOfType(Object... changes);

	/** All changes recorded. */
	Set<Object> getChanges();

	/** Adds the changes of the object to {@code out}. */
	void getChanges(T obj, java.util.Collection<Object> out);

	/**
	 * Whether getAddedObjs would be non-empty.
	 */
	boolean hasAddedObjs();

	/**
	 * Whether getRemovedObjs would be non-empty.
	 */
	boolean hasRemovedObjs();

	/**
	 * Whether getChangedObjs would be non-empty.
	 */
	boolean hasChangedObjs();

	/** true if an object was changed by any of the given changes */
	boolean hasChangedObjs(Object... changes);

	/** true if any of the given changes is recorded */
	boolean containsChange(Object... changes);

	/** true if every change recorded is one of the given changes */
	boolean areChangesExclusiveTo(Object... changes);

	/** true if the filter accepts every change recorded */
	boolean areChangesExclusiveTo(Predicate<Object> changeFilter);

	/** true if objects were changed but none were added or removed */
	boolean areChangesOnly();

	/** true if anything was added, removed or changed */
	boolean isModified();

	/**
	 * Whether nothing at all is recorded.
	 */
	boolean isEmpty();

	/** true if the object was added, removed or changed */
	boolean isChanged(Object obj);

	/** true if the object was changed by any of the given changes */
	boolean isChanged(Object obj, Object... changes);

	/** The events of the objects that the filter accepts. */
	IEventRecord<T> filter(Predicate<? super T> filter);
}
