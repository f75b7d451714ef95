package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.output.Slice;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.view.ViewList;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.io.GE1File;
import eltabex.io.PyroGeomFile;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.RTree;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.io.FileSystem;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * Controls rendering of a Eltabex model into FDS input.
 */
public abstract class FDSRenderer {

	public enum RENDER_ORIGIN {
		DEFAULT,
		RUN_FDS,
		RUN_FDS_CLOUD,
		RUN_FDS_CLUSTER,
		RUN_FDS_MPI;
	}

	public static class Filenames {
		public final File dir;
		public final String chid;
		public final String fds;
		public final String ge1;
		public final String geom;
		public final String ini;
		public final String views;
		public final String floors;

		public Filenames(File fdsFile) {

			String filename = fdsFile.getName();

			this.fds = filename;

			this.dir = fdsFile.getParentFile();
			// The CHID is always made ASCII and at most 50 characters, and every companion file
			// name is built from it.
			this.chid = FDSRenderer.getFdsChidFromFilename(filename, true, 50);

			this.ge1 = this.chid + ".ge1";
			this.geom = this.chid + ".pyrogeom";

			this.ini = this.chid + ".ini";

			this.views = this.chid + ".views";
			this.floors = this.chid + ".pyrofloors";
		}
	}

	public Collection<IPyroObject> collectPyroObjects() {
		// The set compares by identity and keeps insertion order, so each object is written once,
		// in the order added here.
		Collection<IPyroObject> objs = new LinkedIdentityHashSet<>();

		objs.add(d_model.getSimParams());
		objs.addAll(d_model.getObstructions().flatten());
		objs.addAll(d_model.getGridManager().flatten());
		objs.addAll(d_model.getBridges().flatten());
		objs.addAll(Util.sort(d_model.getZoneMgr()));
		objs.addAll(Util.sort(d_model.getExSpecList().getInitialFractions()));
		if (d_model.getExSpecList().getBackgroundSpecies() != null) {
			objs.add(d_model.getExSpecList().getBackgroundSpecies());
		}
		objs.addAll(d_model.getReactions().getActiveReactions());
		objs.addAll(d_model.getHvacList().flatten(HvacLeak.class));
		objs.addAll(d_model.getDevices().flatten());
		objs.add(d_model.getBoundaryOutput());
		objs.add(d_model.getPlot3d());
		objs.addAll(d_model.getIsofList().flatten());
		objs.addAll(d_model.getProfList().flatten());
		objs.addAll(d_model.getSlcfList().flatten(Slice.class));
		objs.addAll(d_model.getSlcf3dList().flatten());
		objs.addAll(d_model.getMsrStatMgr().flatten());
		objs.addAll(d_model.getViews().flatten());

		if (d_model.getFdsEvacEnabled()) {
			objs.addAll(d_model.getPersList().flatten());
			objs.addAll(d_model.getExitList().flatten());
			objs.addAll(d_model.getEvacList().flatten());
			objs.addAll(d_model.getEntrList().flatten());
			objs.addAll(d_model.getEvhoList().flatten());
			objs.addAll(d_model.getDoorList().flatten());
			objs.addAll(d_model.getCorrList().flatten());
			objs.addAll(d_model.getEvssList().flatten());
		}

		objs.addAll(collectForceToWriteObjs());

		assert(!objs.contains(null));

		// Disabled objects are dropped only after everything is gathered, including force-written
		// ones.
		return theUtil.filter(objs, new FDSEnabledFilter());
	}

	/** Collects the objects that are flagged to always be written to the FDS file. */
	private Collection<IPyroObject>	collectForceToWriteObjs() {

		Collection<IPyroObject> objs = new ArrayList<>();

		Predicate<IPyroObject> p = o -> (o instanceof AWriteablePyroObject) && ((AWriteablePyroObject) o).isForceWrite();
		objs.addAll(d_model.getExSpecList().flatten(p));
		objs.addAll(d_model.getReactions().flatten(p));
		objs.addAll(d_model.getSurfaceMgr().flatten(p));
		objs.addAll(d_model.getMaterialMgr().flatten(p));
		objs.addAll(d_model.getPartList().flatten(p));
		objs.addAll(d_model.getHeatLinkModels().flatten(p));
		objs.addAll(d_model.getSmokeLinkModels().flatten(p));
		objs.addAll(d_model.getSprinklerLinkModels().flatten(p));
		objs.addAll(d_model.getSprayModels().flatten(p));
		objs.addAll(d_model.getHvacList().flatten(p));

		return objs;
	}


	public abstract void renderObjects(
		IFDSRecordRenderer props,
		Collection<? extends IPyroObject> objs,
		DepSnapshot deps,
		Map<IImage,String>	imgFilenames);

	protected abstract void renderFileForVersion(
		File file,
		Collection<? extends IPyroObject>	objs,
		DepSnapshot deps) throws IOException;




	private final PyroMod			d_model;
	private final FDSRenderProps	d_props;

	private final RENDER_ORIGIN		d_callOrigin;




	/**
	 * Create an FDS File Renderer, using the given starting properties.
	 *
	 * @param props holds rendering properties; a copy is kept
	 */
	protected FDSRenderer(
		PyroMod model,
		FDSRenderProps props,
		RENDER_ORIGIN origin) {

		d_model			= model;
		// A copy is kept because prepareObjs changes the link-pyrogeom flag on these props.
		d_props			= props.clone();
		d_callOrigin	= origin;
	}

	public FDSRenderProps	getProps()	{	return d_props;	}
	protected PyroMod		getModel()	{	return d_model;	}
	protected RENDER_ORIGIN	getRenderOrigin()	{	return d_callOrigin;	}




	/**
	 * Render the given file using the renderer chosen based on the requested FDS version.
	 * @param file		Name of the file to write.
	 */
	public void renderFile(File file) throws IOException {

		renderFile(file, collectPyroObjects());
	}

	/**
	 * Render the given objects to the given file, using the renderer chosen based on the
	 * requested FDS version.
	 *
	 * @param file		Name of the file to write.
	 * @param pyroObjects oblist that should be written
	 * @throws IOException If something goes wrong during write
	 */
	public void renderFile(File file, Collection<? extends IPyroObject> pyroObjects) throws IOException {

		Prep fobjs = prepareObjs(
			pyroObjects,
			PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM),
			d_model.getUnprocessedRecords());

		renderFileForVersion(file, fobjs.objs, fobjs.deps);
	}

	/**
	 * Renders all objects collected from the model.
	 *
	 * @param props Props for converting model to text strings
	 * @param imgFilenames map from images to their output filenames
	 */
	public void renderAllObjects(
			IFDSRecordRenderer props,
			Map<IImage, String> imgFilenames) {
		Collection<IPyroObject> allObjs = collectPyroObjects();
		renderObjects(props, allObjs, imgFilenames);
	}

	/**
	 * Renders only the passed objects, e.g. to get the text for a single object.
	 *
	 * @param objs Our objects for rendering
	 * @param imgFilenames map from images to their output filenames
	 */
	public void renderObjects(
		IFDSRecordRenderer props,
		Collection<? extends IPyroObject> objs,
		Map<IImage, String> imgFilenames) {

		Prep prep = prepareObjs(objs, false, "");
		renderObjects(props, prep.objs, prep.deps, imgFilenames);
	}

	public static class Prep {
		public final Collection<? extends IPyroObject> objs;
		public final DepSnapshot deps;
		public Prep(Collection<? extends IPyroObject> objs, DepSnapshot deps) {
			this.objs = objs;
			this.deps = deps;
		}
	}

	private static boolean getAdditionalRecordsHasGeom(String unproc) {
		if (unproc.isEmpty()) return false;
		try {
			Set<String> types = Sets.fromArrayHS(new String[]{"OBST", "HOLE", "VENT"});
			Pattern recPattern = Pattern.compile("&\\s*([a-zA-Z0-9]+)[^/&]*/");

			Matcher matcher = recPattern.matcher(unproc);
			// Any OBST, HOLE or VENT record in the unprocessed text counts, case-insensitively; a
			// record runs from '&' to the next '/', e.g. "&obst XB=0,1,0,1,0,1 /" matches with
			// type "obst".
			while (matcher.find()) {
				String type = matcher.group(1);
				if (types.contains(type.toUpperCase())) return true;
			}

			return false;
		}
		catch (Throwable t) {
			assert false;
			t.printStackTrace();
			return false;
		}
	}

	public Prep prepareObjs(
		Collection<? extends IPyroObject> objs,
		boolean writePyroGeom,
		String unprocRecords) {

		List<IPyroObject>	objList = new ArrayList<>(objs);

		if (writePyroGeom || d_model.getRastOptions().immersedBoundary) {
			// Pyrogeom is linked only when the extra records define no geometry of their own,
			// since that geometry would not appear in the pyrogeom file.
			d_props.setLinkPyroGeom(!getAdditionalRecordsHasGeom(unprocRecords));
			// Splitting edits objList in place, so it runs before the snapshot and the snapshot
			// sees the split pieces instead of the originals.
			splitObstructions(d_props, d_model.getRastOptions(), objList);
		}

		DepSnapshot dp = new DepSnapshot();
		// Dependencies are taken from the list after splitting, so new control bridges and pieces
		// are included.
		for (IPyroObject obj : objList) dp.takeSnapshot(obj);

		return new Prep(objList, dp);
	}

	protected static boolean writeGE1(
		File outDir,
		String filename,
		PyroMod model,
		Map<IImage,String>	imgFilenames) throws IOException {

		return GE1File.writeFile(new File(outDir, filename).getAbsolutePath(), model, imgFilenames);
	}

	private static Predicate<IHole> getPrecutHoleFilter(
		RasterizationOptions rastOptions,
		boolean pyroGeomLinked) {

		boolean immersed = rastOptions.immersedBoundary;

		// With immersed boundaries every hole is cut in advance; otherwise no hole is cut unless
		// pyrogeom is linked.
		if (immersed) return Filters.alwaysTrue();

		if (!pyroGeomLinked) return Filters.alwaysFalse();

		// When linked, this lambda always yields true, since both branches agree with the
		// emptiness test.
		return h -> {

			if (h.getInputPin().getConnections().isEmpty()) return h.getInputPin().getConnections().isEmpty();
			else return !h.getInputPin().getConnections().isEmpty();
		};
	}

	protected static boolean writeGeom(
		File outDir,
		String filename,
		PyroMod model,
		Collection<? extends IPyroObject> allObjs,
		boolean linked,
		Map<IObstruction,List<Integer>> obstIxes,
		Map<Vent,Integer> ventIxes,
		boolean force) throws IOException {

		// The file gets the holes that were not cut in advance, which is the negation of the
		// filter used by splitObstructions.
		Predicate<IHole> holeFilter = getPrecutHoleFilter(model.getRastOptions(), linked).negate();

		return PyroGeomFile.write(outDir, filename, model, allObjs, linked, obstIxes, ventIxes, force, holeFilter);
	}

	private static void splitObstructions(
		FDSRenderProps props,
		RasterizationOptions rastOptions,
		List<IPyroObject> objs) {

		Collection<IHole> precutHoles = theUtil.filter(objs, IHole.class, getPrecutHoleFilter(rastOptions, props.getLinkPyroGeom()));

		// With no holes to cut, the list stays untouched and no thread pool is created.
		if (precutHoles.isEmpty()) return;

		RTree<IHole> holeSearch = new RTree<>();

		for (IHole hole : precutHoles) holeSearch.insert(hole.getBounds(), hole);

		// Both lists are filled from pool threads, so they must be synchronized; the cut holes are
		// removed along with every obstruction that gets split.
		List<IPyroObject> toRemove = Collections.synchronizedList(new ArrayList<>(precutHoles));
		List<Pair<IObstruction,IHole>> toAdd = Collections.synchronizedList(new ArrayList<>());

		// Returns the ControlBridge feeding the sink only when that bridge has an input of its
		// own, otherwise null. The first connected source is assumed to be a ControlBridge.
		Function<ISignalSink, ControlBridge> getCtrlBridge = o -> {
			if (!o.getInputPin().getConnections().isEmpty()) {
				ControlBridge octrl = (ControlBridge) o.getInputPin().getConnectedSources().iterator().next();
				if (!octrl.getInputPin().getConnections().isEmpty()) return octrl;
			}
			return null;
		};


		//Iterate through and split (if needed). We'll store replacements/additions to the objs
		// list so we can do our edits after (to prevent concurrent modification errors).

		ExecutorService threads = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		List<Future<?>> futures = new ArrayList<>();

		// Index-based reads are allowed here because objs is not changed until every task has
		// finished.
		for (int i = 0; i < objs.size(); ++i) {
			IPyroObject obj = objs.get(i);
			if (!(obj instanceof IObstruction)) continue;
			IObstruction obst = (IObstruction) obj;

			futures.add(threads.submit(() -> {


				Supplier<Collection<? extends IHole>> getNearHoles = () -> {
					List<IHole> potHoles = new ArrayList<>();
					holeSearch.find(
						new AABoxTest(obst.getBounds(), 1e-6),
						(h, containment) -> { potHoles.add(h); });
					return potHoles;
				};

				List<Pair<IObstruction,IHole>> resultObsts = obst.intersectHoles(getNearHoles);
				// An empty result means no hole touched the obstruction, and the original is kept.
				if (resultObsts.isEmpty()) return;

				toRemove.add(obj);

				for (Pair<IObstruction,IHole> pair : resultObsts) {
					// Pieces cut by a hole without a controlling bridge are dropped.
					if (pair.v2 != null && getCtrlBridge.apply(pair.v2) == null) continue;

					toAdd.add(pair);
				}
			}));
		}

		// The pool must drain fully before objs is edited. If the wait is interrupted, each task
		// is still waited on below, and a failed task stops the split.
		threads.shutdown();
		try { threads.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS); }
		catch (InterruptedException e) {e.printStackTrace();}
		for (Future<?> f : futures) {
			try { f.get(); }
			catch (InterruptedException e) {e.printStackTrace();}
			catch (ExecutionException e) { throw new RuntimeException(e.getCause()); }
		}

		// Splitting has happened in the above loop. Now rewire the controls of the pieces.
		objs.removeAll(toRemove);

		// Pieces with the same pair of obstruction and hole controls share one new bridge, so each
		// logic chain is built only once. The obstruction control may be null.
		Map<Pair<ControlBridge,ControlBridge>, ControlBridge> newCtrls = new HashMap<>();

		for (Pair<IObstruction,IHole> p : toAdd) {
			IObstruction obst = p.v1;
			IHole hole = p.v2;
			if (hole != null) {
				ControlBridge holeCtrl = getCtrlBridge.apply(hole);
				assert  holeCtrl != null;
				ControlBridge obstCtrl = getCtrlBridge.apply(obst);

				ControlBridge ctrl = newCtrls.computeIfAbsent(new Pair<>(obstCtrl, holeCtrl), pair -> {

					// The piece exists only while the hole's control is off, e.g. hole control
					// "H1" gives "H1_invert", and with obstruction control "O1" it gives
					// "O1_and_H1_invert".
					String bridgeName = String.format("%s_invert", holeCtrl.getName());
					IControl newLogic = new NotOp();
					newLogic.setName(bridgeName);
					newLogic.getInputPin().connect((IOutPin) holeCtrl.getInputPin().getConnections().iterator().next());

					if (obstCtrl != null) {
						bridgeName = String.format("%s_and_%s", obstCtrl.getName(), bridgeName);
						AndOp and = new AndOp();
						and.getInputPin().connect((IOutPin) newLogic.getOutputPins().get(0));
						and.getInputPin().connect((IOutPin) obstCtrl.getInputPin().getConnections().iterator().next());
						newLogic = and;
						newLogic.setName(bridgeName);
					}

					ControlBridge ictrl = new ControlBridge(bridgeName);
					ictrl.getInputPin().connect((IOutPin) newLogic.getOutputPins().get(0));
					return ictrl;
				});

				// The piece's old control input is replaced rather than added to, so it is driven
				// only by the combined bridge.
				obst.getInputPin().disconnectAll();
				obst.getInputPin().connect((IOutPin) ctrl.getOutputPins().get(0));
			}
			// Pieces are appended at the end, after the objects that were kept.
			objs.add(obst);
		}
	}


	protected static void write(
			File outDir,
			String filename,
			boolean writeGE1,
			Collection<? extends IPyroObject> objs) throws IOException {

		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(outDir, filename)))) {

			AABox gridBounds = new AABox();
			// The INI writer gets the combined bounds of every grid; with no grids it gets an
			// empty box.
			for (Grid grid : Hierarchy.flatten(objs, Grid.class)) gridBounds.add(grid.getBounds());

			INIWriter writer = new INIWriter(gridBounds);

			// The views flag is inverted: views go into the INI only when a separate views file is
			// not written.
			writer.write(
				out,
				writeGE1,
				PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1),
				!PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS),
				objs);
		}
	}

	protected static void writeViews(File outDir, String filename, ViewList views) {
		try {ExportPyroViewsAction.writeViewsFile(new File(outDir, filename), views);}
		catch (IOException e) {System.out.println(String.format("Could not write file: %s", filename));}
	}

	protected static void writeFloors(File outDir, String filename, FloorManager floors) {
		try {ExportPyroFloorsAction.writeFloorsFile(new File(outDir, filename), floors);}
		catch (IOException e) {System.out.println(String.format("Could not write file: %s", filename));}
	}

	/**
	 * Writes the diffuse texture images of the given surfaces to the output directory.
	 * @param texDB
	 * @param outDir
	 * @param objs
	 * @return			map from the images to their filenames that can be used in header files
	 */
	protected static Map<IImage, String> copyImages(
			MaterialDB texDB,
			File outDir,
			Collection<? extends IPyroObject> objs) {

		// Determine which textures we need
		Map<IImage,String> imgFNMap = new LinkedIdentityHashMap<>();
		for (Surface surf : theUtil.filter(objs, Surface.class)) {
			Material material = surf.getAppearance();
			if (material == null) continue;
			Texture tex = material.getAttributes().getTexture(MatChannel.DIFFUSE);
			if (tex == null) continue;
			// An identity map keeps each image once, even when several surfaces share it, and
			// keeps insertion order. Names are filled in below.
			imgFNMap.put(tex.image, null);
		}

		// Write out images and record names
		for (Map.Entry<IImage, String> entry : imgFNMap.entrySet()) {
			IImage img = entry.getKey();
			String fn = writeImage(outDir, img.getFilename(), img);
			entry.setValue(fn);
		}

		return imgFNMap;
	}

	/**
	 * Writes this image out into the given directory.
	 * @param imgName
	 * @param img
	 * @return			the filename the image was written under
	 */
	protected static String writeImage(File outDir, String imgName, IImage img) {

		//path to input file
		File imageFile = new File(img.getFilename());
		// The output uses only the source's base name, so images with the same name from different
		// folders collide, which is handled below.
		String imageName = imageFile.getName();
		//path to output directory
		File outputImageFile = new File(outDir, imageName);

		int saveOptions = 1;



		//imageName is now input directory filename and path is output directory path
		if (!outputImageFile.exists()) {
			System.out.printf("Saving image %s...", imageName);
			img.save(outputImageFile.getAbsolutePath(), saveOptions);
			System.out.println("Done");
		} else {
			// If an image with the same name already exists, nothing is written when it is equal.
			// When it differs, the image goes under a name built from the name's hash and its
			// size, e.g. "12345-256x256.png".
			if (getWriteAlternateImage(img, outputImageFile)) {
				String imageNameAlt = String.format("%d-%dx%d.png", imgName.hashCode(), img.getWidth(), img.getHeight());
				outputImageFile = new File(outDir, imageNameAlt);

				System.out.printf("A file called \"%s\" already exists! Using alternate name \"%s\"%n",
					imageName, imageNameAlt);
				img.save(outputImageFile.getPath(), saveOptions);

				imageName = imageNameAlt;
			}
		}

		// The returned name is the one actually used, or the original name when an equal file
		// already existed.
		return imageName;
	}

	private static boolean getWriteAlternateImage(IImage img, File outputImageFile) {
		String outPath = outputImageFile.getPath();
		IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(outPath, 3);
		try {
			Image existing = Image.load(outPath, src);
			//false if both images are equal
			if (!img.makeHashable().equals(existing)) return true;
			System.out.printf("Image \"%s\" already exists and is equal. Write skipped.%n", outputImageFile.getName());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			// If the existing file cannot be read, it is treated as different, so the alternate
			// name is used.
			return true;
		}
	}

	/**
	 * FDS uses the CHID as the prefix for all output files. It is derived here from the
	 * given filename, with the extension removed.
	 *
	 * @param fn filename
	 */
	public static String getFdsChidFromFilename(String fn, boolean forceSafeEncoding, int maxLen) {

		final String DEFAULT_CHID = "fdschid";

		String baseChid = DEFAULT_CHID;

		if (fn != null) {

			File tmp = new File(fn);
			baseChid = FilenameUtils.removeExtension(tmp.getName());
			baseChid = baseChid.trim();
			// A blank name, or a name that is only an extension, falls back to the default.
			if ("".equals(baseChid)) baseChid = DEFAULT_CHID;
		}

		if (forceSafeEncoding) {
			CharsetEncoder enc = StandardCharsets.US_ASCII.newEncoder();

			// Names with non-ASCII characters are replaced by the unsigned decimal string of their
			// hash, so the result is ASCII but no longer readable.
			if (!enc.canEncode(baseChid))
				baseChid = Integer.toUnsignedString(baseChid.hashCode());
		}

		//Replace dots and spaces with underscores
		baseChid = baseChid.replaceAll("[. ]", "_"); //e.g. "char id" -> "char_id"

		// Truncation comes last, after all replacements, so the limit holds for the final string;
		// Filenames uses 50.
		if (baseChid.length() > maxLen) { baseChid = baseChid.substring(0, maxLen); }

		return baseChid;
	}

	/**
	 * Trims the requested title and truncates it to the maximum length.
	 *
	 * @param requestedTitle title to filter
	 * @param maxTitleLength maximum title length allowed
	 * @return	null if the requested title is null, the modified title otherwise
	 */
	public static String getProperTitle(String requestedTitle, int maxTitleLength) {

		if (requestedTitle == null) return null;

		String newTitle = requestedTitle.trim();

		if (newTitle.length() > maxTitleLength) { newTitle = newTitle.substring(0, maxTitleLength); }

		return newTitle;
	}




}
