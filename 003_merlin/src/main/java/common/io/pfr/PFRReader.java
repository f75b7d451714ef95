package common.io.pfr;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import melvotra.util.TeciProps;

/** Utility to read/load Pathfinder results files. */
public class PFRReader {

	/** Read a pfr file and return all the relevant properties */
	public static TeciProps read(File pfrFile) throws IOException {
		try (BufferedReader br = new BufferedReader( 
				new InputStreamReader(new FileInputStream(pfrFile), Charset.forName("UTF-8")) )) {

			TeciProps props = new TeciProps();
			props.load(br);

			PFRFile.Version version = getVersion(props);
			// Files at V01 or newer are taken as UTF-8; anything older falls through and is parsed
			// a second time.
			if (version.compareTo(PFRFile.Version.V01) >= 0) {
				return props;
			}
		}

		// use old method
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(pfrFile))) {

			TeciProps props = new TeciProps();
			props.load(in);

			return props;
		}
	}

	/** Get the version of this file. */
	public static PFRFile.Version getVersion(TeciProps props) {
		int version = props.getInt(PFRFile.VERSION);

		// An out-of-range or unknown version number is treated as the oldest format, so the
		// fallback byte-stream load is used.
		if (version < 0 || version >= PFRFile.Version.values().length) {
			return PFRFile.Version.V00; // mark as oldest
		}

		return PFRFile.Version.values()[version];
	}

}
