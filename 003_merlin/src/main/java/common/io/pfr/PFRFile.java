package common.io.pfr;

import melvotra.util.TypedProp;

/** PFR file structure and definitions. */
public class PFRFile {

	/**
	 * Versioning for the PFR file format.
	 */
	public enum Version {
		/**
		 * Ordinals are written to the file, so existing constants must never be reordered or
		 * removed.
		 */
		V00, V01;

		/**
		 * @return current version. This is to be incremented whenever the format
		 *         changes.
		 */
		public static Version curr() {
			// The last enum constant is the current version, so a new version must be appended at
			// the end and never inserted earlier.
			return values()[values().length - 1]; // latest version
		}
	}

	/** The version of the file. */
	@SuppressWarnings("unchecked")
	public static final TypedProp<Integer> VERSION = new TypedProp<>("Version",
			Version.V00.ordinal());
	/** The .pfd (occupant animation file). */
	@SuppressWarnings("unchecked")
	public static final TypedProp<String> OCC_ANIM_PROP = new TypedProp<>("AnimFile",
			"");
	/** The .pfg (geometry animation file). */
	@SuppressWarnings("unchecked")
	public static final TypedProp<String> GEOM_ANIM_PROP = new TypedProp<>("GeomAnimFile",
			"");
	/** The .txt (mesh file). */
	@SuppressWarnings("unchecked")
	public static final TypedProp<String> MESH_PROP = new TypedProp<>("MeshFile", "");
	/** The imported geometry file (.geom). */
	@SuppressWarnings("unchecked")
	public static final TypedProp<String> IMPORT_GEOM_PROP = new TypedProp<>(
			"ImportedGeomFile", "");
	/** The View file. */
	@SuppressWarnings("unchecked")
	public static final TypedProp<String> VIEWS_PROP = new TypedProp<>("ViewsFile", "");
}
