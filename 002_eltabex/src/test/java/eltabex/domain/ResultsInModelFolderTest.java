/*
 * Tests archiving and restoring when source and destination are the same folder, so the new
 * archive sits among the results it was made from. With keepSrc false, archiving must remove the
 * run's output yet leave the archive, the .psm model and any earlier archive. The first two tests
 * loop over the directory and zip methods, each in its own sub-folder named by the method's
 * toString. The last test drives the Restore FDS Results action through its dialogs on an
 * application whose model file is in that folder.
 */
package eltabex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.gui.ModelEditorDialogsTest;
import eltabex.gui.actions.Actions;

/**
 * Analysis > Archive Results (the archive method the dialog gives) when the results folder is
 * the model's own folder and the current results are not kept; and Restore FDS Results into it.
 */
class ResultsInModelFolderTest {

    @Test
    void archivingTheModelsOwnFolderKeepsTheArchiveAndTheModel(@TempDir Path dir) throws Exception {
        // Each method works in its own sub-folder, "Directory" or "Compressed", so the two runs
        // cannot see each other's files.
        for (ResultsArchive.IMethod method : List.of(ResultsArchive.DIRECTORY, ResultsArchive.COMPRESSED)) {
            File folder = dir.resolve(method.toString()).toFile();
            folder.mkdirs();
            Files.writeString(folder.toPath().resolve("room.psm"), "model");
            Files.writeString(folder.toPath().resolve("room.out"), "out file");
            // The options set zip level 5 for the compressed method; the directory method's
            // archive does not read them.
            method.archive(folder, folder, "run1", false, new ResultsArchive.CompressedOptions(5));
            assertTrue(method.exists(folder, "run1"), method.toString());
            assertTrue(new File(folder, "room.psm").isFile(), method.toString());
            // Exactly two entries must remain: room.psm and the archive (the run1 folder or
            // run1.zip); room.out is gone.
            assertEquals(2, folder.list().length, method.toString());

            File out = dir.resolve("restored-" + method).toFile();
            // Restores to a folder outside the archived one; retain true keeps the archive.
            method.restore(folder, "run1", out, true);
            assertEquals("out file", Files.readString(out.toPath().resolve("room.out")));
        }
    }

    @Test
    void archivingTheModelsOwnFolderKeepsAnEarlierArchive(@TempDir Path dir) throws Exception {
        for (ResultsArchive.IMethod method : List.of(ResultsArchive.DIRECTORY, ResultsArchive.COMPRESSED)) {
            File folder = dir.resolve(method.toString()).toFile();
            folder.mkdirs();
            Files.writeString(folder.toPath().resolve("room.psm"), "model");
            Files.writeString(folder.toPath().resolve("room.out"), "first run");
            // Null options make the compressed method use the best compression.
            method.archive(folder, folder, "run1", false, null);
            Files.writeString(folder.toPath().resolve("room.out"), "second run");
            // The second archive must spare run1, because earlier folders and .zip files are kept
            // when the results folder is the model's own.
            method.archive(folder, folder, "run2", false, null);
            assertTrue(method.exists(folder, "run1"), method.toString());
            assertTrue(method.exists(folder, "run2"), method.toString());

            File out = dir.resolve("restored-" + method).toFile();
            // Restoring run1 must still give the first run's output after run2 was made.
            method.restore(folder, "run1", out, true);
            assertEquals("first run", Files.readString(out.toPath().resolve("room.out")));
        }
    }

    @Test
    void restoringIntoTheModelsOwnFolderKeepsTheModelAndTheArchives(@TempDir Path dir) throws Exception {
        EltaBex app = new EltaBex(false);
        File folder = dir.toFile();
        Files.writeString(dir.resolve("room.psm"), "model");
        Files.writeString(dir.resolve("room.out"), "first run");
        ResultsArchive.DIRECTORY.archive(folder, folder, "run1", false, null);
        Files.writeString(dir.resolve("room.out"), "second run");
        ResultsArchive.COMPRESSED.archive(folder, folder, "run2", false, null);
        Files.writeString(dir.resolve("room.out"), "third run");
        // Creation times 1 and 2 make run2 the newer record.
        app.getMediator().getResultsArchive().addArchive(new ResultsArchive.Record("run1", ResultsArchive.DIRECTORY, 1L));
        app.getMediator().getResultsArchive().addArchive(new ResultsArchive.Record("run2", ResultsArchive.COMPRESSED, 2L));
        // Makes the temporary folder the model's folder.
        app.setFilename(dir.resolve("room.psm").toString(), false);

        // the newest archive, kept, into the model's folder, then Yes
        List<String> titles = ModelEditorDialogsTest.answering(Actions.RESTORE_RESULTS, d -> {
            // The restore dialog gets the model's folder typed in as the output and is confirmed;
            // the delete prompt is answered Yes; every other dialog is dismissed.
            if (d.getTitle().equals("Restore Archived Results")) {
                ModelEditorDialogsTest.find(d, JTextField.class, f -> true).setText(folder.getAbsolutePath());
                d.getRootPane().getDefaultButton().doClick();
            }
            else if (d.getTitle().equals("Delete Existing Files?"))
                ModelEditorDialogsTest.button(d, "Yes").doClick();
            else
                d.dispose();
        });
        assertTrue(titles.contains("Archive Restored"), titles.toString());
        // run2's output replaces the third run's room.out.
        assertEquals("second run", Files.readString(dir.resolve("room.out")));
        assertTrue(new File(folder, "room.psm").isFile());
        // Both archives must survive a restore into the folder that holds them.
        assertTrue(ResultsArchive.DIRECTORY.exists(folder, "run1"));
        assertTrue(ResultsArchive.COMPRESSED.exists(folder, "run2"));
    }
}
