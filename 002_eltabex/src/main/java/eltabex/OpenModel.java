package eltabex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.output.AMeasurementSet;
import eltabex.gui.actions.Actions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.mv.ModelView;

import melvotra.gui.Application;
import melvotra.gui.WarningDlg;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Routines for opening EltaBex pymod files.
 */
public class OpenModel {
    /**
     * Status codes returned by openModel.
     */
    public final static int SUCCEEDED = 0;
    public final static int CANCELLED = 1;
    public final static int TOO_OLD = 2;
    public final static int TOO_NEW = 3;
    public final static int FAILED = 4;
    public final static int UNSUPPORTED = 5;
    public final static int NO_EXIST = 6;


    /**
     * Each reader consumes the file header, so every attempt gets its own new stream.
     */
    private static InputStream createFileStream(File f) throws FileNotFoundException  {
        return new BufferedInputStream(new FileInputStream(f));
    }

    /**
     * Returns NO_EXIST before any reader runs. Any Throwable is passed to cb.setError and returns
     * FAILED.
     */
    public static int openModel(PyroMod pyroMod, File f, boolean showWarnings, Callbacks cb) {
        System.out.println(String.format("Opening file: %s", f.getPath()));
        if(!f.exists()) {
            return NO_EXIST;
        }

        int result;
        try {
            String[] infoDescriptions = new String[]{ Intl.intl("Record"), Intl.intl("Action")};
            WarningReport<Warning> warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), infoDescriptions, 0);

            // Try opening with current format reader.
            result = openCurrentModel(pyroMod, createFileStream(f), warnings, showWarnings, cb);
            // Only TOO_OLD falls back to an older reader. TOO_NEW, UNSUPPORTED and CANCELLED are
            // returned as they are.
            if(result == TOO_OLD) {
                // Possibly a 2012.1 file?
                result = openLegacyModel_2012_1(pyroMod, createFileStream(f), warnings, showWarnings, cb);

                if(result == TOO_OLD) {
                    // Maybe a 2006.2 file?
                    result = openLegacyModel_2006_2(pyroMod, createFileStream(f), warnings, showWarnings, cb);
                }
            }
            // Display warnings, or record them to stdout.
            if(!warnings.isEmpty()) {
                if(showWarnings) {
                    // Requires a running EltaBex application whenever showWarnings is true.
                    WarningDlg warnDlg = new WarningDlg(EltaBex.getApp().getActiveFrame(),
                            Intl.intl("File Conversion Warnings"), Intl.intl("Please review the following items in " +
                            "your updated model to verify proper conversion."), warnings);
                    warnDlg.doModal();
                } else {
                    System.out.println("Warnings:\n" + warnings.prepareReport());
                }
            }
        } catch(Throwable t) {
            cb.setError(t);
            System.err.println(t.getMessage());
            // Prints a stack trace only for NullPointerException. For everything else, only the
            // message is printed.
            if(t instanceof NullPointerException) {
                t.printStackTrace();
            }
            return FAILED;
        }

        return result;
    }

    /**
     * Opens a model file with the current-version file format reader.
     *
     * @param pyroMod Model into which the file is read.
     * @param psmInputStream File input stream
     * @param cb Post-read callback fcns
     * @return Status code
     */
    private static int openCurrentModel(PyroMod pyroMod, InputStream psmInputStream, WarningReport warnings,
                                        boolean showWarnings, Callbacks cb) throws Throwable {
        EltaBexObjectInputStream ois = null;
        try {
            ois = new EltaBexObjectInputStream(psmInputStream);
            // The checks run in this order: too old, newer, then unsupported. An unsupported
            // version is opened only if the user confirms.
            if(!ois.canOpenVersion())
                return TOO_OLD;
            if(ois.isNewer())
                return TOO_NEW;
            if(!ois.isSupported() && !cb.confirmOpenUnsupported(ois.getVersion()))
                return UNSUPPORTED;
            pyroMod.openModel(ois, !showWarnings);
            postRead(ois, ois.getVersion(), cb);
            return SUCCEEDED;
        } finally {
            if(ois != null) {
                // Close failures are printed and never propagated, so they cannot replace the
                // result or an exception already in flight.
                try { ois.close(); } catch(Throwable t) { t.printStackTrace(); }
            }
        }
    }

    /**
     * Opens a legacy 2006.2 model file, using the "legacy" reading classes.
     *
     * @param pyroMod Model into which the file is read.
     * @param psmInputStream File input stream
     * @param cb Post-read callback fcns
     * @return Status code
     */
    private static int openLegacyModel_2006_2(PyroMod pyroMod, InputStream psmInputStream, WarningReport warnings,
                                             boolean showWarnings, Callbacks cb) throws Throwable {
        eltabex.legacy_2006_2.EltaBexObjectInputStream ois = null;
        try {
            ois = new eltabex.legacy_2006_2.EltaBexObjectInputStream(psmInputStream);
            if(!ois.canOpenVersion())
                return TOO_NEW;
            // The backup is requested only after the version check passes. Declining leaves
            // pyroMod untouched.
            if(!cb.doBackup())
                return CANCELLED;

            System.out.println("Reading legacy 2006.2 file...");
            eltabex.legacy_2006_2.PyroMod data = new eltabex.legacy_2006_2.PyroMod();
            data.openModel(ois, showWarnings);
            System.out.println("Converting legacy 2006.2 file...");

            // dbDir stays null when no Application is running, and fromLegacy then receives null.
            File dbDir = null;
            if(Application.getApp() != null) {
                dbDir = new File(Application.getApp().getInstallDir(), "fds");
            }
            for(Warning warn : ois.getWarnings().getWarnings()) {
                warnings.addWarning(warn);
            }
            pyroMod.fromLegacy(dbDir, data, warnings);
            postRead(ois, ois.getVersion(), cb);
            return SUCCEEDED;
        } catch(Throwable t) {
            t.printStackTrace();
            throw t;
        } finally {
            if(ois != null) {
                try { ois.close(); } catch(Throwable t) { t.printStackTrace(); }
            }
        }
    }

    /**
     * Opens a legacy 2012.1 model file, using the "legacy" reading classes.
     *
     * @param pyroMod Model into which the file is read.
     * @param psmInputStream File input stream
     * @param cb Post-read callback fcns
     * @return Status code
     */
    private static int openLegacyModel_2012_1(PyroMod pyroMod, InputStream psmInputStream, WarningReport warnings,
                                              boolean showWarnings, Callbacks cb) throws Throwable {
        eltabex.legacy_2012_1.io.EltaBexObjectInputStream ois = null;
        try {
            // The names of the current appearances are handed to the legacy reader.
            Set<String> appearanceNames = new HashSet<>();
            for(Material mat : pyroMod.getAppearances().flatten()) {
                appearanceNames.add(mat.getName());
            }
            ois = new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(psmInputStream, appearanceNames);
            if(!ois.canOpenVersion())
                return TOO_OLD;
            if(ois.isNewer())
                return TOO_NEW;
            if(!cb.doBackup())
                return CANCELLED;

            System.out.println("Reading legacy 2012.1 file...");
            eltabex.legacy_2012_1.PyroMod data = new eltabex.legacy_2012_1.PyroMod();
            data.openModel(ois, !showWarnings);
            for(eltabex.legacy_2012_1.melvotra.util.Warning warn : ois.getWarnings().getWarnings()) {
                warnings.addWarning(new Warning(warn.getWarning(), warn.getActionTaken()));
            }
            System.out.println("Converting legacy 2012.1 file...");
            File dbDir = (Application.getApp() != null) ? new File(Application.getApp().getInstallDir(), "fds") : null;

            // Conversion and validation both run on this separate model before it replaces
            // pyroMod's content.
            PyroMod tempMod = new PyroMod(false);
            tempMod.fromLegacy(dbDir, data, warnings);

            // There may be some inconsistencies in the detection of "disabled" state.
            // If an object is marked disabled, but is still in use by another object, that should be marked as
            // live with a warning.
            validateDisabledStatus(tempMod, warnings);

            // Update the intended pyroMod with the one we have converted.
            // If there was an exception thrown above in the conversion process, we keep the original pyroMod as-is.
            pyroMod.setSerialized(tempMod);


            postRead(ois, ois.getVersion(), cb);            
            return SUCCEEDED;
        } finally {
            if(ois != null) {
                try { ois.close(); } catch(Throwable t) { t.printStackTrace(); }
            }
        }
    }

    /**
     * As-opened models sometimes have inconsistent disabled states between database objects.  This method will ensure that
     * objects marked as disabled actually are not in-use.
     *
     * @param pyroMod converted pymod file including the "will be disabled" objects to inspect
     */
    private static void validateDisabledStatus(PyroMod pyroMod, WarningReport warnings) {
        // Get all objects that would be disabled.
        Predicate<IPyroObject> disabledOnly = new Predicate<IPyroObject>() {
            @Override
            public boolean test(IPyroObject o) {
                return !o.isEnabled() && !(o instanceof AMeasurementSet);
            }
        };
        Collection<IPyroObject> disabledObjs = Hierarchy.flatten(pyroMod.getMembers(), IPyroObject.class, disabledOnly);

        // Get the dependency snapshot used to determine which objects are in use.
        DepSnapshot deps = pyroMod.getDependencies();

        for(IPyroObject obj : disabledObjs) {
            if(Actions.isObjectInUse(pyroMod, Arrays.asList(obj), deps)) {
                String helpfulName = (obj instanceof NamedPyroObject) ?
                        "\"" + ((NamedPyroObject) obj).getName() + "\"" :
                        "" + obj.hashCode();
                String msg = String.format(Intl.intl("%s: %s is disabled, but is also in use."), obj.getClass().getSimpleName(), helpfulName);
                warnings.addWarning(new Warning(msg, Intl.intl("Object enabled.")));
                obj.setEnabled(true); // Let's make it live again...
            }
        }
    }

    /**
     * Reads data inserted in the data stream after the main PyroMod data.
     *
     * @param ois Open object input stream
     * @param ver Version of file being read
     * @param cb Data handling callbacks
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static void postRead(ObjectInputStream ois, int ver, Callbacks cb) throws IOException, ClassNotFoundException {
        if(ver >= 7) {
            double snapSpacing = ois.readDouble();
            cb.setSnapToSpacing(snapSpacing);
        }
        boolean showBgImagesIsSelected = true;
        if(ver >= 11) {
            showBgImagesIsSelected = ois.readBoolean();
        }
        cb.setShowBgImagesSelected(showBgImagesIsSelected);

        int snapper = 1;
        // A grid object maps to a snapper value: null gives 1, anything else gives 2. On a 2006.2
        // stream at version 20 or later, the grid is read and then an int, and the int wins.
        if(ver >= 18  && ois  instanceof eltabex.legacy_2006_2.EltaBexObjectInputStream) {
            eltabex.legacy_2006_2.domain.Grid snappingGrid = (eltabex.legacy_2006_2.domain.Grid)ois.readObject();
            snapper = (snappingGrid == null ? 1 : 2);
        }
        if(ver > 19) {
            if(ois instanceof eltabex.legacy_2012_1.io.EltaBexObjectInputStream &&
                    ((eltabex.legacy_2012_1.io.EltaBexObjectInputStream) ois).getVersion() < 29) {
                eltabex.legacy_2012_1.domain.Grid legGrid = (eltabex.legacy_2012_1.domain.Grid) ois.readObject();
                snapper = (legGrid == null ? 1 : 2);
            } else {
                snapper = ois.readInt();
            }
        }
        cb.setActiveSnapper(snapper);

        ModelView.ModelViewFilterProps mvFilters = new ModelView.ModelViewFilterProps();
        // View filters are read only from current-format streams above version 92. Otherwise the
        // defaults are used.
        if(ver > 92 && ois instanceof EltaBexObjectInputStream) {
            mvFilters = (ModelView.ModelViewFilterProps)ois.readObject();
        }
        cb.setModelViewFilters(mvFilters);
    }

    /**
     * Returning false from doBackup cancels the open. Returning false from confirmOpenUnsupported
     * gives UNSUPPORTED.
     */
    public static interface Callbacks {
        public void setError(Throwable t);
        public boolean doBackup();

        public void setSnapToSpacing(double snapToSpacing);
        public void setShowBgImagesSelected(boolean showBgImages);
        public void setActiveSnapper(int snapper);
        public void setModelViewFilters(ModelView.ModelViewFilterProps filters);
        public boolean confirmOpenUnsupported(int version);
    }
}
