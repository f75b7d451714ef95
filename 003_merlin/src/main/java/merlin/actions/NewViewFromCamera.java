/*
 * Adds a saved view whose camera state is captured from the model view's predefined camera 3. The
 * main-menu instance does not observe selection. The context instance enables itself only while
 * the selection is exclusively CameraList objects. A run first captures the camera state through
 * md.ui. Under the write lock it then creates a camera named by the camera name generator, adds it
 * to a selected CameraList or to the root list, records undo, and selects it.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.CameraList;
import merlin.mv.ModelView;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class NewViewFromCamera extends AMerlinOp implements IEventObserver {
  public static final UIHook MENU_HOOK =
      new UIHook(
          new NewViewFromCamera(true),
          Intl.intl("New View,-,Add a view initialized to the current perspective view."),
          EntryPointFactory.cameraIcon);
  public static final UIHook CONTEXT_HOOK =
      new UIHook(
          new NewViewFromCamera(false),
          Intl.intl("New View,-,Add a view initialized to the current perspective view."),
          EntryPointFactory.cameraIcon);

  private final boolean d_mainMenu;

  public NewViewFromCamera(boolean mainMenu) {
    d_mainMenu = mainMenu;
    if (!d_mainMenu) {
      SelectionObserver.add(this, CameraList.class);
      // Sets the enabled state before the first selection event.
      update(null);
    }
  }

  @Override
  public void update(Events events) {
    MerlinData md = MerlinApp.getApp().getData();
    setEnabled(md.selection.isExclusive(CameraList.class));
  }

  @Override
  public void run(MerlinApp app, final MerlinData md) {
    // The capture goes through md.ui and finishes before the write lock is taken, so the model
    // view is not read while the lock is held.
    CameraRecord state =
        md.ui(
            () -> {
              final ModelView mv = app.getModelView();
              final Camera mvcam = mv.getPredefCamera(3);
              return mvcam.capture();
            });

    // add the camera
    md.beginWrite();
    Undo.begin(Intl.intl("Add View"));
    try {
      CameraList group = null;
      if (!d_mainMenu) {
        Set<CameraList> selCamGroups = md.selection.getSelected(CameraList.class);
        if (!selCamGroups.isEmpty()) group = selCamGroups.iterator().next();
      }
      // In the main-menu variant, or when no CameraList is selected, the view goes into the root
      // list md.cameras.
      if (group == null) group = md.cameras;
      merlin.data.camera.Camera newCamera =
          new merlin.data.camera.Camera(md.cameraNameGen.getCurrentName());
      // Advancing after the current name is used gives the next view a different default name.
      md.cameraNameGen.nextName();
      newCamera.setCameraState(state);

      // add the node to the hierarchy
      Undo.insertUndoEntry_delete(md, group, newCamera);
      group.add(newCamera);

      // select the camera
      md.selection.set(newCamera);
    } finally {
      // Both calls sit in the finally, so a failure still closes the undo block and releases the
      // write lock.
      Undo.end(md);
      md.endWrite();
    }
  }
}
