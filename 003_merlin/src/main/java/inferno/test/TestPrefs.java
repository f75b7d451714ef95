/*
 * Named test settings, each made from a key, a supplier of its default value and a parser that
 * turns a text value into its type. When a Prop is built from a plain default, its parser is
 * picked from the runtime class of that default. TESTSUITE instead turns a class name into a newly
 * built suite instance.
 */
package inferno.test;

import java.util.function.Function;
import java.util.function.Supplier;

public class TestPrefs {
	public static class Prop<T> {
		public final String key;
		public final Supplier<? extends T> defVal;
		public final Function<String,? extends T> parser;

		public Prop(String key, T defVal) {
			this(key, () -> defVal, getDefaultParser(defVal));
		}

		public Prop(String key, T defVal, Function<String,? extends T> parser) {
			this(key, () -> defVal, parser);
		}

		public Prop(String key, Supplier<? extends T> defSupplier, Function<String,? extends T> parser) {
			this.key = key;
			this.defVal = defSupplier;
			this.parser = parser;
		}
	}

	/**
	 * Uses the runtime class of the default, so a null default is rejected only when assertions
	 * are enabled.
	 */
	private static <T> Function<String,T> getDefaultParser(T example) {
		assert example != null;
		return getDefaultParser(example.getClass());
	}

	private static <T> Function<String,T> getDefaultParser(Class<?> type) {
		if(Boolean.class.isAssignableFrom(type)) {
			// Only "true" in any letter case gives TRUE; every other string, including an empty
			// one, gives FALSE.
			return (sval) -> Boolean.parseBoolean(sval) ? (T) Boolean.TRUE : (T) Boolean.FALSE;

		} else if(String.class.isAssignableFrom(type)) {
			return sval -> (T) sval;

		} //if Class<?>

		// Any type other than Boolean or String gets a null parser, so a Prop with such a default
		// needs an explicit parser.
		return null;
	}

	/**
	 * An empty value makes Prob look up input files as classpath resources under
	 * probs/inputfiles/.
	 */
	public static final Prop<String> SOURCE_DIR = new Prop<>("PTH_TESTS_SOURCE_DIR", "");
	public static final Prop<Boolean> STORE = new Prop<>("PTH_TESTS_STORE", false);
	public static final Prop<String> STORE_LOCATION = new Prop<>("PTH_TESTS_STORE_LOCATION", "test_results/");
	public static final Prop<Boolean> STORE_INCLUDE_VERSION = new Prop<>("PTH_TESTS_STORE_INCLUDE_VERSION", false);

	public static final Prop<Boolean> MAKE_VIS_FILES = new Prop<>("PTH_TESTS_MAKE_VIS_FILES", false);
	public static final Prop<Boolean> COPY_INPUT_FILE = new Prop<>("PTH_TESTS_COPY_INPUT_FILE", false);
	/**
	 * The supplier builds a new NightlyTests each time the default is requested.
	 */
	public static final Prop<ITestSuite> TESTSUITE = new Prop<>("PTH_TESTS_TESTSUITE",() -> new NightlyTests(),new ClassParser<>());

	private static class ClassParser<T> implements Function<String,T> {
		@Override
		public T apply(String t) {
			try {
				// The text must be a fully qualified class name with a public no-argument
				// constructor; any failure is wrapped in a RuntimeException.
				Class<ITestSuite> clazz = (Class<ITestSuite>) Class.forName(t);
				return (T) clazz.getConstructor().newInstance();
			} catch(Exception e) {
				throw new RuntimeException(e);
			} //try
		} //apply()
	} //class ClassParser
}
