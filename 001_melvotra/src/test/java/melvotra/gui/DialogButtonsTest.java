/*
 * Clicks the CLOSE button of a modeless dialog and checks that it hides the dialog, calls only the
 * listener's closePressed and leaves CLOSE as the status.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DialogButtonsTest {
	@Test
	void closeHidesTheDialogThatHasAListener() throws Exception {
		// The Swing components are built and clicked on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> {
			guiDialog dlg = new guiDialog(null, "Find", guiDialog.CLOSE);
			List<String> heard = new ArrayList<>();
			// a listener that only cares about OK
			dlg.addDlgListener(new AbstractDlgListener() {
				@Override
				public void okPressed() {
					heard.add("ok");
				}

				@Override
				public void closePressed() {
					heard.add("close");
				}
			});
			dlg.doModeless();
			assertTrue(dlg.isVisible());

			dlg.getButton(guiDialog.CLOSE).doClick();
			assertFalse(dlg.isVisible());
			assertEquals(List.of("close"), heard);
			// d_status is protected, so this test in the same package reads it directly.
			assertEquals(guiDialog.CLOSE, dlg.d_status);
		});
	}
}
