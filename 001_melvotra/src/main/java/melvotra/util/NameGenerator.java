package melvotra.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Makes unique names: a base name followed by a number (e.g. "Vent01"), avoiding the names
 * registered as taken.
 */
public class NameGenerator implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String d_baseName;
	private final int d_minNumWidth;
	/** whether the plain base name may be used before the numbered ones */
	private final boolean d_plainFirst;
	/**
	 * Only the register methods add names here; generating a name never does.
	 */
	private HashSet<String> d_taken = new HashSet<>();

	/** Names of the base followed by 1, 2, ... */
	public NameGenerator(String baseName) {
		this(baseName, 1, false);
	}

	/**
	 * @param minNumWidth the least number of digits (zero-padded)
	 * @param plainFirst whether the base name itself is the first name given
	 */
	public NameGenerator(String baseName, int minNumWidth, boolean plainFirst) {
		d_baseName = baseName;
		d_minNumWidth = minNumWidth;
		d_plainFirst = plainFirst;
	}

	public String getBaseName() {
		return d_baseName;
	}

	public int getMinNumWidth() {
		return d_minNumWidth;
	}

	/** Marks the name as taken. */
	public void registerName(String name) {
		d_taken.add(name);
	}

	public void registerNames(java.util.Collection<String> names) {
		d_taken.addAll(names);
	}

	/** A taken name changed: the old one is free again, the new one taken. */
	public void updateRegisteredName(String oldName, String newName) {
		if (oldName != null)
			d_taken.remove(oldName);
		if (newName != null)
			d_taken.add(newName);
	}

	public void setBaseName(String baseName) {
		d_baseName = baseName;
	}

	public void unregisterName(String name) {
		d_taken.remove(name);
	}

	public boolean isRegistered(String name) {
		return d_taken.contains(name);
	}

	/** A new name from the base name (not registered: the caller registers it when it is used). */
	public String generateName() {
		// Since accept rejects everything, a taken name is never returned.
		return generateValidNames(1, d_baseName, Predicates.alwaysFalse(), Predicates.alwaysTrue()).get(0);
	}

	/** {@code n} distinct new names from the base name (not registered). */
	public List<String> generateNames(int n) {
		return generateValidNames(n, d_baseName, Predicates.alwaysFalse(), Predicates.alwaysTrue());
	}

	/** The name if it is free, else a free name made from it (not registered). */
	public String generateValidName(String name) {
		return generateValidNames(1, name, Predicates.alwaysFalse(), Predicates.alwaysTrue()).get(0);
	}

	/**
	 * {@code n} distinct names made from {@code baseName} (the base itself first, if allowed), not
	 * registered.
	 * @param accept taken names that may be used all the same
	 */
	public List<String> generateValidNames(int n, String baseName, Predicate<String> accept) {
		return generateValidNames(n, baseName, accept, Predicates.alwaysTrue());
	}

	/**
	 * @param accept taken names that may be used all the same
	 * @param allow the names that may be used at all
	 */
	public List<String> generateValidNames(int n, String baseName, Predicate<String> accept, Predicate<String> allow) {
		if (baseName == null || baseName.isEmpty())
			baseName = d_baseName;
		List<String> names = new ArrayList<>(n);
		Set<String> given = new HashSet<>();
		// A name is free if this call has not given it yet, allow accepts it, and it is either not
		// taken or accepted although taken.
		Predicate<String> free = s -> !given.contains(s) && allow.test(s) && (!d_taken.contains(s) || accept.test(s));
		// a name given as "Vent07" goes on from its base "Vent"
		String stem = baseName;
		int end = stem.length();
		while (end > 0 && Character.isDigit(stem.charAt(end - 1)))
			end--;
		// The end > 0 test keeps an all-digit name such as "42" whole, so with width 2 it gives
		// "4201", "4202".
		boolean numbered = end < stem.length() && end > 0;
		if (numbered)
			stem = stem.substring(0, end);
		// The base name itself is offered only when plain names come first or a name other than
		// the generator's own base was asked for; e.g. generateValidName("Pump") returns "Pump" if
		// it is free.
		if ((d_plainFirst || !baseName.equals(d_baseName)) && free.test(baseName)) {
			names.add(baseName);
			given.add(baseName);
		}
		// Counting starts at 1 on every call and skips names that are not free; e.g. with "Vent01"
		// taken, the first name is "Vent02".
		for (int num = 1; names.size() < n; num++) {
			String s = stem + pad(num);
			if (free.test(s)) {
				names.add(s);
				given.add(s);
			}
		}
		return names;
	}

	private String pad(int num) {
		String s = Integer.toString(num);
		StringBuilder sb = new StringBuilder();
		// Zeros are added up to the width, and longer numbers are not cut: width 2 gives "07" and
		// "123".
		for (int i = s.length(); i < d_minNumWidth; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	/** Forgets all taken names. */
	public void reset() {
		d_taken.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public NameGenerator clone() {
		try {
			NameGenerator g = (NameGenerator)super.clone();
			// The taken set is copied, so the clone and this generator register names separately.
			g.d_taken = (HashSet<String>)d_taken.clone();
			return g;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public String toString() {
		return d_baseName + d_taken;
	}
}
