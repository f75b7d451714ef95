package eltabex.mv;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JToolBar;
import org.jscience.physics.units.SI;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawProps;
import eltabex.util.Util;
import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.CollResult;
import melvotra.gui.BooleanAction;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiLabel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.IToolController;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;

public class ModelView implements ColorChangedListener, IEventObserver, IToolController {
	public interface CameraChangeListener {
		public void cameraChanged( Camera oldCam, Camera newCam );
	}
	
	private static class FilterActionInfo {
		private final BooleanAction action;
		private final boolean initState;
		
		public FilterActionInfo( BooleanAction action ) {
			this.action = action;
			this.initState = action.isSelected();
		}
		
		private void reset() { this.action.setSelected( this.initState ); }
		
		public void setState( boolean b ) { this.action.setSelected( b ); }
		public boolean getState() { return this.action.isSelected(); }
	}
	
	private class FDSPreviewAction extends FilterAction {
		private static final long serialVersionUID = 6411840680811353808L;
		private final class Filter {}
		
		public FDSPreviewAction() {
			super( Intl.intl("Preview FDS Blocks"), PyroGuiUtil.loadEltaBexIcon("rasterized16.gif"), Filter.class, false );
		}
		
		@Override
		protected void stateChanged() {
			super.stateChanged();
			
			EventQueue.invokeLater( 
				new Runnable() {
					public void run() {
						FDSRasterization rasterizer;
						if( FDSPreviewAction.this.isSelected() ) rasterizer = d_mediator.getRasterizations();
						else rasterizer = null;

						getDrawProps().setRasterizer( rasterizer );
						updateRasterizableObjs();
						getRenderComponent().repaint();
					}
				}
			);
		}
	}
	
	// model
	private final AxesScene d_axes = new AxesScene();
	private final ModelScene d_backgroundScene = new ModelScene();
	private final ModelScene d_gridScene = new ModelScene();
	private final ModelScene d_originScene = new ModelScene();
	private final GeomScenes d_mainScenes = new GeomScenes();
	private final ModelScene d_manipScene = new ModelScene();
	private final GeomScenes d_xformScenes = new GeomScenes();
	private final ModelScene d_manipToolScene = new ModelScene();
	private final RenderComponent d_renderComp;
	private final View d_mainView;
	
	private final ClippingManager d_clipMgr;
	
	// support
	private final PyroMod d_mediator;
	private final ADrawTool d_newPartCloudTool;
	private final ADrawTool d_newPartLocTool;
	private final ToolManager d_tools;

	private final SnapToGrid d_sketchGrid;
	private final CompositeModelGridSnapper d_modelGridSnapper;
	private IGridSnapper d_currentSnapper; // this could be null
	
	private Floor d_currentFloor;
	private Floor d_allFloorsFloor = new Floor(Intl.intl("All Floors"));
	
	private final EditSnapSize d_editGridSizeAction;
	private final BooleanAction d_showOriginAction;
	private final MutuallyExclusiveAction d_noSnapperAction;
	private final MutuallyExclusiveAction d_sketchGridAction;
	private final MutuallyExclusiveAction d_modelGridsAction;
	private final FilterActionInfo[] d_clipFilterActions;
	private final FilterActionInfo[] d_filterActions;
	
	// gui
	private final JToolBar d_editToolbar;
	private final guiStatusBar d_statusBar;
	private final OriginSnapper d_origin = new OriginSnapper();
	private final guiLabel d_statusSelection;
	private final JComboBox d_floorBox;
	private final CompositeComboBox<IModelObj> d_groupBox;
	
	// drawing/editing
	private final DrawProps d_wallProps;
	private final DrawProps d_gridProps;
	
	private final DrawProps d_blockProps;
	private final DrawProps d_partLocProps;
	
	private final DrawProps d_slabProps;
	private final DrawProps d_ventProps;
	private final DrawProps d_devcProps;
	private final DrawProps d_hvacNodeProps;
	private final DrawProps[] d_allProps;
	private IViewMode d_currViewMode;
	private final PyroNativeProps d_nDrawProps;
	
	private Set<CameraChangeListener> d_cameraChangeListeners; // listening for changes to the camera
	private final ViewModifiedListener d_cameraModifiedListener;
	private DisplayManager d_dispMgr;
	
    public void update(Events events) {
    	// Rendering is paused for the whole event batch and resumed at the end, so the scene is
    	// not drawn half-updated. An exception before resumeRender would leave rendering paused.
    	this.d_renderComp.pauseRender();
    	this.d_nDrawProps.update(events);
    	for ( DrawProps props : this.d_allProps ) props.update(events);
    	
    	EventResult result = new EventResult();
    	
    	IEventRecord<ModelComposite> cevts = events.getEvents(ModelComposite.class);
    	// Changes to composites that are only selection changes leave the group box alone; any
    	// add, remove or other change rebuilds it. The && binds tighter than ||, so the selection
    	// exclusion applies only to changed objects.
    	result.d_groupBoxUpdateNeeded |= (cevts.hasAddedObjs() || cevts.hasRemovedObjs() || cevts.hasChangedObjs() && !cevts.areChangesExclusiveTo(PyroMod.EVT_SEL));
    	
    	IEventRecord<IPyroObject> allEvents = events.getEvents(IPyroObject.class);
    	
    	// This is an assignment inside the condition: d_selectionChanged records whether objects
    	// were added, removed or had their selection changed.
    	if ( result.d_selectionChanged = allEvents.hasAddedObjs() || allEvents.hasRemovedObjs() || allEvents.containsChange(PyroMod.EVT_SEL) ) {
    		int count = this.d_mediator.getSelectionModel().getSelection().size();
    		if ( count == 0 ) {
        		this.d_statusSelection.setText(" ");
        	}
    		// Status pane 1 holds the selection count and is shown only while something is
    		// selected.
    		this.d_statusBar.togglePane( 1, count > 0 );
    		if ( count > 0 ) {
    			this.d_statusSelection.setText( String.format( Intl.intl("Selected: %d objects"), count ) );
    		}
    	}

        // floors
    	result.d_floorBoxResetNeeded |= !(events.getAffectedChannels(Floor.class).isEmpty());
    	// grids
    	for (EventChannel channel : events.getAffectedChannels(Grid.class)) {
    		this.d_renderComp.repaint();
    		// When the added grids are every grid in the model, this batch created the first
    		// grids, so snapping switches to the model grids (mode 2).
    		if (!channel.getAddedObjs().isEmpty() && (this.d_mediator.getGridManager().flatten().size() == channel.getAddedObjs().size())) {
    			setActiveSnapper(2);
    		}
    		if (channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
    			updateSketchGridVisibility();
    		}
    	}
    	
    	for (EventChannel channel : events.getAffectedChannels(SnapToGrid.class)) {
    		if (channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) {
    			updateSketchGridVisibility();
    			break;
    		}
    	}

        for( EventChannel channel : events.getAffectedChannels(PyroMod.class) ) {
        	if( channel.containsChange(PyroMod.EVT_UNITSYSTEM_CHANGED) ) {
        		this.d_floorBox.revalidate();
        	}
        	
        	if( channel.containsChange(PyroMod.EVT_MODEL_CHANGED) ) {
        		this.updateParticleOpts();
        		this.d_renderComp.repaint();
        		result.d_selectionChanged = true;
        		this.reset();
        	}
        	
        	if( channel.containsChange(PyroMod.EVT_PREFS_CHANGED) ) {
        		this.updatePrefs();
        		this.d_renderComp.repaint();
        	}
        }

        for( EventChannel channel : events.getAffectedChannels(Particle.class) ) {
        	if( channel.hasRemovedObjs() || channel.hasAddedObjs() ) {
        		this.updateParticleOpts();
        	}
        }
        
        this.d_modelGridSnapper.processEvents(events);
        
        // once no grids remain, switch away from the model grid snapper
        if( this.d_mediator.getGridManager().flatten().isEmpty() && this.d_currentSnapper == this.d_modelGridSnapper ) {
        	setActiveSnapper( 1 );
        }
        
        this.d_clipMgr.processEvents(events);
        this.d_dispMgr.processEvents(events, result);
        
        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);
        // With FDS preview on, grid edits that only change selection, visibility or parent leave
        // the rasterized blocks as they are. Removals or any other change rebuild all rasterizable
        // objects. Pure additions only refresh the FDS objects that the new grid bounds touch.
        if( this.isFDSPreviewEnabled() && gridEvts.isModified() ) {
        	if( gridEvts.hasRemovedObjs() || !gridEvts.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED) ) {
        		updateRasterizableObjs();
        	}
        	else if( gridEvts.hasAddedObjs() ) {
        		Set<Grid> modGrids = gridEvts.getAddedObjs();
        		Set<FDSObject> modObjs = new IdentityHashSet<FDSObject>();
        		
        		for( Grid grid : modGrids ) {
        			AABox box = grid.getBounds();
        			CollResult<IDisplayableGeomSrc,FDSObject> findResult = new CollResult<IDisplayableGeomSrc,FDSObject>(FDSObject.class);
        			// The 1e-6 tolerance on the box test also catches objects lying exactly on a
        			// grid boundary.
        			d_mediator.getGeomLocator().find( new AABoxTest(box, 1e-6), findResult, true );
        			modObjs.addAll( findResult.coll );
        		}
        		
        		if( !modObjs.isEmpty() ) {
        			this.d_dispMgr.updateDisplays(modObjs);
        			this.d_renderComp.repaint();
        		}
        	}
        }
        
        // Floor box, group box and tool updates are collected in result and applied once at the
        // end, after every channel and manager has added its requests.
        if( result.d_floorBoxResetNeeded ) this.resetFloorBox(false);
        if( result.d_groupBoxUpdateNeeded ) this.updateGroupBox();
        if( result.d_selectionChanged ) this.updateToolsThatTargetSelectedObjects();
        this.d_cameraModifiedListener.update(events);
        
        this.d_renderComp.resumeRender();
    }
    
    public void updateParticleOpts() {
    	boolean partCloudEnabled = !this.d_mediator.getPartList().flatten().isEmpty();
    	Tool[] partTools = { this.d_newPartCloudTool, this.d_newPartLocTool };
    	
    	for( Tool tool : partTools ) {
    		this.d_tools.getToolbarButton(tool).setEnabled( partCloudEnabled );
    		
    		// A particle tool that is active when the last particle is removed is cancelled,
    		// because its button has just been disabled.
    		if( !partCloudEnabled && this.d_tools.getCurrentTool() == tool ) {
    			this.cancelCurrentTool();
    		}
    	}
    }
    
    /**
     * Returns true only when the added objects are every object in man, which means man was empty
     * before, and every other composite is still empty. This is the first content in an empty
     * model. An empty addedObjs always gives false.
     */
    public static <T extends IPyroObject> boolean isCamResetNeeded( Composite<T> man, Collection<? extends T> addedObjs, Composite<?>... otherMans ) {
    	if( !addedObjs.isEmpty() && man.flatten().size() == addedObjs.size() ) {
    		for( Composite<?> otherMan : otherMans ) {
    			if( !otherMan.flatten().isEmpty() ) return false;
    		}
    		
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Displays and model grids are cleared before the floor and group boxes are rebuilt, then
     * added back from the current model. gc is requested around this so the old scene data can be
     * reclaimed.
     */
    public void reset() {
    	this.d_dispMgr.removeAll();
    	this.d_modelGridSnapper.removeAll();
    	System.gc();
    	
    	this.resetFloorBox(true);
    	this.updateGroupBox();

    	for( FilterActionInfo fi : this.d_clipFilterActions ) {
    		fi.reset();
    	}
    	
    	this.d_dispMgr.addAll();
    	this.d_modelGridSnapper.addAll(this.d_mediator);
    	
    	// After a reset, drawing defaults follow "All Floors", which matches the floor box
    	// selection made by resetFloorBox(true).
    	this.applyFloorToProps(this.d_allFloorsFloor);
    	this.initActiveView();
    	System.gc();
    }
    
    public boolean isFDSPreviewEnabled() {
    	for( FilterActionInfo fai : this.d_filterActions ) {
    		if( fai.action instanceof ModelView.FDSPreviewAction ) return ((FDSPreviewAction)fai.action).isSelected();
    	}
    	
    	return false;
    }
    
    private void updateSketchGridVisibility() {
    	// The sketch grid is drawn only in orthographic views, and only while it is the active
    	// snapper.
    	boolean visible = this.d_mainScenes.getCamera() instanceof OrthoCamera && this.d_currentSnapper == this.d_sketchGrid;
    	this.d_sketchGrid.setVisibility( visible, visible );
    }
    
    private void updateOriginVisibility() {
    	this.d_origin.setVisible( this.d_mainScenes.getCamera() instanceof OrthoCamera && this.d_showOriginAction.isSelected() );
    }
    
    public void addCameraChangeListener( CameraChangeListener listener ) { this.d_cameraChangeListeners.add(listener); }
    public void removeCameraChangeListener( CameraChangeListener listener ) { this.d_cameraChangeListeners.remove(listener); }
    
    private void setMainCamera( Camera camera ) {
    	Camera oldCamera = this.getMainView().getCamera();
    	
    	// The auxiliary scenes each get their own copy of the camera, while the main and transform
    	// scene groups share the given instance. d_xformScenes.scene is then given a copy in place
    	// of the shared camera.
    	this.d_backgroundScene.setCamera( camera.createCopyCam() );
    	this.d_gridScene.setCamera( camera.createCopyCam() );
    	this.d_originScene.setCamera( camera.createCopyCam() );
    	this.d_mainScenes.setCamera( camera );
    	this.d_xformScenes.setCamera( camera );
    	this.d_xformScenes.scene.setCamera( camera.createCopyCam() );
    	this.d_manipScene.setCamera( camera.createCopyCam() );
    	this.d_manipToolScene.setCamera( camera.createCopyCam() );
    	// The axes follow the main scenes' camera, so they track the live camera and not a copy.
    	this.d_axes.setBaseCamera( this.d_mainScenes.getCamera() );
    	
    	this.d_dispMgr.d_gridDispMan.updateDisplays( this.d_mediator.getGridManager().flatten() );
    	this.d_dispMgr.d_floorDispMan.updateDisplays( this.d_mediator.getFloorManager().flatten() );
    	this.updateSketchGridVisibility();
    	this.updateOriginVisibility();
    	this.updateCurrentTool();
    	this.updateSnapperVis();
    	this.d_clipMgr.forceSceneClippingUpdate();
    	this.initLayouts(this.d_currViewMode);
    	
    	// Listeners are told last, after scenes, displays, snappers and layouts already reflect
    	// the new camera.
    	for( CameraChangeListener list : this.d_cameraChangeListeners ) {
    		list.cameraChanged( oldCamera, camera );
    	}
    }
    
    public View getMainView() {
    	return this.d_mainView;
    }
    
    /**
     * Codes are 0 for no snapper, 1 for the sketch grid and 2 for the model grids. -1 means a
     * non-orthographic camera, where this selection does not apply.
     */
    public int getCurrentSnapper() {
    	if( this.d_mainScenes.getCamera() instanceof OrthoCamera ) {
    		if( this.d_currentSnapper == null ) return 0;
    		else if( this.d_currentSnapper == this.d_sketchGrid ) return 1;
    		else return 2;
    	}
    	else return -1;
    }
    
    /**
     * In non-orthographic views the model grid snapper is always used, whatever the ortho
     * selection is. Only in ortho views can this return null.
     */
    public IGridSnapper getCurrentSnapperObj() { 
    	if( this.d_mainScenes.getCamera() instanceof OrthoCamera ) return this.d_currentSnapper;
    	else return this.d_modelGridSnapper; 
    }
    
    public void setActiveSnapper( int snapper ) { setActiveSnapper(snapper, true); }
    /**
     * Any value other than 0 or 1 selects the model grid snapper. updateActions=false skips
     * re-selecting the toggle action, for callers that the action itself triggers.
     */
    private void setActiveSnapper( int snapper, boolean updateActions ) {
		if (snapper == 0) {
			this.d_currentSnapper = null;
		    if (updateActions) this.d_noSnapperAction.setSelected(true);
		}
		else if (snapper == 1) {
		    this.d_currentSnapper = this.d_sketchGrid;
		    if (updateActions) this.d_sketchGridAction.setSelected(true);
		}
		else {
		    this.d_currentSnapper = this.d_modelGridSnapper;
		    if (updateActions) this.d_modelGridsAction.setSelected(true);
		}
		
		this.updateSnapperVis();
		// Only the sketch grid has an editable snap size.
		this.d_editGridSizeAction.setEnabled(this.d_currentSnapper == this.d_sketchGrid);
		
		this.d_dispMgr.d_gridDispMan.updateDisplays( this.d_mediator.getGridManager().flatten() );
		this.updateSketchGridVisibility();
		this.updateCurrentTool();
    }
    
    private void updateSnapperVis() {
    	IGridSnapper currSnapper = this.getCurrentSnapperObj();
    	this.d_sketchGrid.setVisible( currSnapper == this.d_sketchGrid );
    	this.d_modelGridSnapper.setVisible( currSnapper == this.d_modelGridSnapper );
    }
    
    protected void applyFloorToProps(Floor f) {
    	// Devices and particle locations default to mid-height of the floor. For example,
    	// elevation 3 m and wall height 2.4 m give 4.2 m.
    	this.d_devcProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().scale(0.5)));
        this.d_partLocProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().scale(0.5)));
        // HVAC nodes default to 0.5 m below the ceiling. For example, elevation 3 m and wall
        // height 2.4 m give 4.9 m.
        this.d_hvacNodeProps.set(DrawProps.LOCATION, f.getElevation().add(f.getWallHeight().sub(new UnitDouble(0.5, SI.METER))));
        
        // A real floor's grid starts at its slab bottom and spans the slab plus the walls. "All
        // Floors" uses its own elevation and wall height.
        UnitDouble gridLoc = f == this.d_allFloorsFloor ? f.getElevation() : f.getSlabBottom();
        UnitDouble gridHeight = f == this.d_allFloorsFloor ? f.getWallHeight() : f.getWallHeight().add(f.getSlabThickness());
        this.d_gridProps.set(DrawProps.LOCATION, gridLoc);
        this.d_gridProps.set(DrawProps.HEIGHT, gridHeight);

        this.d_wallProps.set(DrawProps.LOCATION, f.getElevation());
        this.d_wallProps.set(DrawProps.HEIGHT, f.getWallHeight());
        
        this.d_blockProps.set(DrawProps.LOCATION, f.getElevation());
        this.d_blockProps.set(DrawProps.HEIGHT, f.getWallHeight());

        // The slab lies directly below the floor elevation, so its top is at the elevation.
        this.d_slabProps.set(DrawProps.LOCATION, f.getElevation().sub(f.getSlabThickness()));
        this.d_slabProps.set(DrawProps.THICKNESS, f.getSlabThickness());
        
        this.d_ventProps.set(DrawProps.LOCATION, f.getElevation());
    }
    
    protected void setFloor(Floor f) {
    	this.d_currentFloor = f;
        // A null floor still updates displays and clipping but leaves the drawing properties as
        // they were.
        if (f != null) this.applyFloorToProps(f);
        
        this.d_dispMgr.d_floorDispMan.updateDisplays( this.d_mediator.getFloorManager().flatten() );
        this.d_clipMgr.forceSceneClippingUpdate();
        this.d_dispMgr.d_gridDispMan.setActiveFloor(f);
        this.d_modelGridSnapper.setActiveFloor(f);
    }
    
    public Floor getCurrentFloor() { return this.d_currentFloor; }
    
    private void resetFloorBox( boolean resetSelection ) {
    	Floor currentSelectedFloor = (Floor)this.d_floorBox.getSelectedItem();
    	
    	// Action listeners are detached while the items are rebuilt so that removeAllItems and
    	// addItem do not fire floor-change actions for each transient selection; they are restored
    	// before the final setSelectedItem, so only that last selection reaches them.
    	ActionListener[] listeners = this.d_floorBox.getActionListeners();
        for (ActionListener l : listeners) {
            this.d_floorBox.removeActionListener(l);
        }
        
        FloorManager floorMan = this.d_mediator.getFloorManager();
        this.d_floorBox.removeAllItems();
		this.d_floorBox.addItem(this.d_allFloorsFloor);
		
		// Floors are sorted by level and added in reverse, so the highest floor appears directly
		// below "All Floors" and the lowest floor is last.
		List<Floor> floors = Util.sort( floorMan.flatten(), new Floor.CompareLevel() );
		for (int i = floors.size() - 1; i >= 0; i--) {
		     this.d_floorBox.addItem(floors.get(i));
		}
		
		if (this.d_editToolbar != null) this.d_editToolbar.revalidate();

        for (ActionListener l : listeners) {
            this.d_floorBox.addActionListener(l);
        }
        if (resetSelection) this.d_floorBox.setSelectedItem(this.d_allFloorsFloor);
        else {
        	// A previously selected floor is kept only if the floor manager still contains it; a
        	// deleted floor, or a null selection, falls back to "All Floors".
        	boolean selectedFloorExists = currentSelectedFloor != null ? floorMan.containsDeep(currentSelectedFloor) : false;
	        if( selectedFloorExists ) this.d_floorBox.setSelectedItem( currentSelectedFloor );
	        else this.d_floorBox.setSelectedItem(this.d_allFloorsFloor);
        }
        // Capping the maximum size at the preferred size keeps the toolbar layout from stretching
        // the combo box after its items change.
        this.d_floorBox.setMaximumSize( this.d_floorBox.getPreferredSize() );
    }
    
    private void updateGroupBox() {    
        ModelComposite root = this.d_mediator.getObstructions();
        this.d_groupBox.setRoot(root);
        this.d_groupBox.setMaximumSize(this.d_groupBox.getPreferredSize());
        
        // Removing the group box and re-adding it at the same index in its parent forces the
        // container to lay it out again at its new maximum size while keeping its toolbar
        // position.
        for(int m = 0; m < this.d_groupBox.getParent().getComponentCount(); m++) {
        	if(this.d_groupBox.getParent().getComponent(m) == this.d_groupBox) {
	    		Container parent = this.d_groupBox.getParent();
	        	parent.remove(m);
	        	parent.add(this.d_groupBox, m);
	            break;
        	}
        }
    }
    
    public AABox getModelSceneBounds()  { return this.getModelSceneBounds(true); }
    public AABox getModelSceneBounds( boolean useExcluded ) {
    	BoundsCalculator bc = new BoundsCalculator();
		this.d_mainScenes.getBounds(bc, useExcluded);
		bc.add(this.d_backgroundScene);
		bc.add(this.d_gridScene);
		return bc.getBounds();
    }
    
    public void resetCurrentCamera() {
    	// Excluded objects are left out of the bounds when framing the whole model.
    	this.d_currViewMode.resetCurrentCamera( this, this.getModelSceneBounds( false ), true );
    }
    
    public void resetCurrentCamera( Collection<? extends Object3D> objs ) {
    	Object3D[] objArr = objs.toArray( new Object3D[objs.size()] );
    	    	
    	BoundsCalculator bc = new BoundsCalculator();
    	bc.add(objArr);
    	this.d_currViewMode.resetCurrentCamera( this, bc.getBounds(), false );
    }
    
    public void fillCamera() {
    	AABox bounds = this.getModelSceneBounds( false );
    	this.fillCameras( bounds, this.d_mainView.getCamera() );
    }
    
    public void fillCameras( AABox bb, Camera... cameras ) {
    	for( Camera c : cameras ) {
    		// Each camera gets its own copy of the box, because ensureValidForReset may change the
    		// box it is given.
    		AABox box = new AABox(bb);
    		c.ensureValidForReset( box, 5.0 );
    		c.fillView( box, this.d_renderComp.getWidth(), this.d_renderComp.getHeight() );
    	}
    }
    
    public void beginWaitCursor() {
		EltaBex.getApp().beginWaitCursor();
    }
    
    public void endWaitCursor() {
    	EltaBex.getApp().endWaitCursor();
    }
}
