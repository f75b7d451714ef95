package eltabex.gui.actions;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.FDSRun.Mode;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.GridProcessUtil.PROC_COUNT;
import eltabex.domain.SimParams.OpenMp;
import eltabex.gui.CancelledException;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.ClusterFDSDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.FDSRunMonitor.OpenMpOptions;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDSRenderer;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiAction;
import melvotra.io.CopyFile;
import melvotra.io.FilenameManager;
import melvotra.util.theTimer;

public class Actions {

    private static final Logger LOGGER = Logger.getLogger(Actions.class.getName());

    public static interface IRunFDSAction extends Runnable {
        public File getFDSFile(File pyroFile, PyroMod pyMod);
    }

    public static abstract class ARunFDSAction extends guiAction implements IRunFDSAction {

        private static final long serialVersionUID = -6295012538846486394L;

        private final Mode d_mode;

        protected File d_outFile;

        public ARunFDSAction(String name, Icon icon, Mode mode) {
            super(name, icon);
            putValue(SHORT_DESCRIPTION, getName());
            d_mode = mode;
        }

        protected abstract File[] getFDSFiles(File pyroFile) throws CancelledException;

        protected void makeModelChanges(PyroMod model)throws CancelledException{}

        protected boolean showOverwriteWarn(){return true;}

        /**
         * Throws CancelledException when the user declines to overwrite existing output.
         */
        private void getOverwriteWarning(File pyroFile, File [] files, EltaBex app) throws CancelledException{
            List<File> existingFiles = new ArrayList<>();
            // Only the text before the first dot is checked, so "a.b.psm" is measured as "a".
            String fileName = pyroFile.getName().split("\\.")[0];

            String message = "";

            // 50 matches the CHID length limit passed to getFdsChidFromFilename elsewhere in this
            // class; a longer name only adds a warning and is shown together with the overwrite
            // prompt.
            if (fileName.length() > 50){
                message = Intl.intl(
                    String.format("Warning: Your filename is longer than %1$d characters.\nDifferences in filename past the %1$dth " +
                        "character will be dropped in the CHID parameter.\nThis may result in overwriting of " +
                        "existing data if the first %1$d characters are the same as existing output data filenames.\n\n",
                        50));
            }

            for (File f : files){
                if (f.exists()){
                    existingFiles.add(f);
                }
            }

            // The warning, including the long-name text, appears only when some output file
            // already exists and the subclass allows the prompt; a long name alone never shows a
            // dialog.
            if (!existingFiles.isEmpty() && showOverwriteWarn()){
                message = message.concat(
                    String.format(Intl.intl("Output already exists in %s.%nWould you like to overwrite and continue?"),
                        files[0].getParent()));

                int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), message, Intl.intl("Overwrite Output?"), 
                    JOptionPane.YES_NO_OPTION);

                // Closing the dialog or choosing No both cancel the run.
                if (option != JOptionPane.YES_OPTION){
                    throw new CancelledException();
                }
            }
        }

        /**
         * Runs on the event thread before the worker thread starts: picks the output file, asks
         * about overwrites, records the run in the model and stores a copy of the model next to
         * the output. Any CancelledException stops the run before run() is called.
         */
        private void prepare() throws IOException, CancelledException {

            EltaBex app = EltaBex.getApp();

            File pyroFile = null;
            if (app.getPromptOnNextSave()) {
                pyroFile = app.promptSaveFile();
                if (pyroFile == null) {
                    throw new CancelledException();
                }
            }
            else {
                pyroFile = new File(app.getFilename());
            }

            File [] files = getFDSFiles(pyroFile);

            getOverwriteWarning(pyroFile, files, app);
            
            d_outFile = files[0];

            File parentDir = d_outFile.getParentFile();
            // A missing directory is created with all its parents; failure shows an error and
            // cancels the run, so no run starts without a place to write output.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                JOptionPane.showMessageDialog(
                        app.getActiveFrame(),
                        String.format(
                                Intl.intl("Could not create directory, \"%s\"."),
                                parentDir.getAbsolutePath()),
                        Intl.intl("Error"),
                        JOptionPane.ERROR_MESSAGE);
                throw new CancelledException();
            }

            // The run keeps a null path when output goes to the default input file, so a later
            // move of the EltaBex file still resolves the default location; only a custom location
            // is stored as an absolute path.
            String runFilename = (FilenameManager.equal(d_outFile, getDefaultFDSInputFile(pyroFile)) ? null : d_outFile.getAbsolutePath());
            FDSRun run = new FDSRun(d_mode, runFilename);
            
            // Updates are paused so the last-run record and any model changes made by subclasses
            // reach observers as one change rather than several.
            app.getMediator().pauseUpdates();
            app.getMediator().setLastFDSRun(run);
            makeModelChanges(app.getMediator());
            app.getMediator().resumeUpdates();

            // For a model never saved, the file is saved only after the run settings are stored,
            // so the saved file already holds the new last run.
            if (app.getPromptOnNextSave()) {
                if (!app.doSave(pyroFile)) {
                    throw new CancelledException();
                }
            }

            theTimer tt = new theTimer();

            // The copy of the model placed beside the FDS output takes the EltaBex file's own name
            // plus ".zip", so it always sits in the output directory, not beside the original.
            File outputPyroFile = new File(d_outFile.getParentFile(), pyroFile.getName());

            // save the eltabex file
            int zipLevel = 0;
            // With autosave on, the saved file on disk is copied; otherwise the in-memory model is
            // written straight into the zip, so unsaved edits still reach the output directory
            // without saving the original.
            if (PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS)) {
                if (!app.saveIfModified()) {
                    throw new CancelledException();
                }

                try {
                    CopyFile.copyAndZipFileStream(pyroFile, new File(outputPyroFile.getAbsolutePath() + ".zip"), zipLevel);
                }
                catch (IOException e) {
                    showIOException(e, Intl.intl("Could not copy EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            }
            else {
                try (FileOutputStream fos = new FileOutputStream(outputPyroFile +".zip");
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));) {

                    zos.setLevel(zipLevel);
                    zos.putNextEntry(new ZipEntry(outputPyroFile.getName()));
                    try (ObjectOutputStream oos = new EltaBexObjectOutputStream(zos);){
                        EltaBex.getApp().writeModel(EltaBex.getApp().getMediator(), oos);   
                    }
                }
                catch (IOException e) {
                    showIOException(e, Intl.intl("Could not write EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            }

            LOGGER.log(Level.INFO, String.format("Saved file in %g s", tt.curr()));
        }

        /**
         * prepare() must finish on the calling thread because it shows dialogs; only the
         * simulation itself moves to a new thread, which calls this action's run().
         */
        @Override
        public void actionPerformed(ActionEvent evt) {

            try {
                prepare();
            }
            catch (CancelledException e) {
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
                EltaBex.getApp().error(
                        Intl.intl("Unknown Error"),
                        String.format(
                                "%s: %s",
                                Intl.intl("Message:"),
                                e.getLocalizedMessage()));
                return;
            }

            // run the FDS task in a separate thread
            new Thread(this).start();
        }
    }

    private static class RunFDSAction extends ARunFDSAction {

        private static final long serialVersionUID = 6124293910171361477L;

        public RunFDSAction() {
            super(Intl.intl("Run FDS") + "...", PyroGuiUtil.loadEltaBexIcon("run16.png"), Mode.SINGLE);
        }

        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            return getDefaultFDSInputFile(pyroFile);
        }

        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {
            return Actions.getFDSFiles(getFDSFile(pyroFile, EltaBex.getApp().getMediator()));
        }

        @Override
        public void run() {

            EltaBex app = (EltaBex) Application.getApp();
            PyroMod pyMod = app.getMediator();

            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS)) return;

            File tempFile = d_outFile;
            if ((tempFile != null) && 
                (app.writeFDSFile(tempFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS))) {

                FDSRunMonitor runner = 
                    new FDSRunMonitor(
                        Intl.intl("FDS Simulation") + " - " + tempFile.getName(),
                        tempFile.getAbsolutePath());

                OpenMp ompInput = pyMod.getSimParams().getOpenMp();

                runner.startFDSmpi(1, PROC_COUNT.ONE_PROC, 
                    new OpenMpOptions(ompInput.getOmpNumThreadsFlag(), ompInput.getOmpNumThreads(), 
                        ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize()));
            }
        }

    }

    private static class RunFDSmpiAction extends ARunFDSAction {

        private static final long serialVersionUID = -7891598376681965087L;

        public RunFDSmpiAction() {
            super(Intl.intl("Run FDS Parallel") + "...", PyroGuiUtil.loadEltaBexIcon("runparallel16.png"), Mode.PARALLEL);
        }

        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            return getDefaultFDSInputFile(pyroFile);
        }

        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {
            return Actions.getFDSFiles(getFDSFile(pyroFile, EltaBex.getApp().getMediator()));
        }

        @Override
        public void run() {

            EltaBex app = (EltaBex) Application.getApp();
            PyroMod pyMod = app.getMediator();

            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) return;

            PROC_COUNT processRule =
                    GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));

            GridList meshMgr = pyMod.getGridManager();
            // Only enabled meshes count towards the MPI process count.
            int enabledGrids = (int) meshMgr.flatten().stream().filter(g -> g.isEnabled()).count();

            File inputFile = d_outFile;
            if ((inputFile == null) ||
                !EltaBex.getApp().writeFDSFile(inputFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
                return;
            }

            FDSRunMonitor runner =
                new FDSRunMonitor(
                    Intl.intl("FDS Parallel") + " - " + inputFile.getName(),
                    inputFile.getAbsolutePath());

            OpenMp ompInput = pyMod.getSimParams().getOpenMp();
            runner.startFDSmpi(enabledGrids, processRule, 
                               new OpenMpOptions(ompInput.getOmpNumThreadsMPIFlag(), ompInput.getOmpNumThreadsMPI(),
                                                 ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize()));

        }

    }

    private static class RunFDSClusterAction extends ARunFDSAction {

        private static final long serialVersionUID = -5511615526467851768L;

        private Map<String, Integer> d_hosts;

        public RunFDSClusterAction() {
            super(Intl.intl("Run FDS Cluster..."), PyroGuiUtil.loadEltaBexIcon("runcluster.png"), FDSRun.Mode.CLUSTER);
        }

        private List<Grid> getActiveGrids(PyroMod model){

            Collection<Grid> grids = model.getGridManager().flatten(new Predicate<Grid>(){

                @Override
                public boolean test(Grid o) {
                    return o.isEnabled();
                }
                
            });

            return new ArrayList<>(grids);
        }

        /**
         * Prefers the saved cluster location, then the last run's path, then the default input
         * file beside the EltaBex file.
         */
        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            FDSClusterOptions options = pyMod.getClusterOptions();
            if (options != null) {
                return new File(options.lastFDSLocation);
            }
            else {
                return pyMod.getLastFDSRun().fdsFilepath != null
                        ? new File(pyMod.getLastFDSRun().fdsFilepath)
                        : getDefaultFDSInputFile(pyroFile);
            }
        }

        /**
         * Shows the cluster dialog, seeded with the last cluster location and hosts; any result
         * other than OK cancels the run. The chosen hosts are kept for makeModelChanges and run().
         */
        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {

            EltaBex app = EltaBex.getApp();
            PyroMod pyMod = app.getMediator();
            List<Grid> gridsList = getActiveGrids(pyMod);
            ClusterFDSDlg dlg = new ClusterFDSDlg(app.getMainFrame(), gridsList, pyMod);

            File fdsFile = getFDSFile(pyroFile, pyMod);
            dlg.setFDSFile(fdsFile);

            FDSClusterOptions options = pyMod.getClusterOptions();
            if (options != null) {
                dlg.setHosts(options.hosts);
            }

            // 1 is the dialog's OK result
            if (dlg.doModal() != 1) {
                throw new CancelledException();
            }

            d_hosts = dlg.getHosts();
            return Actions.getFDSFiles(dlg.getOutFile());
        }

        /**
         * The previous cluster options are removed as an observer before the new ones are added,
         * so only one set of options listens to model events.
         */
        @Override
        protected void makeModelChanges(PyroMod model) throws CancelledException {

            if (model.getClusterOptions() != null) {
                model.getEvents().removeObserver(model.getClusterOptions());
            }

            FDSClusterOptions opt = new FDSClusterOptions(d_outFile.getAbsolutePath(), d_hosts);
            model.getEvents().addObserver(opt);
            model.setClusterOptions(opt);
        }

        /**
         * Gives each host at most the number of grids still unassigned, keeping host order.
         * Example: 5 active grids and hosts {a=4, b=4, c=2} yield {a=4, b=1}; c is dropped once
         * all grids are assigned. Hosts with 0 slots are skipped.
         */
        private Map<String, Integer> limitHosts(Map<String, Integer> hosts) {

            List<Grid> grids = getActiveGrids(EltaBex.getApp().getMediator());
            Map<String, Integer> result = new LinkedHashMap<>(hosts.size());

            int remaining = grids.size();
            for (Map.Entry<String, Integer> entry : hosts.entrySet()) {
                int count = Math.min(remaining, entry.getValue());
                if (count == 0) {
                    continue;
                }

                result.put(entry.getKey(), count);
                remaining -= count;

                if (remaining == 0) {
                    break;
                }
            }

            return result;
        }

        @Override
        public void run() {

            // The FDS file is written before validation here, unlike the single and parallel runs,
            // which validate first.
            EltaBex app = (EltaBex) Application.getApp();

            if (!EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER)) {
                JOptionPane.showMessageDialog(
                        app.getMainFrame(),
                        Intl.intl("Unable to write FDS file."));
                return;
            }

            File simulatorExe = new File(PyroPrefs.getFDSLocation());
            PyroMod pyMod = app.getMediator();
            // Counts all meshes, enabled or not, and never less than 1, whereas limitHosts counts
            // only enabled ones.
            int numGrids = Math.max(1, pyMod.getGridManager().flatten().size());

            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER)) return;

            FDSRunMonitor runner =
                new FDSRunMonitor(
                    Intl.intl("FDS Cluster") + " - " + d_outFile.getName(),
                    d_outFile.getAbsolutePath());
                
            OpenMp ompInput = pyMod.getSimParams().getOpenMp();
            OpenMpOptions omp = new OpenMpOptions(ompInput.getOmpNumThreadsMPIFlag(), ompInput.getOmpNumThreadsMPI(), 
                                                  ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize());

            runner.startClusterFDS(limitHosts(d_hosts), numGrids, simulatorExe, omp);
        }
    }

    private static class RunFDSCloudAction extends ARunFDSAction {
        private static final long serialVersionUID = 1L;

        /**
         * Milliseconds; 30 * 1000 is 30 seconds.
         */
        private int period = 30 * 1000;
        private int runtime = 0;

        public RunFDSCloudAction() {
            super(Intl.intl("Run FDS Cloud") + "...", PyroGuiUtil.loadEltaBexIcon("run16.png"), Mode.CLOUD);
        }

        @Override
        public File getFDSFile(File pyroFile, PyroMod pyMod) {
            return getDefaultFDSInputFile(pyroFile);
        }

        @Override
        protected File[] getFDSFiles(File pyroFile) throws CancelledException {
            return Actions.getFDSFiles(getFDSFile(pyroFile, EltaBex.getApp().getMediator()));
        }

        /**
         * The geometry file sits next to the FDS input and is named from the CHID cut to 50
         * characters, matching the name FDS output uses.
         */
        private File getPyroGeomFile(File outfile) {
            String chid = FDSRenderer.getFdsChidFromFilename(outfile.getName(), true, 50);
            File fdsDir = outfile.getParentFile();
            return new File(fdsDir, chid + ".pyrogeom");
        }

        private File getPyroFloorsFile(File outfile) {
            String chid = FDSRenderer.getFdsChidFromFilename(outfile.getName(), true, 50);
            File fdsDir = outfile.getParentFile();
            return new File(fdsDir, chid + ".pyrofloors");
        }

        @Override
        public void run() {
            EltaBex app = (EltaBex)Application.getApp();
            PyroMod pyMod = app.getMediator();

            // This dialog runs on the worker thread, after prepare() has already saved the model
            // copy; cancelling here leaves that copy in place.
            CloudFDSDlg dlg = new CloudFDSDlg(app.getMainFrame(), d_outFile);
            // 8 is the dialog's cancel result
            if (dlg.doModal() == 8) {
                return;
            }

            if (!EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD)) {
                JOptionPane.showMessageDialog(
                    app.getMainFrame(),
                    Intl.intl("Unable to write FDS file."));
                return;
            }

            if(!validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD)) return;

            FDSRunMonitor runner = 
                new FDSRunMonitor(
                    Intl.intl("FDS Simulation") + " - " + d_outFile.getName(),
                    d_outFile.getAbsolutePath());

            runner.configureCloudFDSStatus();
            runner.setVisible(true);
            
            runner.println(Intl.intl("Setting run parameters"));

            CloudFDSDlg.CFD_FEA_Params params = dlg.getParams();
            String cfdFEAFolderName = CloudFDSUtil.getFolderName(d_outFile);
            String uploadFolder;

            runner.println(Intl.intl("Uploading FDS input file"));
            uploadFolder = CloudFDSUtil.getUploadLocation(d_outFile, cfdFEAFolderName, params);
            CloudFDSUtil.uploadFile(uploadFolder, d_outFile);

            runner.println(Intl.intl("Uploading EltaBex files"));
            File pyroFloors = getPyroFloorsFile(d_outFile);
            uploadFolder = CloudFDSUtil.getUploadLocation(pyroFloors, cfdFEAFolderName, params);
            CloudFDSUtil.uploadFile(uploadFolder, pyroFloors);

            File pyroGeom = getPyroGeomFile(d_outFile);
            uploadFolder = CloudFDSUtil.getUploadLocation(pyroGeom, cfdFEAFolderName, params);
            CloudFDSUtil.uploadFile(uploadFolder, pyroGeom);

            runner.println(Intl.intl("Starting service"));

            JPanel simStatus = new JPanel();
            GridBagHelper gbh = new GridBagHelper(simStatus);
            try {
                HttpResponse simResponse = CloudFDSUtil.startSim(cfdFEAFolderName, params);
                int statusCode = simResponse.getStatusLine().getStatusCode();
                // Any status other than 200 counts as failure; the status line is shown to the
                // user.
                if (statusCode != 200) {
                    runner.println(Intl.intl("Simulation failed to start."));
                    gbh.addRow(Intl.intl("Simulation failed to start."));
                    gbh.addRow(simResponse.getStatusLine().toString());
                    JOptionPane.showMessageDialog(app.getMainFrame(), simStatus);
                    return;
                }
                else {
                    // The response body is expected to hold only the numeric simulation id;
                    // Integer.decode also accepts hex with a 0x prefix.
                    final int id = Integer.decode(EntityUtils.toString(simResponse.getEntity()));
                    final String simulationLink = String.format("https://cloud.cfdfeaservice.it/en/simulation/view/%1$d", id);
                    runner.println(
                        String.format(
                            Intl.intl(
                                "Simulation %1$d started, for simulation status visit:\n" +
                                simulationLink +
                                "\nSimulation will continue after closing this window or EltaBex."
                            ),
                            id
                        ));
                    runner.setCloudFDSStatus(String.format("<a href=%1$s>%1$s</a>", simulationLink));
                    // The two handlers call stopSim with true and false respectively for the same
                    // simulation id.
                    runner.configureCloudFDSActions(
                        evt -> CloudFDSUtil.stopSim(params, id, true),
                        evt -> CloudFDSUtil.stopSim(params, id, false)
                    );
                }
            }
            catch (IOException e) {
                runner.println(Intl.intl("Simulation failed to start."));
                gbh.addRow(Intl.intl("Simulation failed to start."));
                JOptionPane.showMessageDialog(app.getMainFrame(), simStatus);
            }
        }
    }

    /**
     * runtime is in milliseconds and printed as hh:mm:ss; e.g. 3 725 000 ms prints 01:02:05. Hours
     * are not wrapped at 24.
     */
    private static void printCloudLog(String log, FDSRunMonitor runner, int runtime){
        int hour = runtime/1000/3600;
        int minute = (runtime/1000/60)%60;
        int second = (runtime/1000)%60;
        runner.println(String.format("%02d:%02d:%02d : %s", hour, minute, second, log));
    }

    /**
     * The results id is the CHID from the EltaBex file name, cut to 50 characters.
     */
    public static String getResultsID(File eltabexFile) {

        return FDSRenderer.getFdsChidFromFilename(eltabexFile.getName(), true, 50);
    }

    public static File getResultsDir() {

        File fdsFile = getFDSFile();
        return (fdsFile == null ? null : fdsFile.getParentFile());
    }

    /**
     * Returns the last run's custom path if set, else the default input file for the current model
     * file, else null when the model has never been saved.
     */
    public static File getFDSFile() {

        FDSRun lastRun = EltaBex.getApp().getMediator().getLastFDSRun();
        if (lastRun.fdsFilepath != null) {
            return new File(lastRun.fdsFilepath);
        }
        else if (EltaBex.getApp().getFilename() != null) {
            File pyroFile = new File(EltaBex.getApp().getFilename());
            return getDefaultFDSInputFile(pyroFile);
        }

        return null;
    }

    /**
     * Returns null when no FDS file can be found, so callers must check before use.
     */
    public static File[] getFDSFiles() {

        File fdsFile = getFDSFile();
        if (fdsFile == null) {
            return null;
        }

        return getFDSFiles(fdsFile);
    }

    public static File getDefaultResultsDir(File eltabexFile) {
        return getDefaultFDSInputFile(eltabexFile).getParentFile();
    }

    public static File getDefaultFDSInputFile(File pyroFile) {
        return getFdsInputFileFromPsm(pyroFile, "");
    }
}
