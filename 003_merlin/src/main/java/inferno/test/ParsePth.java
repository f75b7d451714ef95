/*
 * Turns a .pth model into an Inferno knowledge base and writes the matching input file. The stream
 * overload reads the model with decisions driven by the option bits. It applies tweaks to the
 * model and then to the built KB, and writes its output under outDir. The path overload opens the
 * file, closes it afterwards, and turns any failure into a printed trace and a null result.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import merlin.MerlinPrefs;
import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.io.MerlinOIS;

/**
 * Utility class for parsing pth files and generating inferno input files for them.
 */
public class ParsePth {
	
	//bit flags; these can be combined to enable multiple options
	public static final int OPT_PREPARE_VIS = 1;
	/**
	 * Options combine with bitwise or. For example, 6 turns on both the default upgrade and the
	 * social distance conversion.
	 */
	public static final int OPT_UPGRADE_DEFAULTS = 2;
	public static final int OPT_CONVERT_TO_SOCIAL_DISTANCE = 4;
	
	public static KB load(String inFile, File outDir, String outName, Tweaks.ITweak tweaks, int options) {
		
		try (FileInputStream fis = new FileInputStream(inFile)) {
			return load(fis, outDir, outName, tweaks, options);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	public static KB load(InputStream inStream, File outDir, String outName, Tweaks.ITweak tweaks, int options) throws Throwable {
		// outName may hold subfolders, so its parent folder under outDir is created before
		// anything is written.
		File parentDir = new File(outDir, outName).getParentFile();
		if (parentDir != null) {
			parentDir.mkdirs();
		}
		
		//load the model and convert to Inferno
		MerlinData md = new MerlinData(false);
		BufferedInputStream bis = new BufferedInputStream(inStream);
		MerlinOIS ois = new MerlinOIS(bis, (tp) -> {});
		//check options about decisions
		MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
		// These suppliers are asked by the reader while it runs, not evaluated here. test is true
		// only when every bit of the flag is set.
		decisions.pre104UseNewDefaults = () -> test(options, OPT_UPGRADE_DEFAULTS); 
		decisions.pre139ConvertToSocialDistance = () -> test(options, OPT_CONVERT_TO_SOCIAL_DISTANCE);
		MerlinData mdTemp = ois.readModel(decisions);
		md.loadFrom(mdTemp);
		
		//apply any additional tweaks
		if (tweaks != null) {
			tweaks.tweak(md);
		}
		
		String rootFn = InfernoUtil.rootFn(outName);
		boolean debug = System.getProperty("debug-vis") != null;
		Param param = InfernoUtil.mkInfernoParam(null, md, outDir, rootFn, debug);
		List<SimError> errors = new ArrayList<>();
		InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, param,
				(Boolean) MerlinPrefs.KEY_ANNOTATE.defVal, errors);
		// Tweaks run twice, once on the model before conversion and once on the KB after it, so
		// one ITweak can adjust either stage.
		if (tweaks != null) tweaks.tweak(kbi.kb);
		
		// A write failure is only printed, and the KB is still returned.
		try {
			WriteMesh.writeInputFile(md, outDir, rootFn, kbi, param);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return kbi.kb;
	}
	
	private static boolean test(int options, int option) {
		return (options & option) == option;
	}

}
