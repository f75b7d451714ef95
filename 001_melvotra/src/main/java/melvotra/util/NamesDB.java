package melvotra.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The name generators of a model, one per kind of object: objects of a class use the generator of
 * the class or of its nearest superclass (or interface) that has one.
 */
public class NamesDB implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<Class<?>, NameGenerator> d_gens = new LinkedHashMap<>();

	/** Sets the generator of the objects of a type. */
	public void register(Class<?> type, NameGenerator gen) {
		d_gens.put(type, gen);
	}

	public NameGenerator getNames(Object obj) {
		// A null object throws NullPointerException.
		return getNames(obj.getClass());
	}

	/** The generator of a type; a new one, named after the type, if none is set for it or its supertypes. */
	public NameGenerator getNames(Class<?> type) {
		NameGenerator gen = find(type);
		if (gen == null) {
			// The new generator uses two-digit numbers, e.g. "Pump01", and is stored under this
			// exact type, so later lookups for it and its subclasses find it.
			gen = new NameGenerator(type.getSimpleName(), 2, false);
			d_gens.put(type, gen);
		}
		return gen;
	}

	private NameGenerator find(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			NameGenerator gen = d_gens.get(c);
			if (gen != null)
				return gen;
		}
		// Interfaces are tried only after the whole superclass chain, in registration order, so
		// the first registered match wins.
		for (Map.Entry<Class<?>, NameGenerator> e : d_gens.entrySet())
			if (e.getKey().isAssignableFrom(type))
				return e.getValue();
		return null;
	}

	/**
	 * Names for the objects: {@code ng} is given each generator and the objects that use it; the
	 * names come back in the order of the objects.
	 */
	public <T> List<String> generateNames(Collection<T> objs, BiFunction<NameGenerator, List<T>, List<String>> ng) {
		Map<NameGenerator, List<T>> groups = new LinkedHashMap<>();
		for (T obj : objs)
			groups.computeIfAbsent(getNames(obj), g -> new ArrayList<>()).add(obj);
		Map<NameGenerator, List<String>> names = new LinkedHashMap<>();
		for (Map.Entry<NameGenerator, List<T>> e : groups.entrySet())
			names.put(e.getKey(), new ArrayList<>(ng.apply(e.getKey(), e.getValue())));
		List<String> res = new ArrayList<>(objs.size());
		// Each object takes the next unused name of its group, so ng must return at least as many
		// names as the objects it gets, in their order.
		for (T obj : objs)
			res.add(names.get(getNames(obj)).remove(0));
		return res;
	}

	/**
	 * A copy.
	 * @param deep whether the generators are copied too (else they are shared)
	 */
	@SuppressWarnings("unchecked")
	public NamesDB clone(boolean deep) {
		try {
			NamesDB db = (NamesDB)super.clone();
			// The map is copied in both cases; only a deep copy also copies the generators.
			db.d_gens = (LinkedHashMap<Class<?>, NameGenerator>)d_gens.clone();
			if (deep)
				db.d_gens.replaceAll((c, g) -> g.clone());
			return db;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
