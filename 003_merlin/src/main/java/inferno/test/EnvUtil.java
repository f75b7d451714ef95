/*
 * Reads test settings from process environment variables, using each Prop's default supplier when
 * the variable is unset.
 */
package inferno.test;

import java.io.File;
import java.util.Map;
import java.util.function.Function;

public class EnvUtil {
	
	/**
	 * Get a directory from the environment variable named by the prop, resolved against the working dir if relative.
	 */
	public static File getDir(TestPrefs.Prop<String> prop) {
		// getOrDefault evaluates the argument first, so the default supplier is called even when
		// the variable is set.
		String outputd = System.getenv().getOrDefault(prop.key.toString(), prop.defVal.get());
		File outputf = new File(outputd);
		if(!outputf.isAbsolute()) {
			String outDir = ".";
			// A relative name such as out becomes ./out, while one starting with a separator gets
			// only the dot in front, so no separator is doubled.
			if(!outputd.startsWith("/") && !outputd.startsWith("\\")) outDir += "/";
			outDir += outputd;
			outputf = new File(outDir);
		}
		return outputf;
	}
	
	public static <T> T get(TestPrefs.Prop<T> prop) {
		Map<String, String> env = System.getenv();
		if(env.containsKey(prop.key)) return prop.parser.apply(env.get(prop.key));
		return prop.defVal.get();
	}
	
	/**
	 * Unlike get, this parses with the given parser, and if parsing throws it prints the trace and
	 * falls back to the default.
	 */
	public static <T> T getEnvProp(TestPrefs.Prop<T> prop, Function<String, T> parser) {
		Map<String, String> env = System.getenv();
		if (!env.containsKey(prop.key)) return prop.defVal.get();
		String val = env.get(prop.key);
		if (val == null) return null;
		try {
			return parser.apply(val);
		}
		catch (Throwable t) {
			t.printStackTrace();
			return prop.defVal.get();
		}
	}

}
