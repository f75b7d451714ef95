/*
 * Tests ProcessResults.main, which is given .pth paths and reads a matching _summary.txt written
 * beside each one. It writes one .plt file per statistic heading into the same directory. The
 * tests check the data rows, dot decimals under a comma locale, and that no plot is left when a
 * summary is missing.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cases' summaries, in the simulator's summary layout, become one gnuplot file a statistic.
 */
class ProcessResultsTest {

    /**
     * Only the completion-time numbers vary per case; the travel-distance block is fixed.
     */
    private static void summary(Path dir, String caseName, double min, double max, double avg) throws Exception {
        Files.writeString(dir.resolve(caseName + "_summary.txt"),
                "Completion Times for All Occupants (s):\n"
                + String.format("  Min:              %5.1f\tocc 1%n  Max:              %5.1f\tocc 2%n  Average:          %5.1f%n", min, max, avg)
                + "\nTravel Distances for All Occupants (m):\n"
                + "  Min:                1.0\tocc 1\n  Max:                2.0\tocc 2\n  Average:            1.5\n");
    }

    @Test
    void plotsEachStatistic(@TempDir Path dir) throws Exception {
        summary(dir, "office_1", 10, 30, 20);
        summary(dir, "office_2", 11, 31, 21);

        ProcessResults.main(new String[] { dir.resolve("office_1.pth").toString(), dir.resolve("office_2.pth").toString() });

        String plt = Files.readString(dir.resolve("Completion Times for All Occupants (s).plt"));
        // Rows hold the case index, then min, max and average with two decimals, e.g. office_2
        // gives "  2  11.00  31.00  21.00", and the block ends with gnuplot's "e" line.
        assertTrue(plt.contains("  1  10.00  30.00  20.00\n  2  11.00  31.00  21.00\ne"), plt);
        assertTrue(Files.isRegularFile(dir.resolve("Travel Distances for All Occupants (m).plt")));
    }

    @Test
    void plotsWithDotsUnderACommaLocale(@TempDir Path dir) throws Exception {
        // The summary is written before the locale switch, so its numbers use dots.
        summary(dir, "office_1", 10, 30, 20);
        Locale locale = Locale.getDefault();
        // German formatting uses comma decimals, but the plot rows must still show dots.
        Locale.setDefault(Locale.GERMANY);
        try {
            ProcessResults.main(new String[] { dir.resolve("office_1.pth").toString() });
        } finally {
            // Restoring the locale in finally keeps the change from leaking into other tests, even
            // if main throws.
            Locale.setDefault(locale);
        }

        String plt = Files.readString(dir.resolve("Completion Times for All Occupants (s).plt"));
        assertTrue(plt.contains("  1  10.00  30.00  20.00\n"), plt);
    }

    @Test
    void missingSummaryWritesNoPlot(@TempDir Path dir) throws Exception {
        summary(dir, "office_1", 10, 30, 20);

        // office_2 has no summary file, so main must fail.
        assertThrows(Exception.class, () -> ProcessResults.main(
                new String[] { dir.resolve("office_1.pth").toString(), dir.resolve("office_2.pth").toString() }));

        // office_1's summary is valid, yet no plot may exist once any case fails.
        assertFalse(Files.exists(dir.resolve("Completion Times for All Occupants (s).plt")));
    }
}
