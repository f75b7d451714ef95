package eltabex.mv;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import org.jscience.physics.units.Unit;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.ModelImage;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.FloorBGImageEditor;
import eltabex.gui.ManageFloorsDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.tasks.ManageFloorsTask;
import eltabex.legacy_2006_2.melvotra.util.Sets;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.gui.ToolPropertiesDlg;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawAABoxGeomTool;
import eltabex.mv.tools.DrawGridGeomTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawToolBridge;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.SurfacePainterTool;
import eltabex.mv.tools.SurfacePickerTool;
import eltabex.mv.tools.ToolMeta;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.BGImageXform;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiAction;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.util.ATask;
import melvotra.util.DisposableObject;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Main 3D model view: owns the render component, floor selection, clipping, display manager and
 * the tool layer, and exposes the view-related actions. Listens for color and model events and
 * acts as the controller for navigation tools.
 */
public class ModelView implements ColorChangedListener, IEventObserver, IToolController {
	private final RenderComponent d_renderComp;
	private final ClippingManager d_clipMgr;
	private final PyroMod d_mediator;
	private Floor d_currentFloor;
	/**
	 * Sentinel floor shown in the floor box; it is compared by identity in FloorBoxRenderer, so it
	 * must stay the same instance and must not be swapped for an equal Floor.
	 */
	private Floor d_allFloorsFloor = new Floor(Intl.intl("All Floors"));
	private final BooleanAction d_showGuidesAction;
	private final BooleanAction d_showPointerAction;
	private final JComboBox d_floorBox;
	private final ToolManager d_tools;
	private final ToolPropsAction d_toolPropsAction;
	private final NavToolInfo d_modGameRoamTool;

	/**
	 * Holds at most one cursor tool at a time; updateCurrentTool clears it before adding the new
	 * tool.
	 */
	private final BasicRenderer d_toolLayer = new BasicRenderer();
	private final DrawToolBridge d_drawToolBridge;
	private final PyroDrawProps d_drawProps;
	private DisplayManager d_dispMgr;
	
	/**
	 * Toggle between wireframe and solid rendering. Both variants switch outlines and materials
	 * off, so picking either one resets those two options.
	 */
	private class UseWireframeAction extends BooleanAction {
		private static final long serialVersionUID = -1071282092337624521L;
		private final boolean d_wireframe;
		
		public UseWireframeAction(String name, String desc, boolean selected, String iconLocation, boolean wireframe) {
			super(name, selected, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			this.putValue("ShortDescription", desc);
			d_wireframe = wireframe;			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The wireframe flag is set first, then the view mode offset is recomputed so that
			// depth offsets match the new draw style before repainting.
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_WIREFRAME, d_wireframe);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_OUTLINES, false);
			getCurrentRenderOptions().set(ISceneRenderOptions.DRAW_MATERIALS, false);
			getCurrentViewMode().updateOffset();
			
			d_renderComp.repaint();
		}
		
	}
	
	/**
	 * Configures the current tool and installs it in the tool layer of the main view.
	 */
	private void updateCurrentTool() {
		Tool tool = d_tools.getCurrentTool();
		
		// update modgame tool
		if (tool == d_modGameRoamTool.tool) {
			// The roam tool needs the current model extent each time it becomes active, because
			// the model may have changed since it was last used.
			AABox modelBounds = this.getModelSceneBounds();
			((RoamFunc)d_modGameRoamTool.tool.getFunction()).setModelBounds(modelBounds);
		}
		
		// install current tool layer
		if (tool instanceof CursorTool) {
			CursorTool ctool = (CursorTool)tool;
			ctool.setGuidesVisible(d_showGuidesAction.isSelected());
			ctool.setPointerVisible(d_showPointerAction.isSelected());
			// Guide and pointer visibility come from the toggle actions at install time, so a tool
			// installed later picks up their current state.
			ctool.setView(this.getMainView());
			
			d_toolLayer.clear();
			d_toolLayer.add(ctool);
		}		
	}
	
	
	public ClippingManager getClipManager() {
		return d_clipMgr;
	}
	
	private class ConfigureBGImageAction extends guiAction {
		private static final long serialVersionUID = -1736108326757489690L;

		public ConfigureBGImageAction() {
			super(Intl.intl("Configure Background Image") + "...", PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"));
			this.putValue("ShortDescription", Intl.intl("Configure Background Image for the Current Floor"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// With a specific floor selected, its image is edited directly. With the "All Floors"
			// view (null current floor) the user is sent to the floor manager, because each
			// background image belongs to one floor.
			if (d_currentFloor != null) {
				EditModelImageAction action = new EditModelImageAction();
				action.editFloor(d_currentFloor);
				// The action owns an IntermediateGraphicsXfer, so it is released right after use.
				action.release();
			} else if (JOptionPane.showConfirmDialog(
							EltaBex.getApp().getActiveFrame(),
							Intl.intl("Background images are unique to each floor.  Set background images using the Floor Manager."),
							Intl.intl("Configure Background Image"),
							JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				// invoke the manage floors dialog.  as part of this the user is given the opportunity to edit
				// the image
				getManageFloorsAction().actionPerformed(e);
			}
		}
		
	}
	
	private class ManageFloorsAction extends guiAction {
		private static final long serialVersionUID = -7923470282395880358L;

		public ManageFloorsAction() {
			super(Intl.intl("Manage Floors...") , PyroGuiUtil.loadEltaBexIcon("managefloors16_2.gif"));
			this.putValue("ShortDescription", Intl.intl("Define Floor Locations"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EditModelImageAction action = new EditModelImageAction();
			ManageFloorsDlg dlg = new ManageFloorsDlg(Application.getApp().getMainFrame(), d_mediator, action);
			// The action is released as soon as the dialog has been constructed, before doModal
			// runs. Any image editing from inside the dialog therefore relies on whatever the
			// dialog kept at construction time.
			action.release();
			
			// A result of 1 means the dialog was accepted; only then are the floor changes
			// applied, as one undoable task.
			if (dlg.doModal() == 1) {
				ManageFloorsTask tsk = new ManageFloorsTask(dlg);
				d_mediator.getTaskManager().exec(tsk, Intl.intl("Edit Floors"));
			}
		}
		
	}
	
	private class ResetToAllObjectsAction extends guiAction {
		private static final long serialVersionUID = 575148560236721658L;

		public ResetToAllObjectsAction() {
			super(Intl.intl("Reset View to All Objects"), PyroGuiUtil.loadTeciIcon("ZoomFit16.gif"));
			this.putValue("ShortDescription", Intl.intl("Reset View to All Visible Objects"));
			this.putValue("AcceleratorKey", Accelerators.RESET_VIEW);
		}
		
		public void actionPerformed(ActionEvent evt) {
			resetCurrentCamera();
			d_renderComp.repaint();
		}
	}
	

	private class ResetToSelectedObjectsAction extends guiAction {
		private static final long serialVersionUID = 6747950754014970066L;

		public ResetToSelectedObjectsAction() {
			super(Intl.intl("Reset View to Selected Objects"), PyroGuiUtil.loadEltaBexIcon("ZoomSelectedObjs16.gif"));
			this.putValue("ShortDescription", Intl.intl("Reset View to Visible, Selected Objects"));
			this.putValue("AcceleratorKey", Accelerators.RESET_SELECTED);
		}
		
		public void actionPerformed(ActionEvent evt) {
			// Only geometry-bearing selections count. If none of them has a 3D display object, the
			// camera is left unchanged.
			Collection<? extends IPyroGeomSrc> objs = d_mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
			
			List<Object3D> displays = new ArrayList<Object3D>(objs.size());
			displays.addAll(theUtil.filter(
					d_dispMgr.getDisplayObjs(objs), Object3D.class));
			
			if (displays.isEmpty()) return;
			
			resetCurrentCamera(displays);
			d_renderComp.repaint();
		}
	}
	
	private class FillViewAction extends guiAction {
		private static final long serialVersionUID = 4134387244026864947L;

		public FillViewAction() {
			super(Intl.intl("Fill View"), PyroGuiUtil.loadEltaBexIcon("fillview16.gif"));
			this.putValue("ShortDescription", Intl.intl("Fill view without resetting view angle"));
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			fillCamera();
			d_renderComp.repaint();
		}
	}
	
	public Action getToolPropsAction() {
		return d_toolPropsAction;
	}
	
	private class ToolPropsAction extends AbstractAction implements ToolManager.ToolChangeListener {
		private static final long serialVersionUID = 1858041037199422964L;

		public ToolPropsAction() {
			super(Intl.intl("Tool Properties..."), PyroGuiUtil.loadTeciIcon("Preferences16.gif"));
			this.putValue("ShortDescription", Intl.intl("Tool Properties"));
			d_tools.addToolChangeListener(this);
		}
		
		/**
		 * The action is enabled only when the current tool has at least one editable draw
		 * property.
		 */
		public void updateStatus() {
			Set<DrawProps.Prop<?>> props = this.getPropSet(d_tools.getCurrentTool());
			this.setEnabled(! props.isEmpty());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Tool currTool = d_tools.getCurrentTool();
			
			Set<DrawProps.Prop<?>> propSet = this.getPropSet(currTool);
			if (! propSet.isEmpty()) {
				DrawProps props = this.getProps(currTool);
				
				ToolPropertiesDlg dlg = null;
				// Measure tools extend ADrawTool but create no objects, so they take the generic
				// path. Any other tool type leaves dlg null, and no dialog opens.
				if (currTool instanceof ADrawTool && !(currTool instanceof MeasureTool)) {
					ToolMeta meta = this.getMeta(currTool);
					// The getMeta result is dereferenced without a check, so every ADrawTool
					// registered with the manager is expected to carry ToolMeta.
					DrawProps.ObjType objType = meta.objCreateType;
					Class<? extends IGeom> geomType = ((ADrawTool)currTool).getGeomType();
					
					dlg = new ToolPropertiesDlg(
							EltaBex.getApp().getActiveFrame(),
							d_mediator, 
							getMainView().getCamera(),
							DrawProps.getNameKey(objType),
							props.getThicknessDesc(objType, geomType),
							props.getSurfFilter(objType, geomType),
							props,
							propSet);
				} else if (currTool instanceof SurfacePainterTool) {
					Predicate<eltabex.domain.boundcond.surf.Surface> surfFilter = SurfacePainterTool.getSurfFilter(); 
					dlg = new ToolPropertiesDlg(
							EltaBex.getApp().getActiveFrame(), 
							d_mediator, 
							getMainView().getCamera(),
							null,
							null,
							surfFilter, 
							props,
							Sets.fromArrayHS(
									DrawProps.SURFACE,
									DrawProps.COLOR,
									DrawProps.SPECIFY_COLOR,
									DrawProps.SPECIFY_SURFACE));
					
				} else if (currTool instanceof SurfacePickerTool) {
					dlg = new ToolPropertiesDlg(
							EltaBex.getApp().getActiveFrame(), 
							d_mediator, 
							getMainView().getCamera(),
							null,
							null,
							Filters.acceptAll(eltabex.domain.boundcond.surf.Surface.class),
							props,
							Sets.fromArrayHS(
									DrawProps.SPECIFY_COLOR,
									DrawProps.SPECIFY_SURFACE));
				}
				
				if (dlg != null) {
					if (dlg.doModal() == 1) {
						// The saved props are pushed to the draw bridge so that new objects
						// created by the tool use the edited values.
						dlg.saveProps();
						
						// ensure draw props used during tool creation updated
						d_drawToolBridge.updateProps();
						
						// ensure 3d view updated
						d_renderComp.repaint();
					}
				}
			}
		}
		
		// -- ToolChangeListener interface
		@Override
		public void toolWillChanged(Tool oldTool, Tool newTool) {
			this.updateStatus();
		}
		
		private DrawProps getProps(Tool tool) {
			return tool instanceof IPyroTool 
					? ((IPyroTool)tool).getProps()
					: null;
		}
		
		private ToolMeta getMeta(Tool tool) {
			if (tool != null) {
				// Assumes the tool is registered with d_tools, since props is dereferenced without
				// a null check.
				ToolManager.ToolProps props = d_tools.getProps(tool);				
				return props.meta instanceof ToolMeta
						? (ToolMeta)props.meta
						: null;
			}
			
			return null;
		}
		
		/**
		 * Returns an empty set for tools without DrawProps. The set returned for draw tools may be
		 * mutated, as with the THICKNESS removal.
		 */
		private Set<DrawProps.Prop<?>> getPropSet(Tool currTool) {
			DrawProps props = this.getProps(currTool);
			
			if (props == null) {
				return Collections.emptySet();
			} else if (currTool instanceof ADrawTool  && ! (currTool instanceof MeasureTool)){
				ToolMeta meta = this.getMeta(currTool);
				
				DrawProps.ObjType objType = meta.objCreateType;
				Class<? extends IGeom> geomType = ((ADrawTool)currTool).getGeomType();
				
				Set<DrawProps.Prop<?>> results = props.getPropTypes(objType, geomType);
				
				// some tools never permit thickness
				if (currTool instanceof DrawGridGeomTool || currTool instanceof DrawAABoxGeomTool) {
					// Grid and axis-aligned box tools build solid or flat geometry from their own
					// extents, so thickness is never offered for them.
					results.remove(DrawProps.THICKNESS);
				}
				return results;
			} else if (currTool instanceof SurfacePainterTool) {
				return Sets.fromArrayHS(
						DrawProps.SURFACE,
						DrawProps.COLOR,
						DrawProps.SPECIFY_COLOR,
						DrawProps.SPECIFY_SURFACE);
			} else if (currTool instanceof SurfacePickerTool) {
				return Sets.fromArrayHS(
						DrawProps.SPECIFY_COLOR,
						DrawProps.SPECIFY_SURFACE);
			}
			
			return Collections.emptySet();
		}
	}
	

	/**
	 * 0 disables snapping, 1 snaps to the sketch grid, and any other value means the model grids.
	 */
	private static String getSnappingName(int action) {
		if (action == 0) {
			return Intl.intl("Disable Grid Snapping");
		} else if (action == 1) {
			return Intl.intl("Snap to Sketch Grid");
		} else {
			return Intl.intl("Snap to Model Grids");
		}
	}
	
	private class FloorBoxRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -424172468799442485L;

		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (value != null) {
				String desc;
				// Identity check against the sentinel; every other value is assumed to be a real
				// Floor.
				if (value == d_allFloorsFloor) {
					desc = d_allFloorsFloor.getName();
				} else {
					Floor f = (Floor)value;
					Unit u = ((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
					NumberFormat nf = NumberFormat.getNumberInstance();
					// Elevation is shown in the current length unit with at most two decimals, for
					// example 3.048 shown as "3.05 m".
					nf.setMaximumFractionDigits(2);
					desc = String.format("%1$s (%2$s %3$s)", f.getName(), nf.format(f.getElevation().getValue(u)), u.toString());
				}
				
				this.setText(desc);
				// The tooltip is set on the combo box itself, so it shows the text of the last
				// cell rendered.
				d_floorBox.setToolTipText(desc);
			}
			
			return this;
		}
	}

	private static class ImageLoader implements BGImageDlg.IImageLoader {
		/**
		 * Flat list of extension and label pairs: even indices hold extensions, odd indices hold
		 * their display names.
		 */
		private static final String[] FILTERS = {
			 "bmp", Intl.intl("BMP Files"), 
			 "gif", Intl.intl("GIF Files"), 
			 "jpg", Intl.intl("JPEG Files"), 
			 "jpeg", Intl.intl("JPEG Files"), 
			 "jif", Intl.intl("JPEG Files"), 
			 "jpe", Intl.intl("JPEG Files"), 
			 "png", Intl.intl("PNG Files"), 
			 "tif", Intl.intl("TIF Files"), 
			 "tga", Intl.intl("TARGA Files"), 
			 "targa", Intl.intl("TARGA Files")
			};

		@Override
		public File choose(Component parent, File currFile) {
			return EltaBex.getFilenames().getOpenFile(EltaBex.getApp().getActiveFrame(), currFile, FILTERS);
		} 

		@Override
		public Pair<Image, BGImageXform> load(File file) throws IOException {
			String filename = file.getAbsolutePath();
			try {
				// A null image from the manager is reported as an IOException, so callers handle
				// it like a read failure.
				IImage img = ImageManager.getImage(filename);
				if (img == null) throw new IOException(Intl.intl("Could not load image."));
				
				// No transform is returned here; the dialog supplies one.
				return new Pair<Image, BGImageXform>((Image)img, null);
			} catch (OutOfMemoryError e) {
				throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
			}
			
		}
		
	}
	
	/**
	 * Action to update bg image associated with a floor.
	 *
	 */
	private class EditModelImageAction extends DisposableObject implements FloorBGImageEditor.EditBGImageAction {
		private final IntermediateGraphicsXfer d_igx = new IntermediateGraphicsXfer();
		
		@Override
		public boolean editFloor(final Floor f) {
			// load the default list of colors
			Map<BGImageDlg.Colors, IPropertySet.Prop<Color>> colorMap = new HashMap<BGImageDlg.Colors, IPropertySet.Prop<Color>>();
			{
				colorMap.put(BGImageDlg.Colors.AXIS, EltaBexColors.AXIS_COLOR);
				colorMap.put(BGImageDlg.Colors.AXIS_BOX, EltaBexColors.AXIS_BOX_COLOR);
				colorMap.put(BGImageDlg.Colors.AXIS_TEXT, EltaBexColors.AXIS_TEXT_COLOR);
				colorMap.put(BGImageDlg.Colors.BACKGROUND, EltaBexColors.BACKGROUND_COLOR);
				colorMap.put(BGImageDlg.Colors.ORIGIN, EltaBexColors.ORIGIN2D_COLOR);
			}
			
			// configure custom components for choosing filenames
			ImageLoader imgLoader = new ImageLoader();
			
			// init existing image
			BGImageDlg.ImageInfo existing = null;
			if (f.getBgImage() != null) {
				ModelImage image = f.getBgImage();
				existing = new BGImageDlg.ImageInfo(image.getImage(), image.getLWTransform(), image.getOpacity());
			}
			
			// Passes null for existing when the floor has no image, which opens the dialog empty.
			// A null result means the user cancelled.
			BGImageDlg.ImageInfo result = BGImageDlg.editImage(
					EltaBex.getApp().getActiveFrame(), 
					d_renderComp, 
					EltaBex.getApp().getColorManager(), 
					colorMap, 
					imgLoader, 
					EltaBex.getApp().getUnitSystem().getLengthUnit(), 
					d_igx, 
					existing);
			
			// The finally block disposes the graphics transfer whether the edit is cancelled,
			// applied or throws.
			try {
				if (result == null) return false;
				
				Task tsk = new ATask(false) {
					public void run() {
						// create a new model image
						ModelImage newImg = new ModelImage(result.image, result.xform, result.opacity);
						
						// bind floor to it
						f.setBgImage(newImg);
					}
					// Undo does nothing, so the previous image is not restored by undo.
					public void undo() {
						// nothing needed
					}
				};
				
				d_mediator.getTaskManager().exec(tsk, Intl.intl("Edit Background Image"));
				
				return true;
			} finally {
				d_igx.dispose();
			}
		}

		@Override
		public void dispose() {
			// dispose releases the graphics transfer that editFloor uses; release() on the action
			// triggers it.
			d_igx.release();
		}
	}
	
	public class CutHolesAction extends BooleanAction {
		private static final long serialVersionUID = -1761223646899256562L;

		public CutHolesAction() {
			super(Intl.intl("Cut Holes From Obstructions"),
					d_drawProps.cutHoles());
		}
		
		@Override
		protected void stateChanged() {
			// The wait cursor brackets the full rebuild of geometry displays, which can be slow on
			// large models.
			EltaBex.getApp().beginWaitCursor();
			d_drawProps.setCutHoles(this.isSelected());
			// Geometry searches are updated before displays are rebuilt, so the rebuilt displays
			// reflect the new hole-cutting state.
			d_mediator.updateGeomSearchesEnabled(isHoleCuttingEnabled());
			d_dispMgr.d_geomDispMan.updateAll();
			d_renderComp.repaint();
			EltaBex.getApp().endWaitCursor();
		}
	}
	
	
	/** Whether holes are cut from obstructions.
	 */
	public boolean isHoleCuttingEnabled() {
		return d_drawProps.cutHoles();
	}
	

	
	/**
	 * Activates grid snapping based on source.
	 *
	 */
	public class SelectGridAction extends MutuallyExclusiveAction {
		private static final long serialVersionUID = -234522650277828853L;

		private final int d_grid;
		
		public SelectGridAction(int grid, boolean selected) {
			super(getSnappingName(grid), selected);
			d_grid = grid;
		}

		@Override
		protected void stateChanged() {
			// no action if not selected
			if (! isSelected()) return;
			
			// activate the grid without updating the actions
			setActiveSnapper(d_grid, false);
			
			getRenderComponent().repaint();
		}
	}
	
}
