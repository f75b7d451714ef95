package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;

/**
 * The program's start behind its licence check (which showApp holds): the model tree, the
 * model view, the menus and the toolbar are built as showApp builds them; an imported model's object is
 * deleted through the Edit menu's action and the deletion undone through its Undo action.
 */
class MainWindowTest {

    @Test
    void theWindowBuildsAndItsDeleteIsUndone(@TempDir Path dir) throws Exception {
        File fds = dir.resolve("room.fds").toFile();
        Files.write(fds.toPath(), String.join("\n",
                "&HEAD CHID='room' /",
                "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
                "&OBST ID='Box', XB=0.2,0.4,0.2,0.4,0,0.2 /",
                "&HOLE ID='Door', XB=0.25,0.3,0.2,0.4,0,0.1 /",
                "&TAIL /").getBytes(StandardCharsets.UTF_8));

        EltaBex app = new EltaBex(false);
        PyroMod mod = app.getMediator();
        Method toolbar = EltaBex.class.getDeclaredMethod("createToolbar");
        toolbar.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            app.createTreeView();
            app.createViewModes();
            JMenuBar bar = app.nowCreateMenuBar();
            try {
                toolbar.invoke(app);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < bar.getMenuCount(); i++)
                menus.add(bar.getMenu(i).getText());
            // the View menu is filled once the view mode is known
            assertTrue(menus.containsAll(List.of("File", "Edit", "Model", "Devices", "Output", "Analysis", "Help")), menus.toString());

            // the tree and the model view follow the import
            assertTrue(ImportFDSFile.readFDSFile(null, app, fds.getPath(), mod, false));
            IPyroObject box = mod.getObstructions().find("Box", IPyroObject.class, true);
            mod.getSelectionModel().setSelection(Collections.singleton(box));
            Actions.getDeleteAction().actionPerformed(null);
            assertFalse(mod.getObstructions().containsDeep(box));
            assertEquals("Undo Delete", Actions.getUndoAction().getValue(javax.swing.Action.NAME));
            Actions.getUndoAction().actionPerformed(null);
            assertTrue(mod.getObstructions().containsDeep(box));
        });
    }
}
