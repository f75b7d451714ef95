/*
 * Shows a non-modal dialog with a list of the time history data columns beside a graph; selecting
 * columns plots them as lines against the first column, time. The data object is held in d_data.
 * Refresh replaces it with a reread copy, rebuilds the column list, and restores the previous
 * selection by index before plotting again. The graph's series are kept in d_series, so each plot
 * removes exactly the ones it added.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import eltabex.Intl;
import eltabex.io.TimeHistoryData;
import melvotra.gui.Graph;
import melvotra.gui.ISeries;
import melvotra.gui.LWSeries;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;

/**
 * Plots the columns of an FDS time history file (HRR, devices, controls) over
 * time: the columns chosen in the list are drawn on one graph. Refresh rereads
 * the file while FDS is still writing it.
 */
public class TimeHistoryPlotDlg extends JDialog {
    private static final long serialVersionUID = 3826493178054431195L;

    /**
     * Series take these colours in the order of selection, wrapping around after eight.
     */
    private static final Color[] COLORS = { Color.RED, Color.BLUE, new Color(0, 140, 0), Color.MAGENTA,
            Color.ORANGE, Color.CYAN.darker(), Color.BLACK, Color.PINK.darker() };

    private TimeHistoryData d_data;
    private final Graph d_graph = new Graph();
    private final DefaultListModel<String> d_columns = new DefaultListModel<>();
    private final JList<String> d_list = new JList<>(d_columns);
    private final List<ISeries> d_series = new ArrayList<>();

    public TimeHistoryPlotDlg(Frame owner, TimeHistoryData data) {
        super(owner, Intl.intl("Time History Results"), false);
        d_data = data;
        d_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        d_list.addListSelectionListener(e -> {
            // Replots only once a selection change has settled, not at each step of a drag.
            if (!e.getValueIsAdjusting())
                plot();
        });
        d_graph.setLegendVisible(true);
        d_graph.setXTitle(Intl.intl("Time") + " (s)");
        d_graph.setPreferredSize(new Dimension(600, 400));

        JButton refresh = new JButton(Intl.intl("Refresh"));
        refresh.addActionListener(e -> refresh());
        JButton close = new JButton(Intl.intl("Close"));
        close.addActionListener(e -> dispose());
        guiPanel buttons = new guiPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(refresh);
        buttons.add(close);

        JScrollPane listScroll = new JScrollPane(d_list);
        listScroll.setPreferredSize(new Dimension(200, 400));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, d_graph);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        loadColumns();
        // Selecting the first column fires the listener, so the dialog opens with that column
        // already plotted.
        if (!d_columns.isEmpty())
            d_list.setSelectedIndex(0);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Lists the data columns (all but the first, the time). */
    private void loadColumns() {
        List<String> labels = d_data.getLabels();
        List<String> units = d_data.getUnits();
        d_columns.clear();
        // Starts at column 1, so list index i shows data column i+1, an offset that plot relies
        // on; units must have an entry for each label.
        for (int c = 1; c < labels.size(); ++c) {
            String unit = units.get(c);
            d_columns.addElement(unit.isEmpty() ? labels.get(c) : labels.get(c) + " (" + unit + ")");
        }
    }

    private void plot() {
        for (ISeries s : d_series)
            d_graph.removeSeries(s);
        d_series.clear();
        // The row count is read once here, so each series plots the rows present at this plot;
        // rows added later appear after refresh replots.
        int n = d_data.getNumValues();
        int k = 0;
        for (int sel : d_list.getSelectedIndices()) {
            // Turns the list index back into the data column, e.g. the third entry (index 2) reads
            // column 3.
            final int col = sel + 1;
            // Each series takes x from column 0 and y from the chosen column of row i, over rows 0
            // to n-1; k cycles the colours, e.g. the ninth selected column gets red again.
            LWSeries s = new LWSeries(() -> IntStream.range(0, n), () -> i -> d_data.getValues(i).get(0),
                    () -> i -> d_data.getValues(i).get(col), d_columns.get(sel), COLORS[k++ % COLORS.length],
                    Graph.NO_MARK, Graph.SOLID, 1);
            s.open();
            d_series.add(s);
            d_graph.addSeries(s);
        }
        d_graph.repaint();
    }

    /** Rereads the file and redraws the chosen columns. */
    private void refresh() {
        // The selection is kept by index before the list is rebuilt; JList skips indices past the
        // end of a shorter list.
        int[] sel = d_list.getSelectedIndices();
        try {
            d_data = d_data.refresh();
        } catch (IOException e) {
            guiUtil.showError(this, Intl.intl("Error Reading Results"), e.getLocalizedMessage());
            // On a read error the old data, list and plot stay as they were.
            return;
        }
        loadColumns();
        // plot is called explicitly because restoring an unchanged selection need not fire the
        // listener.
        d_list.setSelectedIndices(sel);
        plot();
    }
}
