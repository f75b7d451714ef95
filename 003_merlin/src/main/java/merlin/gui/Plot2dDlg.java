/*
 * Shows time-history CSV results as a 2D graph, with a check-box list of series beside it.
 * loadDataFile uses the file-name suffix to pick a default mode, the number of header rows and
 * which mode items are enabled. loadCsvData then reads the header rows and parses each numeric
 * column into its own array. The chosen IMode turns the raw headers and columns into LWSeries
 * through toSeries, and check-box events reach update, which opens a series and adds it to the
 * graph or removes it. Filter, direction and group-name actions change shared state (d_filter,
 * d_showDoorDirData, the header lists) and call refreshData, which rebuilds the series for
 * d_lastMode. Column 0 of the raw data is the time axis for every mode except speed vs density.
 */
package merlin.gui;

import inferno.sim.DoorUsageWriter;
import inferno.sim.MeasurementRegionWriter;
import inferno.sim.RoomUsageWriter;
import inferno.sim.WriterIntl;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.function.ToDoubleBiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.CkBoxListPanel;
import melvotra.gui.Graph;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ISeries;
import melvotra.gui.LWSeries;
import melvotra.gui.MenuBuilder;
import melvotra.gui.SelectableAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiFrame;
import melvotra.gui.guiInputDlg;
import melvotra.gui.guiProgressMonitor;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.CSVLineParser;
import melvotra.util.DoubleVR;
import melvotra.util.ImageTransferrable;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.filters.EQBiquadFilter;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/**
 * The frame registers itself as an Observer of the check-box list in the constructor, so every
 * check or uncheck in the list arrives at update below.
 */
public class Plot2dDlg extends guiFrame implements Observer {
    /**
     * LPF resamples at this multiple of the mean raw sampling rate; with raw steps averaging 1 s,
     * the resampled points are 0.5 s apart.
     */
    private static final double SAMPLE_FREQ_FACTOR = 2;
    /**
     * Passed as the Q argument to every low-pass biquad that LPF builds.
     */
    private static final double Q = .5;

    private Graph d_graph;
    private CkBoxListPanel d_list;

    /**
     * Maps the data file to a charset; an empty result makes newReader fall back to a FileReader
     * with the platform default encoding.
     */
    private final Function<File, Optional<Charset>> d_charsetMap;

    private String d_dataFile;
    /**
     * One list per header row read from the file, each as wide as the data; measurement-region
     * files have three rows, other files have one.
     */
    private List<List<String>> d_rawHeaders;
    /**
     * Same shape as d_rawHeaders, with each entry passed through translateHeader; modes use row 0
     * of this list as series names.
     */
    private List<List<String>> d_translatedHeaders;
    /**
     * One array per CSV column, each with one value per non-empty data line; index 0 holds the
     * time column.
     */
    private List<double[]>d_rawData;
    /**
     * The series currently offered in the check-box list; list row i always refers to element i.
     */
    private List<LWSeries> d_transformedData;
    private boolean d_autoRange;
    /**
     * The filter currently in use; setFilterType also pushes it into the flow-rate, specific-flow,
     * velocity and density modes.
     */
    private IFilterType d_filter;
    private int d_smoothSteps;
    /**
     * Mode last applied by setMode; refreshData rebuilds the series with it, and it stays null
     * until the first setMode call.
     */
    private IMode d_lastMode;

    /**
     * The modes are kept as fields so that filter changes can reach them; AccumulateMode is built
     * locally in createMenus instead.
     */
    private final FlowRateMode d_flowrateMode;
    private final SpecificFlowMode d_specificFlowMode;
    private final CountMode d_countMode;
    private final VelocityMode d_velocityMode;
    private final DensityMode d_densityMode;
    private final DenVsVelMode d_denVsvelMode;

    private JRadioButtonMenuItem d_rbmiUsage;
    private JRadioButtonMenuItem d_rbmiCumulative;
    private JRadioButtonMenuItem d_rbmiFlowRate;
    private JRadioButtonMenuItem d_rbmiSpFlow;
    private JRadioButtonMenuItem d_rbmiVelocityRate;
    private JRadioButtonMenuItem d_rbmiDensityRate;
    private JRadioButtonMenuItem d_rbmiDenVsvelRate;

    private BooleanAction d_unfiltered;
    private BooleanAction d_lpFilter;
    private BooleanAction d_movingAvgFilter;

    private BooleanAction d_showDoorDirDataAction;
    /**
     * Read by isColumnVisibleDirections each time a mode computes which columns to drop, so
     * toggling it only takes effect on the next rebuild.
     */
    private boolean d_showDoorDirData = false;

    private AnnotateObjPathsAction d_annotateObjPathsAction;
    private boolean d_annotateObjPaths = false;
    /**
     * Set by loadCsvData when any header contains ANNOTATION_MARK; loadDataFile uses it to enable
     * and check the group-names action.
     */
    private boolean d_containsPathsAnnotations = false;

    /**
     * When group names are hidden, only the text after the last occurrence is kept, e.g.
     * "A->B->Door1" becomes "Door1".
     */
    private static final String ANNOTATION_MARK = "->";

    /**
     * The charset function is used each time the data file is opened.
     */
    public Plot2dDlg(Function<File, Optional<Charset>> charsetMap) {
        super(Intl.intl("Time History Data"));

        d_charsetMap = charsetMap;
        d_list = new CkBoxListPanel();
        d_list.addObserver(this);
        d_graph = new Graph();
        d_graph.setLegendVisible(true);

        d_autoRange = true;
        // The default low-pass cutoff is 1/20 = 0.05, the same value LPFAction offers first.
        d_filter = new LPF(1 / 20D);
        d_smoothSteps = 5;
        d_lastMode = null;

        // The visibility tests are passed as lambdas, so each mode reads d_showDoorDirData when it
        // transforms data rather than when it is built; CountMode only hides directional columns,
        // so total, width and boundary columns stay listed there.
        d_flowrateMode = new FlowRateMode(d_filter, (header) -> { return isColumnVisible(header); });
        d_specificFlowMode = new SpecificFlowMode(d_filter, (header) -> { return isColumnVisible(header); });
        d_velocityMode = new VelocityMode(d_filter, (header) -> {return isColumnVisible(header); });
        d_densityMode = new DensityMode(d_filter, (header) -> { return isColumnVisible(header); });
        d_denVsvelMode = new DenVsVelMode(d_filter, (header) -> { return isColumnVisible(header); });
        d_countMode = new CountMode((header) -> { return isColumnVisibleDirections(header); });

        // MouseHandler registers itself on the graph in its constructor, so no reference to it has
        // to be kept here.
        new MouseHandler(d_graph);

        // Empty lists rather than null, so close, updateListBox and isDataValid work before any
        // file is loaded.
        d_rawData = Collections.EMPTY_LIST;
        d_transformedData = Collections.EMPTY_LIST;
        d_dataFile = null;
        d_rawHeaders = Collections.EMPTY_LIST;
        d_translatedHeaders = Collections.EMPTY_LIST;

        Container c = getContentPane();
        c.setLayout(new GridBagLayout());

        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        splitter.setLeftComponent(d_list);
        splitter.setRightComponent(d_graph);
        // The split pane fills the whole content pane and takes all extra space in both
        // directions.
        GridBagUtil.add(c, splitter, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1);

        // The actions must exist before createMenus runs, because the menus are built from them;
        // d_rbmiUsage only exists once createMenus returns, so it is selected afterwards.
        d_unfiltered = new NoFilterAction(Intl.intl("Show Raw Data"));
        d_lpFilter = new LPFAction(Intl.intl("Use Low-pass Filter..."));
        d_movingAvgFilter = new MovingAvgAction(Intl.intl("Use Moving-average Filter..."));
        d_showDoorDirDataAction = new ShowDirDataAction();
        d_annotateObjPathsAction = new AnnotateObjPathsAction();
        setJMenuBar(createMenus());
        d_rbmiUsage.setSelected(true);
    }

    @Override
    public boolean close() {
        boolean result = super.close();
        if (result) {
            d_rawData = Collections.EMPTY_LIST;
            // Each listed series is removed from the graph before the list is dropped, so the
            // graph holds no series from the old file.
            for (LWSeries series : d_transformedData) {
                d_graph.removeSeries(series);
            }
            d_transformedData = Collections.EMPTY_LIST;
            d_rawHeaders = Collections.EMPTY_LIST;
            d_translatedHeaders = Collections.EMPTY_LIST;
        }
        return result;
    }

    public IMode getFlowRateMode() {
        return d_flowrateMode;
    }
    public IMode getSpecificFlowMode() {
        return d_specificFlowMode;
    }
    public IMode getCountMode() {
        return d_countMode;
    }
    public IMode getVelocityMode() {
        return d_velocityMode;
    }
    public IMode getDensityMode() {
        return d_densityMode;
    }
    public IMode getDenVsVelMode() {
        return d_denVsvelMode;
    }

    /**
     * Builds the File, Edit, View and Mode menus; each mode radio item runs loadData with its own
     * mode instance.
     */
    private JMenuBar createMenus() {
        JMenu fileMenu = new JMenu(Intl.intl("File"));
        fileMenu.add(new UIHook(new OpenAction(),
            Intl.intl("Open...,O,Open File,Open a 2D results file")).getMenuItem());
        fileMenu.addSeparator();
        fileMenu.add(new CloseAction());

        JMenu editMenu = new JMenu(Intl.intl("Edit"));
        editMenu.add(new SelectAll());
        editMenu.add(new ClearSelection());
        editMenu.addSeparator();
        editMenu.add(new CopyGraphImage());

        MenuBuilder viewMenuBuilder = new MenuBuilder();
        viewMenuBuilder.add(new AutoRangeAction());
        viewMenuBuilder.add(new ShowLegendAction());
        viewMenuBuilder.addSeparator();
        viewMenuBuilder.add("<html><b>" + Intl.intl("Data Filter") + "</b></html>");
        // The three filter actions are added as a mutually exclusive set, so only one of them
        // shows as checked.
        viewMenuBuilder.addMutuallyExclusive(new SelectableAction[] {
                d_unfiltered, d_lpFilter, d_movingAvgFilter });
        viewMenuBuilder.addSeparator();
        viewMenuBuilder.add(d_showDoorDirDataAction);
        viewMenuBuilder.add(d_annotateObjPathsAction);
        JMenu viewMenu = viewMenuBuilder.buildMenu(Intl.intl("View"));

        // Cumulative counts need no filter, so this mode is created here and not stored in a
        // field.
        IMode accumulateMode = new AccumulateMode((header) -> { return isColumnVisible(header); });
        IMode flowRateMode = getFlowRateMode();
        IMode specificFlowMode = getSpecificFlowMode();
        IMode velocityMode = getVelocityMode();
        IMode densityMode = getDensityMode();
        IMode denVsvelMode = getDenVsVelMode();

        d_rbmiUsage = new JRadioButtonMenuItem(
            new ModeSelectorAction(d_countMode.getModeName(), d_countMode));
        d_rbmiCumulative = new JRadioButtonMenuItem(
            new ModeSelectorAction(accumulateMode.getModeName(), accumulateMode));
        d_rbmiFlowRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(flowRateMode.getModeName(), flowRateMode));

        d_rbmiSpFlow = new JRadioButtonMenuItem(
            new ModeSelectorAction(specificFlowMode.getModeName(), specificFlowMode));

        d_rbmiVelocityRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(velocityMode.getModeName(), velocityMode));
        d_rbmiDensityRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(densityMode.getModeName(), densityMode));
        d_rbmiDenVsvelRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(denVsvelMode.getModeName(), denVsvelMode));

        // Groups all seven mode items, so selecting one deselects the others.
        new guiButtonGroup(new AbstractButton[] {d_rbmiUsage, d_rbmiCumulative, d_rbmiFlowRate, d_rbmiSpFlow, d_rbmiVelocityRate, d_rbmiDensityRate, d_rbmiDenVsvelRate});

        JMenu modeMenu = new JMenu(Intl.intl("Mode"));
        modeMenu.add(d_rbmiUsage);
        modeMenu.add(d_rbmiCumulative);
        modeMenu.add(d_rbmiFlowRate);
        modeMenu.add(d_rbmiSpFlow);

        modeMenu.add(d_rbmiVelocityRate);
        modeMenu.add(d_rbmiDensityRate);
        modeMenu.add(d_rbmiDenVsvelRate);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(modeMenu);
        return menuBar;
    }

    /**
     * Queues the repaint on the AWT event dispatch thread instead of painting at once.
     */
    private void repaintGraph() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                d_graph.repaint();
            }
        });
    }

    /**
     * Resets the graph to an empty 0..1 view and empties the list; loadData fills the list after
     * this call. Modes without averaging disable the filter actions and check raw data; otherwise
     * the check mark is set to match d_filter.
     */
    public void setMode(IMode mode) {
        boolean averaging = mode.supportsAveraging();
        d_unfiltered.setEnabled(averaging);
        d_lpFilter.setEnabled(averaging);
        d_movingAvgFilter.setEnabled(averaging);
        if (!averaging) {
            d_unfiltered.setSelected(true);
        } else {
            updateFilterFromData();
        }

        d_graph.reset();
        d_graph.setAutoRangeX(false);
        d_graph.setAutoRangeY(false);
        d_graph.setRangeX(0, 1);
        d_graph.setRangeY(0, 1);
        // The window title joins the mode name and the data file path, e.g. "Flow Rates:
        // run1_doors.csv".
        setTitle(String.format("%s: %s", mode.getModeName(), d_dataFile));
        d_graph.setTitle(mode.getGraphTitle());
        d_graph.setXTitle(mode.getAxisTitleX());
        d_graph.setYTitle(mode.getAxisTitleY());
        d_list.setItems(new Object[] {});
        repaintGraph();
        // Recorded last, so refreshData rebuilds with the mode just shown.
        d_lastMode = mode;
    }

    public void setFilterType(IFilterType type) {
        // LPF and MovingAvg compare by their parameter and Unfiltered by class, so choosing the
        // current filter again with the same value skips the rebuild.
        if (d_filter.equals(type)) {
            return;
        }

        // Sets the dialog's filter and the filter of the four averaging mode instances together,
        // so the next transform uses it.
        Consumer<IFilterType> applyFilter = (f) -> {
            d_filter = type;
            d_flowrateMode.setFilter(type);
            d_specificFlowMode.setFilter(type);
            d_velocityMode.setFilter(type);
            d_densityMode.setFilter(type);
        };

        IFilterType oldFilter = d_filter;
        applyFilter.accept(type);
        try {
            // Rebuilds the shown series at once with the new filter.
            refreshData();
        } catch (IOException e) {
            e.printStackTrace();
            applyFilter.accept(oldFilter);
        }
    }

    /**
     * Sets the check mark to match d_filter; any filter that is neither Unfiltered nor LPF is
     * shown as the moving average. The filter actions call this when their prompt is cancelled.
     */
    private void updateFilterFromData() {
        if (d_filter instanceof Unfiltered) {
            d_unfiltered.setSelected(true);
        } else if (d_filter instanceof LPF) {
            d_lpFilter.setSelected(true);
        } else {
            d_movingAvgFilter.setSelected(true);
        }
    }

    public void setDataFile(String fn) {
        d_dataFile = fn;
    }

    public void setAxisUnitY(String str ) {
        d_graph.setYTitle(str);
    }

    public void setPlotTitle( String str) {
        d_graph.setTitle(str);
    }

    /**
     * Opens d_dataFile again on each call; loadCsvData calls it twice, once to count lines and
     * once to parse them.
     */
    private BufferedReader newReader() throws IOException {
        Optional<Charset> charset = d_charsetMap.apply(new File(d_dataFile));
        if (charset.isPresent()) {
            return new BufferedReader(new InputStreamReader(
                new FileInputStream(d_dataFile), charset.get()));
        } else {
            return new BufferedReader(new FileReader(d_dataFile));
        }
    }

    /**
     * Reads the file in two passes: the first validates the header rows and counts data lines, the
     * second parses the lines into column arrays. Nothing is stored in the fields until every row
     * has been parsed, so a failure leaves the previous raw data in place.
     */
    public void loadCsvData(TaskProgress progress, int numHeaders, IMode defaultMode) throws IOException {
        theTimer timer = new theTimer();

        progress.setMessage(Intl.intl("Determining number of time steps"));
        List<List<String>> headers = new ArrayList<>();
        boolean continaspathAnnotations = false;
        int n;
        try (BufferedReader s = newReader()) {
            for (int i=0; i < numHeaders; i++) {
                // Header rows are split with the same separators and quote character as the data
                // rows.
                headers.add(CSVLineParser.parse(s.readLine(), ", ", "\""));
            }
            // Only the first header row is tested for emptiness; the width check below then
            // catches other rows that differ from it.
            if (headers.get(0).isEmpty()) {
                throw new IOException(Intl.intl("Unable to read column headers."));
            }

            // All header rows must be as wide as the first, e.g. three rows of widths 5, 5 and 4
            // are rejected.
            boolean sameLength = headers.stream().mapToInt(l -> l.size())
                .allMatch(i -> i == headers.get(0).size());
            if (!sameLength) {
                throw new IOException(Intl.intl("The number of read in column headers should be equal."));
            }

            timer.reset();
            // Counting consumes the rest of the reader; empty lines are not counted, just as the
            // second pass skips them, so row indices match.
            long numLines = s.lines()
                .filter(line -> !line.isEmpty())
                .count();
            System.out.printf("done header (%g s): num_lines=%d, num_columns=%d%n",  timer.curr(), numLines, headers.get(0).size());
            // The break only leaves the inner loop, but the flag stays true once any header holds
            // the mark.
            for (List<String> header : headers) {
                for (String h : header) {
                    if (h.contains(ANNOTATION_MARK)) {
                        continaspathAnnotations = true;
                        break;
                    }
                }
            }
            // The count is a long while arrays are indexed by int, so a larger count is refused
            // before the cast.
            if (numLines > Integer.MAX_VALUE) { //Should practically never happen
                throw new IOException(String.format(Intl.intl("Line count exceeds maximum: %1$d > %2$d"),
                    numLines, Integer.MAX_VALUE));
            }
            n = (int)numLines;
        } catch (UncheckedIOException unchecked) {
            throw unchecked.getCause();
        } catch (IOException |CancellationException e) {
            throw e;
        } catch (Throwable t) { // Catch all other errors
            throw new IOException(t);
        }
        // Gives the progress object a chance to end the load between the counting and allocation
        // phases.
        progress.check();

        timer.reset();
        List<double[]> data = new ArrayList<>();
        // The allocation is wrapped so that an OutOfMemoryError on a very large file reaches the
        // caller as an IOException.
        try {
            for (int i = 0; i < headers.get(0).size(); ++i) {
                double[] arr = new double[n];
                Arrays.fill(arr, Double.NaN);
                data.add(new double[n]);
            }
        } catch (Throwable t) { // Catch all other errors
            throw new IOException(t);
        }
        System.out.printf("done data alloc (%g s)%n", timer.curr());
        progress.check();

        progress.setMessage(Intl.intl("Reading time steps"));
        progress.setMax(n);
        progress.setProgress(0);
        timer.reset();
        try (BufferedReader s = newReader()) {
            // The header rows were parsed in the first pass and are skipped here.
            for (int i = 0; i < numHeaders; ++i) {
                s.readLine(); //Skip headers
            }

            // The pool has one thread per processor, and at most twice that many lines are waiting
            // to be parsed; with 4 processors, the ninth line waits until the oldest of the eight
            // queued tasks finishes, which limits how many lines are held in memory.
            int procCount = Runtime.getRuntime().availableProcessors();
            ExecutorService exec = Executors.newFixedThreadPool(procCount);
            int parallelLineLimit = procCount * 2;
            Deque<Future<?>> queuedTasks = new ArrayDeque<>(parallelLineLimit);
            // A one-element array serves as a counter that the lambda can change; the row number
            // is captured before submitting, so each task writes its own row and tasks never share
            // a cell.
            int[] i = {0};
            s.lines()
                .filter(line -> (i[0] < n) && !line.isEmpty())
                .forEachOrdered(line -> {
                    final int row = i[0];
                    // Waiting on the oldest task also rethrows its parse failure; it is wrapped in
                    // a RuntimeException here, and the outer catch turns it into an IOException.
                    if (parallelLineLimit == queuedTasks.size()) {
                        try {
                            Future<?> firstTask = queuedTasks.removeFirst();
                            firstTask.get();
                        } catch (Throwable t) { // Catch all other errors
                            throw new RuntimeException(t);
                        }
                    }
                    progress.check();
                    // Progress is reported on the reading thread as row + 1, so the last line
                    // reports n.
                    progress.setProgress(row + 1);

                    Future<?> future = exec.submit(() -> {
                        // Each task parses one line and writes its value into every column at its
                        // row; a line with fewer tokens than headers fails on toks.get, and a
                        // non-numeric token fails in parseDouble.
                        List<String> toks = CSVLineParser.parse(line, ", ", "\"");
                        for (int col = 0; col < headers.get(0).size(); ++col) {
                            String tokVal = toks.get(col);
                            double[] dataCol = data.get(col);
                            double val = Double.parseDouble(tokVal);
                            dataCol[row] = val;
                        }
                    });
                    queuedTasks.add(future);
                    i[0]++;
                });

            // Waits for the tasks still queued; tasks removed earlier have already completed. get
            // rethrows any failure from them.
            for (Future<?> task : queuedTasks) {
                task.get();
            }
            // Shuts the pool down and waits for its threads to finish before the results are
            // published.
            exec.shutdown();
            exec.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

            d_rawData = data;
            d_containsPathsAnnotations = continaspathAnnotations;
            d_rawHeaders = headers;
            // Translated headers are computed row by row, so they have the same shape as the raw
            // headers.
            List<List<String>> translatedHeaders = new ArrayList<>();
            for (List<String> rawHeaders : d_rawHeaders) {
                translatedHeaders.add(translateHeaders(rawHeaders));
            }
            d_translatedHeaders = translatedHeaders;
        } catch (UncheckedIOException unchecked) {
            throw unchecked.getCause();
        } catch (IOException |CancellationException e) {
            throw e;
        } catch (Throwable t) { // Catch all other errors
            throw new IOException(t);
        }
        System.out.printf("data read (%g s)%n", timer.curr());
    }

    /**
     * Builds a map from file header strings to their localized text, taken from the door, room and
     * measurement-region writer headers. Only pairs whose two strings differ are stored, and a
     * later put for the same file string replaces an earlier one. Each header is then translated
     * through translateHeader.
     */
    private static List<String> translateHeaders(List<String> headers) {
        Map<String, String> map = new HashMap<>();
        Consumer<Collection<WriterIntl.ColHeader>> headerFuncColl = (colHeaders) -> {
            for (WriterIntl.ColHeader header : colHeaders) {
                if (header != null && !header.fileStr.equals(header.intlStr)) {
                    map.put(header.fileStr, header.intlStr);
                }
            }
        };
        // Adapts an array of suppliers (the writers' header enums) to the collection form used
        // above by calling get on each element.
        Consumer<Supplier<WriterIntl.ColHeader>[]> headerFunc = (colHeaders) -> {
            headerFuncColl.accept(
                theUtil.<Supplier<WriterIntl.ColHeader>, WriterIntl.ColHeader>map(
                    Arrays.asList(colHeaders), (ch) -> ch.get()));
        };
        headerFunc.accept(DoorUsageWriter.Header.values());
        headerFunc.accept(RoomUsageWriter.Header.values());
        Collection<MeasurementRegionWriter.Header> mrheaders =
            Arrays.asList(MeasurementRegionWriter.Header.values());
        // Measurement-region headers carry three strings each (name, description and unit), and
        // all three are added to the map.
        headerFuncColl.accept(theUtil.map(mrheaders, (ch) -> ch.name));
        headerFuncColl.accept(theUtil.map(mrheaders, (ch) -> ch.desc));
        headerFuncColl.accept(theUtil.map(mrheaders, (ch) -> ch.unit));

        List<String> translated = new ArrayList<>(headers.size());
        for (String header : headers) {
            translated.add(translateHeader(map, header));
        }
        return translated;
    }

    /**
     * An exact match wins first. Otherwise any map key that ends the header has that suffix
     * replaced, e.g. with a key "X" mapped to "Y", "Room 1 X" becomes "Room 1 Y". When several
     * keys match, HashMap iteration order decides which one is used. A header that matches nothing
     * is returned unchanged.
     */
    private static String translateHeader(Map<String, String> map, String header) {
        String theader = map.get(header);
        if (theader != null) {
            return theader;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String fileStr = entry.getKey();
            int ix = header.lastIndexOf(fileStr);
            // Requiring the last occurrence to sit at length minus key length amounts to an
            // ends-with test.
            if (ix != -1 && ix == header.length() - fileStr.length()) {
                return header.substring(0, ix) + entry.getValue();
            }
        }
        return header;
    }

    /**
     * X runs from 0 to 5% past the first series' largest x, e.g. a maximum of 200 gives 210. Y
     * runs from 0 to the largest y over the series (only checked ones when the flag is set),
     * truncated to int and raised by one, e.g. 3.2 gives 4 and 4.0 gives 5.
     */
    public void updateAutoRange(boolean useOnlySelectedData) {
        if (d_transformedData == null || d_transformedData.isEmpty()) {
            return;
        }
        LWSeries series0 = d_transformedData.get(0);

        // If the bounds of the first series cannot be computed, both ranges stay as they were.
        try {
            series0.makeBoundsValid();
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }

        double xmax = series0.getMaxX();
        d_graph.setRangeX(0, xmax * 1.05);

        double ymax = 0;
        int i = 0;
        for (LWSeries s : d_transformedData) {
            // i++ sits in the left operand, so it runs for every series, even when unchecked
            // series are skipped, and list rows stay aligned with d_transformedData.
            if (!d_list.isSelected(i++) && useOnlySelectedData) {
                continue;
            }
            try {
                s.makeBoundsValid();
            } catch (Throwable t) {
                // A failure on a later series returns with the new X range already applied but Y
                // unchanged.
                return;
            }

            ymax = Math.max(ymax, s.getMaxY());
        }
        ymax = (int)(ymax + 1);
        d_graph.setRangeY(0, ymax);
    }

    /**
     * Names are listed in series order, which keeps list row i tied to d_transformedData element
     * i.
     */
    public void updateListBox() {
        String[] names = new String[d_transformedData.size()];
        for (int i = 0; i < d_transformedData.size(); ++i) {
            names[i] = d_transformedData.get(i).getName();
        }
        d_list.setItems(names);
    }

    /**
     * Rows outside the series list are ignored, e.g. selecting row 0 when a mode produced no
     * series.
     */
    public void selectItem(int row) {
        if (0 <= row && row < d_transformedData.size()) {
            d_list.setSelected(row, true);
        }
    }

    /**
     * Colours cycle per series; after all eight are used, the style index below advances by one.
     */
    private static final Color[] SERIES_COLORS = {
        new Color(0, 176, 80),    //Green
        new Color(112, 48, 160),  //Purple
        new Color(192, 0, 0),     //Red
        new Color(255, 192, 0),   //Gold
        new Color(1, 176, 240),   //Light blue
        new Color(146, 208, 80),  //Green
        new Color(0, 112, 192),   //More Light blue
        new Color(0, 32, 96),     //Darker Light blue
    };

    private static final int[] SERIES_LINESTYLES = {
        0, 1, 2, 3, 4
    };

    private static final int[] SERIES_MARKSTYLES = {
        6, 7, 8, 9, 10, 11, 12, 13
    };

    /**
     * Builds one series per column m from 1 to displayHeaders.size() - 1 whose bit is clear in
     * skipData; column 0 is always left out. x values come from xvals.get(m) and y values from
     * dataMap applied to yvals.get(m). The y supplier calls dataMap afresh each time the series
     * asks for data, so mode transforms such as filtering run lazily.
     */
    public static List<LWSeries> toSeries(List<double[]>xvals, List<String> displayHeaders,
        List<double[]>yvals, BitSet skipData, Function<double[], IntToDoubleFunction> dataMap,
        boolean sortXVals, ToDoubleBiFunction<Double, double[]> resolveDuplicates, boolean isLineStyle) {

        ArrayList<LWSeries> seriesList =
            new ArrayList<>(yvals.size() - skipData.cardinality() - 1);

        for (int m = 1; m < displayHeaders.size(); m++) {
            if (skipData.get(m)) {
                continue;
            }
            double[] x = xvals.get(m);
            IntToDoubleFunction xData = toIntFunction(x);
            Supplier<IntToDoubleFunction> xDataSrc = () -> {
                return xData;
            };
            double[] y = yvals.get(m);
            Supplier<IntToDoubleFunction> yDataSrc = () -> {
                 return dataMap.apply(y);
            };

            // The index stream sets the plotting order: plain 0..length-1, or sorted by x value
            // when sortXVals is set.
            Supplier<IntStream> xIxesSrc;
            if (!sortXVals) {
                xIxesSrc = () -> {
                    return IntStream.range(0, x.length);
                };
            } else {
                // The indices are sorted by their x value, e.g. x = {3, 1, 2} gives the order {1,
                // 2, 0}.
                int[] ixes = theUtil.sequentialList(0, x.length);
                theUtil.sort(ixes, (i1, i2) -> {
                    return Double.compare(x[i1], x[i2]);
                });
                xIxesSrc = () -> {
                    return IntStream.of(ixes);
                };
            }

            // Walks the index order and collapses each run of equal x to its first index, whose y
            // becomes resolveDuplicates(x, all y values of the run). Runs are only found when
            // equal x values are adjacent, which the sorted order ensures. With x in order 1, 2,
            // 2, 2, 3, list positions 2 and 3 are dropped and position 1 gets the value resolved
            // from three y values.
            if (resolveDuplicates != null) {
                IntToDoubleFunction xs = xDataSrc.get();
                IntToDoubleFunction ys = yDataSrc.get();
                IntStream sixes = xIxesSrc.get();
                List<Integer> ixes = sixes.boxed().collect(Collectors.toList());

                if (!ixes.isEmpty()) {
                    BitSet delIxes = new BitSet();
                    Map<Integer, Double> resolvedVals = new HashMap<>();
                    List<Double> duplicateYs = new ArrayList<>();
                    for (int n = 0; n < ixes.size(); ++n) {
                        int curr = ixes.get(n);
                        double xcurr = xs.applyAsDouble(curr);
                        for (int o = n + 1; o < ixes.size(); ++o) {
                            int next = ixes.get(o);
                            double xnext = xs.applyAsDouble(next);

                            if (xcurr != xnext) {
                                break;
                            }
                            // delIxes holds positions in the ixes list, not data indices; the
                            // filtering loop below tests it by position too.
                            delIxes.set(o);
                            if (duplicateYs.isEmpty()) {
                                duplicateYs.add(ys.applyAsDouble(curr));
                            }
                            duplicateYs.add(ys.applyAsDouble(next));
                            // Jumping n to the end of the run means the outer loop's ++n resumes
                            // at the first differing x.
                            n = o;
                        }

                        if (!duplicateYs.isEmpty()) {
                            double ry = resolveDuplicates.applyAsDouble(xs.applyAsDouble(curr),
                                theUtil.toDoubleArray(duplicateYs));

                            // Resolved values are keyed by data index, which is what ryFunc
                            // receives when the series asks for a point.
                            resolvedVals.put(curr, ry);
                            duplicateYs.clear();
                        }
                    }

                    int nIxesRemoved = delIxes.cardinality();
                    if (nIxesRemoved > 0) {
                        int[] newIxes = new int[ixes.size() - nIxesRemoved];
                        int ixCounter = 0;
                        for (int n = 0; n < ixes.size(); ++n) {
                            if (!delIxes.get(n)) {
                                newIxes[ixCounter++] = ixes.get(n);
                            }
                        }

                        xIxesSrc = () -> {
                            return IntStream.of(newIxes);
                        };

                        // The wrapped y function returns the resolved value for the kept index of
                        // each run and the plain mapped value for every other index.
                        IntToDoubleFunction yFunc = yDataSrc.get();
                        IntToDoubleFunction ryFunc = (ix) -> {
                            Double rval = resolvedVals.get(ix);
                            if (rval != null) {
                                return rval;
                            }
                            return yFunc.applyAsDouble(ix);
                        };

                        yDataSrc =  () -> {
                            return ryFunc;
                        };
                    }
                }
            }

            // col counts the series built so far and drives style cycling, e.g. col 10 gives
            // colour 10 % 8 = 2, line style (10 / 8) % 5 = 1 and mark style (10 / 8) % 8 = 1.
            int col = seriesList.size();

            String header = displayHeaders.get(m);

            int ixColor = col % SERIES_COLORS.length;
            int ixStyleLine = (col / SERIES_COLORS.length) % SERIES_LINESTYLES.length;
             //Typically less marks => do a cycle through the colors.
            int ixStyleMark = (col / SERIES_COLORS.length) % SERIES_MARKSTYLES.length;

            // Line-style series use the cycled line style with a fixed mark; the others use the
            // cycled mark with a fixed line style.
            LWSeries s = new LWSeries(
                xIxesSrc,
                xDataSrc,
                yDataSrc,
                header,
                SERIES_COLORS[ixColor],
                isLineStyle ? 14 : SERIES_MARKSTYLES[ixStyleMark],
                isLineStyle ? SERIES_LINESTYLES[ixStyleLine] : 5,
                2);

            seriesList.add(s);
        }
        return seriesList;
    }

    /**
     * The series is opened before it is added; if opening fails, an error is shown, the series is
     * closed and the graph is left unchanged.
     */
    public void showSeries(int row) {
        LWSeries s = d_transformedData.get(row);
        try {
            s.open();
        } catch (Throwable t) {
            guiUtil.showError(this, Intl.intl("Error"),
                Intl.intl("Could not show results"), t);
            s.close();
            return;
        }
        d_graph.addSeries(s);
        if (d_autoRange) {
            // Auto range only looks at checked series, so the view fits what is on screen.
            updateAutoRange(true);
        }

        repaintGraph();
    }

    /**
     * Removes the series from the graph at once and fits the axes to the series still checked.
     */
    public void hideSeries(int row) {
        LWSeries s = d_transformedData.get(row);
        d_graph.removeSeries(s);
        // Closing is deferred to the event queue, after the graph has dropped the series. It is
        // skipped if the series has been shown again by then.
        EventQueue.invokeLater(() -> {
            int ix = d_transformedData.indexOf(s);
            if (ix < 0 || !d_list.isSelected(ix)) {
                s.close();
            }
        });

        if (d_autoRange) {
            updateAutoRange(true);
        }

        repaintGraph();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof CkBoxListPanel.EvtMessage) {
            CkBoxListPanel.EvtMessage msg = (CkBoxListPanel.EvtMessage)arg;
            // A message of type 0 shows the row's series and type 1 hides it; other message types
            // and other arguments are ignored.
            if (msg.type == 0) {
                showSeries(msg.row);
            } else if (msg.type == 1) {
                hideSeries(msg.row);
            }
        }
    }

    /**
     * Shows a coordinate label for the point picked near the mouse, coloured like its series; at
     * most one label exists, since the previous one is removed before each pick.
     */
    private static class MouseHandler extends MouseAdapter {
        private Graph d_graph;
        private Graph.Annotation d_annotation;
        private NumberFormat d_format;
        private final char d_separator;

        public MouseHandler(Graph g) {
            g.addMouseListener(this);
            g.addMouseMotionListener(this);
            d_graph = g;
            d_annotation = null;
            // At most two decimals with trailing zeros dropped, e.g. 3.14159 prints "3.14" and 2.0
            // prints "2".
            d_format = new DecimalFormat("######0.##");

            DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            char localeSep = symbols.getDecimalSeparator();
            // If the locale uses a decimal comma, the x/y separator becomes ';', e.g. "(1,5;2)";
            // otherwise it is ',' as in "(1.5,2)".
            d_separator = (localeSep != ',') ? ',' : ';';
        }

        @Override
        public void mouseExited(MouseEvent evt) {
            if (d_annotation != null) {
                // The graph is only repainted when an annotation was actually removed.
                if (d_graph.removeAnnotation(d_annotation)) {
                    d_graph.repaint();
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent evt) {
            boolean needRepaint = false;
            if (d_annotation != null) {
                needRepaint |= d_graph.removeAnnotation(d_annotation);
            }

            Graph.PickPointVal pickVal = new Graph.PickPointVal();
            // Passes 50 as the pick tolerance around the cursor; pickVal receives the series and
            // point index found.
            boolean onPoint = d_graph.pickPoint(evt.getX(), evt.getY(), 50, pickVal);
            if (onPoint) {
                ISeries s = pickVal.series;
                double x = s.getX().applyAsDouble(pickVal.i);
                double y = s.getY().applyAsDouble(pickVal.i);
                d_annotation = new Graph.Annotation(
                    "(" + d_format.format(x) + d_separator + d_format.format(y) + ")",
                    new Point2D.Double(x, y), s.getColor());
                needRepaint |= d_graph.addAnnotation(d_annotation);
            }

            if (needRepaint) {
                d_graph.repaint();
            }
        }
    }


    /**
     * The suffix "_doors.csv" selects flow rates with one header row, "_measurement-regions.csv"
     * selects velocity with three header rows, and any other file selects occupant counts with one
     * header row; the enabled mode items follow the same choice. A null file only applies
     * modeIfFail. On any failure, modeIfFail is applied and the error is rethrown as an
     * IOException or CancellationException.
     */
    public void loadDataFile(File f, IMode modeIfFail, Optional<TaskProgress> progress) throws IOException {
        // Without a caller-supplied progress object, a fresh one is used.
        TaskProgress prog = progress.orElse(new TaskProgress());
        int numHeaders = 1;
        try {
            if (f == null) {
                setMode(modeIfFail);
                return;
            }

            setDataFile(f.getPath());

            IMode defaultMode;
            if (f.getPath().endsWith("_doors.csv")) {
                defaultMode = getFlowRateMode();

                d_rbmiCumulative.setEnabled(true);
                d_rbmiUsage.setEnabled(true);
                d_rbmiFlowRate.setEnabled(true);
                d_rbmiFlowRate.setSelected(true);
                d_rbmiSpFlow.setEnabled(true);
                d_showDoorDirDataAction.setEnabled(true);

                d_rbmiVelocityRate.setEnabled(false);
                d_rbmiDensityRate.setEnabled(false);
                d_rbmiDenVsvelRate.setEnabled(false);

            } else if (f.getPath().endsWith("_measurement-regions.csv")) {
                defaultMode = getVelocityMode();
                // Measurement-region modes read the quantity of each column from header row 1, so
                // these files need the extra rows.
                numHeaders = 3;

                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);

                d_rbmiVelocityRate.setEnabled(true);
                d_rbmiVelocityRate.setSelected(true);
                d_rbmiDensityRate.setEnabled(true);
                d_rbmiDenVsvelRate.setEnabled(true);

                d_rbmiSpFlow.setEnabled(false);
                d_rbmiUsage.setEnabled(false);

                d_showDoorDirDataAction.setEnabled(false);
            } else {
                defaultMode = getCountMode();
                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);
                d_rbmiSpFlow.setEnabled(false);
                d_rbmiUsage.setEnabled(true);
                d_rbmiUsage.setSelected(true);
                d_showDoorDirDataAction.setEnabled(false);

                d_rbmiVelocityRate.setEnabled(false);
                d_rbmiDensityRate.setEnabled(false);
                d_rbmiDenVsvelRate.setEnabled(false);
            }

            loadCsvData(prog, numHeaders, defaultMode);
            // reset takes its snapshot of the headers just loaded, so it must run after
            // loadCsvData and before the user can toggle group names.
            d_annotateObjPathsAction.reset();
            d_annotateObjPathsAction.setEnabled(d_containsPathsAnnotations);
            d_annotateObjPathsAction.setSelected(d_containsPathsAnnotations);
            loadData(defaultMode);
        } catch (IOException|CancellationException e) {
            setMode(modeIfFail);
            throw e;
        } catch (Throwable t) { // Catch all other errors
            setMode(modeIfFail);
            throw new IOException(t);
        }
    }

    /**
     * The series are computed before setMode, so an exception leaves the current mode and graph as
     * they were. The axes are then fitted to all series, not just checked ones, and row 0 is
     * checked.
     */
    private void loadData(IMode mode) throws IOException {
        List<LWSeries> xformed = Collections.emptyList();

        try {
            xformed = getTransformedData(mode);
        } catch (IOException t) {
            throw new IOException(t);
        }

        setMode(mode);
        if (!isDataValid()) {
            return;
        }

        d_transformedData = xformed;
        updateAutoRange(false);
        updateListBox();
        selectItem(0);
        d_graph.repaint();
    }

    /**
     * Rebuilds the series for d_lastMode with the current filter, visibility flags and headers.
     * When the count is unchanged, the existing series objects take the new data sources and
     * names, so graph entries and list check marks stay attached; otherwise loadNewData maps old
     * to new by name.
     */
    private void refreshData() throws IOException {
        if (!isDataValid()) {
            return;
        }

        List<LWSeries> newData = getTransformedData(d_lastMode);
        if (newData.size() == d_transformedData.size()) {
            for (int i = 0; i < d_transformedData.size(); ++i) {
                LWSeries oldSeries = d_transformedData.get(i);
                LWSeries newSeries = newData.get(i);
                oldSeries.setData(newSeries.getIndexesSrc(), newSeries.getXSrc(), newSeries.getYSrc());
                oldSeries.setName(newSeries.getName());
            }
        } else {
            loadNewData(newData);
        }

        // After a refresh only checked series decide the ranges.
        updateAutoRange(true);
        repaintGraph();
    }

    /**
     * Hides every current row, then matches old series to new ones by name, scanning forward from
     * just after the last match so the order is kept. With old [A, B, C] and new [A, C, D], A maps
     * to 0, B finds no match and C maps to 1. Each matched old object takes its new data and
     * replaces its counterpart in newData, and rows that were checked and matched are checked and
     * shown again at their new indices.
     */
    private void loadNewData(List<LWSeries> newData) {
        Map<LWSeries, LWSeries> oldToNew = new LinkedHashMap<>();
        Map<LWSeries, Integer> oldToNewID = new LinkedHashMap<>();
        ArrayList<Integer> selected = new ArrayList<>();
        int runningIndex = 0;
        for (int i = 0; i < d_transformedData.size(); i++) {
            // The close that hideSeries queues runs after this method, against the new list:
            // series not carried over are not found and get closed, while carried-over ones stay
            // open only if their new row is checked.
            hideSeries(i);
            LWSeries oldSeries = d_transformedData.get(i);
            String dataName = oldSeries.getName();
            for (int j = runningIndex; j < newData.size(); j++) {
                if (newData.get(j).getName().equals(dataName)) {
                    oldToNew.put(oldSeries, newData.get(j));
                    oldToNewID.put(oldSeries, j);
                    runningIndex = j + 1;
                    break;
                }
            }
            if (d_list.isSelected(i) && oldToNewID.containsKey(oldSeries)) {
                selected.add(oldToNewID.get(d_transformedData.get(i)));
            }
        }

        for (LWSeries old : oldToNew.keySet()) {
            LWSeries newSeries = oldToNew.get(old);
            int index = oldToNewID.get(old);
            old.setData(newSeries.getIndexesSrc(), newSeries.getXSrc(), newSeries.getYSrc());
            if (!old.isOpen()) {
                old.open();
            }
            // The old object takes the place of its counterpart at the same index, so it keeps its
            // identity in the new list.
            newData.remove(index);
            newData.add(index, old);
            index++;
        }
        d_transformedData = newData;
        updateListBox();
        for (int i : selected) {
            selectItem(i);
            showSeries(i);
        }
    }

    /**
     * Only null is treated as invalid; the empty lists set before loading pass this check.
     */
    private boolean isDataValid() {
        return d_rawHeaders != null && d_rawData != null;
    }

    /**
     * Any Throwable from the mode, such as an index error on malformed columns, reaches the caller
     * as an IOException.
     */
    private List<LWSeries> getTransformedData(IMode mode) throws IOException {
        if (!isDataValid()) {
            return Collections.emptyList();
        }
        try {
            return mode.getTransformedData(d_rawHeaders, d_translatedHeaders, d_rawData);
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    public class OpenAction extends AMerlinOp {
        @Override
        public void run(final MerlinApp app, MerlinData md) {
            // The file chooser starts from the current data file when there is one; a cancelled
            // chooser leaves everything unchanged.
            File f = guiUtil.getOpenFile(Plot2dDlg.this, app.getData(), Optional.ofNullable(d_dataFile), MerlinPrefs.OPEN_DIR_PREF, "csv", "Comma Separated Values");
            if (f == null) {
                return;
            }

            Plot2dDlg.this.open(app, md, f);
        }
    }

    /**
     * Error dialogs and the progress monitor are parented to this frame when it is showing,
     * otherwise to the application's active frame. Returns true once the file is loaded and false
     * after an error or a cancel; a cancel shows no message.
     */
    public boolean open(final MerlinApp app, MerlinData md, File f) {
        Plot2dDlg dlg = Plot2dDlg.this;
        Window msgWindow = dlg.isShowing() ? dlg : app.getActiveFrame();

        TaskProgress progress = new TaskProgress();
        guiProgressMonitor monitor = new guiProgressMonitor(msgWindow, Intl.intl("Loading Results"), true, progress);
        monitor.begin();
        try {
            dlg.loadDataFile(f, Plot2dDlg.this.getCountMode(), Optional.of(progress));
            return true;
        } catch (IOException e) {
            monitor.end();
            guiUtil.showError(msgWindow, Intl.intl("File Error"), Intl.intl("Unable to load file"), e);
        } catch (CancellationException e) {
        } finally {
            monitor.end();
        }
        return false;
    }

    /**
     * Ctrl+Q hides the frame and then runs close, which releases the loaded data.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(Intl.intl("Close"));
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            Plot2dDlg.this.setVisible(false);
            Plot2dDlg.this.close();
        }
    }

    private class AutoRangeAction extends BooleanAction {
        public AutoRangeAction() {
            super(Intl.intl("Auto Range"), true);
        }

        /**
         * Turning auto range on fits the axes to the checked series at once; turning it off keeps
         * the current ranges.
         */
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            super.actionPerformed(evt);
            d_autoRange = isSelected();
            if (d_autoRange) {
                updateAutoRange(true);
                d_graph.repaint();
            }
        }
    }

    /**
     * Ctrl+A checks every row of the list.
     */
    private class SelectAll extends AbstractAction {
        public SelectAll() {
            super(Intl.intl("Select All"));
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            d_list.setSelectedAll(false);
            d_list.setSelectedAll(true);
            d_list.repaint();
        }
    }

    /**
     * Ctrl+Shift+A unchecks every row of the list.
     */
    private class ClearSelection extends AbstractAction {
        public ClearSelection() {
            super(Intl.intl("Clear Selection"));
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            d_list.setSelectedAll(false);
            d_list.repaint();
        }
    }

    /**
     * Paints the graph at twice its size into an ARGB image, so a 600x400 graph becomes 1200x800,
     * and puts it on the system clipboard.
     */
    private class CopyGraphImage extends AbstractAction {
        public CopyGraphImage() {
            super(Intl.intl("Copy Graph Image"));
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            Clipboard sysClip = Plot2dDlg.this.getToolkit().getSystemClipboard();

            int scale = 2;
            BufferedImage img = new BufferedImage(
                d_graph.getWidth() * scale,
                d_graph.getHeight() * scale,
                BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = (Graphics2D)img.getGraphics();
            // Scaling the graphics keeps the graph's own layout while doubling the pixel
            // resolution.
            g.scale(scale, scale);
            d_graph.paint(g);

            try {
                sysClip.setContents(new ImageTransferrable(img), null);
            } catch (IllegalStateException e) { //Could not access the clipboard
                guiUtil.showError(Application.getApp(), Intl.intl("Clipboard Unavailable"),
                    Intl.intl("The clipboard is unavailable."), e);
            }
        }
    }

    private class ShowLegendAction extends BooleanAction {
        public ShowLegendAction() {
            // The initial check state is taken from d_autoRange, which the constructor has already
            // set to true.
            super(Intl.intl("Show Legend"), d_autoRange);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            super.actionPerformed(evt);
            d_graph.setLegendVisible(isSelected());
            d_graph.repaint();
        }
    }

    private class NoFilterAction extends BooleanAction {
        public NoFilterAction(String name) {
            super(name, false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            // Rates are shown without smoothing.
            setFilterType(new Unfiltered());
        }
    }

    private class LPFAction extends BooleanAction {
    /**
     * The last accepted cutoff, offered again as the default next time; it starts at 1/20 = 0.05.
     */
    private double d_f0;

        public LPFAction(String name) {
            super(name, false);
            d_f0 = 1 / 20D;
            String tt = Intl.intl("Filters the flowrate using a biquad low-pass filter.");
            tt = "<html>" + tt + "</html>";
            putValue(Action.SHORT_DESCRIPTION, tt);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            String title = Intl.intl("Enter Cutoff Frequency");
            String msg = "<html>" + Intl.intl("Enter the cutoff frequency<br>(lower values produce smoother graphs):")
                + "</html>";
            // Only values above zero are accepted; a cancelled prompt returns null.
            Double f0 = guiInputDlg.getDouble(Plot2dDlg.this, title, msg,
                    DoubleVR.above(0, false), d_f0);

            if (f0 == null) {
                // On cancel, the check mark is set back to the filter still in use once the
                // current event has finished.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterFromData();
                    }
                });
                return;
            }

            d_f0 = f0;
            setFilterType(new LPF(f0));
        }
    }

    private class MovingAvgAction extends BooleanAction {
        /**
         * The last accepted averaging period, 10 s at first, is offered again as the default next
         * time.
         */
        private UnitDouble d_avgPeriod;

        public MovingAvgAction(String name) {
            super(name, false);
            d_avgPeriod = new UnitDouble(10, SI.SECOND);
            String tt = Intl.intl("Filters the flowrate using a sliding time average.");
            tt = "<html>" + tt + "</html>";
            putValue(Action.SHORT_DESCRIPTION, tt);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            String title = Intl.intl("Enter Averaging Period");
            String msg = Intl.intl("Enter the averaging period:");
            UnitDouble period = guiInputDlg.getUnitDouble(Plot2dDlg.this, title, msg,
                UnitDoubleVR.above(0, SI.SECOND, false), d_avgPeriod);

            if (period == null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterFromData();
                    }
                });
                return;
            }

            d_avgPeriod = period;
            // The period is converted to seconds, the unit of the time column the filter reads.
            setFilterType(new MovingAvg(period.getValue(SI.SECOND)));
        }
    }

    /**
     * Switches the graph to its mode through loadData; on failure the error is logged and shown,
     * and the graph keeps its current mode because loadData computes before applying.
     */
    private class ModeSelectorAction extends AbstractAction {
        private IMode d_mode;

        public ModeSelectorAction(String actionName, IMode mode) {
            super(actionName);
            d_mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                loadData(d_mode);
            } catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(Plot2dDlg.this,
                    Intl.intl("Could not change mode"),
                    Intl.intl("Mode Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The returned function reads the array itself on each call.
     */
    private static IntToDoubleFunction toIntFunction(double[] arr) {
        return (i) -> arr[i];
    }

    /**
     * Plots each visible column as stored, against time column 0, without any filter.
     */
    public static class CountMode implements IMode {
        private final Function<String, Boolean> d_isColumnVisible;
        public CountMode(Function<String, Boolean> isColumnVisible) {
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Number of Occupants in Selected Rooms");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Occupant Counts");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Number of Occupants");
        }

        @Override
        public String getAxisTitleX() {
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
            List<List<String>> displayHeaders, List<double[]> rawData) {

            // Visibility is decided on raw header row 0, matching file header strings.
            BitSet removals = new BitSet();
            for (int i = 0; i < rawHeaders.get(0).size(); i++) {
                String header = rawHeaders.get(0).get(i);
                if (!d_isColumnVisible.apply(header)) {
                    removals.set(i);
                }
            }

            // Each column position gets the same time array; position 0 is filled too, though
            // toSeries skips it.
            ArrayList<double[]> ts = new ArrayList<>();
            for (int i = 0; i < displayHeaders.get(0).size(); i++) {
                ts.add(rawData.get(0));
            }
            return Plot2dDlg.toSeries(ts, displayHeaders.get(0), rawData,
                removals, (datacol) -> { return toIntFunction(datacol); }, false, null, true);
        }

        @Override
        public boolean supportsAveraging() {
            return false;
        }
    }

    /**
     * Divides each flow-rate series by its door's effective width, the door width minus its total
     * boundary, both read from the first data row. For example, width 1.2 and boundary 0.3 give
     * 0.9, so 1.8 pers/s becomes 2 pers/s-m.
     */
    public class SpecificFlowMode extends FlowRateMode {
        private SpecificFlowMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            super(filter, isColumnVisible);
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Specific Flow for Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Specific Flow");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Specific Flow (pers/s-m)");
        }

        @Override
        public String getAxisTitleX() {
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
            List<List<String>> displayHeaders, List<double[]> rawData) {
            // If the header count and column count differ, no series are produced.
            if (rawHeaders.get(0).size() != rawData.size()) {
                return Collections.emptyList();
            }

            List<LWSeries> flowRates = super.getTransformedData(rawHeaders, displayHeaders, rawData);
            if (flowRates.isEmpty()) {
                return flowRates;
            }

            List<Double> widths = new ArrayList<>();
            List<Double> totalBoundaries = new ArrayList<>();
            for (int i = 0; i < rawHeaders.get(0).size(); i++) {
                double[] rowData = rawData.get(i);
                String colTitle = rawHeaders.get(0).get(i);
                if (colTitle.endsWith(DoorUsageWriter.Header.WIDTH.val.fileStr)) {
                    double width = rowData.length == 0 ? 0 : rowData[0];
                    widths.add(width);
                }
                if (colTitle.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.val.fileStr)) {
                    double width = rowData.length == 0 ? 0 : rowData[0];
                    totalBoundaries.add(width);
                }
            }

            // The assert only runs with assertions enabled; the explicit check returns no series
            // in either case.
            assert (widths.size() == totalBoundaries.size());
            if (widths.size() != totalBoundaries.size()) {
                return Collections.emptyList();
            }

            int effWidthIndex = -1;
            // Each non-directional series moves to the next door's width, and directional series
            // (names ending in the localized YP, YN, XP or XN text) reuse the current door's
            // width. The order [D1, D1 YP, D1 YN, D2] gives width indices 0, 0, 0, 1.
            for (int i = 0; i < flowRates.size(); i++) {
                LWSeries flowRateSeries = flowRates.get(i);
                String sname = flowRateSeries.getName();
                //This depends on the order of the directional data.
                if (!(sname.endsWith(DoorUsageWriter.Header.YP.val.intlStr) ||
                    sname.endsWith(DoorUsageWriter.Header.YN.val.intlStr) ||
                    sname.endsWith(DoorUsageWriter.Header.XP.val.intlStr) ||
                    sname.endsWith(DoorUsageWriter.Header.XN.val.intlStr))) {
                    effWidthIndex++;
                }
                double width = widths.get(effWidthIndex);
                double boundary = totalBoundaries.get(effWidthIndex);
                double effWidth = width - boundary;
                double iEffWidth = 1 / effWidth;

                Supplier<IntToDoubleFunction> ySrc = flowRateSeries.getYSrc();
                // The old y source is wrapped, not evaluated, so the filter still runs lazily when
                // the series asks for its data.
                Supplier<IntToDoubleFunction> newYSrc = () -> {
                    IntToDoubleFunction baseFunc = ySrc.get();
                    return (ix) -> baseFunc.applyAsDouble(ix) * iEffWidth;
                };
                flowRateSeries.setData(flowRateSeries.getIndexesSrc(),
                        flowRateSeries.getXSrc(),
                        newYSrc);
            }

            return flowRates;
        }
    }

    /**
     * Hides the door and room total columns and the door Q, width and boundary columns by file
     * suffix, and also applies the directional test.
     */
    private boolean isColumnVisible(String header) {
        return (!header.endsWith(DoorUsageWriter.Header.EXITED_TOTAL.val.fileStr) &&
            !header.endsWith(DoorUsageWriter.Header.REMAINING_TOTAL.val.fileStr) &&
            !header.endsWith(DoorUsageWriter.Header.Q.val.fileStr)&&
            !header.endsWith(DoorUsageWriter.Header.WIDTH.val.fileStr) &&
            !header.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.val.fileStr) &&
            !header.endsWith(RoomUsageWriter.Header.EXITED_TOTAL.val.fileStr) &&
            !header.endsWith(RoomUsageWriter.Header.REMAINING_TOTAL.val.fileStr) &&
            isColumnVisibleDirections(header));
        }

    /**
     * Directional columns are matched on their file suffix. They are shown only while
     * "Include Directional Data" is on.
     */
    private boolean isColumnVisibleDirections(String header) {
        // Each clause passes when the flag is on, so with directional data enabled every header
        // passes this test.
        return (d_showDoorDirData ||
            !(header.endsWith(DoorUsageWriter.Header.YP.val.fileStr))) &&
            (d_showDoorDirData ||
            !(header.endsWith(DoorUsageWriter.Header.YN.val.fileStr))) &&
            (d_showDoorDirData ||
            !(header.endsWith(DoorUsageWriter.Header.XP.val.fileStr))) &&
            (d_showDoorDirData ||
            !(header.endsWith(DoorUsageWriter.Header.XN.val.fileStr)));
        }

    /**
     * Plots door flow rates. The time axis and the mapping from each raw column to y values come
     * from d_filter, e.g. LPF gives resampled times with filtered rates, and Unfiltered gives raw
     * times with each count divided by its time step.
     */
    public static class FlowRateMode implements IMode {
        private IFilterType d_filter;
        private Function<String, Boolean> d_isColumnVisible;

        private FlowRateMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter) {
            d_filter = filter;
        }

        public IFilterType getFilter() {
            return d_filter;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Flow Rates for Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Flow Rates");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Flow Rate (pers/s)");
        }

        @Override
        public String getAxisTitleX() {
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
            List<List<String>> displayHeaders, List<double[]> rawData) {
            // At least two columns are needed (time and one data column), with one data array per
            // header.
            if (rawHeaders.get(0).size() < 2 ||
                rawData.size() != rawHeaders.get(0).size()) {
                return Collections.emptyList();
            }

            BitSet removals = new BitSet();
            for (int i = 0; i < rawHeaders.get(0).size(); i++) {
                String header = rawHeaders.get(0).get(i);
                if (!d_isColumnVisible.apply(header)) {
                    removals.set(i);
                }
            }

            int numRemovals = removals.cardinality();
            // If all columns but one are hidden, nothing is left to plot, e.g. 5 columns with 4
            // hidden.
            if (numRemovals >= rawHeaders.get(0).size() - 1) {
                return Collections.EMPTY_LIST;
            }

            double[] rawTs = rawData.get(0);
            // The filter is set up once from the time column; its mapping function is then applied
            // to each data column.
            Pair<double[], Function<double[], IntToDoubleFunction>> series = d_filter.getSeries(rawTs);

            ArrayList<double[]> ts = new ArrayList<>();
            for (int i = 0; i < displayHeaders.get(0).size(); i++) {
                ts.add(series.v1);
            }
            return Plot2dDlg.toSeries(ts, displayHeaders.get(0), rawData, removals,
                series.v2, false, null, true);
        }

        @Override
        public boolean supportsAveraging() {
            return true;
        }
    }

    /**
     * Plots the running total of each visible column over time, without a filter.
     */
    public static class AccumulateMode implements IMode {
        private final Function<String, Boolean> d_isColumnVisible;

        public AccumulateMode(Function<String, Boolean> isColumnVisible) {
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Total Number of Occupants to Use Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Cumulative Occupant Counts");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Cumulative Number of Occupants");
        }

        @Override
        public String getAxisTitleX() {
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
            List<List<String>> displayHeaders, List<double[]> rawData) {

            BitSet removals = new BitSet();
            for (int i = 0; i < rawHeaders.get(0).size(); i++) {
                String header = rawHeaders.get(0).get(i);
                if (!d_isColumnVisible.apply(header)) {
                    removals.set(i);
                }
            }

            ArrayList<double[]> ts = new ArrayList<>();
            for (int i = 0; i < displayHeaders.get(0).size(); i++) {
                ts.add(rawData.get(0));
            }

            // Works on a copy, so the raw column is left unchanged; counts [2, 0, 3, 1] become [2,
            // 2, 5, 6].
            Function<double[], IntToDoubleFunction> dataFilter = (datacol) -> {
                double[] data = Arrays.copyOf(datacol, datacol.length);
                for (int i = 1; i < data.length; i++) {
                    data[i] += data[i - 1];
                }
                return toIntFunction(data);
            };

            return Plot2dDlg.toSeries(ts, displayHeaders.get(0), rawData,
                removals, dataFilter, false, null, true);
        }

        @Override
        public boolean supportsAveraging() {
            return false;
        }
    }

    /**
     * Plots the columns whose header row 1 equals the velocity description, against time, through
     * d_filter as FlowRateMode does.
     */
    public static class VelocityMode implements IMode {
        private IFilterType d_filter;
        private Function<String, Boolean> d_isColumnVisible;

        private VelocityMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter) {
            d_filter = filter;
        }

        public IFilterType getFilter() {
            return d_filter;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Velocity for Selected Measurement Regions");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Velocity");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Velocity (m/s)");
        }

        @Override
        public String getAxisTitleX() {
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
            List<List<String>> displayHeaders, List<double[]> rawData) {

            BitSet removals = new BitSet();

            // Row 1 holds the quantity of each column, so this mode needs the three-row header of
            // measurement-region files.
            for (int i = 0; i < rawHeaders.get(1).size(); i++) {
                String h = rawHeaders.get(1).get(i);
                if (!h.equals(MeasurementRegionWriter.Header.VELOCITY.desc.fileStr)) {
                    removals.set(i);
                }
            }

            double[] rawTs = rawData.get(0);
            Pair<double[], Function<double[], IntToDoubleFunction>> series = d_filter.getSeries(rawTs);

            ArrayList<double[]> ts = new ArrayList<>();
            for (int i = 0; i < displayHeaders.get(0).size(); i++) {
                ts.add(series.v1);
            }
            return Plot2dDlg.toSeries(ts, displayHeaders.get(0), rawData, removals,
                series.v2, false, null, true);
        }

        @Override
        public boolean supportsAveraging() {
            return true;
        }
    }

            /**
             * Plots the columns whose header row 1 equals the density description, against time,
             * through d_filter.
             */
            public static class DensityMode implements IMode {
                private IFilterType d_filter;
                private Function<String, Boolean> d_isColumnVisible;

                private DensityMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
                    d_filter = filter;
                    d_isColumnVisible = isColumnVisible;
                }

                public void setFilter(IFilterType filter) {
                    d_filter = filter;
                }

                public IFilterType getFilter() {
                    return d_filter;
                }

                @Override
                public String getGraphTitle() {
                    return Intl.intl("Density for Selected Measurement Regions");
                }

                @Override
                public String getModeName() {
                    return Intl.intl("Density");
                }

                @Override
                public String getAxisTitleY() {
                    return Intl.intl("Density (pers/m\u00b2)");
                }

                @Override
                public String getAxisTitleX() {
                    return Intl.intl("Time in Seconds");
                }

                @Override
                public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                    List<List<String>> displayHeaders, List<double[]> rawData) {

                    BitSet removals = new BitSet();

                    for (int i = 0; i < rawHeaders.get(1).size(); i++) {
                        String h = rawHeaders.get(1).get(i);
                        if (!h.equals(MeasurementRegionWriter.Header.DENSITY.desc.fileStr)) {
                            removals.set(i);
                        }
                    }

                    double[] rawTs = rawData.get(0);
                    Pair<double[], Function<double[], IntToDoubleFunction>> series = d_filter.getSeries(rawTs);

                    ArrayList<double[]> ts = new ArrayList<>();
                    for (int i = 0; i < displayHeaders.get(0).size(); i++) {
                        ts.add(series.v1);
                    }
                    return Plot2dDlg.toSeries(ts, displayHeaders.get(0), rawData, removals,
                        series.v2, false, null, true);
                }

                @Override
                public boolean supportsAveraging() {
                    return true;
                }
    }

    /**
     * Plots each region's velocity (y) against its density (x) as marks, not lines, with no filter
     * and no time axis.
     */
    public static class DenVsVelMode implements IMode {
        private IFilterType d_filter;
        private Function<String, Boolean> d_isColumnVisible;

        private DenVsVelMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter) {
            d_filter = filter;
        }

        public IFilterType getFilter() {
            return d_filter;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Speed vs Density for Selected Measurement Regions");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Speed vs Density");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Speed (m/s)");
        }

        @Override
        public String getAxisTitleX() {
            return Intl.intl("Density (pers/m\u00b2)");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
            List<List<String>> displayHeaders, List<double[]> rawData) {

            BitSet removals = new BitSet();
            ArrayList<double[]> xvals = new ArrayList<>();

            HashMap<Integer, Integer> map = new HashMap<>();
            int velocityIndex = 0;
            int densityIndex = 0;
            int counter = 0;

            // Scans header row 1 and, each time both a density and a velocity column have been
            // seen since the last pair, maps the latest velocity column to the latest density
            // column; the row [time, D, V, D, V] gives {2 -> 1, 4 -> 3}.
            for (int i = 0; i < rawHeaders.get(1).size(); i++) {
                String h = rawHeaders.get(1).get(i);
                if (h.equals(MeasurementRegionWriter.Header.DENSITY.desc.fileStr)) {
                    densityIndex = i;
                    counter++;
                }

                if (h.equals(MeasurementRegionWriter.Header.VELOCITY.desc.fileStr)) {
                    velocityIndex = i;
                    counter++;
                }
            if (counter == 2) {
                map.put(velocityIndex, densityIndex);
                counter = 0;
            }
        }

        // Each non-velocity column gets a null x placeholder and a skip bit; each paired velocity
        // column gets its density column as x values.
        for (int n = 0; n < rawHeaders.get(1).size(); n++) {
            String h = rawHeaders.get(1).get(n);
            if (h.equals(MeasurementRegionWriter.Header.VELOCITY.desc.fileStr)) {
                if (map.containsKey(n)) {
                    //Register mapping by plotting density types as X-axis
                    xvals.add(rawData.get(map.get(n)));
                }
            } else {
                xvals.add(null);
                removals.set(n);
            }
        }

        return Plot2dDlg.toSeries(xvals, displayHeaders.get(0), rawData, removals,
            (datacol) -> {return toIntFunction(datacol); }, false, null, false);
        }

        @Override
        public boolean supportsAveraging() {
            return false;
        }
    }

    /**
     * Contract for a plot mode: headers come as a list of header rows, data as one array per
     * column, and the result is one series per plotted column. supportsAveraging decides whether
     * the filter actions are enabled.
     */
    public interface IMode {
        public List<LWSeries> getTransformedData(
            List<List<String>> rawHeaders, List<List<String>> displayHeaders,
            List<double[]> rawData);

        public String getModeName();
        public String getGraphTitle();
        public String getAxisTitleY();
        public String getAxisTitleX();
        public boolean supportsAveraging();
    }

    /**
     * Returns the x samples together with a function that turns a raw count column into y values
     * at those sample indices; setFilterType uses equals to skip reapplying an equal filter.
     */
    private interface IFilterType {
        public Pair<double[], Function<double[], IntToDoubleFunction>>
            getSeries(double[] rawTs);
    }

    /**
     * Keeps the raw times and divides each count by its time step, with 0 at index 0; times 0, 2,
     * 4 and counts 0, 4, 6 give 0, 2, 3.
     */
    private static class Unfiltered implements IFilterType {
        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof Unfiltered;
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>>
            getSeries(double[] rawTs) {
            double[] ts = rawTs;
            Function<double[], IntToDoubleFunction> map =
                (rawdatacol) -> {
                    return (i) -> {
                        if (i == 0) {
                            return 0D;
                        }
                        double dt = ts[i] - ts[i - 1];
                        return rawdatacol[i] / dt;
                    };
                };
            return new Pair<>(rawTs, map);
        }
    }

    /**
     * A series with no sample times, so nothing is plotted.
     */
    private static Pair<double[], Function<double[], IntToDoubleFunction>> newEmptySeries() {
        return new Pair<>(new double[0],
            (double[] series) -> { return (i) -> Double.NaN; });
    }

    /**
     * Resamples at fs = 2 / (mean raw step) on a uniform grid starting at the first time, with
     * floor((last - first) / step) points. Times 0..10 in 1 s steps give fs = 2, a 0.5 s step and
     * 20 samples from 0 to 9.5. Fewer than two raw times, or zero samples, give an empty series.
     */
    private static class LPF implements IFilterType {
        public final double f0;

        public LPF(double f0) {
            this.f0 = f0;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof LPF && ((LPF)obj).f0 == f0;
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>>
            getSeries(double[] rawTs) {
            if (rawTs.length < 2) {
                return newEmptySeries();
            }

            //Compute the sampling frequency
            double avgDt = 0;
            for (int i = 1; i < rawTs.length; i++) {
                double dt = rawTs[i] - rawTs[i - 1];
                avgDt += dt;
            }
            avgDt /= (rawTs.length - 1);

            double fs = SAMPLE_FREQ_FACTOR / avgDt;
            double sampleDT = 1 / fs;
            double mint = rawTs[0];
            double maxt = rawTs[rawTs.length - 1];
            int numT = (int)Math.floor((maxt - mint) / sampleDT);
            if (numT == 0) {
                return newEmptySeries();
            }
            double[] sampleTs = new double[numT];
            for (int m = 0; m < numT; m++) {
                sampleTs[m] = mint + m * sampleDT;
            }

            Function<double[], IntToDoubleFunction> map = (rawDataCol) -> {
                // A new filter is built for each column, so filter state never carries from one
                // column to the next.
                double[] sampleDataCol = new double[sampleTs.length];
                EQBiquadFilter filter =
                    EQBiquadFilter.lfp(f0, fs, Q, 0);

                // Sample 0 is fixed at 0. Each later sample takes the rate of the raw interval
                // that contains it: count at rawIx - 1 divided by the interval up to rawIx. With
                // times 0, 1, 2, sample 0.5 uses count[0] / 1 and sample 1.0 moves rawIx to 2 and
                // uses count[1] / 1.
                int rawIx = 1;
                sampleDataCol[0] = 0;
                for (int sampleIx = 1; sampleIx < sampleTs.length; ) {
                    double sampleT = sampleTs[sampleIx];
                    double rawT = rawTs[rawIx];
                    // The raw index only advances while the sample time has reached the next raw
                    // time (within 1e-9) and is below its last value, and the sample index only
                    // advances in the else branch, so the loop ends.
                    if (rawIx < rawDataCol.length - 1 &&
                        theUtil.ge(sampleT, rawT, 1e-9d)) {
                        rawIx++;
                    } else {
                        double rawOccCount = rawDataCol[rawIx - 1];
                        double rawDt = rawTs[rawIx] - rawTs[rawIx - 1];
                        //Rate not count => divide by the time
                        double flowrate = rawOccCount / rawDt;
                        sampleDataCol[sampleIx++] = filter.filter(flowrate);
                    }
                }
                return (ix) -> sampleDataCol[ix];
            };
            return new Pair<>(sampleTs, map);
        }
    }

    /**
     * For each raw time, walks back over earlier intervals and adds rate times overlap divided by
     * the period until the period is covered; times stay as they are.
     */
    private static class MovingAvg implements IFilterType {
        public final double period;

        public MovingAvg(double period) {
            this.period = period;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof MovingAvg && ((MovingAvg)obj).period == period;
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>>
            getSeries(double[] rawTs) {
            double avgPeriod = period;
            Function<double[], IntToDoubleFunction> map = (rawDataCol) -> {
                double[] sampleDataCol = new double[rawDataCol.length];
                for (int i = 0; i < rawDataCol.length; i++) {
                    double tAccum = 0;
                    double avgFlowrate = 0;
                    // With a period of 10 and 4 s intervals at rates 3, 2, 1 going back, the sum
                    // is 3*4/10 + 2*4/10 + 1*2/10 = 2.2. Near the start, less than one period is
                    // available but the sum is still divided by the full period, and index 0 is 0.
                    for (int i2 = i; i2 > 0; i2--) {
                        double dt = rawTs[i2] - rawTs[i2 - 1];
                        double count = rawDataCol[i2];
                        // A zero time step counts as rate 0.
                        double flowrate = (dt > 0 ? count / dt : 0);
                        double dtPeriod = Math.min(dt, avgPeriod - tAccum);
                        double flowratePeriod = flowrate * dtPeriod / avgPeriod;
                        avgFlowrate += flowratePeriod;
                        tAccum += dtPeriod;
                        if (theUtil.ge(tAccum, avgPeriod, 1e-9d)) {
                            break;
                        }
                    }

                    sampleDataCol[i] = avgFlowrate;
                }
                return (ix) -> sampleDataCol[ix];
            };
            return new Pair<>(rawTs, map);
        }
    }

    /**
     * Switches directional columns on or off; the visibility lambdas read the flag at the next
     * rebuild, and a failed rebuild is only logged.
     */
    private class ShowDirDataAction extends BooleanAction {
        public ShowDirDataAction() {
            super(Intl.intl("Include Directional Data"), d_showDoorDirData);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            super.actionPerformed(evt);
            d_showDoorDirData = isSelected();
            try {
                refreshData();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the headers between the originals captured by reset and copies with everything up
     * to the last ANNOTATION_MARK removed, then rebuilds the series.
     */
    private class AnnotateObjPathsAction extends BooleanAction {
        private List<List<String>> shortenedHeaders = new ArrayList<>();
        private List<List<String>> shortenedTranslatedHeaders = new ArrayList<>();

        private List<List<String>> originalHeaders;
        private List<List<String>> originalTranslatedHeaders;

        public AnnotateObjPathsAction() {
            super(Intl.intl("Show Group Names"), d_annotateObjPaths);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            super.actionPerformed(evt);
            d_annotateObjPaths = isSelected();
            ArrayList<Integer> selected = new ArrayList<>();

            calculateShortenedHeaders();

            if (d_annotateObjPaths) {
                d_rawHeaders = originalHeaders;
                d_translatedHeaders = originalTranslatedHeaders;
            } else {
                d_rawHeaders = shortenedHeaders;
                d_translatedHeaders = shortenedTranslatedHeaders;
            }
            try {
                refreshData();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Checked rows are recorded after the rebuild and checked again once updateListBox has
            // replaced the names, so renaming keeps the user's check marks.
            for (int i = 0; i < d_transformedData.size(); i++) {
                if (d_list.isSelected(i)) {
                    selected.add(i);
                }
            }
            updateListBox();
            for (int i : selected) {
                d_list.setSelected(i, true);
            }
        }

        /**
         * Shortened lists are only computed when group names are being hidden, from the headers in
         * use at that moment.
         */
        private void calculateShortenedHeaders() {
            shortenedHeaders.clear();
            shortenedTranslatedHeaders.clear();
            if (!d_annotateObjPaths && shortenedHeaders.isEmpty()) {
                for (int i = 0; i < d_rawHeaders.size(); i++) {
                    List<String> sheaders = new ArrayList<>();
                    List<String> stheaders = new ArrayList<>();
                    for (int j = 0; j < d_rawHeaders.get(i).size(); j++) {
                        String rawName = d_rawHeaders.get(i).get(j);
                        String translatedName = d_translatedHeaders.get(i).get(j);

                        // Raw headers without the mark are kept as they are.
                        int ix = rawName.lastIndexOf(ANNOTATION_MARK);
                        String newRawName = ix == -1 ? rawName
                            : rawName.substring(ix + ANNOTATION_MARK.length());

                        int ix2 = translatedName.lastIndexOf(ANNOTATION_MARK);
                        String newTranslatedName = ix2 == -1 ? translatedName
                            : translatedName.substring(ix + ANNOTATION_MARK.length());

                        sheaders.add(newRawName);
                        stheaders.add(newTranslatedName);
                    }
                    shortenedHeaders.add(sheaders);
                    shortenedTranslatedHeaders.add(stheaders);
                }
            }
        }

        /**
         * Called after every load: clears the shortened lists and stores the headers just loaded
         * as the originals to restore.
         */
        public void reset() {
            shortenedHeaders.clear();
            shortenedTranslatedHeaders.clear();
            originalHeaders = d_rawHeaders;
            originalTranslatedHeaders = d_translatedHeaders;
        }
    }
}
