package inferno;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.test.Prob;
import melvotra.gui.OutputLog;

/**
 * The simulator run on a text model: the model is read and the engine built beside it, and the
 * engine stops at its licence check.
 */
class TestSimTest {

	@Test
	void runsTextModelUpToTheLicenceCheck(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("flowrate.txt");
		// The model is copied into a temporary folder, so the engine's output files are written
		// there, beside the model.
		try (InputStream in = Prob.class.getResourceAsStream("probs/inputfiles/flowrate.txt")) {
			Files.copy(in, model);
		}
		try {
			ExecutionException e = assertThrows(ExecutionException.class, () -> TestSim.main(new String[] { model.toString() }));
			assertTrue(e.getCause().getMessage().contains("Unable to start license manager"), e.toString());
		}
		finally {
			OutputLog.end();
		}
		// The output files take the model's name.
		assertTrue(Files.exists(dir.resolve("flowrate.pfd")));
		assertTrue(Files.exists(dir.resolve("flowrate.pfg")));
	}
}
