/*
 * Java side of a native scene object. Each operation is forwarded to a native method chosen by a
 * Methods constant through Native.manager, with this object as the target. Calls that must take
 * effect at once flush the manager afterwards. The constructor wires a render component: its
 * renderer runs the native render for a clipping viewport, and its repaint property marks the
 * native scene dirty. After that wiring, the constructor initialises the native side with the
 * session and render surface. Movie and screenshot export turn any failure into an IOException.
 */
package results.nativebuffered.mv;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.nativebuffered.session.Session;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.scene3d.nativebuffered.VideoCompressor;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.scene3d.nativebuffered.nb3dUtil;
import melvotra.units.UnitDouble;
import melvotra.util.JniTaskProgress;
import melvotra.util.TaskProgress;
import melvotra.video.IVideoCompressor;

public class ResultsSceneView extends ANativeObject {
	/**
	 * Property name shared by SceneRenderComp.fireRepaint and the listener installed in the
	 * constructor.
	 */
	private static final String PROP_REPAINT = "Repaint";
	private final SceneRenderComp d_rcomp;
	static {
		// Registers the native buffer types once per class load, before any instance calls into
		// native code.
		nb3dUtil.registerTypes();
	}
	
	/**
	 * Each constant selects the native operation that exec runs. createMovie is the exception and
	 * uses a direct native method instead.
	 */
	private static enum Methods {
		init,
		render,
		markDirty,
		getBounds,
		resetCamera,
		animateFloors,
		createScreenshot,
		pickPoint,
		pickBox
	}
	
	/**
	 * Passed to the native side as its ordinal (ALL = 0, SELECTED = 1), so reordering the
	 * constants changes what native code receives.
	 */
	public enum ObjectSet { ALL, SELECTED }
	
	public ResultsSceneView(Session session) {
		d_rcomp = new SceneRenderComp(new SurfaceProps());
		// Runs the native render for the clipping viewport, then flushes so the call is dispatched
		// immediately.
		d_rcomp.setRenderer((rw, cvp) -> {
			exec(Methods.render, cvp);
			Native.manager.flush();
		});
		
		// repaint requests mark the native scene dirty
		d_rcomp.addPropertyChangeListener(PROP_REPAINT, e -> {
			exec(Methods.markDirty);
			Native.manager.flush();
		});
		
		// Native initialisation happens only after the renderer and repaint listener are
		// installed, so early repaints from native code are already handled.
		exec(Methods.init, session, d_rcomp.getRenderSurface());
	}
	
	public RenderComponent getComponent() { return d_rcomp; }
	
	public Class<?> resolveNativeClass() { return ResultsSceneView.class; }
	
	private void exec(Methods method, Object... args) {
		Native.manager.execMethod(ResultsSceneView.class, this, method, args);
	}
	/**
	 * Variant that reads a result back: get decodes the native reply, and the cast to T is
	 * unchecked.
	 */
	private <T> T exec(Methods method, Function<NativeManager, T> get, Object... args) {
		return (T) Native.manager.exec(ResultsSceneView.class, this, method, get, args);
	}
	
	/**
	 * Renders the whole component; an 800x600 component gives Viewport(0, 0, 800, 600).
	 */
	public void render() {
		Dimension size = d_rcomp.getSize();
		render(new Viewport(0, 0, size.width, size.height));
	}
	public void render(Viewport vp) {
		d_rcomp.renderUpdate(vp);
	}
	public AABox getBounds(ObjectSet objs) {
		return exec(Methods.getBounds, nb3dUtil::readAABox, objs.ordinal());
	}
	public void resetCamera(AABox bounds, Vector3d view, Vector3d up, Collection<? extends Camera> cameras) {
		// The camera count is sent ahead of the collection so the native side knows how many
		// cameras follow.
		exec(Methods.resetCamera, bounds, view, up, cameras.size(), cameras);
	}
	public void animateFloors(double animPos) {
		exec(Methods.animateFloors, animPos);
		Native.manager.flush();
	}
	public void pickPoint(Point3d ray1, Point3d ray2, boolean append) {
		exec(Methods.pickPoint, ray1, ray2, append);
		Native.manager.flush();
	}
	public void pickBox(ConvexHull box, boolean append) {
		// Flattens each clipping plane as x, y, z, w. A six-plane hull gives 24 doubles, and the
		// length is sent first.
		double[] coords = new double[box.getPlanes().length*4];
		int ix = 0;
		for (Plane3d plane : box.getPlanes()) {
			coords[ix++] = plane.x;
			coords[ix++] = plane.y;
			coords[ix++] = plane.z;
			coords[ix++] = plane.w;
		}
		exec(Methods.pickBox, coords.length, coords, append);
		Native.manager.flush();
	}
	public void createMovie(Session session, TaskProgress progress, String outfile, IVideoCompressor compressor, Dimension size, UnitDouble framerate, double speed, UnitDouble[] trange, boolean lod) throws IOException {
		assert compressor instanceof VideoCompressor;
		// With assertions disabled, a compressor that is not a VideoCompressor makes the method
		// return without producing a movie.
		if (!(compressor instanceof VideoCompressor)) return;
		
		// One-element holder that carries an exception out of the lambda run by invokeAndWait, so
		// it can be rethrown on the calling thread.
		IOException[] thrown = new IOException[1];
		Native.invokeAndWait(() -> {
			JniTaskProgress jniProgress = new JniTaskProgress(progress);
			try {
				// The frame rate is converted to per-second and the time range to seconds. trange
				// must hold at least two entries: begin and end.
				createMovie(getKey(), session.getKey(), outfile, jniProgress.getBuffer(), ((VideoCompressor)compressor).getKey(), size.width, size.height, framerate.get(Unit.ONE.divide(SI.SECOND)), speed, trange[0].get(SI.SECOND), trange[1].get(SI.SECOND), lod);
			} catch (IOException e) {
				thrown[0] = e;
			} catch (Throwable t) {
				thrown[0] = new IOException(t);
			} finally {
				// Marks progress finished in every case, including failure.
				jniProgress.finished();
			}
		});
		if (thrown[0] != null) throw thrown[0];
	}
	private native void createMovie(int viewKey, int sessionKey, String outfile, ByteBuffer progress, int compressorKey, int width, int height, double framerate, double speed, double begin, double end, boolean lod) throws IOException;
	public void createScreenshot(Session session, String outfile, Dimension size, boolean lod) throws IOException {
		try {
			// IOExceptions pass through unchanged, and any other Throwable is wrapped in one.
			Native.manager.execThrowable(ResultsSceneView.class, this, Methods.createScreenshot, session, outfile, size.width, size.height, lod);
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}
	/**
	 * Render component that coalesces repaint requests into one pending viewport, which
	 * renderUpdate renders and then clears.
	 */
	private static class SceneRenderComp extends RenderComponent {
		/**
		 * Pending merged viewport, or null when nothing is waiting to be rendered.
		 */
		private Viewport d_vp = null;
		
		public SceneRenderComp(SurfaceProps surfProps) {
			super(surfProps);
		}
		@Override
		protected synchronized void forceRender(Viewport clippingVP) {
			addViewport(clippingVP);
			fireRepaint();
		}
		
		public void renderUpdate(Viewport vp) {
			addViewport(vp);
			// Renders the union of everything queued since the last update, then clears it so the
			// next request starts fresh.
			super.forceRender(d_vp);
			d_vp = null;
		}
		private void addViewport(Viewport vp) {
			if (d_vp != null) {
				// copy pending viewport
				d_vp = new Viewport(d_vp.x(), d_vp.y(), d_vp.w(), d_vp.h());
				// merge given viewport into pending viewport
				d_vp.add(vp);
			}
			else {
				// start new pending repaint
				d_vp = vp;
			}
		}
		private void fireRepaint() {
			firePropertyChange(PROP_REPAINT, false, true);
		}
		@Override
		protected void processComponentEvent(ComponentEvent e) {
			super.processComponentEvent(e);
			// Resizing or showing the component requests a repaint.
			switch (e.getID()) {
				case ComponentEvent.COMPONENT_RESIZED: fireRepaint(); break;
				case ComponentEvent.COMPONENT_SHOWN: fireRepaint(); break;
			}
		}
	}
}
