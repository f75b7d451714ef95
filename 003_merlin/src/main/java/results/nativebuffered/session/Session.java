/*
 * Java side of a native scene session: it reads and writes rendering and camera properties in
 * native code by integer key, drives a repeating update loop on the Swing event thread, and turns
 * native event numbers into calls on the mediator's event bus. Each update pass runs the native
 * and Java animators, refreshes the views, and posts another pass until everything reports
 * complete. Nested pause and resume calls hold the loop off. The selection lives natively and is
 * mirrored in a Selection object, which follows selection events or is fully resynced.
 */
package results.nativebuffered.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import results.Intl;
import results.api.Events;
import results.api.ISession;
import results.nativebuffered.data.Unknown;

import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimator;
import melvotra.gui.IDomainObject;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeArrayInfo;
import melvotra.io.nativexfer.NativeManager;
import melvotra.scene3d.FPSTimer;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IObject;
import melvotra.scene3d.nativebuffered.nb3dUtil;
import melvotra.util.RProp;
import melvotra.util.RWProp;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;
import melvotra.video.IVideoCompressor;

public class Session extends ANativeObject implements ISession, IDomainObject<SessionMediator> {
    static {
        // Enums cross the native boundary as their ordinal ints and are read back by indexing
        // values(), so the constant order of these enums must match what the native side sends and
        // expects.
        nb3dUtil.registerTypes();
        NativeManager.registerWriter(Enum.class, (m, e) -> m.writeInt(e.ordinal()));
        NativeManager.registerReader(IAnimSession.State.class, (m) -> IAnimSession.State.values()[m.readInt()]);
        NativeManager.registerReader(VideoRecState.class, (m) -> VideoRecState.values()[m.readInt()]);
    }

    public static enum PredefCamera {
        PERSPECTIVE("Perspective", Intl.intl("Switch to the Perspective View"), "merlin/icons/perspective16.png"),
        ORTHO_TOP("Top", Intl.intl("Switch to the Top View"), "melvotra/gui/graphics/ViewXY.gif"),
        ORTHO_FRONT("Front", Intl.intl("Switch to the Front View"), "melvotra/gui/graphics/ViewXZ.gif"),
        ORTHO_LEFT("Left", Intl.intl("Switch to the Left View"), "melvotra/gui/graphics/ViewYZ.gif");

        public final String name, desc, iconLoc;

        private PredefCamera(String name, String desc, String iconLoc) {
            this.name = name;
            this.desc = desc;
            this.iconLoc = iconLoc;
        }
    }

    public static enum VideoRecState {
        STOPPED, RECORDING, PAUSED, ERROR
    }

    /**
     * The integer key is what set and get send to native code to identify the property.
     */
    public static final RWProp<Camera> CAMERA = new RWProp<>(0x22398fa, Camera.class);
    public static final RWProp<Boolean> DRAW_MATERIALS = new RWProp<>(0xf9823f, true);
    public static final RWProp<Boolean> DRAW_OUTLINES = new RWProp<>(0x119f3f, false);
    public static final RWProp<Boolean> DRAW_WIREFRAME = new RWProp<>(0xa8f32a, false);
    public static final RWProp<Double> WALL_HEIGHT = new RWProp<>(0x23afb, 0d);
    public static final RWProp<Double> FLOOR_SEP = new RWProp<>(0x33498fa, 0d);
    public static final RWProp<VideoRecState> VIDEO_RECORD = new RWProp<>(0x9faf, VideoRecState.STOPPED);

    private static final int TYPE_EVENT = 0;
    private static final int TYPE_SCENEEVENT = 1;
    private static final int TYPE_TIMEEVENT = 2;

    private static enum Methods {
        set, get, getPredefCamera, startVideoRecord, setSelected
    }

    /**
     * The callback is empty; the timer is only started and stopped around each update pass, and
     * getFPS reads it.
     */
    private final FPSTimer d_fps = new FPSTimer(1.0, (fps) -> {
    });
    private final List<IAnimator> d_animators = new ArrayList<IAnimator>();
    /**
     * Nesting count of pauseSessionUpdates calls; update does nothing while it is not zero.
     */
    private int d_pauseCounter = 0;
    /**
     * True while an update is waiting on the Swing event queue, so a resume does not queue a
     * second one.
     */
    private boolean d_updateQueued = false;
    private Selection d_selection = new Selection(this);
    private SessionMediator d_domain;

    /**
     * Reads the current native selection into the Selection object, then queues the first update
     * pass; the keyed constructor below does neither.
     */
    public Session() {
        syncSelection();
        postUpdate(); // Begin update loop
    }

    public Session(Integer key, long cptr) {
        super(key, cptr);
    }

    @Override
    public Class<?> resolveNativeClass() {
        return Session.class;
    }

    private void exec(Methods methods, Object... args) {
        Native.manager.execMethod(Session.class, this, methods, args);
    }

    private <T> T exec(Methods methods, Function<NativeManager, T> get, Object... args) {
        return Native.manager.exec(Session.class, this, methods, get, args);
    }

    public void pauseSessionUpdates() {
        d_pauseCounter++;
    }

    /**
     * Calls must pair with pauseSessionUpdates. After two pauses, one resume leaves the count at 1
     * and queues nothing; the second brings it to 0 and, if no pass is queued, posts one.
     */
    public void resumeSessionUpdates() {
        d_pauseCounter--;
        if (d_pauseCounter == 0 && !d_updateQueued) postUpdate();
    }

    @Override
    public Selection getSelection() {
        return d_selection;
    }

    @Override
    public SessionMediator getDomain() {
        return d_domain;
    }

    @Override
    public void setDomain(SessionMediator owner) {
        d_domain = owner;
    }

    @Override
    public void addAnimator(IAnimator animator) {
        d_animators.add(animator);
    }

    @Override
    public Collection<? extends IAnimator> getAnimators() {
        return d_animators;
    }

    @Override
    public void removeAnimator(IAnimator animator) {
        d_animators.remove(animator);
    }

    @Override
    public FPSTimer getFPSTimer() {
        return d_fps;
    }

    @Override
    public void startVideoRecord(String path, IVideoCompressor compressor) throws IOException {
        try {
            // Any throwable other than IOException is wrapped in an IOException, so callers handle
            // only that one checked type.
            Native.manager.execThrowable(Session.class, this, Methods.startVideoRecord, path, compressor);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    protected void update() {
        // The flag is cleared first, so a pass that returns early while paused can be requeued by
        // resumeSessionUpdates.
        d_updateQueued = false;
        // A paused pass returns without posting another; the loop restarts only when the pause
        // count falls back to zero.
        if (d_pauseCounter != 0) return;
        boolean complete;
        d_fps.start();
        // Key reservation begun here is ended in the finally block even when a native call or an
        // animator throws; the exception then propagates and no further pass is posted.
        beginNative();
        boolean done;
        try {
            nativeBeginUpdate(getKey());
            complete = nativeUpdateAnimators(getKey());
            // Iterates over a copy, so an animator may add or remove animators during its own
            // update. The &= does not short-circuit, so every animator is updated even after one
            // reports it is not complete.
            for (IAnimator anim : new ArrayList<>(d_animators)) {
                complete &= anim.update(this);
            }
            done = complete;
            pauseUpdates();
            Native.invokeAndWait(() -> nativeUpdateViews(getKey())); // must ensure views update before this fires because it will allow events to start up again
            resumeUpdates();
            nativeEndUpdate(getKey(), done);
        } finally {
            endNative();
        }
        d_fps.stop();
        // The pass repeats while the native animators or any Java animator is incomplete. Once all
        // report complete, no pass is posted until resumeSessionUpdates brings the count to zero
        // again.
        if (!complete) postUpdate();
    }

	private void beginNative() {
        Native.keygen.beginReserveKeys();
	}

	private void endNative() {
        Native.keygen.endReserveKeys();
	}

    private native void nativeBeginUpdate(int key);

    private native boolean nativeUpdateAnimators(int key);

    private native void nativeUpdateViews(int key);

    private native void nativeEndUpdate(int key, boolean done);

    public void wakeUp() {
        nativeWakeUp(getKey());
    }

    private native void nativeWakeUp(int key);

    private void postUpdate() {
        d_updateQueued = true;
        // The pass runs on the Swing event thread, after the events already queued.
        SwingUtilities.invokeLater(this::update);
    }

    public <T> void set(RWProp<T> prop, T val) {
        exec(Methods.set, (Integer) prop.key, val);
        Native.manager.flush();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RProp<T> prop) {
        Integer key = (Integer) prop.key;
        // TIME_RANGE is matched by identity and read as a two-element double array; every other
        // property is read with its declared type.
        if (prop == TIME_RANGE) {
            return (T) exec(Methods.get, (m) -> m.readArray(double[].class, 2), key);
        } else {
            return (T) exec(Methods.get, (m) -> m.read(prop.type), key);
        }
    }

    @Override
    public double getFPS() {
        return d_fps.getFPS();
    }

    public Camera getPredefCamera(PredefCamera type) {
        return exec(Methods.getPredefCamera, (m) -> m.read(Camera.class), type);
    }

    @SuppressWarnings("unused")
    private void translateEvent(Session session, int event, NativeArrayInfo objs) {
        // The event number indexes PFEvent by ordinal, so PFEvent's constant order must match the
        // numbers passed in. Events are dropped while no domain is set, and a null object array is
        // passed on as null.
        if (getDomain() != null) PFEvent.values()[event].fire(session, getDomain().getEvents(), objs == null ? null : objs
                .toArray(Native.manager));
    }

    /**
     * Replaces the whole local selection with the native one rather than applying a change. It
     * runs on construction and when pathfinder results are attached or detached.
     */
    protected void syncSelection() {
        List<Object> newSel;
        beginNative();
        try {
        	NativeArrayInfo nai = nativeGetSelection(getKey());
        	newSel = nai.toList(Native.manager);
        } finally {
        	endNative();
        }
        d_selection.synced(newSel);
    }

    private native NativeArrayInfo nativeGetSelection(int key);

    protected void setSelected(Collection<?> o, boolean selected) {
        // Only IObject entries are sent, and if none remain the native call is skipped. The local
        // Selection is not changed here; it is updated when MT_OBJS_SELECTED or MT_OBJS_DESELECTED
        // is fired.
        Collection<IObject> nobjects = theUtil.filter(o, IObject.class);
        if (nobjects.isEmpty()) return;
        // Sends the flag, the object count, then the objects themselves.
        exec(Methods.setSelected, selected, nobjects.size(), nobjects);
        Native.manager.flush();
    }

    /**
     * ADD and REMOVE are delivered through events.added and events.removed, and OTHER through
     * events.changed.
     */
    public enum EventType {
        ADD, REMOVE, OTHER
    }

    /**
     * Maps native event numbers, by ordinal, to what the event bus receives. Constants built from
     * an EventType carry themselves as their event. Constants built from other objects have type
     * OTHER and report those objects as the changed properties or events.
     */
    private static enum PFEvent {
        MT_PATHFINDER_RESULTS_ATTACHED(Events.PATHFINDER_RESULTS_ATTACHED),
        MT_PATHFINDER_RESULTS_DETACHED(Events.PATHFINDER_RESULTS_DETACHED),
        MT_OBJS_SELECTED(Events.SELECTION_CHANGED),
        MT_OBJS_DESELECTED(Events.SELECTION_CHANGED),
        MT_FDS_RESULTS_ADDED(Events.FDS_RESULTS_ATTACHED),
        MT_FDS_RESULTS_REMOVED(Events.FDS_RESULTS_DETACHED),
        MT_TIME_CHANGED(ISession.TIME, ISession.TIME_RANGE, ISession.TIME_LOOP),
        MT_AGENTS_ADDED(EventType.ADD),
        MT_AGENTS_REMOVED(EventType.REMOVE),
        MT_GEOM_OBJS_ADDED(EventType.ADD),
        MT_GEOM_OBJS_REMOVED(EventType.REMOVE),
        MT_FDS_PARTICLES_ADDED(EventType.ADD),
        MT_FDS_PARTICLES_REMOVED(EventType.REMOVE),
        EVT_FLOOR_LAYOUT(Session.FLOOR_SEP),
        EVT_FLOOR_CLIPPING(Session.WALL_HEIGHT),
        EVT_VIDEORECORD(Session.VIDEO_RECORD),
        EVT_RENDER_PROPS(Session.DRAW_MATERIALS, Session.DRAW_OUTLINES, Session.DRAW_WIREFRAME),
        EVT_RESET_CURRENT_CAM(Events.CAMERA_RESET),
        EVT_RESET_ALL_CAMS(Events.CAMERA_RESET),
        EVT_RESET_CAMERA(Events.CAMERA_RESET),
        EVT_CAMERA_CHANGED(Session.CAMERA),
        EVT_STATE_CHANGED(ISession.STATE),
        EVT_SPEED_CHANGED(ISession.TIME_SCALE),
        UNKNOWN();

        public final EventType type;
        public final Object[] evts;

        private PFEvent() {
            // Java picks the EventType constructor here, so UNKNOWN has type OTHER and carries
            // itself as its event.
            this(EventType.OTHER);
        }

        private PFEvent(Object... evts) {
            type = EventType.OTHER;
            this.evts = evts;
        }

        private PFEvent(EventType type) {
            this.type = type;
            evts = new Object[]{this};
        }

        public void fire(Session session, melvotra.util.Events events, Object... objs) {
            // With no objects, the session itself is reported as the changed object.
            Collection<Object> lobjs = (objs == null || objs.length == 0) ? Collections.<Object>singleton(session)
                    : Arrays.asList(objs);
            switch (this) {
                case MT_PATHFINDER_RESULTS_ATTACHED:
                case MT_PATHFINDER_RESULTS_DETACHED:
                    session.syncSelection();
                    break;
                case MT_OBJS_SELECTED:
                    // Unknown instances are kept out of the local selection, but the event still
                    // reports the full list. Firing MT_OBJS_SELECTED with [a, u], where u is an
                    // Unknown, adds only a and calls events.changed([a, u], SELECTION_CHANGED).
                    session.d_selection.selected(theUtil.filter(Arrays.asList(objs),
                            new TypeFilter<Object>(Unknown.class).negate()));
                    break;
                case MT_OBJS_DESELECTED:
                    session.d_selection.deselected(theUtil.filter(Arrays.asList(objs),
                            new TypeFilter<Object>(Unknown.class).negate()));
                    break;
            }
            // The selection update above happens before the bus is notified.
            switch (type) {
                case ADD:
                    events.added(lobjs);
                    break;
                case REMOVE:
                    events.removed(lobjs);
                    break;
                default:
                    events.changed(lobjs, evts);
                    break;
            }
        }
    }
}
