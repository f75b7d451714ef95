package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

/**
 * Helpers for output quantities: which may be written where, which objects they may take, and
 * their dependencies.
 */
public class QuantityUtil {
	/**
	 * Accepts the quantities that may be written to all the given output types (a bit set) and,
	 * when types are given, are measured in one of them.
	 */
	public static class TypeFilter implements Predicate<Quantity> {
		private final long d_outputTypes;
		private final QuantityType[] d_types;

		public TypeFilter(long outputTypes, QuantityType... types) {
			d_outputTypes = outputTypes;
			d_types = types;
		}

		@Override
		public boolean test(Quantity q) {
			// With no types given, only the output types count.
			return canOutputAll(q, d_outputTypes) &&
				(d_types.length == 0 || Arrays.asList(d_types).contains(q.quantityType));
		}
	}

	/** Whether the quantity may be written to all the given output types. */
	public static boolean canOutputAll(Quantity q, long outputTypes) {
		// Every requested bit must be set. E.g. outputTypes 0b0101 passes 0b0100 but not 0b0110; a
		// mask of 0 always passes.
		return (q.outputTypes & outputTypes) == outputTypes;
	}

	public static boolean isSpecMassFraction(Quantity q) {
		return q == Quantity.SPEC_MASS_FRACTION;
	}

	/** Whether the quantity is measured for the object. */
	public static boolean isQuantityRef(IPyroObject obj, IQuantity q) {
		if (!(q instanceof ObjectQuantity)) return false;
		// Matches by identity, at any argument position.
		for (IPyroObject o : ((ObjectQuantity)q).objects)
			if (o == obj) return true;
		return false;
	}

	/** Adds the objects the quantity is measured for. */
	public static void takeDepSnapshot(DepList deps, DLink link, IQuantity q) {
		// Quantities without objects add nothing.
		if (q instanceof ObjectQuantity)
			deps.add(link, ((ObjectQuantity)q).objects);
	}

	public static void takeDepSnapshot(DepList deps, DLink link, Collection<IQuantity> qs) {
		for (IQuantity q : qs)
			takeDepSnapshot(deps, link, q);
	}

	/** The quantities sorted by their names. */
	public static List<Quantity> sort(Collection<Quantity> qs) {
		List<Quantity> result = new ArrayList<>(qs);
		// Case-insensitive, e.g. "abc" sorts before "Bcd".
		result.sort(Comparator.comparing(q -> q.name.toLowerCase()));
		return result;
	}

	/** The quantities that take objects, by their category, in the order of the quantities. */
	public static Map<String, List<Quantity>> groupObjQuantities() {
		// Keeps the categories in the order their first quantity has in Quantity.values().
		Map<String, List<Quantity>> result = new LinkedHashMap<>();
		for (Quantity q : Quantity.values())
			if (q.requiredTypes.length > 0 && q.category != null)
				result.computeIfAbsent(q.category, c -> new ArrayList<>()).add(q);
		return result;
	}

	/** The quantity a category offers first: the mass fraction for species, else its first one. */
	public static Quantity getDefaultQuantForCategory(String category) {
		// Returns null for an unknown category or one with no quantities.
		if (QuantityCategory.SPECIES.category.equals(category)) return Quantity.SPEC_MASS_FRACTION;
		List<Quantity> qs = groupObjQuantities().get(category);
		return qs == null || qs.isEmpty() ? null : qs.get(0);
	}

	/** The objects of the model that may be the given argument of the quantity. */
	@SuppressWarnings("unchecked")
	public static Collection<? extends IPyroObject> getValidArguments(PyroMod domain, Quantity q, int argIx) {
		// The types and the filters are indexed alike; argIx must be below requiredTypes.length.
		Class<? extends IPyroObject> type = q.requiredTypes[argIx];
		Predicate<Object> filter = q.typeFilters[argIx];
		List<IPyroObject> result = new ArrayList<>();
		for (IPyroObject obj : Hierarchy.flatten(domain.getMembers(), type))
			if (filter.test(obj)) result.add(obj);
		return result;
	}

	/** The quantities without objects that pass the filter. */
	public static List<StaticQuantity> generateStaticQuantities(Predicate<Quantity> filter, boolean skipDeprecated) {
		List<StaticQuantity> result = new ArrayList<>();
		// Takes only quantities with no objects, and drops deprecated ones only when asked.
		for (Quantity q : Quantity.values())
			if (q.requiredTypes.length == 0 && filter.test(q) && !(skipDeprecated && q.isDeprecated()))
				result.add(q.create());
		return result;
	}

	/** Each quantity with objects that passes the filter, for every choice of valid objects in the model. */
	public static List<ObjectQuantity> generateAllObjectQuanties(PyroMod domain, Predicate<Quantity> filter,
			boolean skipDeprecated) {
		List<ObjectQuantity> result = new ArrayList<>();
		for (Quantity q : Quantity.values()) {
			if (q.requiredTypes.length == 0 || !filter.test(q) || (skipDeprecated && q.isDeprecated())) continue;
			// Builds the cross product one argument at a time, starting from one empty prefix.
			// E.g. 2 valid species for argument 0 and 3 particles for argument 1 give 2 × 3 = 6
			// quantities. If any argument has no valid object, the list empties and the quantity
			// yields nothing.
			List<IPyroObject[]> combos = new ArrayList<>();
			combos.add(new IPyroObject[0]);
			for (int m = 0; m < q.requiredTypes.length; m++) {
				List<IPyroObject[]> next = new ArrayList<>();
				for (IPyroObject[] prefix : combos)
					for (IPyroObject obj : getValidArguments(domain, q, m)) {
						// A new array for each combination, so prefixes shared between
						// combinations are never changed.
						IPyroObject[] args = Arrays.copyOf(prefix, prefix.length + 1);
						args[prefix.length] = obj;
						next.add(args);
					}
				combos = next;
			}
			for (IPyroObject[] args : combos)
				result.add(new ObjectQuantity(q, args));
		}
		return result;
	}
}
