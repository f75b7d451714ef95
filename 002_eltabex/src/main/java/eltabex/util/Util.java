package eltabex.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;

import melvotra.util.NameGenerator;

/**
 * Helpers for the model objects: names, sorting, identity comparisons and the filters of the
 * replacement lists.
 */
public class Util {
	/** The name of a named object, else its text. */
	public static String getName(Object obj) {
		if (obj instanceof INamed) return ((INamed)obj).getName();
		// String.valueOf gives "null" for null instead of throwing.
		return String.valueOf(obj);
	}

	/** The objects sorted by name (case-insensitively). */
	public static <T> List<T> sort(Collection<? extends T> objs) {
		// The input is copied first and left unsorted; the sort is stable, so objects with equal
		// names keep their input order.
		List<T> result = new ArrayList<T>(objs);
		Collections.sort(result, new NamedSorter());
		return result;
	}

	/** The objects sorted by the comparator. */
	public static <T> List<T> sort(Collection<? extends T> objs, java.util.Comparator<? super T> cmp) {
		List<T> result = new ArrayList<T>(objs);
		Collections.sort(result, cmp);
		return result;
	}

	/** The members of the group (and its sub-groups) sorted by name (case-insensitively). */
	public static <T extends eltabex.domain.IPyroObject> List<T> sort(eltabex.domain.Composite<T> group) {
		return sort(group.flatten());
	}

	/** The objects sorted by name (case-insensitively). */
	public static <T> List<T> sort(Iterable<? extends T> objs) {
		List<T> result = new ArrayList<T>();
		for (T t : objs)
			result.add(t);
		Collections.sort(result, new NamedSorter());
		return result;
	}

	/** The index of the object (by identity) in the collection, or -1. */
	public static int indexOf(Collection<?> objs, Object obj) {
		// The index follows the collection's iteration order.
		int m = 0;
		for (Object o : objs) {
			if (o == obj) return m;
			m++;
		}
		return -1;
	}

	/** Whether the collection holds one of the given objects. */
	public static boolean containsAny(Collection<?> objs, Object... any) {
		// Uses the collection's own contains, so matching here follows its equality, not identity;
		// an empty any gives false.
		for (Object o : any)
			if (objs.contains(o)) return true;
		return false;
	}

	/** Whether every object of the collection is of the type. */
	public static boolean isExclusive(Collection<?> objs, Class<?> type) {
		// An empty collection gives true; a null element gives false, as null is an instance of no
		// type.
		for (Object o : objs)
			if (!type.isInstance(o)) return false;
		return true;
	}

	/** Whether the maps hold the same keys mapped to the same values, both by identity. */
	public static <K, V> boolean identityMapsEqual(Map<K, V> m1, Map<K, V> m2) {
		// Equal sizes plus every entry of m1 found in m2 with the same key and value by identity
		// means the maps are equal; the maps' own equality is never used.
		if (m1.size() != m2.size()) return false;
		for (Map.Entry<K, V> e : m1.entrySet()) {
			boolean found = false;
			for (Map.Entry<K, V> e2 : m2.entrySet()) {
				// The inner scan makes the check quadratic in the size.
				if (e2.getKey() == e.getKey()) {
					if (e2.getValue() != e.getValue()) return false;
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		return true;
	}

	/** Whether the sets hold the same objects, by identity. */
	public static <T> boolean identitySetsEqual(Set<T> s1, Set<T> s2) {
		// Same size and every member of s1 found in s2 by identity means the sets are equal.
		if (s1.size() != s2.size()) return false;
		for (T o : s1) {
			boolean found = false;
			for (T o2 : s2)
				if (o2 == o) {
					found = true;
					break;
				}
			if (!found) return false;
		}
		return true;
	}

	/** Keeps the objects that pass the filter. */
	public static <T> void keepIf(Collection<T> objs, Predicate<? super T> filter) {
		// The collection must support removal.
		objs.removeIf(filter.negate());
	}

	/** Keeps null and the objects that pass the filter. */
	public static <T> void keepIfNullOr(Collection<T> objs, Predicate<? super T> filter) {
		// The filter is never called with null.
		objs.removeIf(o -> o != null && !filter.test(o));
	}

	/** Keeps null and the objects of the type. */
	public static <T> void keepIfNullOr(Collection<T> objs, Class<?> type) {
		objs.removeIf(o -> o != null && !type.isInstance(o));
	}

	/** Keeps only null. */
	public static <T> void keepOnlyNull(Collection<T> objs) {
		objs.removeIf(o -> o != null);
	}

	/** Sets a final field of an object (used where a converted object gets a value after its construction). */
	public static void assignFinalField(Object obj, String fieldName, Object value) throws Exception {
		Field f = null;
		// Walks up the class chain, so a field declared in a superclass is found; when names are
		// hidden, the declaration nearest the object's class wins.
		for (Class<?> c = obj.getClass(); c != null && f == null; c = c.getSuperclass()) {
			try {
				f = c.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		if (f == null) throw new NoSuchFieldException(fieldName);
		// Needed to write private and final instance fields; a static final field still fails on
		// set.
		f.setAccessible(true);
		f.set(obj, value);
	}

	/**
	 * Whether the object may be deleted: the top-level managers of the model and the predefined
	 * surfaces stay.
	 */
	public static boolean canDelete(PyroMod domain, IPyroObject obj) {
		// Null and the model itself are never deletable; domain may be null, and then only the
		// predefined-surface check applies.
		if (obj == null || obj == domain) return false;
		if (domain != null && domain.getMembers().contains(obj)) return false;
		if (obj instanceof Surface && ((Surface)obj).isPredefined()) return false;
		return true;
	}

	/** Whether objects of this kind are kept apart by name in the model (their names must be unique). */
	public static boolean isKeyedByName(PyroMod domain, Object obj) {
		// domain must not be null here.
		return obj instanceof INamed && domain.getNames(obj) != null;
	}

	/**
	 * Checks a new name of an object: it must not be empty and no other object of its kind may
	 * hold it.
	 *
	 * @return the name, trimmed.
	 * @throws IllegalArgumentException when the name may not be used.
	 */
	public static <T extends INamed> String validateName(PyroMod domain, T obj, String name) {
		String newName = name == null ? "" : name.trim();
		if (newName.isEmpty())
			throw new IllegalArgumentException(Intl.intl("The name may not be empty."));
		// Keeping the current name passes even though it is registered, since the object holding
		// it is this one; the comparison is made after trimming.
		if (newName.equals(obj.getName())) return newName;
		NameGenerator names = domain.getNames(obj);
		// A null generator means names of this kind are not kept unique, so any non-empty name
		// passes.
		if (names != null && names.isRegistered(newName))
			throw new IllegalArgumentException(
				String.format(Intl.intl("The name, %s, is already in use."), newName));
		return newName;
	}
}
