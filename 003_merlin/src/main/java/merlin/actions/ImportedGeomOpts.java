/*
 * Configurable UI action that applies one options setting to every deep-selected imported geometry
 * in a single undoable step. It is enabled only while the selection holds such geometry, and it
 * follows selection changes through an observer.
 */
package merlin.actions;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class ImportedGeomOpts extends AMerlinOp implements IEventObserver
{
	/**
	 * Label used for the undo step.
	 */
	private final String d_name;
	/**
	 * Options value passed, together with d_state, to setOptions.
	 */
	private final int d_options;
	private final boolean d_state;

	public ImportedGeomOpts(String name, boolean state, int options)
	{
		d_name = name;
		d_options = options;
		d_state = state;

		SelectionObserver.add(this, ImportedGeom.class);
		// Sets the initial enabled state before any selection event arrives.
		update(null);
	}

	@Override
	public void update(Events events)
	{
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		md.beginWrite();
		Undo.begin(d_name);
		try
		{
			Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
			// Records the previous options before the loop, so undo can restore them.
			Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_OPTIONS);
			for (ImportedGeom ig : objs)
				ig.setOptions(d_state, d_options);
		}
		finally
		{
			// The undo step closes before the write lock is released, and both happen even on
			// failure.
			Undo.end(md);
			md.endWrite();
		}
	}
}
