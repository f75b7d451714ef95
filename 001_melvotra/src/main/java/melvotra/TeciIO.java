package melvotra;

import java.io.ObjectStreamClass;

import melvotra.scene3d.geom.MatAttrs;

/**
 * Reads the shared library's classes from files of older library versions: the class names
 * and objects those versions wrote are resolved to the current ones.
 */
public class TeciIO {
	/** The library version the file was written with. */
	private final int d_version;

	public TeciIO(int version) {
		d_version = version;
	}

	/**
	 * The current class of a class written by an older library version, or null if the class is
	 * read as it is (no class of the older versions read here has changed its name).
	 */
	public Class<?> resolveClass(ObjectStreamClass osc) {
		return null;
	}

	/** The current form of an object read from an older file. */
	public Object resolveObject(Object obj) {
		return obj;
	}

	/**
	 * Material attributes of the material files written before version 16 of the library. Their
	 * values are read as they are; this is where a change of meaning would be applied.
	 */
	public static MatAttrs resolvePre16MatAttrs(MatAttrs attrs) {
		return attrs;
	}
}
