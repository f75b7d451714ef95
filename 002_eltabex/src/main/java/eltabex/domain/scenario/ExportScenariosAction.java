/*
 * Exports every scenario of the current model as its own FDS input file and writes a Windows batch
 * file that runs them one after another. It first makes sure the model has a saved file and passes
 * validation. It then checks whether any scenario's outputs already exist and asks before
 * overwriting. forEachScenario activates each scenario in turn, so every written file and process
 * count reflects that scenario's enabled objects; the original active scenario is restored
 * afterwards. The batch file is placed beside the saved model file and shown in Explorer.
 */
package eltabex.domain.scenario;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.SimParams;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.MpiUtil;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.Application;

/** An opinionated scenario export facility for exporting all scenarios associated with the current model */
public class ExportScenariosAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public ExportScenariosAction() {
		putValue(Action.NAME, Intl.intl("Export Scenarios..."));
		putValue(Action.SHORT_DESCRIPTION, Intl.intl("Batch Export Scenario FDS Files"));
		putValue(Action.LONG_DESCRIPTION, Intl.intl("Batch Export Scenario FDS Files"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final EltaBex pySim = EltaBex.getApp();
		run(pySim);
	}

	private static void run(EltaBex app) {
		final PyroMod pyMod = app.getMediator();				// get current model as mediator

		// Returns null only when the user cancels the save prompt, which ends the export.
		File psmFile = establishPsmFile(app);					// user may be prompted to set a filename
		if (psmFile == null) {
			return;
		}

		if (!Actions.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
			return;
		}

		// The chid from the saved file name, capped at 50 characters, names the batch file as
		// run_scenarios-<chid>.bat.
		String chid = FDSRenderer.getFdsChidFromFilename(psmFile.getName(), true, 50);

		List<String> overwriteWarnings = new ArrayList<>();

		// check if any outputs will be overwritten by running every scenario
		for (Scenario scenario : pyMod.getScenarios().flatten()) {
			final String scenarioChid = FDSRenderer.getFdsChidFromFilename(scenario.getName(), true, 50);
			// Each scenario's input file is derived from the saved file plus a "-" and the
			// scenario's own chid. Scenario names must therefore map to distinct chids to get
			// separate files.
			File fdsInputFile = Actions.getFdsInputFileFromPsm(psmFile, "-" + scenarioChid);
			File[] files = Actions.getFDSFiles(fdsInputFile);
			// A scenario counts as overwriting if any of its FDS files exists, not only the input
			// file.
			boolean willOverwrite = Arrays.stream(files).anyMatch(f -> f.exists());

			if (willOverwrite) {
				overwriteWarnings.add(fdsInputFile.getParent());
			}
		}

		if (!overwriteWarnings.isEmpty()) {
			// Only the first folder with existing output is named in the prompt, even when several
			// were found.
			String msg = String.format(Intl.intl("Output already exists in %s.%nWould you like to overwrite and continue?"), overwriteWarnings.get(0));
			int choice = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Overwrite Output?"), JOptionPane.YES_NO_OPTION);

			if (JOptionPane.YES_OPTION != choice) {
				return;		// abort the batch export if the user declines to overwrite
			}
		}

		// Each scenario is made active before its file is written, so the file reflects that
		// scenario's disabled objects.
		forEachScenario(pyMod, scenario -> {
			final String scenarioChid = FDSRenderer.getFdsChidFromFilename(scenario.getName(), true, 50);
			final File fdsInputFile = Actions.getFdsInputFileFromPsm(psmFile, "-" + scenarioChid);
			// Creates the scenario's output folder if it does not exist yet.
			if (!fdsInputFile.getParentFile().exists()) {
				fdsInputFile.getParentFile().mkdirs();
			}
			boolean result = app.writeFDSFile(fdsInputFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI);
			if (!result) {
				JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Unable to write FDS file."));
				return;
			}
		});

		// general constants
		File fdsExeFile = new File(PyroPrefs.getFDSLocation());
		File runfdsFile = new File(PyroPrefs.getRunFDSLocation());
		File mpiexecFile = new File(PyroPrefs.getMPIExecLocation());

		// write out a ".bat" file to run each scenario's FDS file
		Set<String> envPath = new LinkedHashSet<String>();
		envPath.add(runfdsFile.getParent());
		envPath.add(mpiexecFile.getParent());
		envPath.add(fdsExeFile.getParent());
		envPath.add(System.getenv("WINDIR"));
		envPath.add(System.getenv("WINDIR") + "\\system32");

		final String runnerFn = String.format("run_scenarios-%s.bat", chid);
		File batFile = new File(psmFile.getParentFile(), runnerFn);
		// The batch file is written as US-ASCII.
		try (PrintWriter writer = new PrintWriter(batFile, StandardCharsets.US_ASCII.name())) {
			writer.println("@SETLOCAL");
			writer.println("@ECHO off");
			writer.println("@ECHO [%~n0] Beginning at %time%");
			writer.println();

			// Clears PATH first, so the batch run sees only the folders listed here.
			writer.println("SET PATH=");
			for (String folder : envPath) {
				writer.println("SET PATH=%PATH%;" + strToBatArg(folder));
			}

			writer.println();
			final SimParams.OpenMp omp = pyMod.getSimParams().getOpenMp();
			FDSRunMonitor.OpenMpOptions ompOpts = new FDSRunMonitor.OpenMpOptions(
					omp.getOmpNumThreadsMPIFlag(),
					omp.getOmpNumThreadsMPI(),
					omp.getOmpStacksizeFlag(),
					omp.getOmpStacksize());

			// Environment variables come from the model's OpenMP settings and are written as SET
			// lines before any scenario runs.
			Map<String, String> envEx = MpiUtil.getMpiEnvEx(ompOpts);		// configure OpenMP environment variables
			for (Map.Entry<String, String> entry : envEx.entrySet()) {
				writer.println(String.format("SET %s=%s", entry.getKey(), entry.getValue()));
			}

			writer.println();
			forEachScenario(pyMod, scenario -> {
				final String scenarioChid = FDSRenderer.getFdsChidFromFilename(scenario.getName(), true, 50);
				final File fdsInputFile = Actions.getFdsInputFileFromPsm(psmFile, "-" + scenarioChid);

				// The process count is computed inside the loop while the scenario is active, so
				// only grids enabled in that scenario are counted.
				GridProcessUtil.PROC_COUNT processRule = GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));
				int enabledGrids = (int)pyMod.getGridManager().flatten().stream().filter(g -> g.isEnabled()).count();
				int numProcs = MpiUtil.getNumProcs(processRule, enabledGrids);

				writer.println();
				writer.println("ECHO [%~n0] Scenario \"" + scenario.getName() + "\" beginning at %time%");
				// PUSHD uses only the folder's name, so it resolves relative to the batch file's
				// current directory.
				writer.println("PUSHD " + strToBatArg(fdsInputFile.getParentFile().getName()));
				// Each line runs the run-FDS tool with the MPI launcher, the process count,
				// "-localonly", the FDS executable and the input file. Executables are given by
				// bare name and found through the PATH set above.
				writer.println(String.format("%s %s -n %s -localonly %s %s",
						strToBatArg(runfdsFile.getName()),	// RunFDS executable name
						strToBatArg(mpiexecFile.getName()), // MPIExec executable name
						Integer.toString(numProcs),			// the numProcs based on PROC_COUNT rule
						strToBatArg(fdsExeFile.getName()),	// FDS executable name
						strToBatArg(fdsInputFile.getName())));	// FDS input file
				writer.println("POPD");
			});

			// clean-up
			writer.println();
			writer.println("ECHO [%~n0] Completed at %time%");
			// "pause" keeps the console window open after the last scenario finishes.
			writer.println("pause");
		} catch (Exception e) {
			// Any failure while writing the batch file is reported to the user, and Explorer is
			// not opened.
			e.printStackTrace();
			JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
			return;
		}

		showInExplorer(app, batFile);
	}

	/** Runs the function for every defined Scenario */
	private static void forEachScenario(PyroMod pyMod, Consumer<Scenario> func) {
		// Updates are paused during the loop and resumed afterwards; the active scenario in effect
		// before the loop is restored at the end.
		pyMod.pauseUpdates(false);

		Scenario original = pyMod.getScenarios().getActive();
		for (Scenario obj : pyMod.getScenarios().flatten()) {
			pyMod.getScenarios().setActive(obj);
			func.accept(obj);
		}
		pyMod.getScenarios().setActive(original);
		pyMod.resumeUpdates();
	}

	/** Invokes Explorer.exe and selects (highlights) the file specified */
	private static void showInExplorer(EltaBex app, File f) {
		try {
			// "/select," makes Explorer open the containing folder with the file highlighted.
			Runtime.getRuntime().exec(String.format("explorer.exe /select,%s", strToBatArg(f.getPath())));
		} catch (IOException e) {
			e.printStackTrace();

			// Failures to launch Explorer are always printed, but shown to the user only in
			// verbose mode.
			if (Application.isVerbose())
				JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
		}

	}

	/** When strings contain spaces this returns the double-quoted form that Shell will operate on */
	private static String strToBatArg(String str) {
		// "C:\Program Files\fds" becomes "\"C:\Program Files\fds\""; a string without spaces is
		// returned as is.
		if (str.contains(" ")) {
			return "\"" + str + "\"";
		}

		return str;
	}

	/** Ensure that all exported files are associated with a saved file */
	private static File establishPsmFile(EltaBex app) {
		// the model has been marked "to prompt on next save"
		if (app.getPromptOnNextSave()) {
			// Asks for a file name only when the model is flagged to prompt on its next save.
			if (app.promptSaveFile() == null) {
				return null;		// user declined to set a file name
			}
		}

		// Otherwise the model's current file name is used as the base for every export path.
		return new File(app.getFilename());
	}
}
