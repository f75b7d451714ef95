package montecarlo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads the summary file for each case and writes one gnuplot data file per statistic across all
 * runs.
 */
public class ProcessResults {
    public static void main(String[] args) throws Exception {
        List<Path> outputFiles = new ArrayList<>();

        for (String fn : args) {
            outputFiles.add(Paths.get(fn));
        }

        processNonItemizedData(
                outputFiles, Arrays.asList(
                        "Completion Times for All Occupants (s)",
                        "Travel Distances for All Occupants (m)"));

        processItemizedData(
                outputFiles, Arrays.asList(
                        "Completion Times by Behavior (s)",
                        "Completion Times by Profile (s)",
                        "Movement Distance by Behavior (m)",
                        "Movement Distance by Profile (m)"));
    }

    /**
     * Every header scans all result files. The output folder comes from the first file and stays
     * the same for all headers.
     */
    public static void processNonItemizedData(List<Path> outputFiles, List<String> headers) throws Exception {
        File outputFolder = null;

        // outputFiles are in order of results files, one per run
        // headers is the list of plots we're looking for
        for (String header : headers) {
            // create the data to go in the output plot file
            StringBuilder data = new StringBuilder();

            // load all results files
            int i = 1;
            for (Path fp : outputFiles) {
                // assume that the first file is in the correct output folder
                if (outputFolder == null) {
                    // A bare file name has no parent of its own, so the path is made absolute
                    // first.
                    outputFolder = fp.toAbsolutePath().getParent().toFile();
                }

                try {
                    // parse the data in the summary file associated with this results file
                    NonItemizedResult nir = parseNonItemizedData(fp, header);

                    // add a row to the data file with the single data point
                    String dataRow = String.format(Locale.ROOT, "%3s  %.2f  %.2f  %.2f%n", i, nir.min, nir.max, nir.avg);

                    data.append(dataRow);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Stops at the first unreadable summary, before this header's plot is
                    // written, so that no plot leaves out runs.
                    throw e;
                }
            }

            String template = loadTemplate("non-itemized-result.plt.template");

            // replace the variables with real data
            template = template.replace("{DATA}", data.toString());
            template = template.replace("{TITLE}", header);

            // write the file out
            String fn = new File(outputFolder, header + ".plt").getPath();
            Files.write(Paths.get(fn), template.getBytes());
        }
    }

    private static String loadTemplate(String fn) throws Exception {
        // load the template from resources
        StringBuilder data = new StringBuilder();
        // Resources are looked up relative to CreateCases, which is in the same package.
        InputStream instrm = CreateCases.class.getResourceAsStream(fn);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                data.append(line).append("\n");
            }
        }

        return data.toString();
    }

    private static NonItemizedResult parseNonItemizedData(Path fn, String header) throws Exception {
        // Maps "case.pth" to "case_summary.txt". Every ".pth" in the path is replaced, not just
        // the extension.
        String summaryFn = fn.toString().replace(".pth", "_summary.txt");
        // if header matches a line, the next 3 lines are formatted like "Max :   28.61"
        try (BufferedReader reader = new BufferedReader(new FileReader(summaryFn))) {
            // advance to the correct section -- a section with the passed-in header
            while (!reader.readLine().startsWith(header)) ;

            // read 3 lines: min, max, and avg
            return new NonItemizedResult(
                    fn.getFileName().toString(),
                    parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                    parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]),
                    parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]));
        }
    }

    public static class NonItemizedResult {
        public final double min;
        public final double max;
        public final double avg;
        public final String fn;

        public NonItemizedResult(String fn, double min, double max, double avg) {
            this.fn = fn;
            this.min = min;
            this.max = max;
            this.avg = avg;
        }
    }

    /**
     * Has no body, so no itemized plots are produced.
     */
    public static void processItemizedData(List<Path> outputFiles, List<String> headers) {
    }

    public static double parseDoubleRobust(String str) {
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            // the default locale might be wrong
            NumberFormat localizedFormatter;
            // A comma is read as the German decimal mark, so "28,61" gives 28.61. A dot-only
            // string that failed the first parse is tried with English rules, which stop at the
            // first invalid character instead of failing.
            if (str.contains(",")) {
                localizedFormatter = NumberFormat.getInstance(Locale.GERMANY);
            } else if (str.contains(".")) {
                localizedFormatter = NumberFormat.getInstance(Locale.ENGLISH);
            } else {
                localizedFormatter = NumberFormat.getInstance();
            }

            try {
                return localizedFormatter.parse(str).doubleValue();
            } catch (ParseException ee) {
                throw new RuntimeException(ee);
            }
        }
    }
}
