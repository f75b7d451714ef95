/*
 * Hides the given objects in one undoable step while holding the data write lock; run applies this
 * to the current selection.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class Hide extends AVisibilityAction
{
	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("Hide"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		hide(app, md, md.selection.getSelected(Object.class));
	}

	public static void hide(MerlinApp app, MerlinData md, Collection<?> objs)
	{
		md.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Hide"));
			Visibility.setVisibility(md, Collections.emptySet(), objs, true);
			Undo.end(md);
		}
		finally
		{
			// The write lock is released even if hiding throws.
			md.endWrite();
		}
	}
}
