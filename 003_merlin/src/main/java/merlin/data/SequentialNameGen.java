package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;

import melvotra.util.theUtil;

/** INameGenerator that generate numbered names with an optional padding,
 *   e.g. &quot;occ1&quot; or &quot;occ00001&quot;
 */
public class SequentialNameGen implements INameGenerator {
	static final long serialVersionUID = 1L;
	private final String d_baseName;
	private final int d_minNumWidth;
	private final String d_formatStr;

	private int d_index = 0;

	public SequentialNameGen(String baseName, int minNumWidth) {
		d_baseName = baseName;
		d_minNumWidth = minNumWidth;
		// Width 5 with base "occ" gives "occ%05d", so index 1 becomes "occ00001". Width 0 would
		// give "%00d", which String.format rejects, so it uses plain "%d" instead.
		d_formatStr = baseName + (minNumWidth > 0 ? "%0" + minNumWidth : "%") + "d";
	}

	 // catch if mistakenly serialized against old version instead of IOccNameGen
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		 // if IOccNameGen was serialized against this version, then we need manual translation
		if (d_baseName == null) {
			// Rebuilds the base and width from a stored format such as "occ%05d": base "occ",
			// width 5.
			int bnumix = d_formatStr.lastIndexOf("%0");
			assert(bnumix != -1);
			int numWidth = Integer.parseInt( d_formatStr.substring(bnumix+2, d_formatStr.length()-1) );
			String baseName = d_formatStr.substring(0, bnumix);
			try {
				// Final fields can only be set here by reflection after default deserialization.
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_baseName", baseName);
				theUtil.assignFinalField(this, SequentialNameGen.class, "d_minNumWidth", numWidth);
			}
			catch (Throwable t) {
				assert(false);
				t.printStackTrace();  // warn something fishy is going on
			}
		}
	}

	public String getBaseName() {
		return d_baseName;
	}

	public int getMinNumWidth() {
		return d_minNumWidth;
	}

	/** Generate the next name */
	@Override
	public String nextName() {
		// Incremented before formatting, so the first name uses 1; after reset the next name is
		// again 1.
		d_index++;
		return getCurrentName();
	}

	@Override
	public String getCurrentName() {
		// Before the first nextName this formats index 0.
		return String.format(d_formatStr, d_index);
	}

	/** Reset the name generator */
	@Override
	public void reset() {
		d_index = 0;
	}
}
