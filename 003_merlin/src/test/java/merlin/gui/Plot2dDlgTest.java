package merlin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.gui.CkBoxListPanel;

/**
 * The time-history plot of a simulation's room CSV output: one series a room.
 */
class Plot2dDlgTest {

    private static CkBoxListPanel findList(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof CkBoxListPanel)
                return (CkBoxListPanel) child;
            if (child instanceof Container) {
                CkBoxListPanel l = findList((Container) child);
                if (l != null)
                    return l;
            }
        }
        return null;
    }

    @Test
    void readsRoomCounts(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("office_rooms.csv").toFile();
        Files.writeString(csv.toPath(), "\"Time (s)\",\"Lobby\",\"Office\"\n0,4,0\n1,2,2\n2,0,3\n");

        CkBoxListPanel[] list = new CkBoxListPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            Plot2dDlg dlg = new Plot2dDlg(f -> Optional.empty());
            try {
                dlg.loadDataFile(csv, dlg.getCountMode(), Optional.empty());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            list[0] = findList(dlg.getContentPane());
            dlg.dispose();
        });

        assertEquals(2, list[0].getItemCount());
    }
}
