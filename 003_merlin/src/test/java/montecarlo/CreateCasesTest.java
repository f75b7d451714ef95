package montecarlo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import melvotra.util.TeciProps;

/**
 * The Monte Carlo case set of a model: one model file a case beside it, and the script that runs
 * them all.
 */
class CreateCasesTest {

    /**
     * A model file plus a case count of 3 must give three case files and a runner that names each
     * of them.
     */
    @Test
    void writesCaseSet(@TempDir Path dir) throws Exception {
        MerlinPrefs.installAlternate(new TeciProps());
        String fn = dir.resolve("office.pth").toString();
        MerlinIO.writeModel(fn, new MerlinData(false));

        CreateCases.main(new String[] { fn, "3" });

        // The cases go in a folder named after the model with "_variations", each named after the
        // model with an index counting from 1.
        File cases = dir.resolve("office_variations").toFile();
        for (int i = 1; i <= 3; i++)
            assertTrue(new File(cases, "office_" + i + ".pth").isFile(), "case " + i);
        String runner = Files.readString(new File(cases, "_run.bat").toPath());
        // The runner lists the case files quoted, in index order, separated by spaces.
        assertTrue(runner.contains("\"office_1.pth\" \"office_2.pth\" \"office_3.pth\""), runner);
    }
}
