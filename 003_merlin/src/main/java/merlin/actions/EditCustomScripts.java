/*
 * Opens the custom-script dialog on the UI thread, optionally starting on a given script. The
 * dialog reads the script collection through a manager that takes the data read lock for each
 * access.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.scripting.ScriptDlg;

public class EditCustomScripts extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new EditCustomScripts(), Intl.intl("Edit Custom Scripts..."));

	public void run(MerlinApp app, MerlinData md)
	{
		edit(app, md, null);
	}

	/**
	 * The dialog is built and shown only when `md.uiLater` runs the runnable, not during this
	 * call.
	 */
	public static void edit(final MerlinApp app, final MerlinData md, final ScriptObj init)
	{
		final Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				CompositeManager mgr = new CompositeManager(md, md.customScripts);
				ScriptDlg dlg = new ScriptDlg(app.getMainFrame(), app.getUnitSystem());
				dlg.init(md, mgr, init);
				dlg.doModal();
			}
		};
		md.uiLater(runner);
	}

	public static class CompositeManager implements ManagerDlg.IManager<ScriptObj>
	{
		private final MerlinData d_md;
		/**
		 * Typed as a supertype composite so any composite that can hold scripts can back the
		 * dialog.
		 */
		private Composite<? super ScriptObj> d_objs;

		public CompositeManager(MerlinData md, Composite<? super ScriptObj> objs)
		{
			d_md = md;
			d_objs = objs;
		}

		@Override
		public String describe(ScriptObj oProf)
		{
			d_md.beginRead();
			String name = oProf.getName();
			d_md.endRead();
			return name;
		}

		@Override
		public Collection<ScriptObj> getSorted()
		{
			d_md.beginRead();
			// Copies the members in their existing order while the lock is held, so the dialog can
			// iterate after it is released.
			List<ScriptObj> sorted = new ArrayList<>( d_objs.getMembers() );
			d_md.endRead();

			return sorted;
		}

		@Override
		public int size()
		{
			d_md.beginRead();
			int size = d_objs.getMembers().size();
			d_md.endRead();

			return size;
		}
	}
}
