/*
 * Reads a comma-separated time-history file into column headers and rows of numbers. The
 * constructor reads the whole file at once. It expects a line of quantities (optionally after a
 * line holding only an unsigned count), then a line of labels, then a line of units, then one row
 * of doubles per remaining line. When the third line parses entirely as numbers, the file is taken
 * to have no quantities line: the headers shift and that line becomes the first data row. A shared
 * one-element counter tracks the lines consumed so that failures can report a line number, and
 * every parse failure surfaces as an IOException.
 */
package eltabex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import eltabex.Intl;

import melvotra.util.CSVLineParser;
import melvotra.util.Lists;
import melvotra.util.theUtil;

public class TimeHistoryData
{
    /**
     * Kept so that refresh can re-read the same file.
     */
    private File d_tcFile;

    private List<String> d_labels;

    private List<String> d_quantities;

    private List<String> d_units;

    /**
     * One entry per data row, in file order; each list holds one value per label.
     */
    private List<Double>[] d_values;

    public TimeHistoryData(File tcFile) throws IOException
    {
        d_tcFile = tcFile;

        // A one-element array lets the parse helpers advance the shared count; after each read it
        // holds the 1-based number of the last line consumed.
        int[] nline = { 0 };
        BufferedReader reader = new BufferedReader(new FileReader(tcFile));
        try
        {
            d_quantities = parseQuantities(reader, nline);
        }
        catch(Throwable e)
        {
            // Any failure while parsing a header line, including reaching the end of the file, is
            // replaced by a fixed message that carries no cause.
            throw new IOException(Intl.intl("Error reading quantities."));
        }
        try
        {
            d_labels = parseLabels(reader, nline);
        }
        catch(Throwable e)
        {
            throw new IOException(Intl.intl("Error reading labels."));
        }
        try
        {
            d_units = parseUnits(reader, nline);
        }
        catch(Throwable e)
        {
            throw new IOException(Intl.intl("Error reading units."));
        }

        List<List<Double>> valueLists = new ArrayList<>();
        // Every data row must have exactly as many values as there are labels.
        int expected = d_labels.size();

        // Without a quantities line, the "units" line is really the first data row
        List<Double> firstRow = convertToDataRow(d_units);
        // Example: the lines "time,temp" / "Time,Temp" / "0,20" first give quantities [time, temp]
        // and units [0, 20]. The units parse as numbers, so the units become [time, temp], the
        // quantities become two empty strings, and [0.0, 20.0] becomes the first row.
        if(firstRow != null)
        {
            d_units = d_quantities;
            d_quantities = Lists.filled(d_labels.size(), "");
            valueLists.add(firstRow);
        }

        // Quantities, units and labels must all have the same count
        if(d_labels.size() != d_quantities.size())
        {
            throw new IOException(String.format(
                    Intl.intl("The number of labels (%d) does not match the number of quantities (%d)."),
                    d_labels.size(), d_quantities.size()));
        }

        if(d_quantities.size() != d_units.size())
        {
            throw new IOException(String.format(
                    Intl.intl("The number of quantities (%d) does not match the number of units (%d)."),
                    d_quantities.size(), d_units.size()));
        }

        try
        {
            if(firstRow != null)
                validateDataRow(firstRow, expected, nline);

            // Reads until the reader reports no more input ready; each line read here must hold a
            // full row.
            while(reader.ready())
            {
                List<Double> values = parseValues(reader, nline);
                validateDataRow(values, expected, nline);
                valueLists.add(values);
            }
        }
        catch(Throwable t)
        {
            // Wraps row errors, such as a non-numeric field or a wrong value count, with the
            // number of the line where they occurred.
            throw new IOException(
                    String.format(Intl.intl("[Line %d] %s"), nline[0], t.getLocalizedMessage() != null? t.getLocalizedMessage()
                            : t.getMessage()));
        }
        close(reader);

        d_values = theUtil.toArray(valueLists, List.class);
    }

    private static void validateDataRow(List<Double> values, int expected, int[] nline) throws IOException
    {
        if(values.size() != expected)
            throw new IOException(String.format(Intl.intl("Invalid number of data values. Expected: %d, Found: %d"), expected,
                    values.size()));
    }

    /**
     * Builds a new instance from the same file; this instance is left unchanged.
     */
    public TimeHistoryData refresh() throws IOException
    {
        return new TimeHistoryData(d_tcFile);
    }

    /**
     * Returns null as soon as any field is not a valid double, including an empty field; the
     * constructor uses this to detect a missing quantities line.
     */
    private List<Double> convertToDataRow(List<String> vals)
    {
        List<Double> data = new ArrayList<>(vals.size());

        try
        {
            for(String val : vals)
                data.add(Double.valueOf(val));
        }
        catch(NumberFormatException e)
        {
            return null;
        }
        return data;
    }

    private void close(BufferedReader file)
    {
        // Close the file
        try
        {
            file.close();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    public List<String> getLabels()
    {
        return d_labels;
    }

    public List<String> getQuantities()
    {
        return d_quantities;
    }

    public List<String> getUnits()
    {
        return d_units;
    }

    /**
     * ts is the zero-based row index, from 0 to getNumValues() - 1.
     */
    public List<Double> getValues(int ts)
    {
        return d_values[ts];
    }

    public int getNumValues()
    {
        return d_values.length;
    }

    @SuppressWarnings("unused")
    private int parseNTC(BufferedReader reader, int[] nline) throws IOException
    {
        int val = Integer.parseInt(reader.readLine().replaceAll(" ", ""));
        ++nline[0];
        return val;
    }

    /**
     * True only for a non-empty run of the digits 0-9, with no sign.
     */
    private boolean isUINT(String str)
    {
        return str.matches("\\d+");
    }

    private List<String> parseLabels(BufferedReader reader, int[] nline) throws IOException
    {
        List<String> labels = new ArrayList<String>();

        // Next line is comma separated list of labels
        String line = reader.readLine();
        ++nline[0];

        // Parse while respecting quoted section containing commas
        List<String> vals = CSVLineParser.parse(line, ",", "''\"\"");

        for(String val : vals)
            labels.add(val.trim());

        return labels;
    }

    private List<String> parseQuantities(BufferedReader reader, int[] nline) throws IOException
    {
        List<String> quans = new ArrayList<String>();

        // First line is comma separated list of quantities, optionally
        // preceded by a line holding only a count
        String line = reader.readLine();
        ++nline[0];

        // Spaces are removed only for the count test, so a line such as "3" is skipped and the
        // next line holds the quantities.
        if(isUINT(line.replaceAll(" ", "")))
        {
            line = reader.readLine();
            ++nline[0];
        }

        line = line.trim();

        // Split on commas, keeping empty fields
        StringTokenizer strTok = new StringTokenizer(line, ",", true);

        // The tokens include the commas themselves, so a comma that follows a comma or the line
        // start marks an empty field. Example: "T,,V," yields T, "", V and, through the trailing
        // check, one more "".
        String lastTok = null;
        while(strTok.hasMoreTokens())
        {
            String tok = strTok.nextToken();
            tok = tok.trim();

            if(lastTok == null && tok.equals(","))
            {
                quans.add("");
            }
            else if(lastTok == null && !tok.equals(","))
            {
                quans.add(tok);
            }
            else if(lastTok.equals(",") && tok.equals(","))
            {
                quans.add("");
            }
            else if(lastTok.equals(",") && !tok.equals(","))
            {
                quans.add(tok);
            }
            else if(!lastTok.equals(",") && tok.equals(","))
            {

            }

            lastTok = tok;
        }

        // A trailing comma leaves a comma as the last token, so one final empty field is added.
        if(lastTok.equals(","))
            quans.add("");

        return quans;
    }

    private List<String> parseUnits(BufferedReader reader, int[] nline) throws IOException
    {
        List<String> units = new ArrayList<String>();

        // Next line is comma separated list of units
        String line = reader.readLine();
        ++nline[0];

        // Limit -1 keeps trailing empty fields, so "m,," gives three units.
        String[] vals = line.split(",", -1);
        for(int i = 0; i < vals.length; ++i)
            units.add(vals[i].trim());

        return units;

    }

    private List<Double> parseValues(BufferedReader reader, int[] nline) throws IOException
    {
        List<Double> values = new ArrayList<Double>();

        // Remaining lines are the comma separated values
        String line = reader.readLine().replaceAll(" ", "");
        ++nline[0];
        // Spaces are removed first. Split without a limit drops trailing empty fields, so "1,2,"
        // gives two values, while "1,,2" fails on the empty middle field.
        String[] vals = line.split(",");
        for(int i = 0; i < vals.length; ++i)
            values.add(Double.valueOf(vals[i]));

        return values;
    }
}
