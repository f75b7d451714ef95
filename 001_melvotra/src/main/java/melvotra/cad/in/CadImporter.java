/*
 * Opens a CAD file through native calls, reports its units, bounds and detected exporter, and
 * streams its contents into one or more import sessions. Every native call goes through run, call
 * or runIO onto one shared single-thread executor, so the native peer is created, used and
 * destroyed on the same thread. A caller first calls openCad, which sets d_openedType. That type
 * then selects the geometry target, the property editors, the parameters setProperties pushes
 * down, and the progress text. importCad gives the native side an ImportSessionSplitter that
 * repeats each callback to every session passed in.
 */
package melvotra.cad.in;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.cad.in.fbx.FbxPropEditor;
import melvotra.cad.in.ifc.IfcPropEditor;
import melvotra.cad.in.teigha.TeighaGeomImportSession;
import melvotra.cad.in.teigha.TeighaPropEditor;
import melvotra.cad.in.teigha.TeighaTriangulationPnl;
import melvotra.geometry.AABox;
import melvotra.gui.IEditor;
import melvotra.io.FilenameManager;
import melvotra.units.IUnitSrc;
import melvotra.util.BiIntFunction;
import melvotra.util.IPropertySet;
import melvotra.util.JniTaskProgress;
import melvotra.util.TaskProgress;

/**
 * Imports CAD files through a native library.
 */
public class CadImporter {
	/**
	 * Values jniOpen is expected to return; openCad stores the result in d_openedType, where -1
	 * means nothing has been opened yet.
	 */
	public static final int TYPE_TEIGHA = 0;
	public static final int TYPE_FBX = 1;
	public static final int TYPE_IFC = 2;

	// ordinals match the values returned by jniDetectExporter
	public enum Exporter {
		SIMLAB, UNKNOWN
	}

	/**
	 * Thread made by the executor's factory; run, call and runIO compare against it to tell
	 * whether they already run on that thread. Volatile so the factory's write is seen by callers
	 * on other threads.
	 */
	private static volatile WeakReference<Thread> s_currThread = new WeakReference<>(null);
	private static final ExecutorService s_executor;
	static {
		// all native calls are run on a single dedicated thread
		ThreadFactory tfactory = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				System.out.println("Creating new CAD import thread: " + t);
				s_currThread = new WeakReference<>(t);
				return t;
			}
		};
		s_executor = Executors.newSingleThreadExecutor(tfactory);
	}

	/** reserved for use by native code */
	@SuppressWarnings("unused")
	private long d_peerObj;

	private native void create();

	private native void destroy();

	private native int jniOpen(String filename, ByteBuffer progress) throws IOException;

	private native int jniGetLengthUnit();

	private native double[] jniGetModelBounds();

	private native void jniImportCad(IImportSession session, ByteBuffer progress) throws IOException, CancellationException;

	private native int jniSetTriangulationParams(double normTol, int betweenKnots);

	private native int jniSetIfcParameters(int grouping);

	private native int jniDetectExporter();

	public static String[] getSupportedFileFormats() {
		return new String[] { "ifc", Intl.intl("Industry Foundation Classes (BIM)"), "ifcxml", Intl.intl("Industry Foundation Classes (BIM)"),
				"dxf", Intl.intl("Drawing Exchange Format File"), "dwg", Intl.intl("Drawing (AutoDesk)"), "fbx", Intl.intl("Autodesk FBX"), "dae",
				Intl.intl("Collada DAE"), "obj", Intl.intl("Alias OBJ") };
	}

	public CadImporter() {
		// The native peer is created on the executor thread, like every later native call on this
		// instance.
		run(() -> create());
	}

	@Override
	public void finalize() throws Throwable {
		freeData();
		super.finalize();
	}

	public void freeData() {
		run(() -> destroy());
	}

	private void run(Runnable task) {
		// Running inline when already on the executor thread is required: submitting to a
		// single-thread executor and waiting on it from that same thread would block forever.
		if (Thread.currentThread() == s_currThread.get()) {
			task.run();
			return;
		}
		try {
			// get() blocks until the task finishes; any failure, including the task's own
			// exception, is only printed, so callers cannot tell the task failed.
			s_executor.submit(task).get();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns the task's result, or defVal if the task throws or the wait is interrupted; for
	 * example getLengthUnit yields 0 when the native call fails.
	 */
	private <T> T call(T defVal, Callable<T> task) {
		try {
			if (Thread.currentThread() == s_currThread.get()) {
				return task.call();
			} else {
				return s_executor.submit(task).get();
			}
		} catch (Throwable t) {
			return defVal;
		}
	}

	/**
	 * Runs the task on the native thread, passing IOException and CancellationException through
	 * and wrapping any other failure into an IOException.
	 */
	private void runIO(Callable<?> task) throws IOException, CancellationException {
		try {
			if (Thread.currentThread() == s_currThread.get()) {
				task.call();
			} else {
				s_executor.submit(task).get();
			}
		} catch (ExecutionException e) {
			// Unwraps the executor's wrapper so callers see the task's own IOException or
			// CancellationException. Any other cause becomes an IOException whose message is the
			// cause's simple class name and message, e.g. "IllegalStateException: closed".
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			} else if (e.getCause() instanceof CancellationException) {
				throw (CancellationException) e.getCause();
			}
			throw new IOException(format(e.getCause()), e.getCause());
		} catch (IOException e) {
			throw e;
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	private static String format(Throwable t) {
		return t.getClass().getSimpleName() + ": " + t.getLocalizedMessage();
	}

	/**
	 * Set only by openCad from the native result, and read by every type-dependent method below.
	 */
	private int d_openedType = -1; // TYPE_xxx
	/**
	 * Path given to openCad; isBoundsSlow checks its extension and UnitsPnl.initProps receives it.
	 */
	private String d_openedFn = "";
	/**
	 * Guarded by the class lock in loadLibraries, so the library is loaded once per process.
	 */
	private static boolean s_librariesLoaded = false;
	
	public void openCad(TaskProgress progress, String fnIn) throws IOException, CancellationException {
		final String name = new File(fnIn).getName();
		// A current value of -1 shows only the file name; otherwise it shows a truncated
		// percentage, e.g. curr 25 of max 200 gives "Opening part.dwg: 12 %".
		progress.setMessageGenerator((curr, max) -> {
			switch (curr) {
			case -1:
				return String.format(Intl.intl("Opening %s"), name);
			default:
				return String.format(Intl.intl("Opening %s: %d %%"), name, (int) ((float) curr / max * 100.0f));
			}
		});
		// The native code writes progress into this buffer. finished() runs in the finally block,
		// so it is called whether opening succeeds, fails or is cancelled.
		JniTaskProgress nprogress = new JniTaskProgress(progress);
		try {
			runIO(() -> {
				// Loading inside the task puts it on the executor thread, before jniOpen needs it.
				loadLibraries();
				// If jniOpen throws, neither field changes, so the type and name of any earlier
				// opened file remain.
				this.d_openedType = jniOpen(fnIn, nprogress.getBuffer());
				this.d_openedFn = fnIn;
				return null;
			});
		} finally {
			nprogress.finished();
		}
	}
	
	private void loadLibraries() {
		synchronized (CadImporter.class) {
			if (s_librariesLoaded) {
				return;
			}
			System.loadLibrary("ifcengine");
				
			s_librariesLoaded = true;
		}
	}

	/**
	 * @param callback
	 * @param props
	 * @return null upon failure
	 */
	public IGeomImportSession createCompatibleGeomTarget(GeomImportSession.ICallback callback, IPropertySet props) {
		// Returns null for any type outside the three constants, including -1 before a successful
		// openCad.
		switch (d_openedType) {
		case TYPE_TEIGHA:
			return new TeighaGeomImportSession(callback, props);
		case TYPE_FBX:
		case TYPE_IFC:
			return new GeomImportSession(callback, props);
		}
		return null;
	}

	public int getLengthUnit() {
		return call(0, () -> jniGetLengthUnit());
	}

	public AABox getModelBounds() {
		// The native array must hold at least six values, which are passed in order to AABox. Any
		// exception, such as a shorter array, yields the default empty AABox.
		return call(new AABox(), () -> {
			double[] coords = jniGetModelBounds();
			return new AABox(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
		});
	}
	
	public boolean isBoundsSlow() {
		// Teigha files count as slow unless the extension is dxf in any letter case: "plan.DXF" is
		// fast, but "plan.dwg" is slow. FBX is fast, while IFC and unknown types are slow.
		switch (d_openedType) {
		case TYPE_TEIGHA:
			return !FilenameManager.getExtension(d_openedFn).equalsIgnoreCase("dxf");
		case TYPE_FBX:
			return false;
		case TYPE_IFC:
			return true;
		}
		return true;
	}
	
	public int setTriangulationParams(double normTol, int betweenKnots) {
		return call(0, () -> jniSetTriangulationParams(normTol, betweenKnots));
	}

	public int setIfcParameters(IfcPropEditor.IfcGrouping grouping) {
		// The native side receives the enum's ordinal, so the order of the IfcGrouping constants
		// is what it sees.
		return call(0, () -> jniSetIfcParameters(grouping.ordinal()));
	}

	public Exporter detectExporter() {
		return call(Exporter.UNKNOWN, () -> {
			// The native result indexes Exporter.values(), so 0 gives SIMLAB and 1 gives UNKNOWN;
			// an out-of-range index throws inside call and also gives UNKNOWN.
			int iexporter = jniDetectExporter();
			return Exporter.values()[iexporter];
		});
	}

	public void initProperties(IPropertySet props, boolean includeGeom) {
		// Without geometry nothing is initialised, matching createPropertyEditors, which then
		// returns no editors.
		if (!includeGeom) {
			return;
		}
		UnitsPnl.initProps(props, d_openedFn, this);

		// Only FBX files get exporter detection. The detected value is stored in props before
		// ExporterPnl.initExporter runs with it.
		if (d_openedType == TYPE_FBX) {
			Exporter exporter = detectExporter();
			props.set(ExporterPnl.DETECTED_EXPORTER, exporter);
			ExporterPnl.initExporter(props, exporter);
		}
	}

	public List<Editor> createPropertyEditors(boolean wizardStyle, boolean includeGeom, IPropertySet props, IUnitSrc lengthUnitSrc) {
		if (!includeGeom) {
			return Collections.emptyList();
		}
		// Editors are added in display order: the exporter panel (FBX only), then Units, then the
		// type's import settings.
		List<Editor> editors = new ArrayList<>();

		if (d_openedType == TYPE_FBX) {
			editors.add(new Editor(Intl.intl("FBX Exporter"), new ExporterPnl(props), ExporterPnl.PROPS));
		}

		editors.add(new Editor(Intl.intl("Units"), new UnitsPnl(lengthUnitSrc, wizardStyle), UnitsPnl.PROPS));

		switch (d_openedType) {
		case TYPE_TEIGHA:
			editors.add(new Editor(Intl.intl("Import Settings"), new TeighaPropEditor(), TeighaPropEditor.PROPS));
			break;
		case TYPE_FBX:
			editors.add(new Editor(Intl.intl("Import Settings"), new FbxPropEditor(), FbxPropEditor.PROPS));
			break;
		case TYPE_IFC:
			editors.add(new Editor(Intl.intl("Import Settings"), new IfcPropEditor(), IfcPropEditor.PROPS));
			break;
		// An unopened or unknown type returns an empty list, dropping the Units editor already
		// added.
		default:
			return Collections.emptyList();
		}

		return editors;
	}

	public void setProperties(IPropertySet props) {
		switch (d_openedType) {
		case TYPE_TEIGHA:
			// The normal tolerance is converted to degrees before it reaches the native side. FBX
			// and unknown types push no parameters.
			setTriangulationParams(props.get(TeighaTriangulationPnl.NORMAL_TOLERANCE).get(NonSI.DEGREE_ANGLE),
					props.get(TeighaTriangulationPnl.BETWEEN_KNOTS).intValue());
			break;
		case TYPE_IFC:
			setIfcParameters(props.get(IfcPropEditor.IFC_GROUPING));
			break;
		}
	}

	/**
	 * Pairs a titled editor panel with the list of properties it edits, as returned by
	 * createPropertyEditors.
	 */
	public static class Editor {
		public final String desc;
		public final IEditor<IPropertySet> editor;
		public final List<? extends IPropertySet.Prop<?>> props;

		public Editor(String desc, IEditor<IPropertySet> editor, List<? extends IPropertySet.Prop<?>> props) {
			this.desc = desc;
			this.editor = editor;
			this.props = props;
		}

	}

	private BiIntFunction<String> getProgressMsg() {
		switch (d_openedType) {
		case TYPE_IFC:
			return (curr, max) -> {
				// IFC shows a percentage only when curr lies in 0..max, e.g. 30 of 120 gives 25%.
				// Any other value, such as -1, shows the plain label.
				if (curr >= 0 && curr <= max) {
					return String.format(Intl.intl("Importing objects: %d%%"), (int) ((double) curr / max * 100));
				} else {
					return Intl.intl("Importing objects");
				}
			};
		default:
			// Other types report a count, e.g. curr 7 and max 40 give "Importing object: 7 / 40",
			// while -1 means no count yet.
			return (curr, max) -> {
				switch (curr) {
				case -1:
					return Intl.intl("Importing objects");
				default:
					return String.format(Intl.intl("Importing object: %1$d / %2$d"), curr, max);
				}
			};
		}
	}

	public void importCad(TaskProgress progress, IImportSession... callbackObjs) throws IOException, CancellationException {

		progress.setMessageGenerator(getProgressMsg());
		JniTaskProgress nprogress = new JniTaskProgress(progress);
		try {
			runIO(() -> {
				// The splitter is built on the executor thread. endSession runs in finally, so
				// every session is ended even when the native import fails or is cancelled.
				IImportSession splitter = new ImportSessionSplitter(callbackObjs);
				try {
					jniImportCad(splitter, nprogress.getBuffer());
				} finally {
					splitter.endSession();
				}
				return null;
			});
		} finally {
			nprogress.finished();
		}
	}

	/**
	 * Forwards each callback from the native import to every recipient in turn; for callbacks that
	 * return a value, only the last recipient's result is kept.
	 */
	private static class ImportSessionSplitter implements IImportSession {
		private IImportSession[] d_recipients;

		public ImportSessionSplitter(IImportSession[] recipients) {
			// The stored array is the one passed in, reversed in place: with sessions A, B, C
			// passed to importCad, callbacks reach C, then B, then A, and the caller's array is
			// left in that order.
			this.d_recipients = recipients;

			// reverse the order
			for (int i = 0; i < recipients.length / 2; ++i) {
				int j = recipients.length - 1 - i;
				IImportSession temp = recipients[i];
				recipients[i] = recipients[j];
				recipients[j] = temp;
			}
		}

		@Override
		public void beginMaterial(int id, String name, boolean twoSided) {
			for (IImportSession is : this.d_recipients) {
				is.beginMaterial(id, name, twoSided);
			}
		}

		@Override
		public void endMaterial() {
			for (IImportSession is : this.d_recipients) {
				is.endMaterial();
			}
		}

		@Override
		public void setMatlChnlColor(int chnl, double r, double g, double b) {
			for (IImportSession is : this.d_recipients) {
				is.setMatlChnlColor(chnl, r, g, b);
			}
		}

		@Override
		public void setMatlChnlMap(int chnl, double blendFactor, int uTiling, int vTiling, String filename, String uvSet) {
			for (IImportSession is : this.d_recipients) {
				is.setMatlChnlMap(chnl, blendFactor, uTiling, vTiling, filename, uvSet);
			}
		}

		@Override
		public void setMatlChnlParams(int chnl, double... params) {
			for (IImportSession is : this.d_recipients) {
				is.setMatlChnlParams(chnl, params);
			}
		}

		@Override
		public void pushModelTransform(double[] xform) {
			for (IImportSession is : this.d_recipients) {
				is.pushModelTransform(xform);
			}
		}

		@Override
		public void popModelTransform() {
			for (IImportSession is : this.d_recipients) {
				is.popModelTransform();
			}
		}

		@Override
		public long beginGeom() {
			long result = 0L;
			for (IImportSession is : this.d_recipients) {
				// After the reversal, the last recipient is the first session given to importCad,
				// so with A, B, C the returned geometry id is A's.
				result = is.beginGeom();
			}
			return result;
		}

		@Override
		public void endGeom() {
			for (IImportSession is : this.d_recipients) {
				is.endGeom();
			}
		}

		@Override
		public long beginNode(String name, NodeProps props) {
			long result = 0L;
			for (IImportSession is : this.d_recipients) {
				// As in beginGeom, the node id returned comes from the first session passed to
				// importCad.
				result = is.beginNode(name, props);
			}
			return result;
		}

		@Override
		public void endNode() {
			for (IImportSession is : this.d_recipients) {
				is.endNode();
			}
		}

		@Override
		public void endSession() {
			for (IImportSession is : this.d_recipients) {
				is.endSession();
			}
		}

		@Override
		public void insertReference(long id) {
			for (IImportSession is : this.d_recipients) {
				is.insertReference(id);
			}
		}

		@Override
		public void setCurrentColor(int r, int g, int b, int a) {
			for (IImportSession is : this.d_recipients) {
				is.setCurrentColor(r, g, b, a);
			}
		}

		@Override
		public void setCurrentMatl(int id) {
			for (IImportSession is : this.d_recipients) {
				is.setCurrentMatl(id);
			}
		}

		@Override
		public void polygonOut(final double[] flatverts, final double[] texuv, final double[] normal) {
			for (IImportSession is : this.d_recipients) {
				is.polygonOut(flatverts, texuv, normal);
			}
		}

		@Override
		public void polylineOut(final double[] flatverts) {
			for (IImportSession is : this.d_recipients) {
				is.polylineOut(flatverts);
			}
		}

		@Override
		public void shellProc(int faceOrient, final double[] flatverts, final int[] faceList, final double[] uvs, final String[] uvSetNames,
				final int[] uvSets, final int normalMapping, final double[] flatNormals, final int[] normalFaceList, final int creaseMapping,
				final boolean[] creases, final int[] creaseFaceList, int[] materials) {
			for (IImportSession is : this.d_recipients) {
				is.shellProc(faceOrient, flatverts, faceList, uvs, uvSetNames, uvSets, normalMapping, flatNormals, normalFaceList, creaseMapping,
						creases, creaseFaceList, materials);
			}
		}

		@Override
		public void meshProc(int faceOrient, int rows, int cols, final double[] flatverts, final boolean[] creases) {
			for (IImportSession is : this.d_recipients) {
				is.meshProc(faceOrient, rows, cols, flatverts, creases);
			}
		}

		@Override
		public boolean circleProc(final double[] center, double radius, final double[] normal, final double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				// Every recipient is called, but only the boolean from the first-passed session is
				// returned.
				result = is.circleProc(center, radius, normal, extrusion);
			}
			return result;
		}

		@Override
		public boolean plineProc(double elevation, final double[] verts2d, final double[] bulges, final double[] widths, final int[] segTypes,
				double thickness, final double[] normal, boolean isClosed, final double[] planeXform, int segStart, int numSegs) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.plineProc(elevation, verts2d, bulges, widths, segTypes, thickness, normal, isClosed, planeXform, segStart, numSegs);
			}
			return result;
		}

		@Override
		public void metafileProc(final double[] origin, final double[] u, final double[] v) {
			for (IImportSession is : this.d_recipients) {
				is.metafileProc(origin, u, v);
			}
		}

		@Override
		public boolean circularArcProc(final double[] center, double radius, final double[] normal, final double[] startVector, double sweepAngle,
				int arcType, final double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.circularArcProc(center, radius, normal, startVector, sweepAngle, arcType, extrusion);
			}
			return result;
		}

		@Override
		public boolean circularArcProc(final double[] firstPoint, final double[] secondPoint, final double[] thirdPoint, int arcType,
				final double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.circularArcProc(firstPoint, secondPoint, thirdPoint, arcType, extrusion);
			}
			return result;
		}

		@Override
		public boolean ellipticalArcProc(final double[] center, final double[] majorAxis, double majorRadius, final double[] minorAxis,
				double minorRadius, final double[] normal, double startAngle, double endAngle, final double[] endPointOverrides, int arcType,
				final double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.ellipticalArcProc(center, majorAxis, majorRadius, minorAxis, minorRadius, normal, startAngle, endAngle, endPointOverrides,
						arcType, extrusion);
			}
			return result;
		}

		@Override
		public boolean textProc(final double[] position, final double[] direction, final double[] upVector, final String msg, boolean raw, int style, final double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				// The same rule holds as for the other boolean callbacks: the first session passed
				// to importCad decides the result.
				result = is.textProc(position, direction, upVector, msg, raw, style, extrusion);
			}
			return result;
		}
	}

}
