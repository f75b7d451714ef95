package merlin.data;

import merlin.data.egress.agents.IOccNameGen;

/** INameGenerator that generate numbered names with an optional padding,
 *   e.g. &quot;occ1&quot; or &quot;occ00001&quot;
 *   <br>also supports tying to sex (but does nothing with it)
 */
public class SeqOccNameGen extends SequentialNameGen implements IOccNameGen {
	static final long serialVersionUID = 1L;

	public SeqOccNameGen(String baseName, int minNumWidth) {
		super(baseName, minNumWidth);
	}

	@Override
	public String nextName(boolean isGirl) {
		// The sex flag is ignored; girls and boys share one numbering.
		return super.nextName();
	}
}
