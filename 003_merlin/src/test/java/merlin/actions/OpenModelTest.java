package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.builders.DoorBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;

import melvotra.geometry.objs.PolyUtil;
import melvotra.gui.guiValueField;
import melvotra.units.UnitPoint3D;

/**
 * File > Open in the egress program, behind its licence check.
 */
class OpenModelTest {

	/**
	 * A model of two rooms joined by a door, saved and opened again, is not marked modified, although
	 * its topology is rebuilt while the opened model is told to the program.
	 */
	@Test
	void openedModelIsNotModified(@TempDir Path dir) throws Exception {
		// Each call starts a fresh model in the shared app.
		MerlinApp app = twoRoomsAndADoor();
		MerlinData md = app.getData();
		String fn = dir.resolve("model.pth").toString();
		MerlinIO.writeModel(fn, md);

		// Open returns true when the model was opened.
		assertTrue(Open.open(app, md, fn));
		// An empty invokeAndWait flushes the events queued before it, so the topology rebuild has
		// run before the flag is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(md.modified);
		// An unsaved model shows "*" in the title.
		assertFalse(app.getMainFrame().getTitle().contains("*"), app.getMainFrame().getTitle());
	}

	/** A new model of two rooms joined by a door (selected). */
	private static MerlinApp twoRoomsAndADoor() throws Exception {
		// Reuses the app when another test class has already made it.
		if (MerlinApp.getApp() == null)
			SwingUtilities.invokeAndWait(() -> new MerlinApp(new String[0]).getMainFrame().setVisible(true));
		MerlinApp app = MerlinApp.getApp();
		MerlinData md = app.getData();
		New.newModel(app, md);
		// Rooms at x 1000..1006 and 1006..1012 share the wall x = 1006, far from other tests'
		// rooms.
		for (double x : new double[] { 1000, 1006 })
			new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
					new Point3d(x, 0, 0), new Point3d(x + 6, 0, 0), new Point3d(x + 6, 4, 0), new Point3d(x, 4, 0)));
		DoorBuilder db = new DoorBuilder(md);
		// The click on the shared wall gives a door that joins both rooms.
		db.setP1(new UnitPoint3D(new Point3d(1006, 2, 0), Geometry.LENGTH_UNIT));
		EgressDoor door = db.getSearchResult().door;
		db.addDoor(app.getMainFrame());
		// wait for the queued add: its notification rebuilds the topology (door disconnected, then
		// reconnected to its rooms) on the event thread before the worker takes the next op
		UIHook.run(null, "wait for the door", new AMerlinOp() {
			@Override public void run(MerlinApp a, MerlinData d) { }
		}, UIHook.WAIT_FOR_OP | UIHook.SKIP_PROP_COMMIT | UIHook.BACKGROUND);
		// A second room means the door joins the rooms rather than being an exit.
		assertNotNull(door.getRoom2());
		md.beginWrite();
		// The door is selected so the property panel shows its width.
		md.selection.set(new Object[] { door });
		md.endWrite();
		return app;
	}

	/**
	 * Each action first commits the property panel of the selection: a door's width that was not
	 * edited stays as it is (0.8128000000000002 m, shown as 81.28 cm), so a saved model stays
	 * unmodified.
	 */
	@Test
	void actionLeavesTheSelectedDoorsUntouchedWidth() throws Exception {
		MerlinApp app = twoRoomsAndADoor();
		MerlinData md = app.getData();
		EgressDoor door = md.selection.getSelected(EgressDoor.class).iterator().next();
		double width = door.getWidth();
		// Waits for the panel to show the width: 0.8128 m is shown as 81.28 cm.
		assertNotNull(shownField(app, "81.28 cm"));
		// Cleared so that only the action's own effect is seen.
		md.modified = false;
		// No SKIP_PROP_COMMIT here, so the panel's commit runs before the op.
		UIHook.run(null, "test", new AMerlinOp() {
			@Override
			public void run(MerlinApp a, MerlinData d) {
			}
		}, UIHook.WAIT_FOR_OP);
		assertFalse(md.modified);
		// Exact equality: committing the shown 81.28 cm must not replace 0.8128000000000002.
		assertEquals(width, door.getWidth());
	}

	/**
	 * Enter in the property panel applies the width typed into the selected door's field, while
	 * Enter in the field left as shown marks nothing.
	 */
	@Test
	void enterAppliesTheWidthTypedInThePropertyPanel() throws Exception {
		MerlinApp app = twoRoomsAndADoor();
		MerlinData md = app.getData();
		EgressDoor door = md.selection.getSelected(EgressDoor.class).iterator().next();
		guiValueField<?> fld = shownField(app, "81.28 cm");
		md.modified = false;
		// Enter on the text as shown must mark nothing.
		SwingUtilities.invokeAndWait(() -> enter(fld));
		assertFalse(md.modified);
		SwingUtilities.invokeAndWait(() -> {
			// Typed in metres while the field shows centimetres; the field reads the unit that is
			// typed.
			fld.setText("1.2 m");
			enter(fld);
		});
		assertEquals(1.2, door.getWidth(), 1e-9);
		assertTrue(md.modified);
	}

	private static void enter(Component c) {
		// A KEY_PRESSED sent straight to the field; callers run this on the event thread.
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/** The value field of the property panel showing text, once the panel shows it. */
	private static guiValueField<?> shownField(MerlinApp app, String text) throws Exception {
		guiValueField<?>[] shown = { null };
		// Polls every 100 ms, up to 600 times (60 s), and searches the panel on the event thread.
		for (int i = 0; i < 600 && shown[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> shown[0] = find(app.getModelView().getToolPropsPanel(), text));
		}
		return shown[0];
	}

	private static guiValueField<?> find(Container c, String text) {
		for (Component part : c.getComponents()) {
			// Only a field that is showing counts; hidden fields with the same text are skipped.
			guiValueField<?> f = part instanceof guiValueField ? part.isShowing()
					&& ((guiValueField<?>) part).getText().equals(text) ? (guiValueField<?>) part : null
					: part instanceof Container ? find((Container) part, text) : null;
			if (f != null)
				return f;
		}
		return null;
	}
}
