/*
 * Checks that a recent-files count chosen in the Preferences dialog survives a restart. The test
 * builds the menu bar and drives the Preferences action through a dialog callback that sets the
 * count to 7 and presses the default button. It then saves the preferences and builds a second
 * application whose recent-files menu must show the same count. Afterwards the preferences file is
 * deleted only if it did not exist before, so an existing one is left alone.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import eltabex.EltaBex;

import melvotra.gui.Application;
import melvotra.gui.ValueField;
import melvotra.gui.guiLabel;

/**
 * The number of recent files set in the Preferences is kept across a restart of the program
 * (behind the licence check): the preferences as quitting saves them, read by the next start.
 */
class RecentFilesCountTest {

    /**
     * The tree view and view modes are created before the menu bar, all on the event thread. The
     * one-element array carries the bar out of the lambda, which cannot assign a local variable.
     */
    static JMenuBar menus(EltaBex app) throws Exception {
        JMenuBar[] bar = new JMenuBar[1];
        SwingUtilities.invokeAndWait(() -> {
            app.createTreeView();
            app.createViewModes();
            bar[0] = app.nowCreateMenuBar();
        });
        return bar[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    void recentFilesCountIsKeptAcrossARestart() throws Exception {
        EltaBex app = new EltaBex(false);
        File props = new File(Application.getPrefsFilename(app.getAppDataDir(), app.getAppName()));
        boolean hadProps = props.exists();
        try {
            JMenuBar bar = menus(app);
            List<String> titles = ModelEditorDialogsTest.answering(MainWindowTest.menuItem(bar, "Preferences...").getAction(), d -> {
                guiLabel label = ModelEditorDialogsTest.find(d, guiLabel.class, l -> l.getText().equals("Number of Recent Files:"));
                // With no such label the dialog is only disposed, so the count stays unchanged and
                // the assertion on 7 fails.
                if (label == null) {
                    d.dispose();
                    return;
                }
                // The value field is taken as the component right after the label in the label's
                // parent, so the field must follow its label in that container.
                List<Component> row = Arrays.asList(label.getParent().getComponents());
                ((ValueField<Integer>) row.get(row.indexOf(label) + 1)).setValue(7);
                d.getRootPane().getDefaultButton().doClick();
            });
            assertEquals(List.of("Preferences"), titles);
            assertEquals(7, app.getMRUMenu().getNumMenuItems());
            // as quitting saves them
            app.savePreferences();

            EltaBex again = new EltaBex(false);
            menus(again);
            assertEquals(7, again.getMRUMenu().getNumMenuItems());
        } finally {
            if (!hadProps)
                props.delete();
        }
    }
}
