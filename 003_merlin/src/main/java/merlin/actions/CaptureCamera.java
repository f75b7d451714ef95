/*
 * Copies the perspective view's current camera state onto every selected view object as one
 * undoable step. The action listens for selection changes of view objects and is enabled only
 * while md.selection.isExclusive(IViewObj.class, CameraList.class) holds. run copies the
 * deep-selected views under a read lock, and updateViews captures the camera, then writes the
 * captured state to every view under a write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.camera.CameraList;
import merlin.data.camera.IViewObj;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.theUtil;

public class CaptureCamera extends AMerlinOp implements IEventObserver {

	public static final UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(), Intl
			.intl("Update View,-,Updates the selected view(s) with the current state of the perspective view"));

	public CaptureCamera() {
		// Each selection event calls update to refresh the enabled state, and the update(null)
		// call below sets that state once at construction.
		SelectionObserver.add(this, IViewObj.class);
		update(null);
	}

	@Override
	public void update(Events events) {
		setEnabled(getEnabled());
	}

	private boolean getEnabled() {
		MerlinData md = MerlinApp.getApp().getData();
		return md.selection.isExclusive(IViewObj.class, CameraList.class);
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {

		md.beginRead();
		// Copying into a list keeps the views usable after the read lock is released.
		List<IViewObj> views = new ArrayList<>(md.selection.getDeepSelected(IViewObj.class));
		md.endRead();

		updateViews(app, md, views);
	}

	public static void updateViews(MerlinApp app, MerlinData md, Collection<? extends IViewObj> views) {
		// The camera is captured through md.ui before the write lock is taken, and the one
		// CameraRecord is shared by all views.
		CameraRecord state = md.ui(() -> {
			Camera cam = app.getModelView().getCamera(3);
			return cam.capture();
		});

		md.beginWrite();
		Undo.begin(Intl.intl("Update View"));
		try {
			IFilteredCollection<IRestorable> restorables = theUtil.filter(views, IRestorable.class);
			// A restore entry is recorded only when every view is IRestorable, and a mixed set
			// gets a chain-breaking entry instead.
			if (restorables.isExclusive()) {
				Undo.insertUndoEntry_restore(md, restorables);
			} else
				Undo.insertEntry_breakChain(md);

			for (IViewObj c : views) {
				c.setCameraState(state);
			}
		} finally {
			Undo.end(md);
			md.endWrite();
		}
	}

}
