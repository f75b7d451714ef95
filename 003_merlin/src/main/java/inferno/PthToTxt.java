/*
 * Command-line converter that reads a serialized model from the first argument and writes a model
 * input file into the folder of the second. run checks both arguments, deserializes the model
 * through MerlinOIS and copies it into a fresh MerlinData. It then builds parameters and a
 * knowledge base from that data with InfernoUtil and hands all of them to WriteMesh.
 * isInstallFolder accepts a folder only when it holds both one of the listed results executables
 * and an entry named lib.
 */
package inferno;

import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import merlin.MerlinPrefs;
import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.io.MerlinOIS;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import melvotra.gui.Application;

public class PthToTxt extends Application {
    public PthToTxt(String[] args) {
        super("PthToTxt", args, 0);
    }

    public static void main(String[] args) throws Throwable {
        PthToTxt app = new PthToTxt(args);
        app.run(args);
    }

    private void run(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {
        File inFile = null, outFile = null;
        // At least two arguments are required; any beyond the second are ignored.
        if (args.length > 1) {
            inFile = new File(args[0]);
            System.out.println(inFile.getPath());
            outFile = new File(args[1]);
            System.out.println(outFile.getPath());
            // Made absolute so getParentFile is never null for a bare name such as "out.txt",
            // which would otherwise have no parent.
            outFile = outFile.getAbsoluteFile();
        } else {
            throw new IllegalArgumentException("USAGE: PthToText <PTH file in> <TXT file out>");
        }

        if (!inFile.exists()) {
            throw new IllegalArgumentException("USAGE: PTH file in must exist.");
        }

        MerlinData md = new MerlinData(false);
        try (FileInputStream fis = new FileInputStream(inFile);) {
            // Both unit-system singletons are instantiated before readModel runs.
            SIUS.getInstance();
            EnglishUS.getInstance();
            BufferedInputStream bis = new BufferedInputStream(fis);
            // The progress callback is deliberately empty, so reading reports nothing.
            MerlinOIS ois = new MerlinOIS(bis, (tp) -> {
                // noop
            });
            MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
            // Models older than 104 are answered "no" for new defaults without any prompt.
            decisions.pre104UseNewDefaults = () -> false;
            MerlinData mdTemp = ois.readModel(decisions);
            md.loadFrom(mdTemp);
            // The written file's name comes from the input file's root name, not from the second
            // argument; only that argument's folder is used.
            String rootFn = InfernoUtil.rootFn(inFile.getName());
            Param p = InfernoUtil.mkInfernoParam(null, md, outFile.getParentFile(), rootFn, false);
            List<SimError> errors = new ArrayList<>();
            // The annotate flag uses the preference's default value rather than any value a user
            // has stored.
            InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, p, MerlinPrefs.KEY_ANNOTATE.defVal.booleanValue(), errors);
            if (!outFile.getParentFile().exists()) {
                // The output folder is created on demand before writing into it.
                outFile.getParentFile().mkdirs();
            }
            WriteMesh.writeInputFile(md, outFile.getParentFile(), rootFn, kbi, p);
        }
    }

    /**
     * No native libraries are loaded at startup.
     */
    @Override
    protected void loadLibraries() {
    }

    @Override
    public boolean isInstallFolder(File folder) {
        // Counts two independent checks; the folder qualifies only when both pass.
        int found = 0;
        if (Stream.of(folder.listFiles()).anyMatch(f -> f.getName().equalsIgnoreCase("PathfinderResults.exe")
                || f.getName().equalsIgnoreCase("PathfinderResults_x86_Debug.exe")
                || f.getName().equalsIgnoreCase("PathfinderResults_x64_Debug.exe")
                || f.getName().equalsIgnoreCase("PathfinderResults_x86_Release.exe") || f.getName().equalsIgnoreCase("PathfinderResults_x64_Release.exe"))) {
            found++;
        }
        if (Stream.of(folder.listFiles()).anyMatch(f -> f.getName().equalsIgnoreCase("lib"))) {
            found++;
        }
        return found == 2;
    }
}
