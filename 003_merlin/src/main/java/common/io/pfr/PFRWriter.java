/*
 * Writes a results file as UTF-8 key=value lines, recording the format version and the paths of
 * related animation, mesh, geometry and views files, each relative to the results file. Values are
 * collected in insertion order and null values are dropped. A value that starts with a space, tab
 * or form feed gets a leading backslash, so properties-style loading escapes that whitespace
 * rather than stripping it.
 */
package common.io.pfr;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import melvotra.io.FilenameManager;
import melvotra.io.IOUtil;
import melvotra.util.TypedProp;

/** Utility to write Pathfinder results files. */
public class PFRWriter {

	/**
	 * Write out the results file, storing the paths of the referenced files
	 * relative to the results file.
	 */
	public static void createResultsFiles(
			String dirName, String inputFileName, String saveFileName, 
			String occAnimFileName, String geomAnimFileName, 
			String geomFileName, String viewsFileName) throws IOException {

		File inputFile = FileUtil.getInputFn(new File(dirName), inputFileName);
		File saveFile = new File(saveFileName);
		File occAnimFile = new File(occAnimFileName);
		File geomAnimFile = new File(geomAnimFileName);
		// The mesh path written is the input file itself, built from dirName and inputFileName
		// plus .txt.
		File meshFile = inputFile;
		File geomFile = new File(geomFileName);
		File viewsFile = new File(viewsFileName);

		// LinkedHashMap keeps keys in the order set is called, so the version line comes first in
		// the file.
		Map<String, String> props = new LinkedHashMap<>();

		set(props, PFRFile.VERSION, PFRFile.Version.curr().ordinal());
		set(props, PFRFile.OCC_ANIM_PROP, getPath(saveFile, occAnimFile));
		set(props, PFRFile.GEOM_ANIM_PROP, getPath(saveFile, geomAnimFile));
		set(props, PFRFile.MESH_PROP, getPath(saveFile, meshFile));
		// Optional entries appear only when the file exists on disk, while the animation and mesh
		// paths are written whether or not their files exist.
		if (geomFile.exists()) { // geom file is optional
			set(props, PFRFile.IMPORT_GEOM_PROP, getPath(saveFile, geomFile));
		}
		if (viewsFile.exists()) { // views file is optional
			set(props, PFRFile.VIEWS_PROP, getPath(saveFile, viewsFile));
		}
		try (PrintWriter writer = IOUtil.newPrintWriterUTF8(saveFile)) {
			for (Map.Entry<String, String> entry : props.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}

				String val = entry.getValue();
				if (!val.isEmpty() && isws(val.charAt(0))) {
					val = "\\" + val;
				}

				writer.printf("%s=%s\n", entry.getKey(), val);
			}
		}
	}

	// whitespace check
	private static boolean isws(char c) {
		switch (c) {
		case ' ':
		case '\f':
		case '\t':
			return true;
		default:
			return false;
		}
	}

	/**
	 * A null value stores nothing, so no line is written for that key.
	 */
	private static <T> void set(Map<String, String> props, TypedProp<T> prop, T value) {
		if (value != null) {
			props.put(prop.key.toString(), value.toString());
		}
	}

	private static String getPath(File saveFile, File file) {
		if (file == null) {
			return null;
		}
		return FilenameManager.getRelativeFilename(saveFile, file, true, true);
	}
}
