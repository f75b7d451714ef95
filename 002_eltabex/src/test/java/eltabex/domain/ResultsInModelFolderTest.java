package eltabex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analysis > Archive Results (the archive method the dialog gives) when the results folder is
 * the model's own folder and the current results are not kept.
 */
class ResultsInModelFolderTest {

    @Test
    void archivingTheModelsOwnFolderKeepsTheArchiveAndTheModel(@TempDir Path dir) throws Exception {
        for (ResultsArchive.IMethod method : List.of(ResultsArchive.DIRECTORY, ResultsArchive.COMPRESSED)) {
            File folder = dir.resolve(method.toString()).toFile();
            folder.mkdirs();
            Files.writeString(folder.toPath().resolve("room.psm"), "model");
            Files.writeString(folder.toPath().resolve("room.out"), "out file");
            method.archive(folder, folder, "run1", false, new ResultsArchive.CompressedOptions(5));
            assertTrue(method.exists(folder, "run1"), method.toString());
            assertTrue(new File(folder, "room.psm").isFile(), method.toString());
            assertEquals(2, folder.list().length, method.toString());

            File out = dir.resolve("restored-" + method).toFile();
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
            method.archive(folder, folder, "run1", false, null);
            Files.writeString(folder.toPath().resolve("room.out"), "second run");
            method.archive(folder, folder, "run2", false, null);
            assertTrue(method.exists(folder, "run1"), method.toString());
            assertTrue(method.exists(folder, "run2"), method.toString());

            File out = dir.resolve("restored-" + method).toFile();
            method.restore(folder, "run1", out, true);
            assertEquals("first run", Files.readString(out.toPath().resolve("room.out")));
        }
    }
}
