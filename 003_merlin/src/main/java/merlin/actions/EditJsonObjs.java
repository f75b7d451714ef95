/*
 * Opens the JSON object dialog on the UI thread, optionally starting on a given object. The dialog
 * lists `md.json` through a manager that takes the data read lock for each query.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.gui.JsonDlg;
import merlin.gui.ManagerDlg;

public class EditJsonObjs extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditJsonObjs(), Intl.intl("Edit &Json Objects..."));

	public void run(MerlinApp app, MerlinData md)
	{
		edit(app, md, null);
	}

	/**
	 * Construction is deferred through `md.uiLater`, so this returns before the dialog exists.
	 */
	public static void edit(final MerlinApp app, final MerlinData md, final JsonObj init)
	{
		final Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				CompositeManager mgr = new CompositeManager(md, md.json);
				JsonDlg dlg = new JsonDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(md, mgr, init);
				dlg.doModal();
			}
		};
		md.uiLater(runner);
	}

	public static class CompositeManager implements ManagerDlg.IManager<JsonObj>
	{
		private final MerlinData d_md;
		/**
		 * Typed as a supertype composite so any composite that can hold JSON objects can back the
		 * dialog.
		 */
		private Composite<? super JsonObj> d_objs;

		public CompositeManager(MerlinData md, Composite<? super JsonObj> objs)
		{
			d_md = md;
			d_objs = objs;
		}

		@Override
		public String describe(JsonObj oProf)
		{
			d_md.beginRead();
			String name = oProf.getName();
			d_md.endRead();
			return name;
		}

		@Override
		public Collection<JsonObj> getSorted()
		{
			d_md.beginRead();
			// A copy in member order is returned and no sorting is done, so callers can use it
			// without holding the lock.
			List<JsonObj> sorted = new ArrayList<>( d_objs.getMembers() );
			d_md.endRead();

			return sorted;
		}

		@Override
		public int size()
		{
			d_md.beginRead();
			// The count is taken under the lock and may differ from a later `getSorted` if the
			// data changes between calls.
			int size = d_objs.getMembers().size();
			d_md.endRead();

			return size;
		}
	}
}
