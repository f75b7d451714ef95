/*
 * UI action labelled "Exclude from room extraction" that sets every deep-selected imported
 * geometry to IGNORED in one undoable step. It is enabled only while the selection holds such
 * geometry, and a selection observer keeps that state current.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(), Intl
		.intl("Exclude from room extraction"));

	public IgnoreImportedGeom()
	{
		SelectionObserver.add(this, ImportedGeom.class);
		// Sets the initial enabled state; later changes arrive through the observer registered
		// above.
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
		Undo.begin(Intl.intl("Exclude from room extraction"));
		try
		{
			Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
			// The old types are recorded before the loop changes them, so undo can restore each
			// one.
			Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_IMPORTED_TYPE);
			for (ImportedGeom ig : objs)
				ig.setImportedType(ImportType.IGNORED);
		}
		finally
		{
			// Closes the undo step and then releases the write lock, even if the change throws.
			Undo.end(md);
			md.endWrite();
		}
	}
}
