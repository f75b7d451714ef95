/*
 * Builds the results model view panel around a native scene view. It creates a set of
 * sub-controllers for media recording, time, status, actions, navigation tools, cameras and view
 * properties, and each one goes into a bindable list. Their toolbars are stacked across the top,
 * the render component fills the centre, and the time and status bars sit at the bottom. connect
 * registers the panel for events and then connects every bindable, and disconnect undoes this in
 * reverse order. Session events drive update, which resyncs, resets cameras and finally renders.
 */
package results.nativebuffered.mv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JSeparator;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.api.IView;
import results.nativebuffered.mv.ResultsSceneView.ObjectSet;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.Session.PredefCamera;
import results.nativebuffered.session.SessionMediator;

import melvotra.gui.Utils;
import melvotra.gui.animate.StatusView;
import melvotra.gui.animate.TimeView;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiPanel;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiToolBar;
import melvotra.gui.tool.IDeviceManager;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.util.Events;
import melvotra.util.IBindable;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

public class ModelView extends guiPanel implements IView, IEventObserver, IToolController {
	private final SessionMediator d_mediator;
	private final Session d_session;
	private final ColorMgr d_colors;
	private final ResultsSceneView d_sceneView;
	private final TimeView d_timeView;
	private final StatusView d_statusView;
	private final MVActions d_actions;
	private final guiStatusMessage d_statusMsg;
	private final MVTools d_tools;
	private final MVCameras d_cameras;
	private final MVViewProps d_viewProps;
	private final MVMedia d_record;
	/**
	 * Sub-controllers that are connected and disconnected as a group, in the order they were added
	 * by the constructor.
	 */
	private final List<IBindable> d_bindables;
	
	private final Map<SceneMode, ModeInfo> d_modeInfos;
	
	private static class ModeInfo {
	}
	
	public ModelView(SessionMediator mediator) {
		d_bindables = new ArrayList<>();
		
		// initialize internals
		final Session session = mediator.getSession();
		d_session = session;
		d_mediator = mediator;
		d_colors = new ColorMgr();
		d_sceneView = new ResultsSceneView(session);
		// The media controller is built before the time view because its record UI is embedded
		// into the time view.
		d_record = new MVMedia(mediator, d_sceneView);
		d_bindables.add(d_record);
		d_timeView = new TimeView(mediator, session, 3, d_record.createRecordUI());
		d_bindables.add(d_timeView);
		
		d_statusMsg = new guiStatusMessage();
		d_statusView = new StatusView(mediator, session);
		// The same status message object is installed in the status bar and exposed through
		// getStatusMessage, so messages set there show in the bar.
		d_statusView.getBarInfo().bar.setStatusMessage(d_statusMsg);
		d_bindables.add(d_statusView);
		d_actions = new MVActions(mediator);
		d_bindables.add(d_actions);
		// The bounds supplier is a lambda, so the scene's bounds over all objects are queried when
		// a tool asks for them, not once here.
		d_tools = new MVTools(mediator, d_sceneView.getComponent(), d_sceneView.getComponent(), new Selector(d_sceneView, session), this, () -> d_sceneView.getBounds(ObjectSet.ALL));
		d_bindables.add(d_tools);
		// The roam check reads the tool manager's current tool on every call, so it reflects
		// whichever tool is active at that moment.
		d_cameras = new MVCameras(mediator, () -> d_tools.mgr.getCurrentTool() == d_tools.modGameRoamTool, d_sceneView);
		d_bindables.add(d_cameras);
		d_viewProps = new MVViewProps(mediator, d_sceneView);
		d_bindables.add(d_viewProps);
		
		// One ModeInfo per SceneMode constant, both built here.
		d_modeInfos = new HashMap<>();
		d_modeInfos.put(SceneMode.MODE2D, createMode2d());
		d_modeInfos.put(SceneMode.MODE3D, createMode3d());
		
		// initialize ui
		guiToolBar tb = new guiToolBar();
		tb.setFloatable(false);
		// Helper that makes a child toolbar non-floating, turns off toolbar focus for it and
		// appends it to the main toolbar.
		Consumer<guiToolBar> ttb = tbchild -> {
			tbchild.setFloatable(false);
			Utils.noToolBarFocus(tbchild);
			tb.add(tbchild);
		};
		
		ttb.accept(d_cameras.createCameraSelectionToolbar());
		tb.addSeparator();
		
		ttb.accept(d_tools.createNavToolbar());
		tb.addSeparator();
		
		ttb.accept(d_cameras.createCameraResetToolBar());
		tb.addSeparator();
		
		ttb.accept(d_viewProps.createViewPropsToolBar());
		tb.addSeparator();
		// The floor settings toolbar is added without the helper, only its floating is turned off,
		// and no separator follows it.
		guiToolBar floorSettingsTb = d_viewProps.createFloorSettingsToolBar();
		floorSettingsTb.setFloatable(false);
		tb.add(floorSettingsTb);
		Utils.noToolBarFocus(tb);
		
		// Layout: the toolbar is north and the scene is in the centre. The south panel holds the
		// time view over a separator, with the status view below.
		setLayout(new BorderLayout());
		add(tb, BorderLayout.NORTH);
		add(d_sceneView.getComponent(), BorderLayout.CENTER);
		guiPanel timePanel = new guiPanel(new BorderLayout());
		timePanel.add(d_timeView.getViewUI(), BorderLayout.CENTER);
		timePanel.add(new JSeparator(), BorderLayout.SOUTH);
		guiPanel southPanel = new guiPanel(new BorderLayout());
		southPanel.add(timePanel, BorderLayout.CENTER);
		southPanel.add(d_statusView.getViewUI(), BorderLayout.SOUTH);
		add(southPanel, BorderLayout.SOUTH);
		
		// Brings the time and status views in line with the session state as it is at
		// construction.
		sync();
	}
	private ModeInfo createMode2d() {		
		ModeInfo mode = new ModeInfo();
		return mode;
	}
	private ModeInfo createMode3d() {
		ModeInfo mode = new ModeInfo();
		return mode;
	}
	@Override
	protected void finalize() throws Throwable {
		disconnect();
		super.finalize();
	}
	/**
	 * The panel is registered as an observer before the bindables are connected. disconnect
	 * reverses this order.
	 */
	@Override public void connect() {
		d_mediator.getEvents().addObserver(this);
		d_bindables.forEach(IBindable::connect);
	}
	@Override public void disconnect() {
		d_bindables.forEach(IBindable::disconnect);
		d_mediator.getEvents().removeObserver(this);
	}
	
	private void sync() {
		syncMode();
		d_timeView.sync();
		d_statusView.sync();
	}
	
	private void syncMode() {
	}
	
	/**
	 * With allCameras set, every predefined camera is reset to fit objs. Otherwise only the camera
	 * handled by MVCameras.resetCamera is reset.
	 */
	public void resetCameras(ObjectSet objs, boolean allCameras) {
		if (allCameras) {
			d_cameras.resetCameras(Stream.of(PredefCamera.values()), objs);
		}
		else {
			d_cameras.resetCamera(objs);
		}
	}
	@Override public Component getViewUI() { return this; }
	/**
	 * Attaching or detaching pathfinder results triggers a full sync, and otherwise a camera
	 * change triggers only a mode sync. Independently, attaching pathfinder or FDS results resets
	 * all predefined cameras, so an FDS attach resets cameras without a sync. A render follows in
	 * every case.
	 */
	@Override public void update(Events events) {
		// update gui according to the triggered events
		IEventRecord<Session> sessionEvents = events.getEvents(Session.class);
		if (sessionEvents.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_ATTACHED) ||
				sessionEvents.isChanged(d_session, results.api.Events.PATHFINDER_RESULTS_DETACHED)) {
			sync();
		}
		else if (SceneMode.isChanged(d_session, events)) {
			syncMode(); 
		}
		// results were attached - reset all predefined cameras to the new bounds
		if (sessionEvents.getChangedObjs(results.api.Events.PATHFINDER_RESULTS_ATTACHED, results.api.Events.FDS_RESULTS_ATTACHED).contains(d_session)) {
			resetCameras(ObjectSet.ALL, true);
		}
		render();
	}
	
	protected void render() {
		d_sceneView.render();
	}
	
	public Component getRenderComp() { return d_sceneView.getComponent(); }
	
	/**
	 * Scenes handed to the navigation tools. getToolScenes returns a new array each call, but
	 * always these same two instances, 3D first.
	 */
	private final ModelScene d_toolScene3d = new ModelScene();
	private final ModelScene d_toolScene2d = new ModelScene();
	@Override public ModelScene[] getToolScenes() { return new ModelScene[] {d_toolScene3d, d_toolScene2d}; }
	
	public ColorMgr getColors() { return d_colors; }
	
	public guiStatusMessage getStatusMessage() { return d_statusMsg; }
	
	@Override public GeomPicker getSnapper() { return null; }
	
	/**
	 * Both length units are metres.
	 */
	public Unit[] getLengthUnits() { return new Unit[] {SI.METER, SI.METER}; }
	
	@Override public Session getAnimSession() { return d_session; }
	
	public IDeviceManager getDevices() { return d_tools.mgr.getDevices(); }
}
