package eltabex.domain.tasks;

import eltabex.PyroMod;

import melvotra.util.AUndoableTask;

/**
 * Adds FDS records the model does not take in (from a paste or an import) to the model's
 * additional records.
 */
public class InsertAdditionalRecordsTask extends AUndoableTask {
	private final PyroMod d_domain;
	private final String d_records;
	private String d_old;

	public InsertAdditionalRecordsTask(PyroMod domain, String records) {
		d_domain = domain;
		// Null records become an empty string, and then run and undo change nothing in the model.
		d_records = records == null ? "" : records;
	}

	@Override
	public void run() {
		d_old = d_domain.getUnprocessedRecords();
		if (d_records.isEmpty()) return;
		String old = d_old == null ? "" : d_old;
		// The new records are appended on a new line after the existing ones, or stand alone when
		// there are none.
		d_domain.setUnprocessedRecords(old.isEmpty() ? d_records : old + System.lineSeparator() + d_records);
	}

	@Override
	public void undo() {
		// The old records are restored only if run changed them.
		if (!d_records.isEmpty()) d_domain.setUnprocessedRecords(d_old);
	}
}
