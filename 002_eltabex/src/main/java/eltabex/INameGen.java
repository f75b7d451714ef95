package eltabex;

import java.util.List;
import java.util.function.BiFunction;

import melvotra.util.NameGenerator;

/**
 * Makes the new names of a list of objects from the name generator of their type.
 */
public interface INameGen<T> extends BiFunction<NameGenerator, List<T>, List<String>> {
	/** One name for each object of the list, in order. */
	public List<String> generate(NameGenerator gen, List<T> list);

	/**
	 * Forwards to generate so the interface can be passed as a BiFunction; implementations only
	 * write generate.
	 */
	@Override
	default List<String> apply(NameGenerator gen, List<T> list) {
		return generate(gen, list);
	}
}
