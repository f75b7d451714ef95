/*
 * Selection contract built on three primitives: select, deselect and getSelection. The default
 * methods derive set, clear, emptiness, membership and typed filtered views from those three.
 */
package results.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.util.IFilteredCollection;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

public interface ISelection {

	default void				set(Object... objs) { set(Arrays.asList(objs)); }
	/**
	 * Replaces the selection by clearing first and then selecting each object, so earlier members
	 * that are not in objs end up deselected.
	 */
	default void				set(Collection<?> objs) {
		clear();
		selectAll(objs);
	}

	void						select(Object obj);
	default void				select(Object... objs) { selectAll(Arrays.asList(objs)); }
	default void				selectAll(Collection<?> objs) {
		for (Object obj : objs)
			select(obj);
	}

	void						deselect(Object obj);
	default void				deselect(Object... objs) { deselectAll(Arrays.asList(objs)); }
	default void				deselectAll(Collection<?> objs) {
		for (Object obj : objs)
			deselect(obj);
	}

	default void				clear() {
		// Copies the current set before deselecting, so the loop does not iterate over a set that
		// deselect may change.
		Collection<Object>	sel	= new ArrayList<>(getSelection());
		deselectAll(sel);
	}
	default boolean				isEmpty() { return getSelection().isEmpty(); }
	default boolean				isSelected(Object obj) { return getSelection().contains(obj); }

	Set<?>						getSelection();
	default IFilteredCollection<Object>	getSelected(Predicate<Object> andFilter) {
		return theUtil.filter(getSelection(), andFilter);
	}
	/**
	 * With no types it filters by commonType, with one type it filters by that type directly, and
	 * with two or more it combines them into a TypeFilter for the predicate overload.
	 */
	default <T> IFilteredCollection<? extends T>	getSelected(Class<T> commonType, Class<? extends T>... types) {
		if (types.length == 0)					return theUtil.filter(getSelection(), commonType);
		else if (types.length == 1)				return theUtil.filter(getSelection(), types[0]);
		else				 					return getSelected(commonType, new TypeFilter<T>(types));
	}
	default <T> IFilteredCollection<T>			getSelected(Class<T> type, Predicate<? super T> filter) {
		return theUtil.filter(getSelection(), type, filter);
	}
	<T> Collection<T>	flatten(Class<T> type);

	<T> Collection<T>	flatten(Class<T> type, Predicate<T> filter);

}
