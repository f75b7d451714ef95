/*
 * Each predefined tag holds a supplier that builds a new Tag, passing its string as both names
 * along with true.
 */
package inferno.data2;

import java.util.function.Supplier;

public enum PredefTag {
	FINISHED("finished"),
	EXITED("exited"),
	REPORT_REFUGE_REACHED("report_refuge_reached");

	public final Supplier<Tag> newTag;

	private PredefTag(String name) {
		this(() -> new Tag(name, name, true));
	}

	private PredefTag(Supplier<Tag> newTag) {
		this.newTag = newTag;
	}
}
