package eltabex.mv;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.gui.PyroGuiUtil;
import eltabex.mv.displays.DisplayManager;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.gui.BooleanAction;
import melvotra.gui.DropDownButton;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiAction;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.MultiSceneRenderOptions;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.scene3d.navtools.IToolController;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

public class ModelView
implements ColorChangedListener, IEventObserver, IToolController
{
	public static final UnitDouble DEFAULT_FOV = new UnitDouble(45.0, NonSI.DEGREE_ANGLE);
	
	private final ClearableBackground d_colorLayer = new ClearableBackground(true, true);

	private final GeomScenes d_mainScenes = new GeomScenes();

	private final ModelScene d_manipScene = new ModelScene();
	private final GeomScenes d_xformScenes = new GeomScenes();

	private final ModelScene d_manipToolScene = new ModelScene();

	private final RenderComponent d_renderComp;

	private final BooleanAction d_showGridDivsAction;
	private final BooleanAction d_showGridBoundaryAction;
	private final BooleanAction d_showGridOutlinesAction;
	private final UseWireframeAction d_wireframeAction;
	private final UseWireframeAction d_solidAction;

	private final ToolManager d_tools;
	private final NavToolInfo d_manipTool3D;
	private final NavToolInfo d_manipTool2D;

	private IViewMode d_currViewMode;

	private DisplayManager d_dispMgr;

	private static class GCListener extends KeyAdapter
	{
		@Override
		@SuppressWarnings("unused")
		public void keyPressed(KeyEvent evt)
		{
			// F12 forces a garbage collection and prints heap use in MB before and after; integer
			// division truncates, so amounts under 1 MB show as 0.
			if (evt.getKeyCode() == KeyEvent.VK_F12)
			{
				long total = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
				long freemem = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
				long inuse = total - freemem;
				System.out.printf("in use before: %d MB%n", inuse);
				System.gc();
				System.runFinalization();

				long totalnow = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
				long freenow = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
				long inusenow = totalnow - freenow;
				long delta = inuse - inusenow;
				System.out.printf("in use after: %d MB (freed %d MB)%n", inusenow, delta);
				System.out.printf("total: %d (%d) MB%n", totalnow, freenow);
			}
		}
	}

	
	/**
	 * One perspective camera is shared by every 3D PredefCam and by ViewMode3D, so resetting any
	 * 3D preset moves the same camera the main renderer draws with.
	 */
	private static final PerspectiveCamera s_perspCam = new PerspectiveCamera(
		new Point3d(0.0, 0.0, 1.0), new Point3d(), new Vector3d(0.0, 1.0, 0.0),
		0.1,
		10000.0,
		DEFAULT_FOV.get(NonSI.DEGREE_ANGLE)/*degrees*/);

	/**
	 * Each 2D preset gets its own orthographic camera from this method, so 2D presets keep
	 * separate positions, unlike the shared 3D camera.
	 */
	private static OrthoCamera newOrthoCam()
	{
		return new OrthoCamera(
			new Point3d(0.0, 0.0, 1.0), new Point3d(), new Vector3d(0.0, 1.0, 0.0),
			0.0,
			10000.0,
			10.0);
	}

	public static enum PredefCam
	{
		TOP_3D(Intl.intl("Reset to Top"), s_perspCam, GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif", Accelerators.RESET_TOP),
		BOTTOM_3D(Intl.intl("Reset to Bottom"), s_perspCam, GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif", Accelerators.RESET_BOTTOM),
		FRONT_3D(Intl.intl("Reset to Front"), s_perspCam, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif", Accelerators.RESET_FRONT),
		BACK_3D(Intl.intl("Reset to Back"), s_perspCam, GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif", Accelerators.RESET_BACK),
		LEFT_3D(Intl.intl("Reset to Left"), s_perspCam, GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif", Accelerators.RESET_LEFT),
		RIGHT_3D(Intl.intl("Reset to Right"), s_perspCam, GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif", Accelerators.RESET_RIGHT),

		TOP_2D(Intl.intl("Reset to Top"), newOrthoCam(), GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS, "ViewXY.gif", Accelerators.RESET_TOP),
		BOTTOM_2D(Intl.intl("Reset to Bottom"), newOrthoCam(), GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS, "ViewXY2.gif", Accelerators.RESET_BOTTOM),
		FRONT_2D(Intl.intl("Reset to Front"), newOrthoCam(), GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS, "ViewXZ.gif", Accelerators.RESET_FRONT),
		BACK_2D(Intl.intl("Reset to Back"), newOrthoCam(), GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_ZPOS, "ViewXZ2.gif", Accelerators.RESET_BACK),
		LEFT_2D(Intl.intl("Reset to Left"), newOrthoCam(), GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_ZPOS, "ViewYZ.gif", Accelerators.RESET_LEFT),
		RIGHT_2D(Intl.intl("Reset to Right"), newOrthoCam(), GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_ZPOS, "ViewYZ2.gif", Accelerators.RESET_RIGHT);

		public final String name;
		public final Camera cam;
		public final Vector3d resetZ;
		public final Vector3d resetY;
		public final Icon icon;
		public final KeyStroke hotkey;

		PredefCam(String name_, Camera cam_, Vector3d resetZ_, Vector3d resetY_, String teciIcon_, KeyStroke hotkey_)
		{
			name = name_;
			cam = cam_;
			resetZ = resetZ_;
			resetY = resetY_;
			icon = PyroGuiUtil.loadTeciIcon(teciIcon_);
			hotkey = hotkey_;
		}

		public boolean is3D()
		{
			// Whether a preset counts as 3D or 2D follows from its camera type alone.
			return (cam instanceof PerspectiveCamera);
		}

		public boolean is2D()
		{
			return (cam instanceof OrthoCamera);
		}

		public Vector3d getResetOrientation()
		{
			return resetZ;
		}

		public static Collection<PredefCam> get(Predicate<PredefCam> filter)
		{
			// Returns presets in enum declaration order, keeping only those the filter accepts.
			return theUtil.filter(Arrays.asList(values()), filter);
		}
	}

	public static interface IViewMode
	{
		Camera getCamera(ModelView mv);

		/**
		 * 
		 * @param mv a reference to the model view that this object is being applied to
		 * @return the current tool associated with this view mode
		 */
		Tool getNavTool(ModelView mv);

		/**
		 * activates this view mode with the specified ModelView
		 * @param mv
		 */
		void activate(ModelView mv);

		void deactivate(ModelView mv);

		void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds);

		void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds);

		ISceneRenderOptions getRenderOptions(ModelView mv);

		JToolBar getCameraToolbar(ModelView mv);

		void initGridFilterToolbar(ModelView mv, JToolBar toolbar);

		/**
		 * Adds the render layers of this view mode to the given layout.
		 * 
		 * @param mv the model view that this view mode will be applied to
		 * @param compositeLayout the layout that receives the layers
		 * @param includeRestoreLayer whether the main layers are wrapped in a quick save/restore layer
		 */
		void initLayout(ModelView mv, OverlayLayout compositeLayout, boolean includeRestoreLayer);

		void updateOffset();

		Predicate<Tool> getToolFilter(ModelView mv);
	}

	public static abstract class AChangeViewListener extends guiAction
	{
		private static final long serialVersionUID = 1L;

		private final ModelView d_mv;
		private PredefCam d_camera;

		public AChangeViewListener(ModelView mv, PredefCam c)
		{
			super(c.name, c.icon);
			d_mv = mv;
			d_camera = c;
		}

		protected abstract String getDescriptionString();

		protected ModelView getModelView()
		{
			return d_mv;
		}

		public PredefCam getCam()
		{
			return d_camera;
		}
	}

	public static abstract class AViewMode implements IViewMode
	{
		private final SceneRenderOptions d_renderOptions;
		/**
		 * Patch options are a clone of the main options but get a smaller solid polygon offset
		 * (0.5 versus 1), so patch geometry keeps its own depth bias relative to the main solids.
		 */
		private final SceneRenderOptions d_patchRenderOptions;//used for stuff that needs to be offset from main geometry
		private final SceneRenderOptions d_noclipRenderOptions;
		private Tool d_lastTool = null;
		private JToolBar d_toolbar = null;

		public static final boolean USE_NEGATIVE_POLYOFFSET = false;

		public AViewMode(SceneRenderOptions renderOptions)
		{
			d_renderOptions = renderOptions;

			// The clone is taken before updateOffset runs, so the two option sets hold separate
			// offset values rather than sharing one array.
			d_patchRenderOptions = d_renderOptions.clone();
			d_noclipRenderOptions = new SceneRenderOptions();
			d_noclipRenderOptions.setDrawOutlines(true);
			// Offsets are written here and again on every activate, so values changed elsewhere on
			// the shared options are restored when the mode becomes current.
			updateOffset();
		}

		@Override
		public ISceneRenderOptions getRenderOptions(ModelView mv)
		{
			return new MultiSceneRenderOptions(d_renderOptions, d_patchRenderOptions);
		}

		@Override
		public Tool getNavTool(ModelView mv)
		{
			// For the current mode, the root tool is returned; otherwise the remembered tool is
			// returned, falling back to the default before the mode has ever been deactivated.
			if (mv.d_currViewMode == this)
			{
				return mv.d_tools.getRootTool();
			}
			else if (d_lastTool == null)
			{
				return getDefaultTool(mv);
			}
			else
			{
				return d_lastTool;
			}
		}

		@Override
		public void updateOffset()
		{
			d_renderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {USE_NEGATIVE_POLYOFFSET ? (-1f) : 1f, USE_NEGATIVE_POLYOFFSET ? (-1f) : 1f});
			d_renderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0f, 0f});
			d_patchRenderOptions.set(ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {USE_NEGATIVE_POLYOFFSET ? -0.5f : 0.5f, USE_NEGATIVE_POLYOFFSET ? -0.5f : 0.5f});
			d_patchRenderOptions.set(ISceneRenderOptions.OUTLINE_POLYGON_OFFSET, new float[] {0f, 0f});
		}

		protected abstract JToolBar createCameraToolbar(ModelView mv);

		protected abstract Tool getDefaultTool(ModelView mv);

		@Override
		public void activate(ModelView mv)
		{
			// The first activation falls back to the default tool; after that, the tool that was
			// current at the last deactivate is restored.
			if (d_lastTool == null)
			{
				d_lastTool = getDefaultTool(mv);
			}

			mv.d_tools.setCurrentTool(d_lastTool);

			// Buttons for tools this mode's filter rejects are hidden; deactivate shows the same
			// set again, so both methods must use the same filter.
			for (Tool t : theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate()))
			{
				mv.d_tools.getToolbarButton(t).setVisible(false);
			}

			applyRenderOptions(mv, d_renderOptions, d_patchRenderOptions, d_noclipRenderOptions);

			updateOffset();
		}

		@Override
		public void deactivate(ModelView mv)
		{
			// Stores the current tool so the next activate of this mode can restore it.
			d_lastTool = mv.d_tools.getCurrentTool();

			for (Tool t : theUtil.filter(mv.d_tools.getTools(), getToolFilter(mv).negate()))
			{
				mv.d_tools.getToolbarButton(t).setVisible(true);
			}
		}

		/**
		 * Applies the given options to the model view's scenes and updates
		 * the wireframe and solid actions to match.
		 */
		private void applyRenderOptions(ModelView mv, SceneRenderOptions options, SceneRenderOptions patchOptions, SceneRenderOptions noclipOptions)
		{
			mv.d_xformScenes.setDrawProps(options, patchOptions, noclipOptions);
			mv.d_mainScenes.setDrawProps(options, patchOptions, noclipOptions);
			mv.d_manipScene.setDrawProps(options);

			// The wireframe and solid actions are kept as opposites of the same option value.
			mv.d_wireframeAction.setSelected(options.drawWireframe());
			mv.d_solidAction.setSelected(!options.drawWireframe());
		}

		@Override
		public JToolBar getCameraToolbar(ModelView mv)
		{
			// The toolbar is built lazily on first request and then reused, so createCameraToolbar
			// runs at most once per mode.
			if (d_toolbar == null)
			{
				d_toolbar = createCameraToolbar(mv);
			}
			return d_toolbar;
		}

		protected static void resetCameras(ModelView mv, AABox bounds, boolean modelBounds, PredefCam... cams)
		{
			resetCameras(mv, bounds, modelBounds, Arrays.asList(cams));
		}

		protected static void resetCameras(ModelView mv, AABox bounds, boolean modelBounds, Collection<PredefCam> cams)
		{
			for (PredefCam c : cams)
			{
				// A copy of bounds is passed, so the caller's box is not handed to
				// ensureValidForReset; 5.0 is passed as its second argument. Width and height of
				// the render component feed the reset, so a camera reset before layout uses a size
				// of 0.
				AABox box = c.cam.ensureValidForReset(new AABox(bounds), 5.0);
				c.cam.reset(c.resetZ, c.resetY, box, mv.d_renderComp.getWidth(), mv.d_renderComp.getHeight());
			}
		}
	}

	public static class ViewMode3D extends AViewMode
	{
		/**
		 * Map is keyed by identity, which is enough for enum constants; every 3D PredefCam gets
		 * its own action, built once per view mode and shared between the toolbar and
		 * getViewActionMap.
		 */
		private final Map<PredefCam, ChangeViewListener3d> d_cameraActionMap = new IdentityHashMap<PredefCam, ChangeViewListener3d>();

		public ViewMode3D(ModelView mv)
		{
			super(createRenderOptions());

			for (PredefCam cam : getCams())
			{
				ChangeViewListener3d listner = new ChangeViewListener3d(mv, cam);
				d_cameraActionMap.put(cam, listner);
			}
		}

		private static SceneRenderOptions createRenderOptions()
		{
			SceneRenderOptions ro = new SceneRenderOptions();
			ro.setDrawWireframe(PyroPrefs.getBoolean(PyroPrefs.DrawWireframeProp3D));
			ro.setShowMaterials(PyroPrefs.getBoolean(PyroPrefs.ShowAppearancesProp3D));
			ro.setDrawOutlines(PyroPrefs.getBoolean(PyroPrefs.ShowOutlinesProp3D));
			ro.setLightModel(ISceneRenderOptions.LightModel.LOCAL_CAMERA);
			return ro;
		}

		@Override
		public Camera getCamera(ModelView mv)
		{
			return s_perspCam;
		}

		@Override
		protected Tool getDefaultTool(ModelView mv)
		{
			return mv.d_manipTool3D.tool;
		}

		@Override
		public Predicate<Tool> getToolFilter(ModelView mv){
			return Filters.reject(mv.d_manipTool2D.tool);
		}

		@Override
		public void activate(ModelView mv)
		{
			// The main camera is switched and the display manager updated before super.activate
			// applies tools and render options.
			mv.setMainCamera(s_perspCam);
			mv.d_dispMgr.updateMode(this);
			super.activate(mv);
		}

		@Override
		public void deactivate(ModelView mv)
		{
			super.deactivate(mv);
		}

		@Override
		public void resetAllCameras(ModelView mv, AABox bounds, boolean modelBounds)
		{
			// Only the TOP_3D preset is reset; since all 3D presets share one camera, this resets
			// the 3D view as a whole.
			resetCameras(mv, bounds, modelBounds, PredefCam.TOP_3D);
		}

		@Override
		public void resetCurrentCamera(ModelView mv, AABox bounds, boolean modelBounds)
		{
			resetCameras(mv, bounds, modelBounds, PredefCam.TOP_3D);
		}

		@Override
		public void initLayout(ModelView mv, OverlayLayout layout, boolean includeRestoreLayer)
		{
			OverlayLayout mainLayout;
			// With a restore layer, the main scenes are drawn inside a quick save/restore layer
			// through their own layout; the manipulator tool and depth-fit renderers always go on
			// the outer layout.
			if (includeRestoreLayer)
			{
				QuickSaveRestoreLayer qsrComp = createQuickRestoreLayout();
				mainLayout = new OverlayLayout();
				qsrComp.setLayoutManager(mainLayout);
				layout.add(qsrComp);
			}
			else
			{
				mainLayout = layout;
			}

			List<IRenderable> scenes = new ArrayList<IRenderable>();

			mv.d_mainScenes.getRenderScenes(scenes);
			mv.d_xformScenes.getRenderScenes(scenes);
			scenes.add(mv.d_manipScene);

			mainLayout.add(mv.d_colorLayer);
			mainLayout.add(new BasicRenderer(s_perspCam, theUtil.toArray(scenes, IRenderable.class)));
			// A second background that does not clear color sits between the main scenes and the
			// manipulator tool scene, so the tool draws over the model.
			layout.add(new ClearableBackground(false, true));
			layout.add(new BasicRenderer(mv.d_manipToolScene));

			// renderer over all scenes that only fits the depth range
			scenes.add(mv.d_manipToolScene);
			BasicRenderer zfitAll = new BasicRenderer(s_perspCam, theUtil.toArray(scenes, IRenderable.class));
			zfitAll.setMode(BasicRenderer.Mode.Z_FIT_ONLY);
			layout.add(zfitAll);
		}

		protected Collection<PredefCam> getCams()
		{
			return PredefCam.get((PredefCam cam) -> {return cam.is3D();});
		}

		@Override
		public void initGridFilterToolbar(ModelView mv, JToolBar toolbar)
		{
			toolbar.add(createToggleButton(mv.d_showGridDivsAction));
			toolbar.add(createToggleButton(mv.d_showGridBoundaryAction));
			toolbar.add(createToggleButton(mv.d_showGridOutlinesAction));
		}

		@Override
		public JToolBar createCameraToolbar(ModelView mv)
		{
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);

			ArrayList<ChangeViewListener3d> listeners = new ArrayList<ChangeViewListener3d>();
			for (PredefCam cam : getCams())
			{
				listeners.add(d_cameraActionMap.get(cam));
				// Each preset's hotkey is bound in the toolbar's focused-window input map, with
				// the preset name as key, so the shortcut works anywhere in the window. Presets
				// that share a name would overwrite each other's binding.
				toolbar.getInputMap(JToolBar.WHEN_IN_FOCUSED_WINDOW).put(cam.hotkey, cam.name);
				toolbar.getActionMap().put(cam.name, d_cameraActionMap.get(cam));
			}

			DropDownButton cameraDropDown = new DropDownButton(listeners)
			{
				private static final long serialVersionUID = 1L;

				@Override
				protected Dimension getActionPreferredSize()
				{
					Dimension dh = super.getActionPreferredSize();
					Dimension dmenu = getMenu().getPreferredSize();
					// The action part of the drop-down is sized from the menu width minus 20
					// pixels; for example a 150 pixel menu gives a 130 pixel button with the
					// default height.
					int width = dmenu.width - 20;
					return new Dimension(width, dh.height);
				}
			};
			toolbar.add(cameraDropDown);

			Utils.noToolBarFocus(toolbar);

			return toolbar;
		}

		public Map<PredefCam, AChangeViewListener> getViewActionMap()
		{
			// Read-only view of the shared action map; values are widened to the base listener
			// type.
			return Collections.unmodifiableMap(d_cameraActionMap);
		}

		private class ChangeViewListener3d extends AChangeViewListener
		{
			private static final long serialVersionUID = 1;

			public ChangeViewListener3d(ModelView mv, PredefCam c)
			{
				super(mv, c);
				putValue(SHORT_DESCRIPTION, getDescriptionString());
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Resets fit the bounds of the model scenes, with the model bounds flag set to
				// true.
				AABox bounds = getModelView().getModelSceneBounds();

				resetCameras(getModelView(), bounds, true, getCam());
				// Repaint so the new camera position shows at once.
				getModelView().d_renderComp.repaint();
			}

			@Override
			protected String getDescriptionString()
			{
				return String.format(Intl.intl("Reset to %s View"), getCam().name);
			}
		}
	}
}
