/*
 * Runs the main application with an embedded results viewer for testing. The constructor opens a
 * results API session and builds a model view from it. It then moves the designer panel into a
 * tabbed pane next to a Results tab, attaches two fixed results files through a UIHook operation,
 * and starts a thread that passes each console line to the session as a command. connect must be
 * called after construction. ResultsCallbacks answers the results API's requests from the
 * application's data and preferences.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.unitsystem.UnitSystem;

import results.DefaultResultsFactory;
import results.api.FileType;
import results.api.IApi;
import results.api.ICallbacks;
import results.api.IResultsFactory;
import results.api.ISession;
import results.api.IView;
import results.api.UnitType;
import results.api.ViewType;

import melvotra.gui.Application;
import melvotra.gui.Mediator;
import melvotra.gui.guiFileChooser;
import melvotra.io.FilenameManager;
import melvotra.units.IUnitSrc;
import melvotra.util.TeciProps;

public class MerlinAppResultsTest extends MerlinApp
{
	private final IView d_resultsMV;
	/**
	 * Fixed inputs for the two attachResults calls; a failed load is only printed.
	 */
	private static final String pfrfn = "D:/jdoe/Documents/Pathfinder/Validation/Simulator/2017.1.1222/elevators/disabled_doors/disabled_doors_STEERING.pfr";
	private static final String smvfn = "Z:/temp/fdsoutput/Particles/carport/carport.smv";

	public MerlinAppResultsTest(final String[] cmdLineArgs)
	{
		super(cmdLineArgs);

		// Startup ResultsApi
		IResultsFactory resultsFactory = new DefaultResultsFactory();
		final IApi resultsApi = resultsFactory.newApi();
		final String resultsPrefsFilename = Application.getPrefsFilename(getAppDataDir("Pathfinder"), "Behemoth");
		final ISession resultsSession = resultsApi.newRootSession(resultsPrefsFilename);
		Mediator resultsMediator = resultsApi.newMediator(resultsSession, new ResultsCallbacks());
		// The view must exist before hijackLayout runs, because the layout puts the view's UI into
		// the Results tab.
		d_resultsMV = resultsFactory.newView(ViewType.MODELVIEW, resultsMediator);

		// Move MerlinApp mainframe into split pane.
		hijackLayout();

		// Populate results
		AMerlinOp resultsOp = new AMerlinOp() {
			@Override public void run(MerlinApp app, MerlinData md) {
				List<String> warnings = new ArrayList<>();
				// Each file is attached in its own try, so a failure on the first still lets the
				// second load.
				try {
					resultsApi.attachResults(resultsSession, IApi.ResultsType.PATHFINDER, pfrfn, warnings);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					resultsApi.attachResults(resultsSession, IApi.ResultsType.FDS, smvfn, warnings);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		UIHook.run(null, "Open initialize results", resultsOp, 1);

		// Console input
		Thread readConsole = new Thread(() -> {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				try {
					final String line = br.readLine();
					if (line == null)
						return;
					// Each command is handed to the Swing event thread rather than run on this
					// reader thread; the reader stops when readLine returns null at end of input.
					EventQueue.invokeLater(() -> resultsApi.executeCommand(resultsSession, line));
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		});
		readConsole.start();
	}

	public void connect()
	{
		d_resultsMV.connect();
	}

	private void hijackLayout()
	{
		JPanel panel3dCont = null;
		JPanel treePanel = null;
		JSplitPane oldSplitPane = null;

		JFrame frm = getMainFrame();
		List<Component> comps = new ArrayList<>();
		comps.addAll(Arrays.asList(frm.getComponents()));
		// Breadth-first walk of the frame's component tree, using the list as a queue, to find the
		// three panels by component name; if a name repeats, the last match visited wins.
		while (!comps.isEmpty()) {
			Component c = comps.remove(0);
			if (c instanceof Container)
				comps.addAll(Arrays.asList(((Container)c).getComponents()));
			if (c.getName() == null)
				continue;
			if (c.getName().equals("MerlinApp.panel3dCont"))
				panel3dCont = (JPanel)c;
			if (c.getName().equals("MerlinApp.treePanel"))
				treePanel = (JPanel)c;
			if (c.getName().equals("MerlinApp.splitPane"))
				oldSplitPane = (JSplitPane)c;
		}
		// These checks run only with assertions enabled; otherwise a missing panel is not caught
		// here.
		assert panel3dCont != null;
		assert treePanel != null;
		assert oldSplitPane != null;

		// Create split pane
		JTabbedPane viewsPanel = new JTabbedPane(JTabbedPane.BOTTOM);
		viewsPanel.setBorder(BorderFactory.createEmptyBorder(-2, -2, -1, -4));
		viewsPanel.add("Designer", panel3dCont);
		viewsPanel.add("Results", d_resultsMV.getViewUI());
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, viewsPanel);
		splitPane.setDividerLocation(200);
		splitPane.setDividerSize(9);

		// Swap in split pane
		frm.getContentPane().remove(oldSplitPane);
		frm.getContentPane().add(splitPane, BorderLayout.CENTER);
		frm.getContentPane().validate();
	}

	private class ResultsCallbacks implements ICallbacks
	{
		@Override public guiFileChooser getChooser(FileType fileType, Optional<String> defaultFileName,
				FileFilter... filters){
			return guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, defaultFileName, filters);
		}

		@Override public IUnitSrc getUnit(UnitType type) {
			// Only LENGTH and TIME are mapped, to UnitSystem.getType indexes 0 and 1. Any other
			// type returns null, or fails the assert when assertions are on.
			switch(type) {
			case LENGTH:
				return UnitSystem.getType(0, true);
			case TIME:
				return UnitSystem.getType(1, true);
			default:
				assert false;
			}
			return null;
		}

		@Override public File getRootDir() {
			// With no saved model, the root falls back to the last-open-directory preference, or
			// to new File("") when that is unset; otherwise it is the model file's folder.
			if (getData().filename == null) {
				String lastDir = MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
				if (lastDir == null)
					return new File("");
				else
					return new File(lastDir);
			}
			else
				return new File(getData().filename).getParentFile();
		}

		@Override public String getRootName() {
			// An unsaved model takes the localized "untitled" text. Otherwise the first part that
			// FilenameManager.splitFilename returns for the file name is used.
			return getData().filename == null ? Intl.intl("untitled") :
				FilenameManager.splitFilename(new File(getData().filename).getName())[0];
		}

		@Override public TeciProps getPreferences() {
			return getPrefs();
		}
	}
}
