/*
 * Collects rows of string cells and renders them as tab-separated text. Each column is
 * right-aligned to the width of its widest cell, and the format is rebuilt on every toString call.
 */
package inferno.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats tab-separated values data as aligned text.
 */
public class TsvOutput {
    // List of rows
    // Each row is an array of column values
    private List<String[]> d_rows = new ArrayList<>();
    
    public void addRow(String... row) {
        // The first row fixes the column count; a later row of a different length throws.
        if ((!d_rows.isEmpty()) && (d_rows.get(0).length != row.length)) {
            throw new IllegalArgumentException(String.format("Invalid number of rows %s, expected %s", row.length, d_rows.get(0).length));
        }
        
        d_rows.add(row);
    }
    
    private int getColumnWidth(int i) {
        int maxRowWidth = 0;
        for (String[] row : d_rows) {
            maxRowWidth = Math.max(maxRowWidth, row[i].length());
        }
        return maxRowWidth;
    }
    
    /**
     * Returns String containing TSV data.
     */
    public String toString() {
        if (d_rows.isEmpty()) {
            return "";
        }
        
        List<String> rowFormatStrs = new ArrayList<>();
        int cols = d_rows.get(0).length;
        for (int i=0; i<cols; ++i) {
            // A positive width on %s left-pads, so cells right-align; for example, widths 3 and 5
            // give "%3s\t%5s".
            rowFormatStrs.add("%" + getColumnWidth(i) + "s");
        }
        String rowFormatStr = String.join("\t", rowFormatStrs);
        
        StringBuilder output = new StringBuilder();
        for (String[] row : d_rows) {
            output.append(String.format(rowFormatStr, (Object[])row));
            output.append(System.lineSeparator());
        }
        
        return output.toString();
    }
    
}
