package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Select the objects that cause errors or warnings.
 */
public class SelectInvalidObjs extends AMerlinOp implements IEventObserver {


	public final static UIHook CRITICAL_HOOK = new UIHook(
			new SelectInvalidObjs(SimError.Level.CRITICAL),
			Intl.intl("Select Errors")
			);

	public final static UIHook MODERATE_HOOK = new UIHook(
			new SelectInvalidObjs(SimError.Level.MODERATE),
			Intl.intl("Select Warnings")
			);


	private final SimError.Level d_level;

	public SelectInvalidObjs(SimError.Level level) {
		d_level = level;
		// Watches every selection change, since any object type may carry errors.
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	private static boolean isValid(MerlinData md, Object obj, SimError.Level level) {

		// Objects that are not model objects count as valid.
		if (!(obj instanceof IMerlinObj))
			return true;

		EntryPoint<IMerlinObj> ep = EntryPointFactory.get((IMerlinObj)obj);
		Collection<? extends SimError> errors = ep.tvEntryPoint.getErrors(md, (IMerlinObj)obj);
		// A null level means any error of any level makes the object invalid.
		if (level == null) {
			return errors.isEmpty();
		} else {
			for (SimError error : errors) {
				if (error.level == level) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Enable/disable when selection changes
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		// With nothing selected, the whole model's own errors decide the state.
		if (!md.selection.isEmpty()) {
			// there is a current selection

			boolean valid = true;
			Set<Object> sel = md.selection.getSelected(Object.class);
			for (Object selObj : sel) {
				if (!isValid(md, selObj, d_level)) {
					valid = false;
					break;
				}
			}

			setEnabled(!valid);
		} else {
			// no selection -- just check md
			setEnabled(!isValid(md, md, d_level));
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {

		final ArrayList<Object> invalidObjs = new ArrayList<>();

		md.beginRead();
		try {
			Set<Object> sel = md.selection.getSelected(Object.class);
			if (sel.isEmpty()) {
				// no selection -- select the problem objects all at once.
				collectInvalidLeaves(md, Arrays.asList(md), invalidObjs, d_level);

			} else {
				collectInvalidLeaves(md, sel, invalidObjs, d_level);
			}
		} finally {
			md.endRead();
		}

		// When no problem objects are found, the current selection is left as it is.
		if (!invalidObjs.isEmpty()) {
			md.beginWrite();
			try {
				md.selection.set(invalidObjs);
			} finally {
				md.endWrite();
			}
		}
	}

	/**
	 * Collects all sources of error or warnings
	 */
	private static void collectInvalidLeaves(MerlinData md, Collection<?> objs, List<Object> invalidObjs, SimError.Level level) {

		// assume that new objects cannot be added as a side-effect of other objects,
		// and thus it is safe to iterate over the objects.

		for (Object obj : objs) {
			Collection<? extends SimError> errors = EntryPointFactory.get(obj).tvEntryPoint.getErrors(md, obj);
			for (SimError error : errors) {
				if (level != null && error.level != level) continue;
				// Selects the objects named as causes of each error, which may differ from the
				// object that reports it.
				invalidObjs.addAll(error.causeObjs);
			}
		}
	}


}
