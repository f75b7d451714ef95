/*
 * Parses a text input and applies the given tweaks to the KB before the base class finishes
 * parsing. A null tweaks value skips that step.
 */
package inferno.test;

import inferno.parse2.SimpleParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ParseTxt extends SimpleParser {

	private Tweaks.ITweak d_tweaks;

	public ParseTxt(InputStream is, File dir, String fileName, Tweaks.ITweak tweaks) {
		super(is, dir, fileName);
		d_tweaks = tweaks;
	}

	@Override
	public void finishParsing(SimpleParser.ParseData pdata) throws IOException {
		// A NullPointerException from tweaking or from finishing is printed, not thrown.
		try {
			if (d_tweaks != null) {
				d_tweaks.tweak(getKB());
			}
			super.finishParsing(pdata);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}
}
