/*
 * Draws the simulation's knowledge-base objects in an LWJGL OpenGL canvas and handles mouse
 * picking and a set of mesh trace tools. show() stores the list of objects, and on its first call
 * it fits the camera to their bounds. paintGL then applies any pending viewport resize, loads the
 * camera projection and draws each object with the renderer found for its exact class: an opaque
 * pass, then a blended translucent pass, each followed by the miscellaneous renderers. The trace
 * tools cast the mouse ray onto the engine's mesh and swap in one miscellaneous renderer per drag
 * event. A mouse click selects the nearest active agent under the ray. The pending resize
 * rectangle is shared between componentResized and paintGL under a lock on this canvas.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.VorDensityField;
import inferno.sim.ElevatorModel;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendOccSource;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.glu.Sphere;

import melvotra.animate.IAnimSession;
import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.DefaultDeviceMgr;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.SwingKeyboard;
import melvotra.gui.tool.SwingMouse;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.nativebuffered.ARenderCounter;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.RenderPanel;
import melvotra.scene3d.nativebuffered.Scene;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.ISelectionLogic;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickConfig;
import melvotra.scene3d.picking.IPickRoot;
import melvotra.scene3d.picking.IPickSession;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.Predicates;

public class GLView extends AWTGLCanvas implements MouseMotionListener, MouseListener, IRenderSurface {
	/**Map of renderers used to display objects of a given type*/
	@SuppressWarnings("unchecked")
	public final Map<Class<?>, IRenderer<?>> REND_MAP;
	{
		// Keys are looked up with o.getClass(), so only an exact class match finds a renderer;
		// subclasses of these types are skipped both in bounds and in drawing.
		REND_MAP = new Hashtable<Class<?>, IRenderer<?>>();
		REND_MAP.put(Vertex.class, new RendVertex());
		REND_MAP.put(WingedEdge.class, new RendWingedEdge());
		REND_MAP.put(OccSource.class, new RendOccSource());
		REND_MAP.put(Tri.class, new RendMeshTri());
		REND_MAP.put(OccAgent.class, new RendOccAgent());
		REND_MAP.put(VorDensityField.class, new RendVorDensityField());
		REND_MAP.put(ANode.class, new RendNode());
	}
	/**Set of miscellaneous renderers which are called to render something each time the GL display is refreshed*/
	private final Set<IRenderer<?>> d_miscRenderers;
	/**The engine running the visual simulation*/
	private final Engine d_engine;
	/**Maintains state for what types of objects to display*/
	private final DisplayFilter d_filterMgr;
	/**Currently rendered objects*/
	private List<?> d_objs;
	/**Bounds of all current objects*/
	private AABox d_bounds;
	/**Screen resize rectangle*/
	private Rectangle d_resize;
	
	public static final class ANIMATION_FILTER {}
	
	/**Rendering surface information*/
	private RenderPanel d_rootPanel = new RenderPanel();
	/**Rendering scene camera information*/
	private final Camera d_camera;
	/**Rendering view representing a prepared scene, viewport and camera*/
	private final View d_view;
	/**Manager of different tools for navigating and selecting objects*/
	private final ToolManager d_toolMgr;
	private final CursorTool[] d_tools;
	/**
	 * Forced renders become AWT repaints of the viewport's region; the full viewport is the canvas
	 * size at the moment it is asked for.
	 */
	private final ARenderCounter d_renderCounter = new ARenderCounter() {
		protected void forceRender(Viewport vp) {
			GLView.this.repaint(vp.x(), vp.y(), vp.w(), vp.h());
		}
		protected Viewport getFullVP() {
			return new Viewport(0,0, GLView.this.getWidth(), GLView.this.getHeight());
		}
	};
	/**
	 * Built lazily by getElevatorNodes on its first call and never cleared, so later calls return
	 * the same set whatever model they pass.
	 */
	private Set<ANode> d_elevatorNodes;
	/**
	 * Constructor for GLView
	 * @param gd graphics device the canvas is created on
	 * @param pfmt pixel format of the GL canvas
	 * @param engine simulation engine whose knowledge base is displayed
	 * @throws LWJGLException if the GL canvas cannot be created
	 */
	public GLView(GraphicsDevice gd, PixelFormat pfmt, final Engine engine) throws LWJGLException {
		super(gd, pfmt);
		d_filterMgr = new DisplayFilter();
		d_toolMgr = new ToolManager(this);
		
		//setup tool controller
		ColorMgr d_tempColors = new ColorMgr();
		// Every tool drawing colour is green.
		ColorScheme cs = new ColorScheme("colors");
		cs.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
		cs.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN);
		cs.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN);
		d_tempColors.setCurrentColorScheme(cs);
		// Minimal controller for the cursor tools: no snapper, status message or animation session
		// (all null), a two-slot scene array holding nulls, and metres for both length units.
		IToolController toolController = new IToolController() {
			private final IDeviceManager d_devices = new DefaultDeviceMgr(new SwingKeyboard(), new SwingMouse());
			
			public ModelScene[] getToolScenes() {
				return new ModelScene[2];
			}
			public GeomPicker getSnapper() {
				return null;
			}
			public ColorMgr getColors() {
				return d_tempColors;
			}
			public Component getRenderComp() {
				return GLView.this;
			}
			public guiStatusMessage getStatusMessage() {
				return null;
			}
			public Unit[] getLengthUnits() {
				return new Unit[]{SI.METER,SI.METER};
			}
			public IAnimSession getAnimSession() {
				return null;
			}
			public IDeviceManager getDevices() {
				return d_devices;
			}
		};
		
		//setup design model tools
		d_camera = new OrthoCamera(new Point3d(0,0,1), new Point3d(0,0,0), new Vector3d(0,1,0), 0.1, 10000.0, 10.0);
		// Scene whose only setup here is the camera; the View built on it gives the tools and
		// screenToWorld their camera mapping.
		Scene fakeScene = new Scene();
		fakeScene.setCamera(d_camera);
		OverlayLayout layout = new OverlayLayout();
		layout.add(new BasicRenderer(fakeScene));
		d_rootPanel.setLayoutManager(layout);
		d_view = new View(this, fakeScene);
		{
			IPickRoot pickRoot = new PickRoot();
			ISelectionLogic selLogic = new SelectionLogic();
			SelectionFunc sf = new SelectionFunc(new GeomPicker(pickRoot, d_view), selLogic);
			DragFunc df = new DragFunc();
			ZoomFunc zf = new ZoomFunc();
			OrbitFunc of = new OrbitFunc();
			// Orbit, zoom, drag and selection are combined into one navigation tool; selection
			// goes through a GeomPicker over PickRoot and SelectionLogic.
			CompositeFunc<?> cf = NavtoolUtil.newCompositeNav3DTool(of, zf, df, sf); //TODO-Sample this is the composite tool
			CursorTool viewCompositeTool = new CursorTool(toolController, cf);
			d_toolMgr.addTool(viewCompositeTool, "Rotate", "Rotate Model", null);
			
			CursorTool traceToDestTool = new CursorTool(toolController, new TraceToDestFunc());
			d_toolMgr.addTool(traceToDestTool, "Trace to Dest", "Trace to Dest", null);
			
			CursorTool traceCrossingsTool = new CursorTool(toolController, new CrossingsFunc());
			d_toolMgr.addTool(traceCrossingsTool, "Trace Crossings", "Trace Crossings", null);
			
			CursorTool traceObstTool = new CursorTool(toolController, new ObstructedFunc());
			d_toolMgr.addTool(traceObstTool, "Trace Obstructed", "Trace Obstructed", null);
			
			// Order matches registration order. Each tool needs the view before the composite tool
			// is made current.
			d_tools = new CursorTool[]{viewCompositeTool,traceToDestTool,traceCrossingsTool,traceObstTool};
			for (CursorTool tool : d_tools) tool.setView(d_view);
			d_toolMgr.setCurrentTool(viewCompositeTool);
		}
		d_engine = engine;
		this.setSize(800, 600);
		// Registers this canvas for its own component events, so componentResized records a
		// pending viewport change.
		addComponentListener(this);
		this.addMouseMotionListener(this);
		this.addMouseListener(this);
		d_objs = null;
		d_resize = null;
		// Identity set, so a renderer instance is held once regardless of how it defines equals.
		d_miscRenderers = new IdentityHashSet<IRenderer<?>>();
	}

	public OpenGLInfo getOpenGLInfo() {
		return new OpenGLInfo();
	}

	public Adapter getAdapter() {
		return Adapter.UNKNOWN;
	}
	
	public SurfPrefs testRenderPrefs() {
		return new SurfPrefs();
	}
	
	/**
	 * True unless the display filter filters out every object of the class.
	 */
	public boolean testFilter(Class<?> filterClass) {
		return !getFilters().isFilteringAllOf(filterClass);
	}
	
	/**
	 * Each beginPicking returns a fresh Session. The session treats every object as visible, not
	 * wireframe, and both occlusion source and target. compare ranks all objects equal. The one
	 * pick config clips with a hull that has no planes. Point and box picks go straight to the
	 * object's own methods.
	 */
	private class PickRoot implements IPickRoot {
		public IPickSession beginPicking() {
			return new Session();
		}
		private class Session implements IPickSession {
			public int compare(Object o1, Object o2) {return 0;}
			public IPickConfig[] getPickConfigs() {
				return new IPickConfig[] {new IPickConfig() {
					public ConvexHull getClippingRegion() {return new ConvexHull(new Plane3d[]{});}}};
			}
			public void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result) {
				//TODO-Sample select objects and return the list of them here
			}
			public boolean isVisible(IPickConfig config, Object obj) {return true;}
			public boolean isWireframe(IPickConfig config, Object obj) {return false;}
			public boolean isOcclusionTarget(Object obj) {return true;}
			public boolean isOcclusionSource(Object obj) {return true;}
			
			public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
				//TODO-Mid cache the pick points?
				obj.pickPoints(isects, filter, rayBegin, rayEnd, rayDirN, tester);
			}
			
			public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region) {
				obj.pickBox(result, filter, region);
			}
		}
	}
	
	public DisplayFilter getFilters() {
		return d_filterMgr;
	}
	public Integer getKey() {
		return null;
	}
	public void setKey(Integer key) {
	}
	
	/**
	 * Both selection callbacks do nothing, so the selection part of the composite tool changes no
	 * state here.
	 */
	private class SelectionLogic implements ISelectionLogic {
		public void selectMultiple(CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker) {}
		public void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker) {}
	}
	
	/**
	 * On the first call, gathers the pickup node of every level of every elevator in the given
	 * model into an identity set.
	 */
	public Set<ANode> getElevatorNodes(ElevatorModel elevatorModel) {
		if (d_elevatorNodes == null) {
			d_elevatorNodes = new IdentityHashSet<ANode>();
			for (IElevator elevator : elevatorModel.getElevators()) {
				for (ElevatorLevel el : elevator.getLevels()) {
					d_elevatorNodes.add(el.pickupNode);
				}
			}
		}
		return d_elevatorNodes;
	}

	public ToolManager getToolMgr() {
		return d_toolMgr;
	}
	
	public CursorTool[] getTools() {
		return d_tools;
	}
	
	public RenderPanel getRootPanel() {
		return null;
	}
	
	public void setSize(int width, int height) {
		super.setSize(width, height);
	}
	
	public void setRootPanel(RenderPanel layout) {
		d_rootPanel = layout;
	}

	/**
	 * Stretches the root panel's viewport to the whole canvas.
	 */
	public void updateLayout() {
		d_rootPanel.setViewport(0,0, getWidth(),getHeight());
	}

	boolean once = false;
	/**
	 * A null or empty list stores null, and paintGL then only clears the screen. Bounds and camera
	 * are fitted only on the first call, tracked by once, so later lists keep the current camera.
	 */
	public void show(List<?> objs) {
		if (objs == null || objs.isEmpty()) {
			d_objs = null;
		} else {
			d_objs = objs;
		}
		if (!once) {
			updateBounds();
			once = true;
		}
		repaint();
	}
	
	@SuppressWarnings("unchecked")
	private <T> void updateBounds() {
		if (d_objs == null || d_objs.isEmpty()) {
			d_bounds = new AABox(new Point3d(0,0,0), new Point3d(1, 1, 1));
		} else {
			d_bounds = new AABox();
			for (Object o : d_objs) {
				IRenderer<T> rend = (IRenderer<T>) REND_MAP.get(o.getClass());
				if (rend == null) continue;
				d_bounds.add(rend.getBounds((T)o));
			}
		}
		d_camera.reset(d_bounds, getWidth(), getHeight());
		if (d_camera instanceof OrthoCamera) d_camera.setClip(-10000, 10000);
	}

	private DoubleBuffer toBuffer(Matrix4d mat) {
		// 16 doubles of 8 bytes each, in a direct native-order buffer as LWJGL requires. Rows are
		// written one after another, so the layout is row-major.
		DoubleBuffer db = ByteBuffer.allocateDirect(16 * 8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
		double[] row = new double[4];
		for (int m = 0; m < 4; m++) {
			mat.getRow(m, row);
			db.put(row);
		}
		// Rewinds so GL reads all 16 values from the start.
		db.position(0);
		return db;
	}
	
	/**
	 * Rebuilds the projection every frame from the camera. The root panel is laid out first so the
	 * camera sees the current viewport. OpenGL reads matrices column-major, so the transpose
	 * followed by toBuffer's row-major write yields the column order glMultMatrix expects. The
	 * matrix mode is left at MODELVIEW for the renderers.
	 */
	private void updateProj() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		d_rootPanel.layoutComponents();
		Matrix4d mat = new Matrix4d(d_camera.getTransform(4, 1));
		mat.transpose();
		GL11.glMultMatrix(toBuffer(mat));
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}
	
	/**
	 * Depth testing is on, and filled polygons are pushed back by the polygon offset so lines
	 * drawn on the same surface stay visible over them. The clear colour is a pale blue.
	 */
	protected void initGL() {
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glPolygonOffset(1,1);
		GL11.glClearColor(0.85f, 0.85f, 0.99f, 0);
	}
	
	/**
	 * The resize is read and cleared under the same lock componentResized writes with. glViewport
	 * runs here because the GL context is current only during painting.
	 */
	protected void paintGL() {
		synchronized(this) {
			if (d_resize != null) {
				GL11.glViewport(d_resize.x, d_resize.y, d_resize.width, d_resize.height);
				d_resize = null;
			}
		}
		     
		updateProj();
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		// Covers painting before show() has been called; with no objects this fits the camera to
		// the unit box.
		if (d_bounds == null) updateBounds();
		
		// Nothing is drawn for a null list, including the miscellaneous renderers. Opaque geometry
		// goes first so depth is settled before the blended pass.
		if (d_objs != null) {
			//opaque
			for (Object o : d_objs) {
				@SuppressWarnings("unchecked")
				IRenderer<Object> rend = (IRenderer<Object>) REND_MAP.get(o.getClass());
				if (rend == null) continue;
				// Each renderer's exception is caught separately, so one failing object does not
				// stop the rest of the frame.
				try {
					rend.renderOpaque(this, d_engine.getKB(), o);
				} catch (Exception e) {
					System.err.println("[rendering1]");
					e.printStackTrace();
				}
			}
			//opaque misc
			for (IRenderer<?> rend : d_miscRenderers) {
				@SuppressWarnings("unchecked")
				IRenderer<Object> castRend = (IRenderer<Object>) rend;
				try {
					// Miscellaneous renderers are not tied to a listed object, so they receive
					// null.
					castRend.renderOpaque(this, d_engine.getKB(), null);
				} catch (Exception e) {
					System.err.println("[rendering2] " + e.getLocalizedMessage());
				}
			}
			//transparent
			GL11.glEnable (GL11.GL_BLEND);
			GL11.glBlendFunc (GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			for (Object o : d_objs) {
				@SuppressWarnings("unchecked")
				IRenderer<Object> rend = (IRenderer<Object>) REND_MAP.get(o.getClass());
				if (rend == null) continue;
				try {
					rend.renderTranslucent(this, d_engine.getKB(), o);
				} catch (Exception e) {
					System.err.println("[rendering3]");
					e.printStackTrace();
				}
			}
			//transparent misc
			for (IRenderer<?> rend : d_miscRenderers) {
				@SuppressWarnings("unchecked")
				IRenderer<Object> castRend = (IRenderer<Object>) rend;
				try {
					castRend.renderTranslucent(this, d_engine.getKB(), null);
				} catch (Exception e) {
					System.err.println("[rendering4] " + e.getLocalizedMessage());
				}
			}
			GL11.glDisable(GL11.GL_BLEND);
		}
		GL11.glFlush();
		try {
			// Presents the back buffer; a failure only prints its trace, and the frame is lost.
			swapBuffers();
		} catch (LWJGLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the AWT thread, so it only records the new size. paintGL applies it once the GL
	 * context is current.
	 */
	public void componentResized(ComponentEvent evt)
	{
		super.componentResized(evt);
		synchronized(this) {
			d_resize = new Rectangle(0,0,getWidth(), getHeight());
		}
	}

	/**
	 * Shared behaviour of the trace tools. A left press casts the cursor ray from the near (z=0)
	 * to the far (z=1) window depth, intersects the engine mesh, and keeps the hit as the start
	 * point, or null on a miss. Each left drag then builds a destination and a direction and hands
	 * them to performTrace.
	 */
	private abstract class ATraceFunc extends AToolFunction<CursorTool> {
		private TriPoint d_lastPoint = null;
		private int d_buttonDown = 0;
		
		public Cursor getCursor(CursorTool tool) {
			return null;
		}
		public void mouseMoved(CursorTool tool, MouseEvent e) {
		}
		public void mouseReleased(CursorTool tool, MouseEvent e) {
		}
		public void mousePressed(CursorTool tool, MouseEvent e) {
			// Holds the last button pressed, so drags act only after a left press.
			d_buttonDown = e.getButton();
			if (d_buttonDown == MouseEvent.BUTTON1) {
				Point3d p1 = screenToWorld(e.getX(), e.getY(), 0);
				Point3d p2 = screenToWorld(e.getX(), e.getY(), 1);
				Mesh geomMesh = d_engine.getKB().getMesh();
				Point3d isect = new Point3d();
				Tri tri = geomMesh.getTri(isect, p1, p2);
				if (tri != null) {
					d_lastPoint = new TriPoint(tri, isect);
					System.out.println(d_lastPoint.p);
				} else {
					d_lastPoint = null;
				}
				GLView.this.repaint();
			}
		}
		
		public void mouseDragged(CursorTool tool, MouseEvent e) {
			if (d_buttonDown == MouseEvent.BUTTON1) {
				// Cleared on every drag event, so at most one trace renderer is ever shown.
				d_miscRenderers.clear();
				
				if (d_lastPoint != null) {
					Point3d p1 = screenToWorld(e.getX(), e.getY(), 0);
					Point3d p2 = screenToWorld(e.getX(), e.getY(), 1);
					Mesh geomMesh = d_engine.getKB().getMesh();
					Point3d isect = new Point3d();
					Tri tri = geomMesh.getTri(isect, p1, p2);
					TriPoint dest;
					if (tri != null) {
						dest = new TriPoint(tri, isect);
					} else {
						// When the drag ray misses the mesh, the destination is where the ray
						// meets the start triangle's plane, and it has no triangle.
						isect = Inter.linePlane(p1, Inter.normalize(Inter.vector(p1, p2)), d_lastPoint.tri.plane, 1e-6);
						dest = new TriPoint(null, isect);
					}
					// Unit direction from start to destination, then passed with the start
					// triangle's plane to Util.projectAlongZEq, which modifies it in place.
					Vector3d dir = Inter.normalizeEq(Inter.vector(d_lastPoint.p, dest.p));
					Util.projectAlongZEq(d_lastPoint.tri.plane, dir);
					IRenderer<?> renderer = performTrace(geomMesh, d_lastPoint, dir, dest);
					if (renderer != null) d_miscRenderers.add(renderer);
				}
				GLView.this.repaint();
			}
		}
		protected abstract IRenderer<?> performTrace(Mesh geomMesh, TriPoint source, Vector3d dir, TriPoint dest);
	}
	
	/**
	 * Shared filter for the crossing and trace tools: a path change's edges must pass both
	 * EdgeFilters.rejectAllExits() and rejectAllClosedDoors().
	 */
	private static final Predicate<PathChange> s_pathFilter = PathFilters.filterEdges(Predicates.and(EdgeFilters.rejectAllExits(),EdgeFilters.rejectAllClosedDoors()));
	/**
	 * Draws the straight segment from start to destination: red when the mesh reports the path
	 * obstructed for a width of 0.2286, blue otherwise. The check accepts all edges and is
	 * recomputed on every frame.
	 */
	private class ObstructedFunc extends ATraceFunc {
		@Override
		protected IRenderer<?> performTrace(final Mesh geomMesh, final TriPoint source, final Vector3d dir, final TriPoint dest) {
			return new IRenderer<Object>() {
				public AABox getBounds(Object obj) {
					return new AABox();
				}
				public void renderTranslucent(GLView view, KB kb, Object obj) {
				}
				public void renderOpaque(GLView view, KB kb, Object obj) {
					boolean obst = geomMesh.isPathObstructed(source, dest, 0.2286, EdgeFilters.acceptAll());
					if (obst)
						GL11.glColor3f(1f, 0f, 0f);
					else
						GL11.glColor3f(0f, 0f, 1f);
					GL11.glBegin(GL11.GL_LINES);
					GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
					GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
					GL11.glEnd();
				}
			};
		}
	}
	/**
	 * On each opaque render, sweeps a cylinder from the start along dir with no distance limit. If
	 * the sweep stops at a boundary, the edges crossed up to the sweep's parameter t are collected
	 * and flattened into a list. A CrossedEdgesException leaves the list empty.
	 */
	private class CrossingsFunc extends ATraceFunc {
		@Override
		protected IRenderer<?> performTrace(final Mesh geomMesh, final TriPoint source, final Vector3d dir, final TriPoint dest) {
			return new IRenderer<Object>() {
				public AABox getBounds(Object obj) {
					return new AABox();
				}
				public void renderTranslucent(GLView view, KB kb, Object obj) {
				}
				public void renderOpaque(GLView view, KB kb, Object obj) {
					Mesh.ShapeTrace trace = geomMesh.traceMovingShape(source, dir, s_pathFilter, Double.MAX_VALUE, new CylinderShape(source.p, 0.2286, 0.2286, 0, dir, -1));
					List<Mesh.EdgeCrossing> crossings;
					if (trace == null || trace.boundary == null) {
						crossings = Collections.emptyList();
					} else {
						Mesh.EdgeCrossing crossing = null;
						try {
							crossing = geomMesh.getCrossedEdges(source.tri, source.p, dir, s_pathFilter, trace.t);
						} catch (Mesh.CrossedEdgesException e) {}
						crossings = (crossing != null ? crossing.flatten() : Collections.<Mesh.EdgeCrossing>emptyList());
					}
					// Draws a yellow start-to-destination segment. Each crossed edge is drawn in
					// magenta, raised 0.1 in z so it shows above the surface, with a green sphere
					// at its entry point. A red sphere marks the end of the sweep. Each translate
					// is undone by its negation, which restores the modelview matrix without push
					// and pop.
					try {
						GL11.glColor3f(1f, 1f, 0f);
						GL11.glBegin(GL11.GL_LINES);
						GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
						GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
						GL11.glEnd();
						Sphere sphere = new Sphere();
						for (Mesh.EdgeCrossing crossing : crossings) {
							WingedEdge edge = crossing.edge;
							GL11.glColor3f(1f, 0f, 1f);
							GL11.glBegin(GL11.GL_LINES);
							GL11.glVertex3d(edge.base.n1.p.x, edge.base.n1.p.y, edge.base.n1.p.z + 0.1);
							GL11.glVertex3d(edge.base.n2.p.x, edge.base.n2.p.y, edge.base.n2.p.z + 0.1);
							GL11.glEnd();
							
							GL11.glColor3f(0f, 1f, 0f);
							GL11.glTranslated(crossing.enterLoc.p.x, crossing.enterLoc.p.y, crossing.enterLoc.p.z);
							sphere.draw(0.1143f, 32, 32);
							GL11.glTranslated(-crossing.enterLoc.p.x, -crossing.enterLoc.p.y, -crossing.enterLoc.p.z);
						}
						if (trace != null) {
							Point3d p = trace.loc.p;
							GL11.glColor3f(1f, 0f, 0f);
							GL11.glTranslated(p.x, p.y, p.z);
							sphere.draw(0.2286f, 32, 32);
							GL11.glTranslated(-p.x, -p.y, -p.z);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
	}
	/**
	 * Draws a blue segment from the start to start plus dir. A sphere of radius 0.2286 marks where
	 * the swept cylinder stops, but only when the sweep ends at a boundary.
	 */
	private class TraceToDestFunc extends ATraceFunc {
		@Override
		protected IRenderer<?> performTrace(final Mesh geomMesh, final TriPoint source, final Vector3d dir, final TriPoint dest) {
			return new IRenderer<Object>() {
				public AABox getBounds(Object obj) {
					return new AABox();
				}
				public void renderTranslucent(GLView view, KB kb, Object obj) {
				}
				public void renderOpaque(GLView view, KB kb, Object obj) {
					Mesh.ShapeTrace trace = geomMesh.traceMovingShape(source, dir, s_pathFilter, Double.MAX_VALUE, new CylinderShape(source.p, 0.2286, 0.2286, 0, dir, -1));
					GL11.glColor3f(0f, 0f, 1f);
					GL11.glBegin(GL11.GL_LINES);
					GL11.glVertex3d(source.p.x, source.p.y, source.p.z);
					GL11.glVertex3d(source.p.x + dir.x, source.p.y + dir.y, source.p.z + dir.z);
					GL11.glEnd();
					if (trace != null && trace.boundary != null) {
						TriPoint tp = trace.loc;
						GL11.glTranslated(tp.p.x, tp.p.y, tp.p.z);
						Sphere sphere = new Sphere();
						sphere.draw(0.2286f, 32, 32);
						GL11.glTranslated(-tp.p.x, -tp.p.y, -tp.p.z);
					}
				}
			};
		}
	}

	/**
	 * Sends the cursor's world point at the near depth to the engine's view so it can show
	 * coordinates.
	 */
	public void mouseMoved(MouseEvent e) {
		Point3d p = screenToWorld(e.getX(), e.getY(), 0);
		if (d_engine.getGLView() != null)
			d_engine.getGLView().updateCoordinates(p);
	}
	
	/**
	 * Reads the first 16 values row by row with absolute gets, so the buffer position is
	 * unchanged.
	 */
	private static double[][] toMatrix(DoubleBuffer buffer) {
		assert(buffer.limit() >= 16);
		double[][] mat = new double[4][4];
		int bufix = 0;
		for (int m = 0;m < 4;m++) {
			for (int n = 0;n < 4;n++) {
				mat[m][n] = buffer.get(bufix++);
			}
		}
		return mat;
	}
	
	private static float[][] toMatrix(FloatBuffer buffer) {
		assert(buffer.limit() >= 16);
		float[][] mat = new float[4][4];
		int bufix = 0;
		for (int m = 0;m < 4;m++) {
			for (int n = 0;n < 4;n++) {
				mat[m][n] = buffer.get(bufix++);
			}
		}
		return mat;
	}
	
	/**
	 * Copies every value up to the limit by absolute index, ignoring the current position.
	 */
	private static int[] toArray(IntBuffer buffer) {
		int[] buf = new int[buffer.limit()];
		for (int m = 0;m < buffer.limit();m++) buf[m] = buffer.get(m);
		return buf;
	}
	
	/**
	 * Four bytes per float, direct and native-ordered for GL calls.
	 */
	private static FloatBuffer newFloatBuffer(int capacity) {
		return ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
	
	private static IntBuffer newIntBuffer(int capacity) {
		return ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}
	
	/**
	 * AWT y grows downward from the top, while GL window y grows upward from the bottom, hence
	 * height minus y. A z of 0 gives the near depth and 1 the far depth.
	 */
	private Point3d screenToWorld(int x, int y, float z) {
		return d_view.screenToWorld(new Point3d(x, getHeight() - y, z));
	}
	
	/**
	 * Casts a ray through the click and selects the closest active agent it hits. All agents are
	 * deselected first, so a click on empty space clears the selection.
	 */
	public void mouseClicked(MouseEvent e) {
		final Point3d p1 = screenToWorld(e.getX(), e.getY(), 0);
		final Point3d p2 = screenToWorld(e.getX(), e.getY(), 1);
		final Vector3d lineDirN = Inter.normalize(Inter.vector(p1, p2));
		for (OccAgent agent : d_engine.getKB().getActiveAgents()) {
			agent.setSelected(false);
		}
		// One-element arrays let the anonymous result object update the best distance and the best
		// agent.
		final double[] closestDist = {Double.MAX_VALUE};
		final OccAgent[] closestAgent = {null};
		try {
			d_engine.getKB().findOccs(new ITest<AABox>() {
				public Containment test(AABox bb) {
					// Only boxes the ray's line passes through are searched further.
					return Inter.lineAABB(p1, lineDirN, bb.getMin(), bb.getMax()) ? Containment.INTERSECTS : Containment.OUTSIDE;
				}
			}, true, new IResult<OccAgent>() {
				public void mark(OccAgent obj, Containment ctmt) {
					// An INSIDE result ends the whole search through this exception, which is
					// caught below; agents found before it still count.
					if (ctmt == Containment.INSIDE) throw new CancellationException(); //stop going
					double dist = p1.distance(obj.getPos());
					// An agent is kept only if no closer candidate was already found, measured
					// from the ray's near point to the agent's position. The ray must also cross
					// the horizontal plane at the agent's height within its occupant radius. For
					// example, an agent 5 away with radius 0.3, whose plane the ray meets 0.2 from
					// its centre, beats a previous best at distance 6.
					if (dist > closestDist[0]) return;
					Point3d isect = new Point3d();
					if (Inter3D.lineZPlaneIntersection(isect, p1, lineDirN, obj.getPos().z, 1e-6) &&
							isect.distance(obj.getPos()) <= obj.getOccupantRadius())
					{
						closestDist[0] = dist;
						closestAgent[0] = obj;
					}
				}
			});
		} catch (CancellationException e1) {}
		if (closestAgent[0] != null) {
			closestAgent[0].setSelected(true);
			System.out.println("selected " + closestAgent[0]);
		}
		// Called even when nothing was hit, so the tables receive null.
		repaintAll(closestAgent[0]);
	}
	/**
	 * Updates the engine view's tables for the given agent, which may be null; this canvas is not
	 * repainted here.
	 */
	private void repaintAll(OccAgent closestAgent) {
		d_engine.getGLView().updateTables(closestAgent);
	}
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * The render calls go to the render counter, which turns forced renders into AWT repaints.
	 */
	public void pauseRender() {
		d_renderCounter.pauseRender();
	}

	public void render() {
		d_renderCounter.render();
	}

	public void render(Viewport clippingVP) {
		d_renderCounter.render(clippingVP);
	}

	public void resumeRender() {
		d_renderCounter.resumeRender();
	}

	public void resumeRender(boolean render) {
		d_renderCounter.resumeRender(render);
	}

	/**
	 * Properties are ignored by this surface.
	 */
	public <T> void setProp(IPropertySet.Prop<T> prop, T value) {
	}

	public boolean getMaterialShadersEnabled() {
		return false;
	}

	public void setMaterialShadersEnabled(boolean enabled, boolean clearCacheOnDisable) {
	}

	/**
	 * Refits the camera to the stored bounds at the current canvas size, applies the same
	 * orthographic clip as updateBounds, then repaints.
	 */
	public void resetView() {
		d_camera.reset(d_bounds, getWidth(), getHeight());
		if (d_camera instanceof OrthoCamera) d_camera.setClip(-10000, 10000);
		repaint();
	}
}
