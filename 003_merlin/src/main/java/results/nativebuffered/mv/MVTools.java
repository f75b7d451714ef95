/*
 * Builds the mouse navigation tools for a results scene view, registers them with one tool
 * manager, and keeps the current tool and an optional navigation toolbar in step with the
 * session's 2D/3D scene mode. Several tools share the same selection, orbit and drag function
 * objects, so state held in those functions is common to every tool that uses them. A per-mode map
 * remembers the tool last chosen in each mode, and the tool-change listener updates it and binds
 * each newly current tool to one shared View. Session events only arrive after connect(), and they
 * trigger resyncs and roam-speed updates.
 */
package results.nativebuffered.mv;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JToolBar;

import results.Intl;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import melvotra.geometry.AABox;
import melvotra.gui.Mediator;
import melvotra.gui.guiToolBar;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.ISelectionLogic;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.MultiFunc;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.OrbitFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.SelectionFunc;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.util.Events;
import melvotra.util.IBindable;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

public class MVTools implements IEventObserver, IBindable {
    private final Mediator d_mediator;
    private final Session d_session;
    /**
     * Queried only when the roam tool is current, so the roam function gets the scene bounds as
     * they are at that moment.
     */
    private final Supplier<AABox> d_sceneBounds;
    public final ToolManager mgr;
    public final SelectionFunc selFunc;
    public final CursorTool selectionTool3D;
    public final CursorTool selectionTool2D;
    public final CursorTool compositeViewTool3d;
    public final CursorTool orbitTool;
    public final CursorTool modGameRoamTool;
    public final CursorTool dragTool;
    public final CursorTool zoomTool;
    public final CursorTool zoomBoxTool;
    /**
     * Stays null until createNavToolbar() is called; until then syncNavToolbar() returns at once
     * and a sync only changes the current tool.
     */
    private guiToolBar d_navToolbar;
    /**
     * Holds entries for MODE2D and MODE3D only; the tool-change listener overwrites an entry's
     * tool, so switching back to a mode restores the tool last used in it.
     */
    private final Map<SceneMode, ModeInfo> d_modeInfo;
    private final View d_view;

    private static class ModeInfo {
        public CursorTool tool;

        public ModeInfo(CursorTool tool) {
            this.tool = tool;
        }

    }

    public MVTools(SessionMediator mediator, Component component, IRenderSurface renderComp, ISelectionLogic selLogic, IToolController controller, Supplier<AABox> sceneBounds) {
        d_mediator = mediator;
        d_session = mediator.getSession();
        d_sceneBounds = sceneBounds;
        // The camera is handed over as a supplier rather than a value, so the View reads the
        // session's current camera whenever it asks for it.
        d_view = new View(renderComp, () -> d_session.get(Session.CAMERA));
        mgr = new ToolManager(component);
        // Nav tools
        // Select/edit tool
        selFunc = new SelectionFunc(controller.getSnapper(), selLogic);
        OrbitFunc orbitFunc = new OrbitFunc();
        DragFunc dragFunc = new DragFunc();
        // The same selFunc, orbitFunc and dragFunc instances are reused by the single-purpose
        // tools below, so they are not independent copies.
        MultiFunc generalSelFunc3d = new MultiFunc(null, selFunc, orbitFunc, dragFunc);
        selectionTool3D = new CursorTool(controller, generalSelFunc3d);
        mgr.addTool(selectionTool3D, Intl.intl("Select/Edit"),
                          Intl.intl("Select/Edit Objects"),
                          guiUtil.loadTeciIcon("pointer16.gif"));
        // Passes dragFunc in both of the last two slots where the 3D variant passes orbitFunc and
        // dragFunc, so the 2D select tool has no orbiting.
        MultiFunc generalSelFunc2d = new MultiFunc(null, selFunc, dragFunc, dragFunc);
        selectionTool2D = new CursorTool(controller, generalSelFunc2d);
        mgr.addTool(selectionTool2D, Intl.intl("Select/Edit"),
                          Intl.intl("Select/Edit Objects"),
                          guiUtil.loadTeciIcon("pointer16.gif"));

        orbitTool = new CursorTool(controller, orbitFunc);
        mgr.addTool(orbitTool, Intl.intl("Rotate"),
                          Intl.intl("Rotate View"), OrbitFunc.ICON);

        modGameRoamTool = new CursorTool(controller, new RoamFunc(selFunc));
        mgr.addTool(modGameRoamTool, Intl.intl("Roam"), Intl.intl("Roam"), RoamFunc.ICON);

        dragTool = new CursorTool(controller, dragFunc);
        mgr.addTool(dragTool, Intl.intl("Drag"),
                          Intl.intl("Pan View"), DragFunc.ICON);

        ZoomFunc zoomFunc = new ZoomFunc();
        zoomTool = new CursorTool(controller, zoomFunc);
        mgr.addTool(zoomTool, Intl.intl("Zoom"),
                          Intl.intl("Zoom"), ZoomFunc.ICON);

        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
        zoomBoxTool = new CursorTool(controller, zoomBoxFunc);
        mgr.addTool(zoomBoxTool, Intl.intl("Zoom Box"),
                          Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);

        // Built from the functions already held by the orbit, zoom and drag tools plus selFunc, so
        // it shares their instances.
        compositeViewTool3d = new CursorTool(controller, NavtoolUtil.newCompositeNav3DTool(orbitTool.getFunction(), zoomTool.getFunction(), dragTool.getFunction(), selFunc));
        mgr.addTool(compositeViewTool3d, Intl.intl("3D Orbit Navigation"),
                          Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);
        // End of Nav tools

        d_modeInfo = new HashMap<>();
        // Initial tool for each mode: plain select/edit in 2D, the composite orbit navigation in
        // 3D.
        d_modeInfo.put(SceneMode.MODE2D, new ModeInfo(selectionTool2D));
        d_modeInfo.put(SceneMode.MODE3D, new ModeInfo(compositeViewTool3d));

        // Every tool registered above is a CursorTool, which makes the cast hold. The chosen tool
        // is filed under the session's mode at the time of the change, so it becomes the
        // remembered tool for that mode.
        mgr.addToolChangeListener((oldTool, newTool) -> {
            CursorTool ctool = (CursorTool) newTool;
            ctool.setView(d_view);
            d_modeInfo.get(SceneMode.get(d_session)).tool = ctool;
            updateNavToolSpeed();
        });

        // The toolbar does not exist yet here, so this only sets the current tool for the
        // session's mode.
        sync();                         // force sync of tool state
        updateNavToolSpeed();
    }

    @Override
    public void connect() {
        d_mediator.getEvents().addObserver(this);
    }

    @Override
    public void disconnect() {
        d_mediator.getEvents().removeObserver(this);
    }

    private void sync() {
        syncMode();
    }

    private void syncMode() {
        final SceneMode newMode = SceneMode.get(d_session);
        syncNavToolbar(d_navToolbar, newMode);
        syncCurrTool(newMode);
    }

    /**
     * Rebuilt from scratch on each call: 2D gets the 2D select tool; 3D gets the 3D select,
     * composite orbit and roam tools; both modes then get drag, zoom and zoom box.
     */
    private void syncNavToolbar(JToolBar tb, SceneMode mode) {
        if (tb == null) return;
        tb.removeAll();
        if (mode == SceneMode.MODE2D) {
            tb.add(mgr.getToolbarButton(selectionTool2D));
        } else { // 3D

            tb.add(mgr.getToolbarButton(selectionTool3D));
            tb.add(mgr.getToolbarButton(compositeViewTool3d));
            tb.add(mgr.getToolbarButton(modGameRoamTool));
        }
        tb.add(mgr.getToolbarButton(dragTool));
        tb.add(mgr.getToolbarButton(zoomTool));
        tb.add(mgr.getToolbarButton(zoomBoxTool));
    }

    private void syncCurrTool(SceneMode mode) {
        final ModeInfo mi = d_modeInfo.get(mode);
        mgr.setCurrentTool(mi.tool);
    }

    /**
     * Creates the toolbar once and returns the same instance on later calls; later mode changes
     * refill it through syncMode().
     */
    public guiToolBar createNavToolbar() {
        if (d_navToolbar == null) {
            d_navToolbar = new guiToolBar();
            syncNavToolbar(d_navToolbar, SceneMode.get(d_session));
        }
        return d_navToolbar;
    }

    /**
     * Attaching or detaching pathfinder results does a full resync. Otherwise a mode change only
     * resyncs mode, and a camera change or reset only refreshes the roam speed.
     */
    @Override
    public void update(Events events) {
        IEventRecord<Session> sevts = events.getEvents(Session.class);
        Session session = d_session;
        if (sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_ATTACHED) ||
                sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_DETACHED)) {
            sync();
            updateNavToolSpeed();
        } else {
            // check if the mode changed and sync the UI if so.
            if (SceneMode.isChanged(d_session, events)) {
                syncMode();
            }
            if (sevts.isChanged(d_session, Session.CAMERA) ||
                sevts.isChanged(d_session, results.api.Events.CAMERA_RESET)) {
                updateNavToolSpeed();
            }
        }
    }

    /**
     * Only the roam tool is affected: when it is current, its RoamFunc receives the latest scene
     * bounds from the supplier. For any other tool this does nothing.
     */
    private void updateNavToolSpeed() {
        CursorTool currTool = (CursorTool) mgr.getCurrentTool();
        if (currTool == modGameRoamTool) {
            AABox modelBounds = d_sceneBounds.get();
            ((RoamFunc) modGameRoamTool.getFunction()).setModelBounds(modelBounds);
        }
    }
}
