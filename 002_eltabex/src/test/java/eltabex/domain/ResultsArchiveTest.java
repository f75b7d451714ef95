/*
 * Exercises the results archive against real files in a JUnit temporary folder. makeResults builds
 * a small results tree with one nested file, and roundTrip archives it into the model folder under
 * one name, checks the archive exists and the source folder was emptied, restores it to a fresh
 * folder, compares the file texts and expects the archive to be gone. A further test shows
 * getActiveArchives filtering records by whether their archive exists on disk. The last test
 * serializes an archive and expects each record's method to come back as the very same constant.
 */
package eltabex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archiving FDS results moves them beside the model file and restoring brings back the same
 * files; a record is active only while its archive exists, and the archive methods stay the same
 * instances when a model is saved and loaded.
 */
class ResultsArchiveTest {
	/**
	 * JUnit gives each test a fresh directory; the results folder and the model folder (tmp
	 * itself) both live in it, so the archive is written beside the results.
	 */
	@TempDir
	Path tmp;

	private File makeResults() throws IOException {
		// createDirectories on "sub" also creates model_results; the file one level down lets a
		// round trip prove that nested folders are restored.
		Path res = tmp.resolve("model_results");
		Files.createDirectories(res.resolve("sub"));
		Files.writeString(res.resolve("model.out"), "out file", StandardCharsets.UTF_8);
		Files.writeString(res.resolve("sub").resolve("model_01.sf"), "slice data", StandardCharsets.UTF_8);
		return res.toFile();
	}

	private void roundTrip(ResultsArchive.IMethod method) throws IOException {
		File results = makeResults();
		File modelDir = tmp.toFile();
		// The source is not kept; the same CompressedOptions(5) object is passed whichever method
		// is under test.
		method.archive(results, modelDir, "run1", false, new ResultsArchive.CompressedOptions(5));
		assertTrue(method.exists(modelDir, "run1"));
		// the results were moved (keepSrc false): the folder stays, empty
		assertEquals(0, results.list().length);

		// The restore target is a new folder, so the text checks can only pass if the files really
		// came back out of the archive.
		File out = tmp.resolve("restored").toFile();
		method.restore(modelDir, "run1", out, false);
		// Files.readString decodes as UTF-8, matching how makeResults wrote the files.
		assertEquals("out file", Files.readString(out.toPath().resolve("model.out")));
		assertEquals("slice data", Files.readString(out.toPath().resolve("sub").resolve("model_01.sf")));
		// not retained
		assertFalse(method.exists(modelDir, "run1"));
	}

	@Test
	void compressedArchiveRestoresTheSameFiles() throws IOException {
		roundTrip(ResultsArchive.COMPRESSED);
	}

	@Test
	void directoryArchiveRestoresTheSameFiles() throws IOException {
		roundTrip(ResultsArchive.DIRECTORY);
	}

	@Test
	void onlyExistingArchivesAreActive() throws IOException {
		File results = makeResults();
		File modelDir = tmp.toFile();
		ResultsArchive archive = new ResultsArchive();
		// keepSrc is true and the options are null; only record "a" gets a real archive on disk.
		ResultsArchive.COMPRESSED.archive(results, modelDir, "a", true, null);
		archive.addArchive(new ResultsArchive.Record("a", ResultsArchive.COMPRESSED, 1L));
		// No archive named "gone" is ever written, so this record must be left out of the active
		// list while still staying in getAllRecords.
		archive.addArchive(new ResultsArchive.Record("gone", ResultsArchive.DIRECTORY, 2L));
		List<ResultsArchive.Record> active = archive.getActiveArchives(modelDir);
		assertEquals(1, active.size());
		assertEquals("a", active.get(0).name);
		assertEquals(2, archive.getAllRecords().size());
		// kept the results (keepSrc true)
		assertTrue(new File(results, "model.out").isFile());
	}

	@Test
	void methodsStayTheSameInstancesWhenSaved() throws Exception {
		ResultsArchive archive = new ResultsArchive();
		// Records are read back by index below, which relies on getAllRecords keeping the order in
		// which they were added.
		archive.addArchive(new ResultsArchive.Record("a", ResultsArchive.COMPRESSED, 1L));
		archive.addArchive(new ResultsArchive.Record("b", ResultsArchive.UNCOMPRESSED, 2L));
		archive.addArchive(new ResultsArchive.Record("c", ResultsArchive.DIRECTORY, 3L));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(archive);
		}
		ResultsArchive read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (ResultsArchive) in.readObject();
		}
		// assertSame rather than assertEquals: after reading, the record must point at the shared
		// constant itself, not at an equal copy.
		assertSame(ResultsArchive.COMPRESSED, read.getAllRecords().get(0).method);
		assertSame(ResultsArchive.UNCOMPRESSED, read.getAllRecords().get(1).method);
		assertSame(ResultsArchive.DIRECTORY, read.getAllRecords().get(2).method);
		// The creation time 3L must also survive the round trip.
		assertEquals(3L, read.getAllRecords().get(2).dateCreated);
	}
}
