package melvotra;

import java.io.ObjectStreamClass;

import melvotra.legacy.v10.scene3d.geom.DefMaterial;
import melvotra.legacy.v13.scene3d.geom.IUVPrim;
import melvotra.legacy.v13.scene3d.geom.UVUniform;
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
	 * The class of a class written by an older library version: the legacy class of its form at
	 * that version (materials up to version 10, uniform texture coordinates up to version 13), or
	 * null if the class is read as it is.
	 */
	public Class<?> resolveClass(ObjectStreamClass osc) {
		String name = osc.getName();
		// Both version checks are inclusive. A file written at version 10 still gets the legacy
		// material class; one written at 11 gets the current class.
		if (d_version <= 10 && name.equals("melvotra.scene3d.geom.DefMaterial"))
			return DefMaterial.class;
		if (d_version <= 13 && name.equals("melvotra.scene3d.geom.UVUniform"))
			return UVUniform.class;
		return null;
	}

	/**
	 * The current form of an object read from an older file: old texture coordinate generators are
	 * converted. Old materials are kept, for the reader to replace once their users are read.
	 */
	public Object resolveObject(Object obj) {
		// Only legacy generators are replaced in the object graph being read. Every other object
		// passes through unchanged, including old materials.
		if (obj instanceof IUVPrim)
			return ((IUVPrim)obj).convert();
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
