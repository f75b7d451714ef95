package results.nativebuffered.mv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Vector3d;

import results.Intl;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.gui.BooleanAction;
import melvotra.gui.IListenerStripper;
import melvotra.gui.SelectableAction;
import melvotra.gui.guiToolBar;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.util.Events;
import melvotra.util.IBindable;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.theUtil;

/**
 * The actions for selecting one of the predefined cameras and for resetting
 * or fitting the camera view. Also, provides the toolbars holding these actions.
 * <p>
 * Selecting a predefined camera sets {@link Session#CAMERA}; changes of
 * {@link Session#CAMERA} are reflected in the selection actions.
 */
public class MVCameras implements IEventObserver, IBindable {
    // ---------------------------------------------------------
    //  Ctor
    // --------------------------------------------------------

    /**
     * Ctor.
     * @param resetToFront true if a perspective camera is reset to the front view instead of the top view
     */
    public MVCameras (SessionMediator mediator, BooleanSupplier resetToFront, ResultsSceneView sceneView) {
        // The reset actions and syncActiveCamera below read these fields, so they are assigned
        // first.
        d_mediator = mediator;
        d_resetToFront = resetToFront;
        d_sceneView = sceneView;
        final Session session = mediator.getSession();

        d_cameraActions = new ArrayList<>();
        // One action per PredefCamera, added in declaration order, so an action's list index
        // equals its constant's ordinal.
        for (final Session.PredefCamera pcam : Session.PredefCamera.values()) {
            final BooleanAction action = new BooleanAction(
                    pcam.name, 
                    false, 
                    guiUtil.loadIcon(pcam.iconLoc), 
                    state -> { 
                        // Deselecting a toggle does nothing; only a selection sets the session
                        // camera.
                        if (!state) {
                            return;
                        }
                        mediator.getSession().set(Session.CAMERA, mediator.getSession().getPredefCamera(pcam));
                    }
            );
            d_cameraActions.add(action);
        }
        
        resetCameraAll = new MVAction(
                Intl.intl("Reset View to All Objects,R,Reset All,"
                        + "Reset view to all visible objects"), 
                guiUtil.loadTeciIcon("ZoomFit16.gif"),
                e -> resetCamera(ResultsSceneView.ObjectSet.ALL)
                );
        
        resetCameraSelected = new MVAction(
                Intl.intl("Reset View to Selected Objects,E,Reset To Selection,"
                        + "Reset view to selected, visible objects"),
                guiUtil.loadTeciIcon("ZoomSelectedObjs16.gif"),
                e -> resetCamera(ResultsSceneView.ObjectSet.SELECTED)
                );
        
        fitCamera = new MVAction(
                Intl.intl("&Fill View,-,Fill view without resetting view angle"), 
                guiUtil.loadTeciIcon("fillview16.gif"),
                e -> {
                    // The current camera is read when the action runs, not when the constructor
                    // runs.
                    final Camera c = session.get(Session.CAMERA);
                    final Collection<Camera> cameras = Collections.singleton(c);
                    // Works on a copy, so the camera's view vector is not changed by normalizing.
                    // The 1e-06 tolerance guards against a near-zero vector.
                    final Vector3d viewNormal = new Vector3d(c.getViewVector()); 
                    Util3D.safeNormalize(viewNormal, 1e-06);

                    // Reuses the camera's current view and up directions, so only the zoom and
                    // position change, not the angle.
                    sceneView.resetCamera(d_sceneView.getBounds(ResultsSceneView.ObjectSet.ALL), 
                            viewNormal, 
                            c.getUpVector(), 
                            cameras
                    );
                    
                }
        );

        // Selects the action matching the session camera as it stands when the object is built.
        sync();
    }
    
    // ---------------------------------------------------------
    //  connect/disconnect
    // --------------------------------------------------------

    // bind (in observer pattern)
    @Override
    public void connect() {
        d_mediator.getEvents().addObserver(this);
    }

    // unbind (in observer pattern)
    @Override
    public void disconnect() {
        d_mediator.getEvents().removeObserver(this);
    }   
    
    private void sync() {
        syncActiveCamera();
    }
    
    /** update {@link #d_cameraActions } to reflect {@link Session#CAMERA }. */
    private void syncActiveCamera() {
        final Camera newCam = d_mediator.getSession().get(Session.CAMERA);
        // Matches by identity (==). The session camera must be one of the predefined camera
        // instances.
        final Optional<Session.PredefCamera> pcam = Stream.of(Session.PredefCamera.values())
                .filter(pc -> newCam == d_mediator.getSession().getPredefCamera(pc))
                .findAny();
        // If nothing matches and assertions are off, no action is selected.
        assert pcam.isPresent();
        pcam.ifPresent(pc -> {
            final BooleanAction action = d_cameraActions.get(pc.ordinal());
            // Listeners are stripped while selecting, so the toggle's callback does not set
            // Session.CAMERA again in response to a change coming from the session.
            final IListenerStripper listener
                = guiUtil.stripListeners(action::addPropertyChangeListener, 
                        action::getPropertyChangeListeners, action::removePropertyChangeListener); 
            action.setSelected(true);
            // Restores the listeners even though this action's state was changed.
            listener.restore();
        });
    }
    
    // ---------------------------------------------------------
    //  "Camera" menu items and toolstrips
    // --------------------------------------------------------

    private final SessionMediator d_mediator;
    
    private final BooleanSupplier d_resetToFront; // return if reset to front camera

    private final List<BooleanAction> d_cameraActions; // list corresponds to values in {@link Session.PredefCamera }.
    
    public final MVAction resetCameraAll; // resets to {@link ResultsSceneView.ObjectSet#ALL}

    public final MVAction resetCameraSelected; // resets to {@link ResultsSceneView.ObjectSet#SELECTED}

    public final MVAction fitCamera; 
    
    private final ResultsSceneView d_sceneView;

    // --------------------------------------------------------------
    // reset camera from geometry
    // --------------------------------------------------------------

    /** @return view and up direction to reset the camera to */
    private  Vector3d[] getResetDirs(Camera camera, boolean resetToFront) {
        // Only perspective cameras snap to a fixed front or top view; other cameras keep their
        // orientation.
        if (camera instanceof PerspectiveCamera) {
            if (resetToFront) {
                // front view: view=ypos, up=zpos
                return new Vector3d[]{GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS};                
            }
            else {
                // top view: view=zneg, up=ypos
                return new Vector3d[]{GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS};
            }
        }
        
        // keep the current view and up directions of the camera
        final Vector3d view = Util3D.normalize(new Vector3d(camera.getViewVector()));
        final Vector3d up = camera.getUpVector();
        return new Vector3d[]{view, up};       
    }
    
    /**
     * Reset the given predefined cameras to the bounds of the given objects.
     * 
     * @param cameras predefined cameras to reset
     * @param objs objects whose bounds are shown
     */
    public void resetCameras(Stream<Session.PredefCamera> cameras, ResultsSceneView.ObjectSet objs) {
        final List<Camera> cams = cameras.map(p -> d_mediator.getSession().getPredefCamera(p))
                .collect(Collectors.toList());
        resetCameras(cams, objs);
    }

    /**
     * Reset the given cameras to the bounds of the given objects.
     * 
     * @param cameras cameras to reset
     * @param objs objects whose bounds are shown
     */
    public void resetCameras(Collection<Camera> cameras, ResultsSceneView.ObjectSet objs) {
        // The bounds are computed once and shared by all cameras in the loop.
        final AABox bounds = d_sceneView.getBounds(objs);
        for (final Camera camera: cameras) {
            // The flag is queried for each camera, so the setting in effect at reset time applies.
            final Vector3d[] resetDirs = getResetDirs(camera, d_resetToFront.getAsBoolean());
            // Each camera derives its own valid box from the shared bounds, using 5 as the size
            // argument.
            final AABox cbounds = camera.ensureValidForReset(bounds, 5); // create "default size" in case of no geom
            d_sceneView.resetCamera(cbounds, resetDirs[0], resetDirs[1], Collections.singleton(camera));
        }
    }
    
    public void resetCamera(ResultsSceneView.ObjectSet objs) {
        resetCameras(Collections.singleton(d_mediator.getSession().get(Session.CAMERA)), objs);
    }
    
    // --------------------------------------------------------------------
    // toolstrips
    // --------------------------------------------------------------------
    
    /** create toolstrip for selecting the predefined cameras. */
    public guiToolBar createCameraSelectionToolbar() {
        final guiToolBar tb = new guiToolBar();
        // The array order follows d_cameraActions, which follows PredefCamera declaration order.
        guiUtil.addMEToolbarItems(tb, (SelectableAction[]) theUtil.toArray(d_cameraActions, BooleanAction.class));
        return tb;
    }
    
    /** create toolstrip for resetting and fitting the camera. */
    public guiToolBar createCameraResetToolBar() {
        final guiToolBar tb = new guiToolBar();
        tb.add(resetCameraAll);
        tb.add(resetCameraSelected);
        tb.add(fitCamera);
        return tb;
    }

    // ---------------------------------------------------------------
    // events
    // ---------------------------------------------------------------

    @Override
    public void update(Events events) {
        final IEventRecord<Session> sevts = events.getEvents(Session.class);
        final Session session = d_mediator.getSession();
        // Attaching or detaching results leads to a full sync. A camera change alone only
        // reselects the matching action.
        if (sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_ATTACHED) || sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_DETACHED)) {
            sync();
        } else if (sevts.isChanged(session, Session.CAMERA)) {
            syncActiveCamera();
        }
    }
    
}
