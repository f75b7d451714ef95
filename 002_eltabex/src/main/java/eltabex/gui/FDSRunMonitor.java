/*
 * Opens a Swing window that launches a process (a local FDS run through a launcher and mpiexec, a
 * multi-host mpiexec run, or a results viewer), copies its stdout and stderr into a text area, and
 * shows progress and time estimates from FDS output lines. Each launch method blocks its caller in
 * waitFor, then tears down the stream readers and shutdown hook; a finished FDS run can go
 * straight on to showing results. A static loopback server socket lets a launched Results process
 * connect back with its comm id, after which the monitor can send it refresh, open-file and
 * pid-query commands. Static registries track which monitors are running FDS and which results
 * files already have a viewer open, so a repeated request refreshes the existing viewer instead of
 * starting another. Runs are ended either gently, by creating a stop file, or hard, by writing a
 * Ctrl-C byte to the launcher.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.SimParams;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.HTMLLabel;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiFrame;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;
import melvotra.util.UncUtil;
import melvotra.util.Win32Native;
import melvotra.util.theUtil;

public class FDSRunMonitor extends guiFrame {

	private static final long serialVersionUID = 5227479430480854756L;
	
    /**
     * Monitors with an FDS process between launch and exit, compared by identity so each window
     * instance counts once whatever its equals does.
     */
    private static final Set<FDSRunMonitor> d_fdsRunningMonitors = new IdentityHashSet<FDSRunMonitor>();
    
    /**
     * Synchronized on the class together with both isFDSRunning methods, so adds, removes and
     * queries never interleave.
     */
    private static synchronized void setFDSRunning(FDSRunMonitor monitor, boolean running) {
    	if (running) {
        	d_fdsRunningMonitors.add(monitor);
    	} else {
        	d_fdsRunningMonitors.remove(monitor);
    	}
    }

    /**
     * True while at least one monitor is inside runFDS or runClusterFDS with its process started
     * and not yet reaped.
     */
    public static synchronized boolean isFDSRunning() {
    	return !d_fdsRunningMonitors.isEmpty();
    }

    /**
     * Used by close() to decide whether closing this window must first ask the user and kill the
     * run.
     */
    protected static synchronized boolean isFDSRunning(FDSRunMonitor monitor) {
    	return d_fdsRunningMonitors.contains(monitor);
    }

    /**
     * Maps the absolute path of a results file to the monitor that owns its running Results
     * viewer; entries are put after launch and removed once the viewer exits. Check-then-act
     * sequences lock the map object itself, not just the wrapper's per-call locking.
     */
    private static final Map<String, FDSRunMonitor> s_runningResultsMonitors = Collections.synchronizedMap(new HashMap<String, FDSRunMonitor>());
    
	private JTextArea d_textArea;
	private JScrollPane d_textScrollPane;
	private JButton d_kill = new JButton(Intl.intl("Kill"));
	private JButton d_stop = new JButton(Intl.intl("Stop"));
    private guiCheckBox d_cbRunResults = new guiCheckBox(Intl.intl("Show results when finished"));
    private JButton d_bRunResults = new JButton(Intl.intl("Show Results"));
    private JButton d_bSaveLog =new JButton(Intl.intl("Save Log"));
	/**
	 * Label prefixes built once; d_ammtProgStr is rewritten by FDSTextMonitor on every parsed time
	 * line.
	 */
	private String d_progressStr = Intl.intl("Progress") + ": ";
	private String d_timeRemStr = Intl.intl("Time Remaining") + ": ";
	private String d_ammtProgStr;
	private guiLabel d_progressLbl = new guiLabel(d_progressStr);
	private guiLabel d_timeRemLbl = new guiLabel(d_timeRemStr);
	private guiLabel d_timeElapsedLbl = new guiLabel(Intl.intl("Time Elapsed") + ": ");
	private guiLabel d_cloudStatusLbl = new guiLabel(Intl.intl("Simulation Status: "));
	private guiLabel d_ammtRemLbl;
	private guiLabel d_ammtElapsedLbl;
	private guiLabel d_ammtProgLbl;
	private HTMLLabel d_cloudStatusLinkLbl = new HTMLLabel("");
	/**
	 * Every process this window is watching. Iteration must hold this set's lock, as the
	 * ClientListener thread and showResults both do.
	 */
	private Set<MonitoredProcess> d_monitoredProcesses = Collections.synchronizedSet(new HashSet<MonitoredProcess>());
	/**
	 * Non-null only while runFDS or runClusterFDS is waiting on the process; it also blocks a
	 * second start and is the target of killFDS and gentleStop.
	 */
	private Process d_fdsProcess = null;
	/**
	 * Set once FDS reports STOP or a text monitor is stopped; it freezes the elapsed-time display.
	 */
	private boolean d_endTime = false;
	/**
	 * First process registered with this window; only that process's output is echoed into the
	 * text area.
	 */
	private MonitoredProcess d_process = null;
	private static final String nl = System.getProperty("line.separator");
	private PyroMod d_mediator;
    /**
     * Both simulation times are kept in milliseconds, i.e. seconds from SimParams multiplied by
     * 1000.
     */
    private double d_startSimTime;
    private double d_endSimTime;
    private final String d_chid;
    private final File d_datafile;
    private final File d_smvFile;
    
    /**
     * Local port the ClientListener accepts on, or -1 when the server socket could not be opened,
     * which turns off every socket-based feature below.
     */
    private static final int s_commPort;
    
    static {
    	// Runs once per JVM: the listener binds first so the port is known, and its accept thread
    	// starts only if binding succeeded.
    	ClientListener clientListener = new ClientListener();
    	s_commPort = clientListener.getCommPort();
    	if (s_commPort != -1) {
	    	new Thread(clientListener).start();
    	}
    }
    
    /**
     * Modes decide whether the Show Results button is usable and whether a successful viewer exit
     * hides this window.
     */
    public static final int RESULTS_PREVIEW_MODE = 0;
    public static final int RESULTS_RUN_MODE = 1;
    public static final int FDS_RUN_MODE = 2;
    public static final int FDS_MPI_RUN_MODE = 3;
	private int d_mode = FDS_RUN_MODE;
	
	/**
	 * Kept in fields so configureCloudFDSActions can remove exactly these listener instances
	 * before installing the cloud ones.
	 */
	private final ActionListener d_killAction;
	private final ActionListener d_stopAction;
	
	/**
	 * Builds the window for one input file: reads the simulation time range, derives the CHID and
	 * .smv path, and lays out log, status labels and buttons. It starts nothing; one of the start
	 * or preview methods must be called afterwards.
	 */
	public FDSRunMonitor(String title, String dataFilename) {
		super(title);
		d_textArea = new JTextArea();		
		d_textScrollPane = new JScrollPane(d_textArea);
		d_mediator = ((EltaBex) Application.getApp()).getMediator();
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		final Document doc = d_textArea.getDocument();
		doc.addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				// Deferred so it runs after the insertion has finished updating the document, and
				// on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// move the caret to the start of the last line
						int len = doc.getLength();
						try {
							// Only the last 100 characters are scanned, so long logs are not
							// copied on every append.
							int tailLen = Math.min(100, len);
							String tail = doc.getText(len - tailLen, tailLen);
							int lastNewLine = tail.lastIndexOf('\n');
							if (lastNewLine == -1) {
								lastNewLine = 0;
							}
							// Example: len 250 with the newline at index 90 of the tail gives
							// nlPos 250 - (100 - 90) = 240, the newline's offset, so the caret
							// lands at 241. Because println ends with a separator, the newline is
							// usually at index 99, which puts the caret at 250, the end.
							int nlPos = len - (tailLen - lastNewLine);
							d_textArea.setCaretPosition(nlPos+1);
						}
						catch (Throwable t) {
							// on any failure, fall back to the end of the document
							t.printStackTrace();
							// A failed lookup still keeps the view scrolled to the bottom.
							d_textArea.setCaretPosition(doc.getLength());
						}
						
					}
				});
			}
		});

        // Defaults of 0 ms and 1000 ms (one second) are used when SimParams has no start or stop
        // time.
        d_startSimTime = 0;
        d_endSimTime = 1000;
        UnitDouble currentStartTime = d_mediator.getSimParams().getTime().getStartTime();
        UnitDouble currentStopTime = d_mediator.getSimParams().getTime().getStopTime();
        if(currentStartTime != null) {
            d_startSimTime = currentStartTime.getValue(SI.SECOND) * 1000.0;
        }
        if(currentStopTime != null) {
            d_endSimTime = currentStopTime.getValue(SI.SECOND) * 1000.0;
        }
        // Example: a stop time of 60 s gives d_endSimTime 60000 and the text "0.0s / 60.0s".
        d_ammtProgStr = "0.0s / " + d_endSimTime / 1000.0 + "s";
        d_ammtRemLbl = new guiLabel("");
        d_ammtElapsedLbl = new guiLabel("0:00:00");
        d_ammtProgLbl = new guiLabel(d_ammtProgStr);
        
        ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("run16.png");
        setIconImage(ico.getImage());
        
		Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());
		
		d_killAction = evt -> killFDS();
		d_stopAction = evt -> gentleStop();
		d_kill.addActionListener(d_killAction);
		d_stop.addActionListener(d_stopAction);
		d_kill.setEnabled(false);
		d_stop.setEnabled(false);
		d_textArea.setEditable(false);
		d_textScrollPane.setAutoscrolls(true);
		// Ticking the box also saves it as the stored preference that loadValues reads on the next
		// run.
		d_cbRunResults.addActionListener(evt -> PyroPrefs.set(PyroPrefs.PREF_RUNSV, d_cbRunResults.isSelected(), true));
		
		d_datafile = new File(dataFilename);
		d_chid = FDSRenderer.getFdsChidFromFilename(d_datafile.getName(), true, 50);
		// The .smv file is expected next to the input file and named after the CHID; showResults
		// opens this path.
		File svfile = new File(d_datafile.getParent(), d_chid + ".smv"); 
		d_smvFile = svfile;
		
		// Run on a separate thread because showResults blocks until the viewer exits.
		d_bRunResults.addActionListener(evt -> {
			Thread t = new Thread(this::showResults);
			t.start();
		});
		
		d_bSaveLog.addActionListener(evt -> saveLog());
		
		setSize(500, 500);
		setResizable(true);
		
        // Rows from top: header, log (the only row that takes extra height), progress, elapsed,
        // remaining, cloud status, results checkbox, buttons.
        int row = 0;
		GridBagUtil.add(mainPanel, new FlashyHeader(), 0, row++, 6, 1, 12, 12, 0, 12, 0, 1.0, 0.0);
		GridBagUtil.add(mainPanel, d_textScrollPane, 0, row++, 6, 1, 12, 12, 0, 12, 1, 1.0, 1.0, 10);
		GridBagUtil.add(mainPanel, d_progressLbl, 0, row, 1, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_ammtProgLbl, 1, row++, 1, 1, 12, 6, 0, 12, 2, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_timeElapsedLbl, 0, row, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_ammtElapsedLbl, 1, row++, 1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_timeRemLbl, 0, row, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_ammtRemLbl, 1, row++, 1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_cloudStatusLbl, 0, row, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_cloudStatusLinkLbl, 1, row++, 1, 1, 6, 6, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_cbRunResults, 0, row++, 6, 1, 12, 0, 0, 0, 0, 0.0, 0.0, 10);
		
		// Cloud status stays hidden until configureCloudFDSStatus swaps it in for the time labels.
		d_cloudStatusLbl.setVisible(false);
		d_cloudStatusLinkLbl.setVisible(false);
		
        guiPanel buttonPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		buttonPanel.add(d_kill);
		buttonPanel.add(d_stop);
		buttonPanel.add(d_bRunResults);
		buttonPanel.add(d_bSaveLog);
		GridBagUtil.add(mainPanel, buttonPanel, 0, row++, 6, 1, 12, 0, 12, 0, 0, 0.0, 0.0, 10);
    }
	
	/**
	 * Viewer-only windows have no further viewer to open, so Show Results is disabled for both
	 * results modes.
	 */
	private void setMode(int mode) {
		d_mode = mode;
		if (d_mode == RESULTS_PREVIEW_MODE || d_mode == RESULTS_RUN_MODE) {
			d_bRunResults.setEnabled(false);
		}
	}
	
	/**
	 * Opens the Results viewer on this run's .smv file and shares this window's monitoring with
	 * it.
	 */
	private void showResults() {
		showResults(ResultsApp.RESULTS, this, d_smvFile);
	}
	
	/**
	 * Public entry that turns launch failures into dialogs: a missing executable file gives a
	 * preferences hint, and anything else gives a generic error.
	 */
	public static void showResults(ResultsApp app, FDSRunMonitor monitor, File resultsFile) {
		try {
			showResults(app, resultsFile, monitor);
		}
		catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("The location specified for the Results executable is invalid.\nPlease specify a valid file by going to \"File->Preferences.\""),
                    Intl.intl("Invalid Results Executable Specified"), JOptionPane.ERROR_MESSAGE);
		}
		catch (Throwable t) {
			guiUtil.showError(Application.getApp().getActiveFrame(), Intl.intl("Error While Showing Results"), Intl.intl("An error ocurred while attempting to show the results."), t);
		}
	}
	
	public enum ResultsApp {
		SMOKEVIEW("Smokeview"),
		RESULTS("Results");
		
		public final String name;
		
		private ResultsApp(String name) {
			this.name = name;
		}
		
		public String getExePath() {
			switch (this) {
			case SMOKEVIEW:
				return PyroPrefs.getSmokeviewLocation();
			case RESULTS:
				return PyroPrefs.getResultsLocation();
			default:
				assert false;
				return null;
			}
		}
	}
	
	/**
	 * Attempts to launch a results application. (Smokeview or Results)
	 * If FDSRunMonitor is specified, this will cause the FDS monitoring to be shared with the results.
	 * @param app
	 * @param resultsFile
	 * @param existingMonitor
	 * @return the exit code of the results application, or -1 if no executable is configured
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	private static int showResults(ResultsApp app, File resultsFile, FDSRunMonitor existingMonitor) throws FileNotFoundException, Exception {
		// With no executable configured, this returns -1 without a dialog.
		String resultsExePath = app.getExePath();
		if (resultsExePath == null) {
			return -1;
		}
		
		String smvPath = resultsFile.getAbsolutePath();
		MonitoredProcess process;
		FDSRunMonitor runner;
		// The key is the absolute path taken before any UNC-to-local conversion, so every caller
		// asking for the same file maps to one entry.
		String key = smvPath;
		
		// The whole lookup-and-launch runs under the map lock, so two requests for one file cannot
		// both start a viewer. The lock order (map, then a monitor's process set, then a process)
		// matches ClientListener.connectToProcess.
		synchronized(s_runningResultsMonitors) {
			// Only the Results app is reused; Smokeview is always started again.
			if (app == ResultsApp.RESULTS && s_runningResultsMonitors.containsKey(key)) {
				FDSRunMonitor monitor = s_runningResultsMonitors.get(key);
				MonitoredProcess mp = null;
				// Finds a process whose viewer has already connected back over the socket;
				// unconnected ones cannot receive commands.
				synchronized (monitor.d_monitoredProcesses) {
					for (MonitoredProcess proc : monitor.d_monitoredProcesses) {
						 if (proc.isConnected()) {
							 mp = proc;
							 break;
						 }
					}
				}
				if (mp != null) {
					// Raising the monitor window is queued on the event thread because this method
					// may run on any thread.
					EventQueue.invokeLater(() -> monitor.toFront());
					
					// allow the running Results process to bring its window to the foreground
					mp.allowSetForegroundWindow();
					
					mp.run(ClientCommand.REFRESH);
				}
				// An existing entry always returns 0 here, whether or not a connected process was
				// found to refresh.
				return 0;
			}
			
			// With a caller-supplied monitor the viewer's output is added to that window;
			// otherwise a new results window is made and shown.
			if (existingMonitor != null) {
				runner = existingMonitor;
			} else {
				runner = new FDSRunMonitor(Intl.intl("Results") + " - " + resultsFile.getName(), resultsFile.getAbsolutePath());
				runner.setMode(RESULTS_RUN_MODE);
				runner.loadValues();
				
				runner.setVisible(true);
				runner.setLocationRelativeTo(runner.getParentFrame());
			}
			
			// Get local version of UNC filename
			if(System.getProperty("unc_disable") == null) {
				// Converts a UNC path to a local one; the converted path is used only if it names
				// an existing file, otherwise the original is kept.
				try {
					String smvFilenameLocal = UncUtil.convertToLocal(smvPath);
					File fSmvFilenameLocal = new File(smvFilenameLocal);
					if(fSmvFilenameLocal.isFile()) {
						smvPath = smvFilenameLocal;
					} else  {
						System.err.printf("Error converting SMV filename: %s -> %s%n", smvPath, smvFilenameLocal);
						System.err.printf("Error converting SMV filename: Using original filename.%n");
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			// The path is read again and checked on disk, so a configured but missing file raises
			// FileNotFoundException for the caller's dialog.
			String resultsLoc = app.getExePath();
			
			if (resultsLoc == null) {
				throw new FileNotFoundException();
			} else {
				if (!new File(resultsLoc).exists()) {
					throw new FileNotFoundException(resultsLoc);
				}
			}
			
			// Only used for its parent directory as the working directory and as the file sent
			// over the socket.
			File tempFile = new File(smvPath);
			
			// Passed to the viewer and stored on the MonitoredProcess; ClientListener matches the
			// id the viewer sends back against it.
			int commId = newCommId();
			boolean isResults = (app == ResultsApp.RESULTS);
			// The file is sent over the socket only for Results, only when the listener is bound
			// and only when the preference allows it.
			boolean openThroughSocket = isResults && s_commPort != -1 && PyroPrefs.getBoolean(PyroPrefs.RESULTS_OPEN_THROUGH_SOCKET);

			List<String> args = new ArrayList<String>();
			args.add(resultsLoc);
			// Smokeview takes just the file path as its only argument.
			if (!isResults) {
				args.add(smvPath);
			} else {
				if (Application.isVerbose()) {
					args.add("-debug");
				}
				// Without socket opening, the file is given on the command line after -r.
				if (!openThroughSocket) {
					// pass the file on the command line
					args.add("-r");
					args.add(smvPath);
				}
				args.add("-locale");
				args.add(Locale.getDefault().toString());
				
				JFrame mainFrame = EltaBex.getApp().getMainFrame();		
				Point loc = mainFrame.getLocationOnScreen();
				Dimension size;
				// When the main frame is maximized both ways, width and height are sent as
				// Integer.MAX_VALUE instead of the frame size.
				if ((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
					// maximized in both directions
					size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
				} else {
					size = mainFrame.getSize();
				}

				args.add("-x");
				args.add(Integer.toString(loc.x));
				args.add("-y");
				args.add(Integer.toString(loc.y));
				args.add("-w");
				args.add(Integer.toString(size.width));
				args.add("-h");
				args.add(Integer.toString(size.height));

				// The port and id let the viewer connect back to ClientListener and identify
				// itself.
				if (s_commPort != -1) {
					args.add("-commport");
					args.add(Integer.toString(s_commPort));
					args.add("-commid");
					args.add(Integer.toString(commId));
				}
			}
			
			// Started in the results file's directory with the inherited environment.
			Process p = Runtime.getRuntime().exec(theUtil.toArray(args, String.class), null, tempFile.getParentFile());
			// Results output goes through a plain TextMonitor, so no FDS progress parsing happens
			// for viewers.
			process = runner.monitorProcess(p, commId, app.name, resultsLoc, TextMonitor.class);
			
			if (app == ResultsApp.RESULTS) {
			
				// The open-file callback runs at once if already connected, or later inside
				// connect on the listener thread; preview mode sends PREVIEW_RESULTS instead of
				// LOAD_RESULTS.
				if (openThroughSocket) {
					process.onConnect(proc -> {
						proc.allowSetForegroundWindow();
						proc.openFile(tempFile, runner.d_mode == RESULTS_PREVIEW_MODE);
					});
				}
				// Registered only after launch, so later requests for the same file reuse this
				// viewer.
				s_runningResultsMonitors.put(key, runner);
			}
		}
		// Waiting happens outside the map lock, so the listener thread and other requests are not
		// blocked for the viewer's lifetime.
		try {
			int exitCode = process.d_process.waitFor();
			
			runner.stopMonitoring(process);
			
			// In results modes a clean exit (code 0) hides the window; a non-zero exit leaves the
			// log visible.
			if (runner.d_mode == RESULTS_PREVIEW_MODE || runner.d_mode == RESULTS_RUN_MODE) {
			    if (exitCode == 0) {
				    runner.setVisible(false);
			    }
			}
			
			return exitCode;
		} finally {
			// The entry is removed even when waitFor or cleanup throws, so a dead viewer is never
			// reused.
			if (app == ResultsApp.RESULTS) {
				s_runningResultsMonitors.remove(key);
				System.out.println("done showing results");
			}
		}
	}
	
	/**
	 * Runs FDS in preview mode on one process with the given OpenMP settings; loadValues then
	 * forces the results checkbox on, so a successful run opens its results in preview.
	 */
	public void previewResults(SimParams.OpenMp omp) {
		setMode(RESULTS_PREVIEW_MODE);
		loadValues();
		
		setVisible(true);
		setLocationRelativeTo(getParentFrame());
		
		OpenMpOptions ompOpts = new OpenMpOptions(omp.getOmpNumThreadsFlag(), omp.getOmpNumThreads(),
				omp.getOmpStacksizeFlag(), omp.getOmpStacksize());
		startFDSExecution(d_datafile.getAbsolutePath(), 1, GridProcessUtil.PROC_COUNT.ONE_PROC, ompOpts);
	}
	
    /**
     * Ignored while a run is already in progress; otherwise this blocks until FDS exits and any
     * follow-up viewer exits.
     */
    public void startFDS(OpenMpOptions omp) {
    	if(d_fdsProcess != null) return;
    	
        setMode(FDS_RUN_MODE);
        loadValues();
        
        setVisible(true);
        setLocationRelativeTo(getParentFrame());
        String fdsInputFile = d_datafile.getAbsolutePath();
        startFDSExecution(fdsInputFile, 1, GridProcessUtil.PROC_COUNT.ONE_PROC, omp);
    }
	
	private Component getParentFrame() {
		return Application.getApp() != null ?  Application.getApp().getMainFrame() : null;
	}

    /**
     * Like startFDS but with the parallel icon and a process count derived from the enabled meshes
     * and the allocation rule.
     */
    public void startFDSmpi(int numEnabledMeshes, GridProcessUtil.PROC_COUNT processAllocRule, OpenMpOptions omp) {
    	if(d_fdsProcess != null) return;
    	
        setMode(FDS_MPI_RUN_MODE);
        ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("runparallel16.png");
        setIconImage(ico.getImage());
        loadValues();
        
        setVisible(true);
        setLocationRelativeTo(getParentFrame());
        String fdsInputFile = d_datafile.getAbsolutePath();
        startFDSExecution(fdsInputFile, numEnabledMeshes, processAllocRule, omp);
    }

    /**
     * Mode is not changed here, so the window keeps its current mode; the host map gives each
     * host's process count.
     */
    public void startClusterFDS(Map<String, Integer> hostMap, int numGrids, File simulatorExe, OpenMpOptions omp) {
    	if(d_fdsProcess != null) return;
    	
    	ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("runcluster.png");
        setIconImage(ico.getImage());
        loadValues();
        
        setVisible(true);
        setLocationRelativeTo(getParentFrame());
        startClusterFDSExecution(hostMap, d_datafile.getAbsolutePath(), simulatorExe, omp);
    }

	/**
	 * Static banner at the top of the window: logo on the left, with glue above and below the
	 * three text lines.
	 */
	private class FlashyHeader extends JPanel {
		private static final long serialVersionUID = -4104573031898867922L;

		public FlashyHeader() {
			super(new GridBagLayout());
			// Loaded through the system class loader from the classpath.
			ImageIcon fdsLogo = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/fds_dlg_logo.gif"));
			JLabel logo = new JLabel(fdsLogo);
			logo.setBorder(BorderFactory.createRaisedBevelBorder());
			guiLabel header = new guiLabel("<html><b>Fire Dynamics Simulator (FDS)</b>");
			guiLabel middle = new guiLabel("NIST Engineering Laboratory");
			guiLabel under = new guiLabel("National Institute of Standards and Technology (NIST)");
			GridBagUtil.add(this, logo, 0,0,1,5,0,0,0,0);
			GridBagUtil.add(this, Box.createGlue(), 1,0,1,1,0,0,0,0,3,0,1);
			GridBagUtil.add(this, header, 1,1,1,1,0,12,0,0);
			GridBagUtil.add(this, middle, 1,2,1,1,0,12,0,0);
			GridBagUtil.add(this, under, 1,3,1,1,0,12,0,0);
			GridBagUtil.add(this, Box.createGlue(), 1,4,1,1,0,0,0,0,3,0,1);
		}
		
	}
	
	/**
	 * A launched process with its output monitors, the shutdown hook that stops it,
	 * and an optional socket connection to a Results client.
	 */
	private static class MonitoredProcess {
		public final Process d_process;
		public final Thread destroyer;
		public final TextMonitor d_outputMonitor;
		public final TextMonitor d_errorMonitor;
		public final int commId;
		/**
		 * Socket and streams are set together by connect and cleared together by close; a null
		 * socket means not connected.
		 */
		public Socket resultsSocket;
		public DataOutputStream out;
		public DataInputStream in;
		/**
		 * Callbacks waiting for the viewer to connect; they are run and cleared in connect.
		 */
		public List<Consumer<MonitoredProcess>> onConnect;
		
		public MonitoredProcess(Process p, int commId, TextMonitor outputMonitor, TextMonitor errorMonitor, Thread destroyer) {
			d_process = p;
			d_outputMonitor = outputMonitor;
			d_errorMonitor = errorMonitor;
			this.commId = commId;
			this.destroyer = destroyer;
			onConnect = new ArrayList<>();
			// The hook calls killFDS on the owning monitor if the JVM exits while this process is
			// still registered.
			Runtime.getRuntime().addShutdownHook(destroyer);
		}
		
		public synchronized boolean isConnected() {
			return resultsSocket != null;
		}
		
		/**
		 * Synchronized with connect, so a callback is either run now or queued, and is never
		 * missed between the check and the add.
		 */
		public synchronized void onConnect(Consumer<MonitoredProcess> func) {
			if (resultsSocket != null) {
				func.accept(this);
			} else {
				onConnect.add(func);
			}
		}
		
		/**
		 * Returns false if a socket is already attached, letting ClientListener try another
		 * process with the same id; on an IO failure the streams are reset and no callbacks run.
		 */
		public synchronized boolean connect(Socket resultsSocket) {
			if (this.resultsSocket != null) {
				return false;
			}
			try {
				out = new DataOutputStream(new BufferedOutputStream(resultsSocket.getOutputStream()));
				in = new DataInputStream(resultsSocket.getInputStream());
				
				this.resultsSocket = resultsSocket;
				
				// Callbacks run while this object's lock is held; they may call the synchronized
				// openFile or call methods because the lock is reentrant.
				for (Consumer<MonitoredProcess> proc : onConnect) {
					proc.accept(this);
				}
				
				onConnect.clear();
			} catch (IOException e) {
				e.printStackTrace();
				out = null;
				in = null;
				return false;
			}
			return true;
		}
		
		public synchronized void close() {
			// A hook can only be removed before it starts; once shutdown has begun the JVM rejects
			// removal, so this is skipped after the hook has started.
			if (destroyer.getState() == Thread.State.NEW) {
				Runtime.getRuntime().removeShutdownHook(destroyer);
			}
			if(d_errorMonitor != null) {
				d_errorMonitor.stopMonitoring();
			}
			if (d_outputMonitor != null) {
				d_outputMonitor.stopMonitoring();
			}
			if (resultsSocket != null) {
				try {
					resultsSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				resultsSocket = null;
				out = null;
				in = null;
			}
		}
		
		/**
		 * Sends a command id as a big-endian int with no reply expected; does nothing when not
		 * connected.
		 */
		public synchronized void run(ClientCommand method) {
			if (resultsSocket == null) {
				return;
			}
			try {
				out.writeInt(method.id);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Sends a load or preview command followed by the path in DataOutputStream's writeUTF form
		 * (length-prefixed modified UTF-8); skipped if the file is missing.
		 */
		public synchronized void openFile(File file, boolean preview) {
			if (resultsSocket == null) {
				return;
			}
			if (!file.exists()) {
				return;
			}
			try {
				ClientCommand command = preview ? ClientCommand.PREVIEW_RESULTS : ClientCommand.LOAD_RESULTS;
				out.writeInt(command.id);
				out.writeUTF(file.getPath());
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Request and reply: writes the id, then blocks reading one int. Returns null when not
		 * connected or on any IO error.
		 */
		public synchronized Integer call(ClientCommand method) {
			if (resultsSocket == null) {
				return null;
			}
			try {
				out.writeInt(method.id);
				out.flush();
				
				return in.readInt();
			} catch (IOException e) {
				return null;
			}
		}
		
		/**
		 * Asks the viewer for its process id, then lets that process take the foreground via the
		 * native call.
		 */
		public void allowSetForegroundWindow() {
			Integer pid = call(ClientCommand.GET_PID);
			if (pid != null) {
				Win32Native.allowSetForegroundWindow(pid);
			}
		}
	}
	
	/**
	 * Writes the whole log text to a chosen file; a cancelled chooser does nothing and any write
	 * error shows a dialog.
	 */
	public void saveLog() {
        File saveFile = EltaBex.getFilenames().getSaveFile(this, "log", Intl.intl("Log Files"));
		if(saveFile == null) {
			return;
		}
        try {
            PrintWriter writer = new PrintWriter(new FileOutputStream(saveFile));
            writer.print(d_textArea.getText());
            writer.close();
        } catch(Exception e) {
            JOptionPane.showMessageDialog(this, Intl.intl("An unknown error occurred trying to write the file."), Intl.intl("Error Writing File"), JOptionPane.ERROR_MESSAGE);
        }
	}
	
	/**
	 * Closing while this window runs FDS asks first; Cancel keeps the window open, OK sends Ctrl-C
	 * before closing.
	 */
	@Override
	public boolean close() {
		if (isFDSRunning(this)) {
			String msg = Intl.intl("Close and terminate FDS simulation?");
			String title = Intl.intl("Simulation in Progress");
			int options = JOptionPane.OK_CANCEL_OPTION;
			if (JOptionPane.showConfirmDialog(this, msg, title, options) != JOptionPane.OK_OPTION) {
				return false;
			}
			killFDS();
		}
		return super.close();
	}
	
	/**
	 * Preview mode always ticks Show results; other modes take the stored preference.
	 */
	public void loadValues() {
		if (d_mode == RESULTS_PREVIEW_MODE) {
			d_cbRunResults.setSelected(true);
			return;
		}
		
		boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
		
		d_cbRunResults.setSelected(runSV);
	}
    
	/**
	 * Blocks until FDS exits, then opens results only on exit code 0 with the checkbox ticked;
	 * launch failures return -1 and also skip results.
	 */
	private void startFDSExecution(String dataFilename, int numEnabledMeshes, GridProcessUtil.PROC_COUNT processAllocRule, OpenMpOptions omp) {
		// immediately kill any stale previous "stop file"
		File stop = getStopFile();
		if(stop.exists()) {
			stop.delete();
		}
		
        int exitCode = runFDS(dataFilename, numEnabledMeshes, processAllocRule, omp);
        System.out.println("FDS Exit Code: " + exitCode);
		
		if (exitCode == 0
			&&	d_cbRunResults.isSelected()) {
			showResults();
		}
    }
    
	/**
	 * Same sequence as startFDSExecution, but launching across the hosts in hostMap.
	 */
	private void startClusterFDSExecution(Map<String, Integer> hostMap, String dataFilename, File simulatorExe, OpenMpOptions omp) {
		// immediately kill any stale previous "stop file"
		File stop = getStopFile();
		if(stop.exists()) {
			stop.delete();
		}
		
        int exitCode = runClusterFDS(hostMap, dataFilename, simulatorExe, omp);
        System.out.println("FDS Exit Code: " + exitCode);
		
		if (exitCode == 0
			&&	d_cbRunResults.isSelected()) {
			showResults();
		}
    }
    
    /**
     * Validates the FDS, launcher and mpiexec paths, then runs FDS through the launcher with
     * mpiexec on this machine only, blocking until it exits. Returns the exit code, or -1 after
     * showing a dialog.
     */
    private int runFDS(String dataFilename, int enabledMeshCount, GridProcessUtil.PROC_COUNT processAllocRule, OpenMpOptions omp) {
    
        String fdsLocation = PyroPrefs.getFDSLocation();
        String runfdsLocation = PyroPrefs.getRunFDSLocation();
        String mpiexecLocation = PyroPrefs.getMPIExecLocation();
        
        File fdsmpiFile = new File(fdsLocation);
        if(!fdsmpiFile.exists()) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                    Intl.intl("The location for FDS has not yet been specified.  Please do so by") +
                            nl + Intl.intl("going to \"File->Preferences.\""),
                    Intl.intl("Invalid FDS_MPI File Specified"),
                    JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        File runfdsFile = new File(runfdsLocation);
        if(!runfdsFile.exists()) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                    Intl.intl("Cannot find program launcher (runfds.exe)."),
                    Intl.intl("Error Launching FDS"),
                    JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        File mpiexecFile = new File(mpiexecLocation);
        if(!mpiexecFile.exists()) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                    Intl.intl("Cannot find program launcher (mpiexec.exe)."),
                    Intl.intl("Error Launching FDS"),
                    JOptionPane.ERROR_MESSAGE);
            return -1;                
        }

        // PATH for the child is replaced by this value, built from the launcher, mpiexec and FDS
        // directories plus the Windows directories.
        String envPath = MpiUtil.buildEnvPath("", runfdsFile.getParent(), mpiexecFile.getParent(), fdsmpiFile.getParent(), System.getenv("WINDIR"), System.getenv("WINDIR") + "\\system32");
        File inputFileObj = new File(dataFilename);
        File workingDir = inputFileObj.getParentFile();
        
        // Number of MPI processes from the allocation rule and mesh count; startFDS and
        // previewResults pass one mesh with ONE_PROC.
        int numProcs = MpiUtil.getNumProcs(processAllocRule, enabledMeshCount);
        
        // mpiexec and FDS are passed by bare name and resolved through the PATH above; the input
        // file is relative to the working directory.
        List<String> argsList = Arrays.asList(new String[] {
            runfdsFile.getPath(), mpiexecFile.getName(), "-localonly", "-n", Integer.toString(numProcs), fdsmpiFile.getName(), inputFileObj.getName()
        });
        
        // If the window was closed during the checks above, nothing is launched.
        if(!isVisible()) {
        	System.out.println("launch aborted, run monitor dialog closed");
        	return -1;
        }
        
        MonitoredProcess mp;
        try {
        	System.out.println();
        	// Marked running before start, so close() prompts while the process exists.
        	setFDSRunning(this, true);
        	ProcessBuilder pBuilder = new ProcessBuilder(argsList);
        	// MPI variables from the parent environment are removed first, then the OpenMP
        	// variables and PATH are added on top.
        	MpiUtil.scrubEnvMpi(pBuilder.environment());
    		pBuilder.directory(workingDir);
        	pBuilder.environment().putAll(MpiUtil.getMpiEnvEx(omp));
        	pBuilder.environment().put("PATH", envPath);
        	// The environment, command and directory are written both to the log window and to
        	// standard output.
        	println("ENV:  " + pBuilder.environment());
        	println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
        	println("WDIR: " + pBuilder.directory());
        	System.out.println("ENV:  " + pBuilder.environment());
        	System.out.println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
        	System.out.println("WDIR: " + pBuilder.directory());
        	Process p = pBuilder.start();
        	
            // FDSTextMonitor parses the output for progress; d_fdsProcess is set only after
            // monitoring starts.
            mp = monitorProcess(p, newCommId(), "FDS", fdsLocation, FDSTextMonitor.class);
            d_fdsProcess = p;
            d_kill.setEnabled(true);
            d_stop.setEnabled(true);

            // Blocks this thread until FDS exits; the buttons and the running flag are reset only
            // on this path.
            int code = p.waitFor();
            d_kill.setEnabled(false);
            d_stop.setEnabled(false);
            setFDSRunning(this, false);
            stopMonitoring(mp);
            d_fdsProcess = null;
            return code;
        } catch(Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                    Intl.intl("An unknown error ocurred while attempting to run FDS."),
                    Intl.intl("Error While Executing FDS"),
                    JOptionPane.ERROR_MESSAGE);
            return -1;
        }
    }
    
    /**
     * Multi-host run: checks the hydra service and MPI credentials, converts the working folder to
     * UNC so remote hosts can reach it, and builds one mpiexec command with a section per host.
     */
    private int runClusterFDS(Map<String, Integer> hostMap, String dataFilename, File simulatorExe, OpenMpOptions omp) {
        File mpiexecLocation = new File(PyroPrefs.getMPIExecLocation());
        // The cluster_mpiexec system property replaces the mpiexec path from preferences.
        if (System.getProperties().containsKey("cluster_mpiexec")) {
        	mpiexecLocation = new File(System.getProperty("cluster_mpiexec"));
        }
        String runfdsLocation = PyroPrefs.getRunFDSLocation();
        
        if (simulatorExe == null) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                Intl.intl("The location for FDS has not yet been specified.  Please do so by") +
                        nl + Intl.intl("going to \"File->Preferences.\""),
                Intl.intl("Invalid FDS File Specified"),
                JOptionPane.ERROR_MESSAGE);
            return -1;
        }
              
        System.out.println("testing hydra service...");
        // Any non-zero result aborts with -1; it is checked before the executable paths are
        // validated.
        int hydraRunning = MpiUtil.testHydraServiceReady(this, mpiexecLocation);
        if(hydraRunning != 0) {
            return -1;
        }
        System.out.println("hydra service ready");
        
        System.out.println("testing mpi credentials...");
        if (!MpiUtil.mpiAuth(this, mpiexecLocation)) {
             JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                 Intl.intl("Cluster FDS was unable to start processes on this computer."),
                 Intl.intl("MPI Error"),
                 JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        System.out.println("credentials verified");
        
        if (!simulatorExe.exists()) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                Intl.intl("The location for FDS_MPI has not yet been specified.  Please do so by") +
                        nl + Intl.intl("going to \"File->Preferences.\""),
                Intl.intl("Invalid FDS_MPI File Specified"),
                JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        if(!mpiexecLocation.exists()) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                Intl.intl("Cannot find program launcher (mpiexec.exe)."),
                Intl.intl("Error Launching FDS"),
                JOptionPane.ERROR_MESSAGE);
            return -1;
        }
                
        // Without conversion (unc_disable set) the local folder path is passed to remote hosts
        // unchanged.
        String uncWorkingFolder = d_datafile.getParent();
        if(System.getProperty("unc_disable") == null) {
            try {
                uncWorkingFolder = UncUtil.convertToUnc(uncWorkingFolder);
            }
            catch (Throwable t) {
            	t.printStackTrace();
                JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Unable to convert FDS file to UNC format."));
                return -1;
            }
        }
        
        String envPath = MpiUtil.buildEnvPath("", new File(runfdsLocation).getParent(), 
        		mpiexecLocation.getParent(), 
        		simulatorExe.getParent(),
        		System.getenv("WINDIR"),
       			System.getenv("WINDIR") + "\\system32");
        
        // The launcher path comes first, then mpiexec's full path, then global options, then the
        // host sections.
        List<String> args = new ArrayList<String>();
        args.add(runfdsLocation);
        args.add(mpiexecLocation.getPath());
        if (System.getProperties().containsKey("debugcluster")) {
        	// verbose
        	System.out.println("[debugcluster] Adding -v arg to mpiexec.");
        	args.add("-v");
        }
        if (System.getProperties().containsKey("cluster_delegate")) {
        	System.out.println("[cluster_delegate] Adding -delegate arg to mpiexec.");
        	args.add("-delegate");
        }
    	// Only the variables given with -genv below reach the remote FDS processes.
    	args.add("-genvnone"); // don't pass the environment through mpiexec, only the working directory and PATH
    	args.add("-gwdir"); args.add(uncWorkingFolder);
    	args.add("-genv"); args.add("PATH"); args.add(envPath);
    	// use the I_MPI_WAIT_MODE system property if set, otherwise set it to 1
    	if(System.getProperty("I_MPI_WAIT_MODE") != null) {
        	// The I_MPI_WAIT_MODE system property value is forwarded if set; otherwise the value 1
        	// is sent.
        	args.add("-genv"); args.add("I_MPI_WAIT_MODE"); args.add(System.getProperty("I_MPI_WAIT_MODE"));    		
    	} else {
        	args.add("-genv"); args.add("I_MPI_WAIT_MODE"); args.add("1");    		
    	}
    	if(omp.numThreadsFlag) {
    		args.add("-genv"); args.add("OMP_NUM_THREADS"); args.add(omp.numThreads);
    	}
    	if(omp.stacksizeFlag) {
    		args.add("-genv"); args.add("OMP_STACKSIZE"); args.add(omp.stacksize);
    	}
        // Example: {a=2, b=4} yields "-host a -n 2 fds case.fds : -host b -n 4 fds case.fds", in
        // the map's iteration order, with ":" only between sections.
        Set<String> hostSet = hostMap.keySet();
        Iterator<String> iter = hostSet.iterator();
        while(iter.hasNext()) {
            String host = iter.next();
            args.add("-host"); args.add(host);
            args.add("-n"); args.add(hostMap.get(host).toString());
            args.add(simulatorExe.getName());
            args.add(d_datafile.getName());
            if(iter.hasNext()) {
                args.add(":");
            }
        }
        
        // A window closed during the slow checks above cancels the launch.
        if(!isVisible()) {
        	System.out.println("fds cluster launch aborted, run monitor dialog closed");
        	return -1;
        }
        
        MonitoredProcess mp;
        try {
        	setFDSRunning(this, true);
        	ProcessBuilder pBuilder = new ProcessBuilder(args);
        	MpiUtil.scrubEnvMpi(pBuilder.environment());
        	// The UNC folder is also the local working directory of the launcher.
        	pBuilder.directory(new File(uncWorkingFolder));
        	pBuilder.environment().put("PATH", envPath);
        	println("ENV:  " + pBuilder.environment());
        	println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
        	println("WDIR: " + pBuilder.directory());
        	System.out.println("ENV:  " + pBuilder.environment());
        	System.out.println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
        	System.out.println("WDIR: " + pBuilder.directory());
        	Process p = pBuilder.start();
        	
            mp = monitorProcess(p, newCommId(), "FDS", simulatorExe.getName(), FDSTextMonitor.class);
            d_fdsProcess = p;
            d_kill.setEnabled(true);
            d_stop.setEnabled(true);

            int code = p.waitFor();
            d_kill.setEnabled(false);
            d_stop.setEnabled(false);
            setFDSRunning(this, false);
            stopMonitoring(mp);
            d_fdsProcess = null;
            return code;
        } catch(Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                    Intl.intl("An unknown error ocurred while attempting to run FDS."),
                    Intl.intl("Error While Executing FDS"),
                    JOptionPane.ERROR_MESSAGE);
            return -1;
        }
    }
    
    /**
     * Starts two reader threads, one per stream, so neither pipe fills and stalls the child, and
     * registers the result with this window.
     */
    private MonitoredProcess monitorProcess(Process runningProcess, int commId, String name, String location, Class<? extends TextMonitor> monitorType) {
        TextMonitor errorMonitor, outputMonitor;
        
        try {
        	// Both monitor types are inner classes, so their constructors take the enclosing
        	// FDSRunMonitor as a hidden first parameter; that is why it appears in this lookup.
        	Constructor<? extends TextMonitor> constructor = monitorType.getConstructor(FDSRunMonitor.class, InputStream.class, Color.class, boolean.class);
            // Later processes in the same window are read but not echoed, keeping the log to the
            // first process.
            boolean print = d_process == null; // only print if it is the first process
        	outputMonitor = constructor.newInstance(this, runningProcess.getInputStream(), Color.BLUE, print);
        	errorMonitor = constructor.newInstance(this, runningProcess.getErrorStream(), Color.RED, print);
            outputMonitor.startMonitoring();
            errorMonitor.startMonitoring();
        }
        catch (Exception e) {
        	e.printStackTrace();
        	// If construction fails the process runs unread, with null monitors that close()
        	// skips.
        	assert false;
        	outputMonitor = errorMonitor = null;
        }
        
        // Each process gets its own ProcessDestroyer, which the MonitoredProcess constructor
        // registers as a shutdown hook.
        MonitoredProcess mp = new MonitoredProcess(runningProcess, commId, outputMonitor, errorMonitor, new ProcessDestroyer());
        d_monitoredProcesses.add(mp);
        if (d_process == null) {
        	d_process = mp;
        }
        return mp;
    }
    
	/**
	 * A non-negative int from 0 up to 2147483646, used only to pair a viewer's socket with its
	 * process.
	 */
	private static int newCommId() {
		return (int) (Math.random() * 0x7fffffff);
	}
    
    /**
     * Acts only during an active local or cluster run; write failures are printed and otherwise
     * ignored.
     */
    public void killFDS() {
        if (d_fdsProcess == null) {
            return;
        }
        try {
        	// send Ctrl-C (ETX) to the launcher
        	d_fdsProcess.getOutputStream().write(3);
        	d_fdsProcess.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The stop file is CHID.stop in the input file's directory.
     */
    private File getStopFile() {
    	File dir = d_datafile.getParentFile();
    	String stopFn = d_chid + ".stop";
    	return new File(dir, stopFn);
	}
    
    /**
     * Creates the stop file and shows a two-step progress monitor until the FDS process exits;
     * cancelling deletes the stop file again.
     */
    public void gentleStop() {
    	beginWaitCursor();
    	try {
    	// With both popup delays at 0 the dialog appears at once.
    	final ProgressMonitor pm = new ProgressMonitor(this, "Stopping FDS Run", "", 0, 2);
    	pm.setProgress(0);
    	pm.setMillisToDecideToPopup(0);
    	pm.setMillisToPopup(0);
    	
    	final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
    		@Override
			public Void doInBackground() throws Exception {
    			// Step 1 is reached once the stop file exists; step 2 after the process has
    			// exited.
    			FDSRunMonitor.this.getStopFile().createNewFile();
    			setProgress(1);
    			FDSRunMonitor.this.d_fdsProcess.waitFor();
    			setProgress(2);
    			return null;
    		}
    		
    		@Override
			public void done() {
    			// Reset before close so a reused monitor does not show stale progress.
    			pm.setProgress(0);
    			pm.close();
    		}
    	};
    	// Cancel is only noticed when a progress event arrives, i.e. after step 1 or 2.
    	worker.addPropertyChangeListener(new PropertyChangeListener() {
    		@Override
			public void propertyChange(PropertyChangeEvent evt) {
    			if ("progress" == evt.getPropertyName() ) {
                  if (pm.isCanceled()) {
                      worker.cancel(true);
                      FDSRunMonitor.this.getStopFile().delete();
                  } else {
                      int progress = (Integer) evt.getNewValue();
                      pm.setProgress(progress);
                  }
    			}
    		}
    	});
    	// The worker runs in the background, so the wait cursor below covers only the setup, not
    	// the wait.
    	worker.execute();
    	}
    	catch (Exception e) {
        	endWaitCursor();
        	return;
    	}
    	endWaitCursor();
    }
    
    /**
     * The root pane is disabled as well as showing the wait cursor; endWaitCursor restores both in
     * the opposite order.
     */
    @Override
	public void beginWaitCursor() {
        getRootPane().setEnabled(false);
    	super.beginWaitCursor();
    }
    
    @Override
	public void endWaitCursor() {
    	super.endWaitCursor();
        getRootPane().setEnabled(true);
    }
    
    /**
     * Unregisters the process, clears d_process if it was the first one, then stops its readers,
     * removes its hook and closes any socket.
     */
    private void stopMonitoring(MonitoredProcess mp) {
    	d_monitoredProcesses.remove(mp);
    	if (d_process == mp) {
    		d_process = null;
    		
    	}
    	mp.close();
    }
    
    // format for cloud
    public void configureCloudFDSActions(ActionListener cloudKill, ActionListener cloudStop) {
    	// need to enable buttons
        d_kill.setEnabled(true);
        d_stop.setEnabled(true);
        // disable the results controls for cloud runs
        d_cbRunResults.setEnabled(false);
        d_bRunResults.setEnabled(false);
        // Removing the stored default listeners means Kill and Stop run only the cloud actions
        // from now on.
        d_kill.removeActionListener(d_killAction);
        d_stop.removeActionListener(d_stopAction);
        d_kill.addActionListener(cloudKill);
        d_stop.addActionListener(cloudStop);
    }
    // format for cloud
    public void configureCloudFDSStatus() {
        // Hides the local timing rows and shows the cloud status row in their place.
        d_timeElapsedLbl.setVisible(false);
        d_ammtElapsedLbl.setVisible(false);
        d_progressLbl.setVisible(false);
        d_ammtProgLbl.setVisible(false);
        d_timeRemLbl.setVisible(false);
        d_ammtRemLbl.setVisible(false);
        d_cloudStatusLbl.setVisible(true);
        d_cloudStatusLinkLbl.setVisible(true);
    }
    // format for cloud
    public void setCloudFDSStatus(String statusLink) {
    	// The text is shown by an HTML label, so it may contain markup such as a link.
    	d_cloudStatusLinkLbl.setText(statusLink);
    }
	
	/**
	 * Reads one FDS output stream, updates the progress label from time lines and counts down
	 * remaining and up elapsed time once a second. One instance exists per stream, each with its
	 * own timer and counters.
	 */
	public class FDSTextMonitor extends TextMonitor implements ActionListener {
        /**
         * d_remainingTime and d_timeElapsed are in seconds; the other time fields are in
         * milliseconds.
         */
        private long d_remainingTime;
        private int d_timeElapsed;
        private StringTokenizer d_token;
        private long d_startTime = System.currentTimeMillis();
        private long d_checkTime;
        private long d_prevTime = d_startTime;
        private double d_requiredTotal = 0.0;
        private double d_required;
        private double d_prevSimTime = 0.0;
        private double d_currentSimTime;
        
        public FDSTextMonitor(InputStream stream, Color textColor, boolean print) {
            super(stream, textColor, print);
            d_timeElapsed = 0;
            // The timer event will occur every second
            new Timer(1000, this).start();
        }
        
        /**
         * Example: 3725 s gives hrs 1, then 125, mins 2, secs 5, shown as "1:02:05". Minutes and
         * seconds are padded to two digits.
         */
        @Override
		public void actionPerformed(ActionEvent evt) {
        	if (d_remainingTime >= 0) {
                // Post-decrement shows the current value and counts down; once it passes below 0
                // the remaining label stops updating.
                long tempTime = d_remainingTime--;
                long hrs = tempTime / 3600;
                tempTime = tempTime - (hrs * 3600);
                long mins = tempTime / 60;
                tempTime = tempTime - (mins * 60);
                // Guards the seconds part of the display against a negative value.
                if (tempTime < 0) {
                    tempTime = 0;
                }
                String displayText = hrs + ":";
                if (mins >= 10) {
                    displayText = displayText + mins + ":";
                } else {
                    displayText = displayText + "0" + mins + ":";
                }
                if (tempTime >= 10) {
                    displayText = displayText + tempTime;
                } else {
                    displayText = displayText + "0" + tempTime;
                }
                d_ammtRemLbl.setText(displayText);
            }
            // Elapsed time counts up on every tick until d_endTime is set on the owning window.
            if (!d_endTime) {
                long tempTime = d_timeElapsed++;
                long hrs = tempTime / 3600;
                tempTime = tempTime - (hrs * 3600);
                long mins = tempTime / 60;
                tempTime = tempTime - (mins * 60);            
                String displayText = hrs + ":";
                if (mins >= 10) {
                    displayText = displayText + mins + ":";
                } else {
                    displayText = displayText + "0" + mins + ":";
                }
                if (tempTime >= 10) {
                    displayText = displayText + tempTime;
                } else {
                    displayText = displayText + "0" + tempTime;
                }
                d_ammtElapsedLbl.setText(displayText);
            }
        }
    	/**
    	 * Sets the window-wide end flag and zeroes the countdown, so the next tick shows 0:00:00
    	 * once.
    	 */
    	@Override
		public void stopMonitoring() {
            d_running = false;
            FDSRunMonitor.this.d_endTime = true;
            d_remainingTime = 0;
    	}
		/**
		 * Only lines whose first token is Time or STOP matter; all others are ignored.
		 */
		@Override
		protected void parseLine(String line) {
            // Delimiters are comma, tab, space, the letter s and colon, so any "s" in the line
            // also splits tokens.
            d_token = new StringTokenizer(line, ",\t s:");
            if(d_token.hasMoreTokens()) {
                String check = d_token.nextToken();
                if(check.equals("Time")) {
                    // Four tokens after Time are skipped; the fifth is taken as the simulation
                    // time in seconds.
                    d_token.nextToken();
                    d_token.nextToken();
                    d_token.nextToken();
                    d_token.nextToken();
                    try {
                        d_checkTime = System.currentTimeMillis();
                        // A missing or non-numeric token throws and is caught below, leaving the
                        // previous estimate in place.
                        d_currentSimTime = Double.valueOf(d_token.nextToken()).doubleValue() * 1000.0;
                        long clockTime = d_checkTime - d_prevTime;
                        double simTimeLength = FDSRunMonitor.this.d_endSimTime - FDSRunMonitor.this.d_startSimTime;
                        FDSRunMonitor.this.d_ammtProgStr = (d_currentSimTime / 1000.0) + "s / " + (FDSRunMonitor.this.d_endSimTime / 1000.0) + "s";
                        FDSRunMonitor.this.d_ammtProgLbl.setText(FDSRunMonitor.this.d_ammtProgStr);
                        // Projects total wall time from the latest step rate. Example: 2000 ms of
                        // wall time for 500 ms of simulated time on a 100000 ms range gives
                        // 2000*100000/500 = 400000 ms.
                        d_required = (clockTime * simTimeLength) / (d_currentSimTime - d_prevSimTime);
                        d_requiredTotal = d_required;
                        // Continuing the example, 40000 ms after this monitor started, the
                        // remaining time is (400000 - 40000)/1000 = 360 s.
                        d_remainingTime = (long)((double)(d_requiredTotal - (d_checkTime - d_startTime)) / 1000.0);
                        d_prevSimTime = d_currentSimTime;
                        d_prevTime = d_checkTime;
                    } catch(Exception i) {
                        System.out.println("Line in incorrect format\n" + line);
                    }
                } else if(check.equals("STOP")) {
                    // A STOP line stops the elapsed clock for the whole window.
                    FDSRunMonitor.this.d_endTime = true;
                }
            }
		}
	}
	
	/**
	 * Reads a stream line by line on its own thread, echoes lines to the log when asked and passes
	 * each to parseLine. The color argument is accepted but not stored.
	 */
	public class TextMonitor extends Thread {
        private InputStream d_stream;
        protected volatile boolean d_running;
        private boolean d_print;
        
        public TextMonitor(InputStream stream, Color textColor, boolean print) {
            super();
            d_running = true;
            d_stream = stream;
            d_print = print;
        }
        
        /**
         * Starts the thread; call at most once, since Thread.start throws on a second call.
         */
        public void startMonitoring() {
            d_running = true;
            this.start();
        }
        
        /**
         * Does nothing here: the thread ends only when the stream reaches end of file.
         */
        public void stopMonitoring() {
            
        }
        
        public boolean isRunning() {
            return d_running;
        }
        
        /**
         * Hook for subclasses; called for every line, whether or not it is echoed.
         */
        protected void parseLine(String line) {
            
        }
        
        @Override
		public void run() {
            try {
                InputStreamReader inputReader = new InputStreamReader(d_stream);
                BufferedReader bufferedInput = new BufferedReader(inputReader);
                String line;
                while ((line = bufferedInput.readLine()) != null) {
                	if (d_print) {
                		println(line);
                	}
                    parseLine(line);
                }
                
                if (d_print) {
                	println("");
                }
                // Reached only at end of stream; a read error skips this, so isRunning stays true.
                d_running = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
	/**
	 * Copies text line by line, rewriting line endings to the platform separator, then closes the
	 * output stream. Returns false on any error.
	 */
	public static boolean redirectStream(OutputStream outStream, InputStream inStream) {
		try {
	           InputStreamReader readStream = new InputStreamReader(inStream);
	           BufferedReader reader = new BufferedReader(readStream);
	           PrintWriter writer = new PrintWriter(outStream);
	           String line = null;
	           while ((line = reader.readLine()) != null) {
	        	   writer.println(line);
	           }
	           writer.flush();
	           writer.close();
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
    /**
     * Uses the platform line separator; the document listener then moves the caret to the last
     * line.
     */
    public void println(String text) {
    	print(text);
    	print(nl);
    }
    
    /**
     * All log text reaches the text area through this append.
     */
    public void print(String text) {
        d_textArea.append(text);
    }
    
    /**
     * Makes shutdown-hook-invokable process-destroying threads for MonitoredProcess to use.
     */
    private class ProcessDestroyer extends Thread {
    	/**
    	 * Runs as a JVM shutdown hook and sends Ctrl-C only if the owning window still has an
    	 * active FDS process.
    	 */
    	@Override
    	public void run() {
			killFDS();
    	}
    }
    
    /**
     * The ids are the int values written on the viewer socket; changing them breaks the viewer's
     * side of the protocol.
     */
    private enum ClientCommand {
    	REFRESH(0),
    	GET_PID(1),
    	LOAD_RESULTS(2),
    	PREVIEW_RESULTS(3);
    	
    	public final int id;
    	
    	ClientCommand(int id) {
    		this.id = id;
    	}
    }
    
    /**
     * Owns the loopback server socket: accepts viewer connections, reads each one's comm id and
     * hands the socket to the matching MonitoredProcess.
     */
    private static class ClientListener implements Runnable {
    	private final int d_commPort;
    	private final ServerSocket d_serverSkt;
    	
		public ClientListener() {
			ServerSocket serverSkt = null;
    		int commPort = -1;
    		try {
				// Port 0 asks the system for a free port; a null host name binds to the loopback
				// address only, and backlog 0 means the default queue length.
				serverSkt = new ServerSocket(0, 0, InetAddress.getByName(null));
				commPort = serverSkt.getLocalPort();
			}
			catch (IOException e) {
				System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
				e.printStackTrace();
			}
    		d_serverSkt = serverSkt;
    		d_commPort = commPort;
		}
    	
    	public int getCommPort() {
    		return d_commPort;
    	}
    	
    	/**
    	 * Searches every registered results monitor for a process with this id whose connect
    	 * accepts the socket; true on the first match.
    	 */
    	private boolean connectToProcess(int commId, Socket clientSkt) throws Exception {
        	synchronized (s_runningResultsMonitors) {
				for (FDSRunMonitor monitor : s_runningResultsMonitors.values()) {
					synchronized (monitor.d_monitoredProcesses) {
						for (MonitoredProcess proc : monitor.d_monitoredProcesses) {
							// connect refuses a process that already has a socket, so the search
							// moves on to the next process with the same id.
							if (proc.commId == commId && proc.connect(clientSkt)) {
								return true;
							}
						}
					}
				}
				return false;
        	}
        }

		/**
		 * Runs for the life of the JVM; each connection is handled inline, so a slow client delays
		 * the next accept.
		 */
		@Override
		public void run() {
				 
			while (true) {
				try {
					Socket clientSkt = d_serverSkt.accept();
	            
	            	// The first four bytes from a viewer must be its comm id as a big-endian int.
	            	DataInputStream din = new DataInputStream(clientSkt.getInputStream());
					int commId = din.readInt();
					connectToProcess(commId, clientSkt);
				}
				catch (Exception e) {
					System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
					e.printStackTrace();
					
					try {
						// The one-second pause after a failure keeps a persistent error from
						// spinning the loop.
						Thread.sleep(1000);
					}
					catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
			}
		}
    }
    
	/**
	 * OpenMP settings for a run; each value is forwarded only when its flag is true, as the
	 * cluster launch shows, and the local launch passes the whole object to MpiUtil.getMpiEnvEx.
	 */
	public static class OpenMpOptions {
	    public final boolean numThreadsFlag;
	    public final String numThreads;
	    public final boolean stacksizeFlag;
	    public final String stacksize;
	    public OpenMpOptions (boolean numThreadsFlag, String numThreads, boolean stacksizeFlag, String stacksize) {
	        this.numThreadsFlag = numThreadsFlag;
	        this.numThreads = numThreads;
	        this.stacksizeFlag = stacksizeFlag;
	        this.stacksize = stacksize;
	    }
	}
}
