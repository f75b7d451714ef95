package melvotra.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The warnings of one job, shown as a table: one column per info type, sorted on one of them.
 */
public class WarningReport<T extends IWarning> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;
	private final int[] d_infoTypes;
	private final String[] d_infoDescs;
	/**
	 * An index into d_infoTypes, not an info type; out of range means the rows stay unsorted.
	 */
	private final int d_sortColumn;
	private final List<T> d_warnings = new ArrayList<>();

	/** A report of plain warnings (problem and action). */
	@SuppressWarnings("unchecked")
	public WarningReport() {
		// Sorted on column 0, the problem text.
		this((Class<T>)Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
	}

	/**
	 * @param infoTypes the info types shown, one a column
	 * @param infoDescs the column titles
	 * @param sortColumn the column the rows are sorted on
	 */
	public WarningReport(Class<T> type, int[] infoTypes, String[] infoDescs, int sortColumn) {
		d_type = type;
		d_infoTypes = infoTypes;
		d_infoDescs = infoDescs;
		d_sortColumn = sortColumn;
	}

	public int[] getInfoTypes() {
		return d_infoTypes;
	}

	public String[] getInfoDescriptions() {
		return d_infoDescs;
	}

	public int getSortColumn() {
		return d_sortColumn;
	}

	public synchronized void addWarning(T warning) {
		d_warnings.add(warning);
	}

	public synchronized boolean isEmpty() {
		return d_warnings.isEmpty();
	}

	public synchronized int size() {
		return d_warnings.size();
	}

	/** The warnings, sorted on the sort column. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized List<T> getWarnings() {
		// A copy is sorted under the lock, so callers can read it while warnings are still being
		// added.
		List<T> l = new ArrayList<>(d_warnings);
		// An out-of-range column, e.g. -1, or a negative info type leaves the rows in the order
		// added.
		int type = d_sortColumn >= 0 && d_sortColumn < d_infoTypes.length ? d_infoTypes[d_sortColumn] : -1;
		if (type >= 0) {
			// List.sort is stable, so warnings with equal info keep the order they were added.
			l.sort((a, b) -> {
				Comparable ca = a.getWarningInfo(type), cb = b.getWarningInfo(type);
				// Null info sorts before any value, and two nulls are equal.
				if (ca == null || cb == null)
					return ca == null ? (cb == null ? 0 : -1) : 1;
				return ca.compareTo(cb);
			});
		}
		// Read-only, so callers cannot change the copy they were given.
		return Collections.unmodifiableList(l);
	}

	public Stream<T> stream() {
		return getWarnings().stream();
	}

	/** The report as text: a header line, then one line a warning, the columns tab-separated. */
	public String prepareReport() {
		StringBuilder sb = new StringBuilder(String.join("\t", d_infoDescs)).append('\n');
		for (T w : getWarnings()) {
			for (int i = 0; i < d_infoTypes.length; i++) {
				if (i > 0)
					sb.append('\t');
				Object v = w.getWarningInfo(d_infoTypes[i]);
				// Null info becomes an empty cell, so the columns stay aligned.
				sb.append(v == null ? "" : v);
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
