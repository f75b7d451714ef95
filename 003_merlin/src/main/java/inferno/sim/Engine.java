package inferno.sim;

import common.PathfinderLM;
import common.io.pfr.PFRWriter;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Props;
import inferno.data2.Region;
import inferno.data2.Tag;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.IProgressNote;
import inferno.geom.IDensityField;
import inferno.io.SnapshotWriter;
import inferno.sim.profiling.TimeAccum;
import inferno.sim.scripting.ScriptHandler;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import merlin.Intl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.PropertySet;
import melvotra.util.SystemProps;
import melvotra.util.TeciProps;
import melvotra.util.mtproc.MTListProcessor;
import melvotra.util.mtproc.MTProcessor;
import melvotra.util.mtproc.MTProcessor.IProc;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/**
 * Simulation engine for inferno. Typical use is through {@link #run()} which runs the {@link Engine}
 * on its own thread. The Engine periodically notifies registered {@link Observer}s with a {@link IPropertySet}
 * instance holding the engine's metadata.
 */
public class Engine extends Observable implements Serializable {
	static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());
	/**
	 * Name of the main engine thread.
	 */
	public static final String THREAD_NAME = "Engine";

	/**
	 * The getter for this property returns a {@code Long} with the engine's current timestamp.
	 */
	public static final Prop<Long> META_TIME_TS = new Prop<>("ts", 0L);

	/**
	 * The getter for this property returns a {@code Double} with the current simulation time
	 * in seconds.
	 */
	public static final Prop<Double> META_TIME_SIM = new Prop<>("simulation_time", 0.0);

	/**
	 * The getter for this property returns a {@code Double} with the current amount of time in seconds
	 * that the engine took not paused, which will include both simulation and overhead time.
	 */
	public static final Prop<Double> META_TIME_WALL = new Prop<>("wall_clock_time", 0.0);

	/**
	 * The getter for this property returns a {@code Double} with the current engine time step.
	 */
	public static final Prop<Double> META_TIME_DT = new Prop<>("dt", 0.0);

	/**
	 * The getter for this property returns a {@code Integer} with the current active agent count.
	 */
	public static final Prop<Integer> META_OCCS_REM = new Prop<>("occupants_remaining", 0);

	/**
	 * The getter for this property returns a {@code Integer} with the current total agent count.
	 */
	public static final Prop<Integer> META_OCCS_TOTAL = new Prop<>("occupants_total", 0);

	/**
	 * The getter for this property returns a {@code Double} with the current maximum agent
	 * distance to their destination.
	 */
	public static final Prop<Double> META_DTG_MAX = new Prop<>("distance_to_goal_max", 0.0);

	/**
	 * The getter for this property returns a {@code Double} with the current agent average
	 * distance to their destinations.
	 */
	public static final Prop<Double> META_DTG_AVG = new Prop<>("distance_to_goal_avg", 0.0);

	/**
	 * The getter for this property returns a {@code Double} with the current minimum agent
	 * distance to their destination.
	 */
	public static final Prop<Double> META_DTG_MIN = new Prop<>("distance_to_goal_min", 0.0);

	/**
	 * The getter for this property returns a {@code Boolean} that indicates whether the engine
	 * is currently stuck, or not.
	 */
	public static final Prop<Boolean> META_STUCK_STATUS = new Prop<>("stuck_status", false);

	/**
	 * The getter for this property returns an {@link State} instance which represents the engine's
	 * current state.
	 */
	public static final Prop<State> META_STATE = new Prop<>("state", State.RUNNING);

	/**
	 * This is read once when the class loads; setting "dev" later has no effect.
	 */
	private final static boolean isDev = System.getProperty("dev") != null;

	/**
	 * Returns whether this {@link Engine} instance is running in a development context or not.
	 * @return if this is a development context
	 */
	public static boolean isDev() { return isDev; }

	private final TeciProps d_prefs;
	private final KB d_kb;
	private final List<OccAgent> d_occAgents;
	private final List<CameraAgent> d_camAgents;
	private final Param d_param;
	private final TimeAccum d_ticks;
	private long d_ts;

	private BigDecimal d_dt;

	private double d_wallDt;

	private BigDecimal d_simTime;

	private OccVisWriter d_occHistWriter;
	private GeomVisWriter d_geomHistWriter;
	private RoomUsageWriter d_roomUsageWriter;
	private DoorUsageWriter d_doorUsageWriter;
	private IOccDataWriter d_occDataWriters;
	private OccParamsWriter d_occParamsWriter;
	private transient List<OccAgent> d_addedAgents;
	private Deque<MeasurementRegionWriter> d_densityWriters;
	private SnapshotWriter d_snapshotWriter;

	private SocialDistanceTransientWriter d_sdTransWriter;
	private SocialDistanceAccumulatedWriter d_sdAccumWriter;
	private GroupInfoWriter d_groupInfoWriter;

	/**
	 * PathfinderLM instance.
	 */
	private transient PathfinderLM d_license;

	/**
	 * Visualization viewer.
	 */
	private transient GLWindow d_glView;

	/**
	 * Number of currently pending pauses. Updates to this should be synchronized against {@code this}.
	 */
	private transient int d_paused;

	private transient boolean d_enginePaused;

	/**
	 * Asked to cancel.
	 */
	private transient AtomicBoolean d_cancel;

	/**
	 * Asked to write a snapshot at next update.
	 */
	private transient AtomicBoolean d_writeSnapshot;

	private transient AtomicBoolean d_finished;

	/**
	 * Exception caught while in {@link #run()}.
	 */
	private Throwable[] d_caughtException = new Throwable[] { null };


	/**
	 * Timer used to accumulate the time spent in each processing phase of this engine.
	 */
	public static TimeAccum TIME_ACCUM;

	/**
	 * Frequency at which the registered timed callback should be invoked (in simulation time). Set
	 * to +infinite to stop invoking callbacks or +0.0 to invoke callbacks on every simulation step.
	 */
	private transient Runnable d_timedCallback;
	private transient double d_timedCallbackInterval;
	private transient double d_timedCallbackLastInvoked;
	private transient AtomicBoolean d_notifyCallback;

	/**
	 * Operation processing queue.
	 */
	private List<EngineOp> d_opQueue;

	/**
	 * Next simulation time that a plot (for visualization) should be emitted.
	 */
	private double d_nextPlotTime;

	/**
	 * Next simulation time that a CSV plot (data) should be emitted.
	 */
	private double d_nextCSVPlotTime;

	/**
	 * Next simulation time that a snapshot should occur.
	 */
	private double d_nextSnapshotTime;

	/**
	 * The simulation time at which cycle breaker should be executed (if enabled).
	 */
	private double d_nextCbTime;

	/**
	 * The interval that the cycle breaker should be executed.
	 */
	private double d_cbUpdateInterval;

	private transient ScriptHandler d_scripting;


	/**
	 * Creates a new engine.
	 *
	 * @param prefs The preferences used to start the license manager.
	 * @param kb The knowledge base to simulate.
	 * @param p The parameters to simulate with.
	 * @param ticks Optional timing accumulator which keeps track of the amount of cpu time used by different
	 * engine processing blocks.
	 * @throws FileNotFoundException Unable to open an output stream.
	 */
	public Engine(TeciProps prefs, KB kb, Param p, TimeAccum ticks) throws FileNotFoundException {
		d_prefs = prefs;

		// init pathfinderlm
		d_license = new PathfinderLM();

		d_kb = kb;
		d_param = p;

		// Create timing accumulator
		d_ticks = ticks != null ? ticks : new TimeAccum();
		// This static is overwritten by every new Engine, so it points at the last one created or
		// deserialized.
		TIME_ACCUM = d_ticks;

		// Begin startup timer
		d_ticks.begin("STARTUP");

		d_occAgents = d_kb.getAgents();
		d_camAgents = d_kb.getCameraAgents();
		d_simTime = BigDecimal.ZERO;
		d_dt = BigDecimal.valueOf(d_param.dt_init);
		d_paused = 0;     // start running
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);

		// create result Writers
		d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history, kb);
		d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);
		d_roomUsageWriter = new RoomUsageWriter(kb);
		d_doorUsageWriter = new DoorUsageWriter(kb);
		d_groupInfoWriter = new GroupInfoWriter(kb);
		if(kb.getParams().social_distance_csv_output){
			// write social distance CSV output
			double sd = kb.getParams().social_distance_value;
			// Internal mesh edges are shrunk only when social-distance CSV output is enabled.
			d_kb.getMesh().shrinkInternalEdgesFromBoundary( Arrays.asList(0.1) );
			d_sdTransWriter = new SocialDistanceTransientWriter(kb,3.0);
			d_sdAccumWriter = new SocialDistanceAccumulatedWriter(kb,sd);
		}
		d_snapshotWriter = new SnapshotWriter(p.out_snapshot_base + ".snapshot");
		d_occDataWriters = kb.getParams().occ_csv_file_as_one
						   ? new OccDataWriterSingle(kb)
						   : new OccDataWriterMultiple(kb);
		d_occParamsWriter = kb.getParams().write_occ_params_file ? new OccParamsWriter(kb) : null;
		d_densityWriters = new ArrayDeque<>();
		addDensityWriters();

		d_addedAgents = new ArrayList<>();
		// Init simulation output times
		d_nextPlotTime = p.dt_vis > 0 ? p.dt_vis : Double.POSITIVE_INFINITY;
		d_nextCSVPlotTime = p.dt_csv_data > 0 ? p.dt_csv_data : Double.POSITIVE_INFINITY;
		d_nextSnapshotTime = p.dt_snapshot > 0 ? p.dt_snapshot : Double.POSITIVE_INFINITY;
		d_cbUpdateInterval = CycleBreaker.getUpdateInterval(d_occAgents, d_kb.getOccSources());
		d_nextCbTime = d_cbUpdateInterval > 0.0 ? d_cbUpdateInterval : Double.POSITIVE_INFINITY;

		if(p.show_vis) {
			createVis();
			// Start paused
			pause();
		}

		// create default callback -- stops invoking the callback
		setTimedCallback(Double.POSITIVE_INFINITY, null);

		d_notifyCallback = new AtomicBoolean(false);
		d_opQueue = Collections.synchronizedList(new ArrayList<EngineOp>());

		d_ts = 0;

		d_scripting = new ScriptHandler(this, d_kb);
	}

	/**
	 * Writes the results files for the current parameters. Errors are logged.
     */
	private void writeResultsFile() {
		try {
			Param p = d_kb.getParams();
			PFRWriter.createResultsFiles(p.dir, p.input, p.out_results, p.out_occ_time_history, p.out_geom_time_history,
										 p.imported_geom, p.views);
		} catch(IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}

	/**
	 * Override to initialize license and other non-serializable fields.
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// init license
		d_license = new PathfinderLM();

		// init mutable fields
		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);

		// initialize vis processing
		if(d_param.show_vis) { createVis(); }
		d_notifyCallback = new AtomicBoolean(false);

		// init added agents
		d_addedAgents = new ArrayList<>();

		d_scripting = new ScriptHandler(this, d_kb);
		TIME_ACCUM = d_ticks;
	}

	public void addDensityWriters() {
        /*
			Reads all density regions. If there is at least one region, a
			MeasurementRegionWriter is created and all regions are added to it.
		 */
		if(!d_kb.getDensityRegions().isEmpty()) {
			MeasurementRegionWriter dw = new MeasurementRegionWriter(d_param);
			for(Region r : d_kb.getDensityRegions()) {
				dw.addRegion(r.name, r.area, null);
			}
			// add it to the deque
			d_densityWriters.add(dw);
		}
	}

	public void agentAdded(OccAgent oa) {
		int agentParamInterval = oa.getOcc().outputTimeHistory;
		// Agents are queued only when some writer will use them, either through a positive history
		// interval or the params file.
		if(0 < agentParamInterval || d_occParamsWriter != null) {
			d_addedAgents.add(oa);
		}
	}

	public boolean hasDensityFields() {
		// The density writers are listed here as well, so this matches the per-step density
		// update.
		return System.getProperty("smooth_voronoi") != null || !d_densityWriters.isEmpty();
	}

	/**
	 * Sets a function to be invoked every {@code dt} simulated seconds.
	 *
	 * @param dt The time in simulated seconds until the next invocation.
	 * @param callback The callback to invoke.
	 */
	public void setTimedCallback(double dt, Runnable callback) {
		d_timedCallback = callback;
		d_timedCallbackInterval = dt;
		d_timedCallbackLastInvoked = t();
	}

	/**
	 * Checks whether the callback should be invoked or not and if so invokes it.
	 */
	private void checkTimedCallback() {
		// An infinite interval makes this test always false, which is how the default callback is
		// turned off; an interval of 0 fires on every check.
		if(t() >= d_timedCallbackLastInvoked + d_timedCallbackInterval) {
			d_notifyCallback.set(true);
			notifyTimedCallback();
		}
	}

	/**
	 * Notifies the registered timed callback that it should run. If not timed callback
	 * is present, this is a no-op.
	 */
	private void notifyTimedCallback() {
		if(d_timedCallback != null && d_notifyCallback.get()) {
			d_timedCallback.run();
			// The last invocation time is reset only when a callback actually ran, so with no
			// callback set a raised flag stays raised.
			d_timedCallbackLastInvoked = t();
			d_notifyCallback.set(false);
		}
	}

	/**
	 * Force notification callback to occur.
	 */
	private void forceCallback() {
		d_notifyCallback.set(true);
		notifyTimedCallback();
	}

	/**
	 * Schedules a snapshot to be written at the next possible opportunity.
	 * May be called at any time.
	 */
	public void scheduleSnapshot() {
		d_writeSnapshot.set(true);
	}

	/**
	 * Returns the associated GL visualization window.
	 *
	 * @return The associated GL visualization window or {@code null} if none has been created yet.
	 * @see #createVis
	 */
	public GLWindow getGLView() {
		return d_glView;
	}

	/**
	 * Creates the GLWindow visualization window. After this, {@link #getGLView()}
	 * can be used to retrieve it.
	 */
	private void createVis() {
		d_kb.setProps(new Props());
		d_glView = new GLWindow("Debug", this);
		d_glView.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// The lock is taken so that the render lambda cannot use the window while it is
				// being cleared.
				synchronized(Engine.this) {
					d_glView = null;
					d_param.show_vis = false;
				}

				// The Props swap is queued so it runs on the engine thread between steps.
				pushOp(new EngineOp() {
					@Override
					public void run(Engine e) {
						d_kb.setProps(new NullProps());
					}
				});
			}
		});

		d_param.show_vis = true;
		updateVis();
	}

	/**
	 * Shows the rendering visualization.
	 */
	public synchronized void showVis() {
		if (d_param.show_vis) {
			return;
		}

		// we want to display it, create it
		createVis();

		// display it
		d_glView.setVisible(true);
	}

	/**
	 *
	 * @return the current parameters instance for this engine
	 */
	public Param getParam() {
		return d_param;
	}

	/**
	 * @return The number of agents in the model.
	 */
	public int getAgentCount() {
		return d_kb.getOccs().size();
	}

	/**
	 * Asks the simulation to cancel. This method is asynchronous and may return before the simulation has
	 * canceled.
	 *
	 * This method is thread safe.
	 *
	 * @see #isFinished()
	 */
	public void cancel() {
		d_cancel.set(true);
		resume();
	}

	/**
	 * Checks for cancellation and if the cancel was requested aborts.
	 *
	 * @throws CanceledException The cancel was requested.
	 */
	public void checkCancel() throws CanceledException {
		if(d_cancel.get()) {
			// A pending snapshot is written before unwinding, so a snapshot asked for together
			// with a cancel is not lost.
			checkSnapshot();
			throw new CanceledException();
		}
	}

	/**
	 * Pause the engine. If the engine is already paused this allows an additional pause request to be queued,
	 * which must be matched by an additional call to {@link #resume()} before the engine will resume.
	 *
	 * This method does not block.
	 */
	public void pause() {
		pause(false);
	}

	/**
	 * Pause the engine. If the engine is already paused this allows an additional pause request to be queued,
	 * which must be matched by an additional call to {@link #resume()} before the engine will resume.
	 *
	 * @param wait Whether the call should block until the pause is in effect.
	 *
	 * @see #resume()
	 */
	public synchronized void pause(boolean wait) {
		d_paused++;

		// Only the call that made the count positive blocks, until checkPause sets d_enginePaused
		// and calls notifyAll; an interrupt ends the wait early with no error.
		if(wait && 0 < d_paused && !d_enginePaused) {
			try {
				this.wait();
			} catch(InterruptedException e) {}
		}
	}

	/**
	 * Resumes the engine. This does not block and simply allows the engine to continue processing
	 * if no other pause requests are queued.
	 */
	public synchronized void resume() {
		// The count is not clamped at zero; extra resumes leave it negative, so that many later
		// pauses are absorbed. cancel() also calls resume().
		d_paused--;
	}

	/**
	 * Returns whether or not the engine is currently paused.
	 *
	 * @return Returns whether or not the engine is currently paused.
	 */
	public synchronized boolean isPaused() {
		return 0 < d_paused;
	}

	public void scheduleCallbackNotification() {
		d_notifyCallback.set(true);
	}

	/**
	 * Checks for pause requests. If any are pending, {@code onPause} will be invoked and the engine will
	 * block until either all pause requests have been resumed (via {@link #resume()}) or {@link #cancel()}
	 * has been called. {@code onResume} is then invoked before returning.
	 *
	 * @param onPause What to after the engine pause request has been queued.
	 * @param onResume What to execute when the engine stops pausing (after d_paused == 0)
	 */
	private synchronized void checkPause(Runnable onPause, Runnable onResume) {
		// Check for a pause request
		if(0 < d_paused) {
			// pause request present
			LOGGER.info("paused");
			// The paused interval is left out of the SIMULATION timer and restarted on resume.
			d_ticks.end("SIMULATION");
			d_enginePaused = true;
			onPause.run(); // run user handler
			notifyAll();

			// wait until resume or cancel has been called
			while(0 < d_paused && !d_cancel.get()) {
				// while paused, process operations
				processOpQueue();

				notifyTimedCallback();
				try {
					// The timed wait lets the loop poll the op queue and the callback flag every
					// 100 ms while paused, without needing a notify on resume.
					wait(100);
				} catch(InterruptedException e) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
			d_enginePaused = false;
			d_ticks.begin("SIMULATION");
			LOGGER.info("resume");
			onResume.run();
		}
	}

	/**
	 * Operations from the operation queue.
	 */
	private void processOpQueue() {
		// Path-estimate workers are held for the whole drain, because ops may change state those
		// workers read.
		getKB().getPathEstimates().pauseWorkers();
		synchronized (d_opQueue) {
			while (!d_opQueue.isEmpty()) {
				List<EngineOp> ops = new ArrayList<>(d_opQueue);
				// Ops pushed by a running op land in this same list and are run in the next pass.
				d_opQueue.clear();
				for (EngineOp op : ops) {
					op.run(this);
					// The op's monitor is notified after it runs, which wakes a caller blocked in
					// pushOp(op, true).
					synchronized (op) {
						op.notifyAll();
					}
				}
			}
		}
		getKB().getPathEstimates().resumeWorkers();
	}

	/**
	 * Pushes an operation to be run inside the engine thread.
	 *
	 * @param op The operation to be run.
	 */
	public void pushOp(EngineOp op) {
		pushOp(op, false);
	}

	/**
	 * Pushes an operation to be run inside the engine thread.
	 *
	 * @param op The operation to be run.
	 * @param waitForOp Whether the calling thread should wait for the op to complete or not.
	 */
	public void pushOp(EngineOp op, boolean waitForOp) {
		if(!waitForOp) {
			d_opQueue.add(op);
		} else {
			// add while holding the op's lock so the wakeup from processOpQueue cannot be missed
			synchronized(op) {
				d_opQueue.add(op);
				try {
					op.wait();
				} catch (InterruptedException e) {}
			}
		}
	}

	private void processTimeBasedEvents() {
		NavigableMap<Double, EngineOp> events = d_kb.getEvents();

		// The head map is inclusive, so an event scheduled at exactly the current time runs in
		// this step; clearing the view also removes those events from the KB map, so none runs
		// twice.
		NavigableMap<Double, EngineOp> passedEvts = events.headMap(t(), true);
		d_opQueue.addAll(passedEvts.values());
		passedEvts.clear();
	}

	public boolean hasFutureTimeBasedEvents() {
		return !d_kb.getEvents().isEmpty();
	}

    /**
     * <p>Starts this engine on a new thread named {@link #THREAD_NAME} and returns immediately.
     * Use {@link #isFinished()} or {@link #waitUntilFinished(long)} to wait for it to complete.</p>
     *
     * <p>The sequence of steps is:</p>
     * <ol>
     *     <li>Check for a cancel or pause request</li>
     *     <li>Move all agents for the current time step</li>
     *     <li>Increment the engine time step and simulation time</li>
     *     <li>Check end conditions</li>
     * </ol>
     *
     * <p>The engine will only terminate after a timestep or during checking for pause requests. In particular,
     * if a pause or cancel is requested in the callback or in a agent movement operation, then the cancel or
     * pause will not be processed until the next timestep begins.</p>
     */
    public void run() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The exception slot is its own lock, shared with throwCaughtExceptionIfPresent,
                // so a rerun clears an old error before it can be reported.
                synchronized (d_caughtException) {
                    d_caughtException[0] = null;
                }

                MetaUpdator metaUpdator = new MetaUpdator();
                try {
                    boolean started = startLicenseServerWithRetry(3);
                    LOGGER.config(d_license.getDescription());
                    if(!started) {
                        LOGGER.log(Level.WARNING, d_license.getLastError());
                        throw new RuntimeException("Unable to start license manager.");
                    }
                    if (!d_license.isAuthorized()) {
                        throw new RuntimeException("Unable to authorize license manager.");
                    }

                    runSingleThread(metaUpdator);
                } catch (CanceledException e) {
                    LOGGER.log(Level.SEVERE, "canceled");
                    LOGGER.log(Level.SEVERE, e.toString(), e);
                } catch(ExecutionException e) {
                    // ExecutionException is unwrapped here; throwCaughtExceptionIfPresent wraps
                    // non-IO causes again when it rethrows.
                    synchronized(d_caughtException) {
                        d_caughtException[0] = e.getCause();
                    }
                }
                catch(Throwable e) {
                    synchronized(d_caughtException) {
                        d_caughtException[0] = e;
                    }
                }
                finally {
                    // Finished is set before the last callback and metadata post, so observers see
                    // State.FINISHED in that final message.
                    d_finished.set(true);

                    try {
                        forceCallback();
                        metaUpdator.post(Engine.this);
                    } catch(Throwable t) {
                        LOGGER.log(Level.SEVERE, t.toString(), t);
                    }

                    d_license.closeLM();
                }
            }
        }, THREAD_NAME);
        t.start();
    }


	private boolean startLicenseServerWithRetry(final int attempts) {
		for(int i = 0; i < attempts; i++) {
			// try to start license server
			if (PathfinderLM.startFromPrefs(d_license, d_prefs)) {
				return true;
			} else {
				try {
					// The retry delay is random, between 51 and 150 ms.
					TimeUnit.MILLISECONDS.sleep(150 - (new Random()).nextInt(100));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}


	/**
	 *
	 * @return The knowledge base this engine runs on.
	 */
	public KB getKB() {
		return d_kb;
	}

	/**
	 * Returns whether the engine completed execution or not.
	 *
	 * @return Whether the engine completed execution or not.
	 */
	public boolean isFinished() {
		return d_finished.get();
	}

	/**
	 * Waits until the simulation is finished.
	 *
	 * @param pollFreq Amount of time in ms to wait between calls to {@link #isFinished()}.
	 *
	 * @throws ExecutionException An error occurred while executing or shutting down the simulation. The original error
	 * can be retrieved via {@link Throwable#getCause()}.
	 * @throws FileNotFoundException A file that was scheduled to be written could not be opened.
	 */
	public void waitUntilFinished(long pollFreq) throws ExecutionException, FileNotFoundException {
		while(!isFinished()) {
			try {
				Thread.sleep(pollFreq);
			} catch(InterruptedException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		throwCaughtExceptionIfPresent();
	}

	/**
	 * If an error was thrown during execution, this method rethrows it.
	 *
	 * @throws FileNotFoundException A file could not be opened during execution.
	 * @throws ExecutionException Any other error caught during execution, wrapped if necessary.
	 */
	public void throwCaughtExceptionIfPresent() throws ExecutionException, FileNotFoundException {
		synchronized(d_caughtException) {
			Throwable t = d_caughtException[0];

			// throw up correct exception type
			if(t instanceof FileNotFoundException) {
				throw (FileNotFoundException)d_caughtException[0];
			} else if(t instanceof ExecutionException) {
				throw (ExecutionException)t;
			} else if(t != null) {
				throw new ExecutionException(t);
			} else {
				// no error found
			}
		}
	}

	private void postMessage(IPropertySet engineMeta) {
		setChanged();
		notifyObservers(engineMeta);
	}

	/**
	 * Note: do not call while rendering or updating occupants
	 * @return The current simulation time.
	 */
	public synchronized double t() {
		return d_simTime.doubleValue();
	}

	/**
	 * Advances the simulation time by {@code dt}.
	 * @param dt The amount of time to advance the simulation by.
	 */
	private synchronized void updateTime(BigDecimal dt) {
		d_simTime = d_simTime.add(dt);
		d_kb.setCurrentSimTime(d_simTime.doubleValue());
	}

	/**
	 * Computes the first multiple of {@code dt} that is strictly greater than {@link #t()}.
	 *
	 * @param dt The interval.
	 *
	 * @return The first multiple of {@code dt} that is greater than the current {@link #t()}, or
	 * positive infinity if {@code dt} is 0.
	 */
	private double getInitTime(double dt) {
		if(dt == 0.0) {
			// 0 means never
			return Double.POSITIVE_INFINITY;
		} else {
			// Example: with t = 2.5 and dt = 1.0, ceil(2.5) gives 3.0; when t is exactly 3.0 the
			// check below moves it on to 4.0.
			double t = Math.ceil(t() / dt) * dt;

			// bump to next multiple if current time is a multiple
			if(theUtil.eq(t, t(), 0.0)) {
				t += dt;
			}

			return t;
		}
	}

	/**
	 * Returns the current time step.
	 *
	 * @return The current time step.
	 */
	public long getCurrentTimeStep() {
		return d_ts;
	}

	public double getCurrentDt() {
		return d_kb.getDt();
	}

	public double getPreviousWallDt() {
		return d_wallDt;
	}

	/**
	 * Returns the number of processor threads, taken from the {@code nthreads} system property or,
	 * if that is missing or invalid, the number of available processors.
	 * @return the number of processor threads
	 */
	public static int getNumProcThreads() {
		String nThreadsDef = Integer.toString( Runtime.getRuntime().availableProcessors() );
		String nThreadsStr = System.getProperty("nthreads", nThreadsDef);
		// The processor count is the fallback when the property is missing, and also when it is
		// not a valid integer.
		int nThreads = Integer.parseInt(nThreadsDef);

		try
		{
			nThreads = Integer.parseInt(nThreadsStr);
		}
		catch(NumberFormatException e)
		{
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
		return nThreads;
	}

	/**
	 * Runs the simulation in a single thread.
	 * @param metaUpdator Flushes Engine metadata (timing task).
	 * @throws CanceledException
	 *     The user cancelled the simulation before it could complete.
	 * @throws FileNotFoundException
	 *     Inferno could not open a stream or file and write simulation or performance output.
	 * @throws ExecutionException
	 *     Failed to launch
	 */
	private void runSingleThread(MetaUpdator metaUpdator) throws CanceledException, FileNotFoundException, ExecutionException {
		// verify license is valid or bail
		if(!d_license.isAuthorized()) {
			throw new RuntimeException("no license");
		}

		// running KB must be valid, make sure it is valid
		assert d_kb.isValid();

		// Init time step
        d_dt = BigDecimal.valueOf(d_param.dt_init);
        d_kb.setDt(d_dt.doubleValue());

		// total wall time
		double initWallTime = 0.0;
        double beginTime = t();
        double realtimeError = 0.0;
		double nextDoorQueueUpdate = Double.NEGATIVE_INFINITY;

		// metadata
		double nextWallUpdate = d_param.dt_wall_meta;

		// time set to stop at
		double endTime = d_param.max_time == 0.0 ? Double.POSITIVE_INFINITY : d_param.max_time;

		// Only writers that opened successfully are added, so an open failure closes just those
		// before rethrowing.
		List<Closeable> ioToCleanUp = new ArrayList<>();
		try {
			// open and check for errors
			ioToCleanUp.add(d_occHistWriter);
			ioToCleanUp.add(d_geomHistWriter);

			// check for file creation
			d_roomUsageWriter.open(d_param);
			ioToCleanUp.add(d_roomUsageWriter);
			d_doorUsageWriter.open(d_param);
			ioToCleanUp.add(d_doorUsageWriter);
			d_occDataWriters.open(d_param);
			ioToCleanUp.add(d_occDataWriters);
			d_groupInfoWriter.open(d_param);
			ioToCleanUp.add(d_groupInfoWriter);

			if(d_sdTransWriter != null) {
				d_sdTransWriter.open(d_param);
				ioToCleanUp.add(d_sdTransWriter);
			}

			if(d_sdAccumWriter != null) {
				d_sdAccumWriter.open(d_param);
				ioToCleanUp.add(d_sdAccumWriter);
			}

			if(d_occParamsWriter != null) {
				d_occParamsWriter.open(d_param);
				ioToCleanUp.add(d_occParamsWriter);
			}

			for(MeasurementRegionWriter writer : d_densityWriters) {
				writer.open();
				ioToCleanUp.add(writer);
			}
		}
		catch (FileNotFoundException e) {
			// file could not be opened
			for(Closeable stream : ioToCleanUp) {
				Output.close(stream);
			}
			throw e;
		}

        // The agent and node processors share the KB thread pool, which the finally block stops at
        // the end of every run.
        MTListProcessor<OccAgent> occAgentProc = new MTListProcessor<>(getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
        occAgentProc.setList(d_occAgents);
        final InitProc<OccAgent> initProc = new InitProc<>(this);
        final AiUpdateProc aiUpdateProc = new AiUpdateProc(this);
		final PreMoveProc<OccAgent> premoveProc = new PreMoveProc<>(this);
        final UpdateProc<OccAgent> updateProc = new UpdateProc<>(this);
		final PreMoveAssistedEvacClientsProc<OccAgent> premoveAEClientsProc =
				d_kb.getAssistedEvacTeams() != null && !d_kb.getAssistedEvacTeams().isEmpty()
				? new PreMoveAssistedEvacClientsProc<>(this) : null;
        theTimer wallTimer = new theTimer();

        // NODES
        MTListProcessor<ANode> nodeProc = new MTListProcessor<>(getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
		// lambda should capture d_kb and can be reused b/c it has no mutable state
        Supplier<IProc<ANode>> getNodeUpdate = () -> (val, threadNum, ix) -> val.updateOccupantCounts(d_kb);

		// nodes used by the measurement region writers, filled in on the first time step
		List<ANode> dwriterNodes = Collections.emptyList();

		// generic proc
		MTProcessor genericProc = new MTProcessor(getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());

		// assisted evac team updator
		final MTProcessor.IProc<AssistedEvacTeam> aeTeamUpdator = (val, threadNum, ix) -> val.update(d_kb);

		// update density field
		final MTProcessor.IProc<ANode> densityFieldUpdateProc = new IProc<ANode>() {
			@Override
			public void process(ANode val, int threadNum, int ix) {
				val.updateDensityField(d_kb);
			}
		};
		// With smooth_voronoi set, density fields are updated on every node at every step, not
		// only on measurement-region nodes at CSV times.
		final boolean updateAllDensityFields = System.getProperty("smooth_voronoi") != null;

		// finished variable
		boolean finished;

		try {
			// Begin simulation loop
			d_ticks.end("STARTUP");
			d_ticks.begin("SIMULATION");


			// Init output if this is the first time step
			if(0 == d_ts) {
				wallTimer.reset();

				boolean abort = false;

				// check for queuing doors with positive area
				if(d_kb.hasQueueingDoors()) {
					List<ANode> invalidNodes = new ArrayList<>();
					for(ANode node : d_kb.getQueuingDoors()) {
						// A queuing door with positive area aborts the run before any output file
						// gets a header.
						if(0 < node.getArea()) {
							invalidNodes.add(node);
							abort = true;
						}
					}

					if (!invalidNodes.isEmpty()) {
						LOGGER.log(Level.WARNING, "Fatal Error - Thick Doors");

						for (ANode node : invalidNodes) {
							LOGGER.log(Level.FINER, node.name);
						}
						abort = true;
					}
				}

				if (abort) {
					LOGGER.log(Level.WARNING, "Simulation Aborted");
					// Returning from the abort still runs the finally block, which closes the
					// writers and stops the thread pool.
					return;
				} else {
					d_ticks.begin("SHRINK INTERNAL EDGES");
					d_kb.trimMeshes(d_param.max_trim_error);
					d_ticks.end("SHRINK INTERNAL EDGES");

					// group / script init
					d_ticks.begin("SCRIPT");

					// Process any time based events
					processTimeBasedEvents();
					// Events and ops at t = 0 run before script init and agent init, so they can
					// change the model before agents plan their paths.
					processOpQueue();

					for(String script : d_kb.getScripts()) {
						d_scripting.init(script);
					}
					d_ticks.end("SCRIPT");

					// call init on agents
					d_ticks.begin("INIT");

					// reset so we use a new estimate
					d_kb.getPathEstimates().init();

					// update occ groups, we've updated the path estimates
					for(OccGroup occGroup : d_kb.getOccupantGroups()) {
						occGroup.update(d_kb);
					}

					// pause estimates while this happens so we aren't processing estimates for new paths
					d_kb.getPathEstimates().pauseWorkers();
					occAgentProc.process(initProc);
					d_kb.getPathEstimates().resumeWorkers();

					// remove any agents that failed to initialize
					d_kb.invalidateAgents(initProc.failed);

					for (CameraAgent camAgent : d_camAgents) {
						camAgent.init( d_kb, d_param );
					}

					if(d_param.handle_collisions && d_param.reactive_steering) {
						// check for overlapping occupants
						List<Occupant> invalidOccs = d_kb.getInvalidOccs(d_kb.getOccs(), true);
						if (0 < invalidOccs.size()) {
							LOGGER.warning(String.format("%d Overlapping Occupants%n", invalidOccs.size()));

							List<String> names = new ArrayList<>();
							for (Occupant occ : invalidOccs) {
								names.add(occ.name);
								// Names are logged in batches of eight to keep each log line
								// bounded.
								if (7 < names.size()) {
									LOGGER.log(Level.FINER, names.toString());
									names.clear();
								}
							}

							LOGGER.log(Level.FINER, names.toString());
						}
					}

					d_ticks.end("INIT");

					d_ticks.begin("UPDATE NODES");
					nodeProc.process(d_kb.getNodes(), getNodeUpdate.get());
					d_ticks.end("UPDATE NODES");

					// write results
					d_nextPlotTime = d_param.dt_vis > 0 ? getInitTime(d_param.dt_vis) : Double.POSITIVE_INFINITY;

					writeResultsFile();

					// collect the nodes of the measurement region writers
					if(!d_densityWriters.isEmpty()) {
						Set<ANode> dwriterNodesSet = new LinkedIdentityHashSet<>();
						for(MeasurementRegionWriter dwriter : d_densityWriters) {
							dwriter.getNodes(d_kb, dwriterNodesSet);
						}
						dwriterNodes = new ArrayList<>(dwriterNodesSet);
					}

					// set the node list
					if(updateAllDensityFields) {
						nodeProc.setList(d_kb.getNodes());
					} else {
						nodeProc.setList(dwriterNodes);
					}

					d_ticks.begin("UPDATE DENSITY FIELD");
					nodeProc.process(densityFieldUpdateProc); // measurement region writers
					d_ticks.end("UPDATE DENSITY FIELD");

					d_ticks.begin("WRITE OUTPUT");

					d_occHistWriter.writeHeader( d_kb );
					d_geomHistWriter.writeHeader( d_kb );
					d_roomUsageWriter.writeHeader();
					d_doorUsageWriter.writeHeader();
					d_occDataWriters.writeHeader();
					d_groupInfoWriter.writeHeader();

					if(d_sdTransWriter != null) {
						d_sdTransWriter.writeHeader();
					}

					if(d_sdAccumWriter != null) {
						d_sdAccumWriter.writeHeader();
					}

					if(d_occParamsWriter != null) {
						d_occParamsWriter.writeHeader();
					}

					for(MeasurementRegionWriter writer : d_densityWriters) {
						writer.writeHeader();
					}

					d_occHistWriter.writeFrame( d_kb, t(), d_occAgents );
					d_geomHistWriter.writeFrame( d_kb, t() );
					d_roomUsageWriter.writeFrame( t() );
					if(d_sdTransWriter != null) {
						d_sdTransWriter.writeFrame( t() );
					}
					d_doorUsageWriter.writeFrame( t() );
					d_occDataWriters.writeFrame( t(), false );
					d_groupInfoWriter.writeFrame(t());

					if(d_occParamsWriter != null) {
						d_occParamsWriter.init( t() );
					}

					// writes results with t=0
					for(MeasurementRegionWriter writer : d_densityWriters) {
						writer.writeFrame( d_kb, t() );
					}
					// The environment data is seeded at t = 0 so that the first step's AI has
					// values to read.
					d_kb.getOccEnvData().update(d_kb, t()); // get initial OccEnvData

					d_ticks.end("WRITE OUTPUT");

					initWallTime = wallTimer.curr();
					metaUpdator.addWallTime(initWallTime);
				}
			}

			// update time of the kb
			d_kb.setCurrentSimTime(t());

			if(d_param.show_vis) {
				d_glView.setVisible(true);
			}
			updateVis();

			String printMsg = 0 == d_ts
					  ? "SIMULATION BEGIN"
					  : String.format("SIMULATION RESUME from t=%g", t());
			LOGGER.log(Level.FINE, printMsg);
			d_ticks.begin("CALLBACK");
			checkTimedCallback();
			d_ticks.end("CALLBACK");

			// on pause handler
			final Runnable onPauseResume = () -> {
				// required b/c if there are no pending time updates below this will not run
				forceCallback();
				metaUpdator.post(Engine.this);
			};

			if(System.getProperty("ex_print_occupant_params") != null) {
				pushOp(new EngineOp.DumpAgentsTsv());
			}

			// A model with no agents and finished sources, or a start time already past max_time,
			// skips the loop entirely but still writes the final output below.
			finished = d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished() || t() > endTime;

			// --------------------------------------------------------------------------
			// Main Simulation Loop
			// --------------------------------------------------------------------------
			while(!finished) {
				// The step counter is incremented before the pause check, so a resumed snapshot
				// never runs the first-step initialisation again.
				d_ts++;

				// check for cancel/pause and block if necessary
				checkPause(onPauseResume, onPauseResume);

				// check for a cancel
				checkCancel();

				// slow the engine
				if(d_param.slower > 0)
					try{
						Thread.sleep(d_param.slower);
					}catch(Throwable t){
						LOGGER.log(Level.SEVERE, t.toString(), t);
					}

				wallTimer.reset();
				// Per-step caches are cleared before sources add agents and before groups update.
				d_kb.clearPerTimeStepCaches();

				final double dt = d_kb.getDt();

				d_ticks.begin("UPDATE OCC SOURCES");
				for(OccSource occSource : d_kb.getOccSources()) {
					occSource.update( this, dt );
				}
				d_ticks.end("UPDATE OCC SOURCES");

				// update occ group types and groups
				d_ticks.begin("UPDATE OCC GROUPS");
				for(OccGroupType occGroupType : d_kb.getOccupantGroupTypes()) {
					occGroupType.update(d_kb);
				}

				for(OccGroup occGroup : d_kb.getOccupantGroups()) {
					occGroup.update(d_kb);
				}
				d_ticks.end("UPDATE OCC GROUPS");

				// Process any time based events
				d_ticks.begin("SCRIPT");
				processTimeBasedEvents();
				processOpQueue();
				d_scripting.invokeCallbacks("onUpdate");
				d_ticks.end("SCRIPT");

				// update assisted evac teams
				d_ticks.begin("UPDATE AE TEAMS");
				genericProc.process(d_kb.getAssistedEvacTeams(), aeTeamUpdator);
				d_ticks.end("UPDATE AE TEAMS");

				// update occupant finder before the agents move
				if(d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					d_kb.updateOccFinder(dt);
					d_ticks.end("UPDATE OCC FINDER");
				}

				// update door queues to alter estimates
				if( theUtil.le( nextDoorQueueUpdate, t(), 1.0e-6 ) ) {
					d_kb.getPathEstimates().updateDoorQueues();
					nextDoorQueueUpdate = t() + d_param.door_queue_update_interval;
				}

				// Prepare for movement
				final int addedAgentsCount1 = d_addedAgents.size();
				if( !d_addedAgents.isEmpty() && d_occParamsWriter != null )
				{
					// write new agents
					d_ticks.begin("WRITE OUTPUT");
					d_occParamsWriter.addOccs( t(), d_addedAgents );
					d_ticks.end("WRITE OUTPUT");
				}

				d_ticks.begin("STEERING CALC");

				// Pause the estimates workers while the agents update their paths.
				d_kb.getPathEstimates().pauseWorkers();

				occAgentProc.process(premoveProc);

				// run premove for ae team clients
				if(premoveAEClientsProc != null) {
					occAgentProc.process(premoveAEClientsProc);
				}

				d_kb.getPathEstimates().resumeWorkers();

				for (CameraAgent camAgent : d_camAgents) {
					camAgent.preMove( d_kb, d_param, dt );
				}
				d_ticks.end("STEERING CALC");

				// Move Agents
				d_ticks.begin("UPDATE LOCATION");

				updateProc.prepare(this);
				occAgentProc.process(updateProc);

				for (CameraAgent camAgent : d_camAgents)
				{
					camAgent.update( d_kb, d_param, dt );
				}
				d_ticks.end("UPDATE LOCATION");

				// Update door info
				d_ticks.begin("UPDATE NODES");
				nodeProc.process(d_kb.getNodes(),getNodeUpdate.get());
				d_ticks.end("UPDATE NODES");


				d_ticks.begin("UPDATE DOORS");
				d_kb.updateDoors( dt );
				d_ticks.end("UPDATE DOORS");

				// update elevators
				d_ticks.begin("UPDATE ELEVATORS");
				d_kb.getElevatorModel().update(d_kb);
				d_ticks.end("UPDATE ELEVATORS");

				// update subunits
				d_ticks.begin("UPDATE SUBUNITS");
				d_kb.updateSubunits(dt);
				d_ticks.end("UPDATE SUBUNITS");

				// run the cycle breaker at its update interval
				if(d_nextCbTime <= t()) {
					// update the cb
					d_ticks.begin("CYCLE BREAKER");
					d_kb.getCycleBreaker().update(d_kb, dt, d_occAgents);
					d_ticks.end("CYCLE BREAKER");

					// The next time advances by a fixed interval rather than from t(), so the
					// cycle breaker keeps to its grid even when dt varies; an interval of zero or
					// less leaves the next time at infinity, so it never runs.
					d_nextCbTime += d_cbUpdateInterval;
				}

				// update ai
				d_ticks.begin("UPDATE AI");
				occAgentProc.process(aiUpdateProc);
				d_ticks.end("UPDATE AI");

				// move to next time step
				updateTime(d_dt);

				// check for shutdown_empty parameter
				finished |= d_param.shutdown_empty && d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished();

				// check for end time
				finished |= endTime < t();

				// check event for the new time
				d_ticks.begin("CALLBACK");
				checkTimedCallback();
				d_ticks.end("CALLBACK");

				// update occupant environment data
				d_kb.getOccEnvData().update(d_kb, t());

				if(d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					for (OccAgent agent : d_occAgents) {
						if (agent.isDone()) {
							d_kb.getOccFinder().remove(agent);
						}
					}
					d_ticks.end("UPDATE OCC FINDER");
				}

				// update visualization
				updateVis();

				d_ticks.begin("WRITE OUTPUT");

				// transient data will be updated as time progresses
				if(d_sdAccumWriter != null) {
					d_sdAccumWriter.update( false );
				}

				// check for writing occupant and geom data
				if(t() >= d_nextPlotTime || finished) {
					d_occHistWriter.writeFrame( d_kb, t(), d_occAgents );
					// The next plot time advances by one interval per write; if dt is larger than
					// dt_vis, frames fall behind and are written on every step until they catch
					// up.
					d_nextPlotTime += d_param.dt_vis;

					// Finished agents are pruned only after the occupant frame has been written,
					// so their final positions still appear in the history.
					d_kb.pruneFinishedAgents();

					// dynamic geometry update (e.g. open close rooms/doors)
					d_geomHistWriter.writeFrame( d_kb, t() );
				}

				// determine which nodes are going to update their density field
				if(updateAllDensityFields) {
					nodeProc.setList(d_kb.getNodes());
				} else if(t() >= d_nextCSVPlotTime) {
					nodeProc.setList(dwriterNodes);
				} else {
					// An empty list skips density updates on steps with no CSV output.
					nodeProc.setList(Collections.<ANode>emptyList());
				}

				// update density field for the selected nodes
				d_ticks.begin("UPDATE DENSITY FIELD");
				nodeProc.process(densityFieldUpdateProc); // measurement region writers
				d_ticks.end("UPDATE DENSITY FIELD");

				if(t() >= d_nextCSVPlotTime) {
					// write out room usage CSV
					d_roomUsageWriter.writeFrame( t() );
					// write out door usage CSV
					d_doorUsageWriter.writeFrame(t());

					if(d_sdTransWriter != null) {
						d_sdTransWriter.writeFrame( t() );
					}

					// write out output data csv
					d_occDataWriters.writeFrame( t(), true );
					d_groupInfoWriter.writeFrame(t());

					// write measurement region data
					for(MeasurementRegionWriter writer : d_densityWriters) {
						writer.writeFrame( d_kb, t() );
					}

					d_nextCSVPlotTime += d_param.dt_csv_data;
				}

				// add agents to output data writers
				d_occDataWriters.addAgents(t(), d_addedAgents);

				final int addedAgentsCount2 = d_addedAgents.size();
				// Agents added between the params write and this point would be recorded by the
				// data writers but left out of the params file; this is checked here, just before
				// the list is cleared.
				assert addedAgentsCount2 == addedAgentsCount1;
				if(addedAgentsCount2 != addedAgentsCount1) {
					LOGGER.log(Level.WARNING, () -> String.format(
						"%d agents were added after recording parameters and will be missing from params file.",
						(addedAgentsCount2 - addedAgentsCount1)
					));
				}
				d_addedAgents.clear();

				d_ticks.end("WRITE OUTPUT");

				// update the engine's snapshot?
				if((Boolean) SystemProps.get(InfernoPrefs.INCLUDE_SNAPSHOT)) {

					d_ticks.begin("WRITE SNAPSHOT");

					// may set the snapshot flag
					if(t() >= d_nextSnapshotTime) {
						d_writeSnapshot.set(true);

						// determine next snapshot time, skipping past any missed
						// intervals so that only 1 snapshot is output and the
						// next snapshot time is not in the past
						do {
							// The loop skips any missed intervals. Example: with dt_snapshot 10,
							// next 10 and t 35, the next time becomes 40 and only one snapshot is
							// written.
							d_nextSnapshotTime += d_param.dt_snapshot;
						} while(d_nextSnapshotTime < t());
					}

					// possibly write a snapshot
					checkSnapshot();
					d_ticks.end("WRITE SNAPSHOT");

				}

				// check for an update to the meta data
				final double totWallTime = metaUpdator.totTime[0] + wallTimer.curr();

				// is it time to post the update
				if(totWallTime >= nextWallUpdate || finished) {

					// package metadata up
					postMessage( metaUpdator.mkMetaMap( this, wallTimer.curr() ) );

					// next time to update
					nextWallUpdate = totWallTime + d_param.dt_wall_meta;
				}

				// make realtime
				if(d_param.realtime) {
					// time that this run is on
					final double thisRunSimTime = t() - beginTime + realtimeError;
					// amount of time this run has taken including this time step
					final double wallDT = wallTimer.curr();
					d_wallDt = wallDT;
					final double thisRunWallTime = metaUpdator.totTime[0] - initWallTime + wallDT;

					// The comparison uses a 1e-6 tolerance, so differences this small count as in
					// step and leave dt unchanged.
					int comp = theUtil.compare( thisRunWallTime, thisRunSimTime, 1e-6 );

					// wall time was less than sim time, we are sim ahead, need to wait
					if(comp < 0) {
						// The simulation is ahead of the wall clock. Example: 5.0 s simulated
						// against 4.7 s of wall time gives a 0.3 s wait.
						double waitTimeSec = thisRunSimTime - thisRunWallTime;

						// divvy time up
						WaitTime waitTime = split( waitTimeSec );


						d_ticks.begin("REALTIME CORRECTION");

						// wait for the remaining time left
						synchronized (this) {
							try {
								wait(waitTime.millis, waitTime.nanos);
							} catch (InterruptedException e) {
								LOGGER.log(Level.SEVERE, e.toString(), e);
							}
						}

						d_ticks.end("REALTIME CORRECTION");

						// After waiting, dt is set to at least dt_init, so later steps can catch
						// up to real time while the step never shrinks below the configured
						// minimum.
						double newdt = Math.max(d_param.dt_init, wallDT);
						d_dt = BigDecimal.valueOf(newdt);

					} else if( comp > 0 ) {
						// cannot keep up with realtime
						// let wallDT approach 0.2 sec but don't let it exceed it
						final double newdt = Math.min( 0.2, wallDT );
						if( wallDT > d_dt.doubleValue() )
						{
							// keep track of the simulation time lost to wall time
							realtimeError += wallDT - d_dt.doubleValue();
						}
						d_dt = BigDecimal.valueOf(newdt);
					}
					// else the times match, we can leave the dt unchanged

					// add the realtime adjustment to d_kb.getDt()
					d_kb.setDt( d_dt.doubleValue() );

				}

				metaUpdator.addWallTime( wallTimer.curr() );

			} // end of while simulation running
			LOGGER.fine("SIMULATION END");

			d_ticks.begin("SCRIPT");
			d_scripting.invokeCallbacks("onExit");
			d_ticks.end("SCRIPT");

			d_ticks.begin("WRITE OUTPUT");
			// final write out to capture end summary
			d_roomUsageWriter.writeFrame(t());
			d_doorUsageWriter.writeFrame(t());
			d_groupInfoWriter.writeFrame(t());

			if( d_sdTransWriter != null ) {
				d_sdTransWriter.writeFrame( t() );
			}

			if( d_sdAccumWriter != null ) {
				d_sdAccumWriter.update(true);
				d_sdAccumWriter.writeOuptut();
			}

			d_occDataWriters.writeFrame(t(), false);

			for(MeasurementRegionWriter writer : d_densityWriters) {
				writer.writeFrame( d_kb, t() );
			}

			// Each summary write is tried on its own, so a file that fails to open does not stop
			// the others from being written.
			List<FileNotFoundException> fileWriteErrors = new ArrayList<>();

			// write output Summary
			try (PrintStream stream = Output.openTxtStream(d_param.out_summary)) {
				printSummary(stream, d_kb, true /* include everything */);
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}
			try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
				String charset = "UTF-8"; // use standard charset
				PrintStream pstream = new PrintStream(stream, false, charset);
				printSummary(pstream, d_kb, false /* short form */);
				pstream.flush();
				LOGGER.info(new String(stream.toByteArray(), charset));
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}

			try (PrintStream strmSummary = Output.openTxtStream(d_param.out_summary_json)) {
				printSummaryJson(strmSummary, d_kb);
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}

			// write cumulative occ csv
			try (PrintStream strmOccDataCumulative = OccDataCumulativeWriter.open(d_param)) {
				OccDataCumulativeWriter.write(strmOccDataCumulative, d_kb, d_kb.getOccStats());
			} catch (FileNotFoundException e) {
				fileWriteErrors.add(e);
			}

			d_ticks.end("WRITE OUTPUT");

			// stop the simulation timer
			d_ticks.end("SIMULATION");

			// write performance output
			if((Boolean) SystemProps.get(InfernoPrefs.INCLUDE_POUT)) {
				try (PrintStream stream = Output.openTxtStream(d_param.out_performance)) {
					printPerformance(stream);
				} catch (FileNotFoundException e) {
					fileWriteErrors.add(e);
				}
			}

			// report any errors
			if(!fileWriteErrors.isEmpty()) {
				d_param.out.flush();

				// write all but the last to the error log
				for(int i = 0; i < fileWriteErrors.size() - 1; i++) {
					FileNotFoundException e = fileWriteErrors.get(i);
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}

				// throw the last
				throw fileWriteErrors.get(fileWriteErrors.size() - 1);
			}



		} catch (CanceledException e) {
			// A cancel is rethrown as it is, but other IO errors are only logged, so the run still
			// counts as finished.
			throw e;
		}
		catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
        finally {
			// close any io resources that did successfully open
			for(Closeable stream : ioToCleanUp) {
				Output.close(stream);
			}
			ioToCleanUp.clear();

			// The thread pool is cleared on every exit path, so a resumed engine must get its
			// threads from the KB again.
			d_kb.getThreadPool().stopAndClearThreads();
		}
	}

	private WaitTime split(double time) {
		// get a wait time that breaks down the millis and nanos
		long nanos = (long)(time*1e9);

		// 999999 nanos is the largest value below one millisecond, so only waits of at least 1 ms
		// are split into millis plus a remainder.
		if(999999 < nanos) {
			// split into whole milliseconds and the remaining nanos
			long millis =  nanos / 1000000;
			nanos -= millis * 1000000;
			return new WaitTime(millis, (int)nanos);
		} else {
			// less than a millisecond
			return new WaitTime(0l, (int)nanos);
		}
	}

	/**
	 * Utility class for splitting time between milli and nanos
	 */
	private static class WaitTime {
		public final long millis;
		public final int nanos;

		public WaitTime(long millis, int nanos) {
			this.millis = millis;
			this.nanos = nanos;
		}
	}

	/**
	 * Writes performance information into {@code stream}. Closing the stream is the
	 * responsibility of the caller.
	 *
	 * @param stream The stream to emit to.
	 *
	 */
	private void printPerformance(PrintStream stream) {
		d_ticks.printSummary(stream, "SIMULATION");
	}

	/**
	 * Checks to see if the engine has scheduled a pending snapshot
	 * and if so writes one.
	 */
	private void checkSnapshot() {
		if(!d_writeSnapshot.getAndSet(false)) {
			return;
		}

		KB kb = d_kb;
		Param param = kb.getParams();

		String filename = d_snapshotWriter.getFilename();
		param.out.printf("Writing snapshot, %s...%n", new File(filename).getName());

		try{
			d_snapshotWriter.write(this);
			param.out.println("Snapshot written.");
		}catch(IOException e){
			param.err.println(String.format("Error writing snapshot: %s->%s%n", e, e.getLocalizedMessage()));
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}

	private static JSONObject mkStatItem(String valueKey, double value, String name, NumberFormat formatter) {
		JSONObject items = new JSONObject();
		items.put(valueKey, formatter.format(value));
		items.put("name", name);
		return items;
	}

	private void printSummaryJson(PrintStream strm, KB kb) {
		JSONObject obj = new JSONObject();
		obj.put("simulation", getBaseName());
		obj.put("version", "2020.4.0902");
		obj.put("mode", getModeDesc());
		obj.put("total_occupants", kb.getOccs().size());

		obj.put("components_all", kb.getNodes().size());
		obj.put("components_doors", kb.getDoorNodes().size());
		obj.put("triangles", kb.getMesh().getTris().length);

		double startup_time = d_ticks.getTime("STARTUP");
		double cpu_time = d_ticks.getTime("SIMULATION");
		obj.put("startup_time", String.format("%1.1f", startup_time));
		obj.put("cpu_time", String.format("%1.1f", cpu_time));

		Tag rrTag = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED);
		Tag exitedTag = kb.getPredefTag(PredefTag.EXITED);
		NumberFormat formatter = new DecimalFormat("#0.00");
		Function<OccAgent, String> printAgent = a -> (a != null ? a.getName() : "");

		List<OccAgent> completedAgents = kb.getAllAgentsEver().stream()
			.filter(oa -> Double.isFinite(rrTag.getInfo(oa).tLastTagged)
					   || Double.isFinite(exitedTag.getInfo(oa).tLastTagged))
			.collect(Collectors.toList());

		if(completedAgents.size() < kb.getAllAgentsEver().size()) {
			int completed = completedAgents.size();
			int didNotComplete = kb.getAllAgentsEver().size() - completed;
			obj.put("Completed", completed);
			obj.put("Did not Complete", didNotComplete);
		}

		OccStats.ValueFunction<OccAgent> compTime = oa -> Double.isFinite(rrTag.getInfo(oa).tLastTagged)
				? rrTag.getInfo(oa).tLastTagged : exitedTag.getInfo(oa).tLastTagged;
		OccStats.QuantityStats<OccAgent> compTimes = OccStats.QuantityStats.getStats(completedAgents, compTime);

		JSONObject completeTime = new JSONObject();
		JSONObject completeTimeItems = new JSONObject();
		JSONObject min = new JSONObject();
		JSONObject minItems = new JSONObject();
		minItems.put("time", formatter.format(compTimes.min));
		minItems.put("name", printAgent.apply(compTimes.minElement));
		min.put("min", minItems);
		completeTimeItems.putAll(min);
		JSONObject max = new JSONObject();
		JSONObject maxItems = new JSONObject();
		maxItems.put("time", formatter.format(compTimes.max));
		maxItems.put("name", printAgent.apply(compTimes.maxElement));
		max.put("max", maxItems);
		completeTimeItems.putAll(max);
		completeTimeItems.put("average", formatter.format(compTimes.avg));
		completeTimeItems.put("stdDev", formatter.format(compTimes.stddev));
		completeTime.put("completion_times_all", completeTimeItems);
		obj.putAll(completeTime);

		JSONObject completeTimeBehavior = new JSONObject();
		JSONArray BehaviorArray = new JSONArray();
		Function<OccAgent, String> groupByBehavior = oa -> oa.getOcc().behavior.name;
		Map<String, List<OccAgent>> groupsB = getReportingGroups(completedAgents, groupByBehavior, Intl.intl("*all behaviors*"));
		for (Map.Entry<String, List<OccAgent>> entry : groupsB.entrySet())
		{
			OccStats.QuantityStats<OccAgent> result =
					OccStats.QuantityStats.getStats(entry.getValue(), compTime);
			JSONObject completeTimeBehaviorItems = new JSONObject();
			completeTimeBehaviorItems.put("behavior", entry.getKey());
			completeTimeBehaviorItems.put("count", entry.getValue().size());
			completeTimeBehaviorItems.put("min", mkStatItem("time", result.min, printAgent.apply(result.minElement), formatter));
			completeTimeBehaviorItems.put("max", mkStatItem("time", result.max, printAgent.apply(result.maxElement), formatter));
			completeTimeBehaviorItems.put("avg", formatter.format(result.avg));
			completeTimeBehaviorItems.put("stdDev", formatter.format(result.stddev));
			BehaviorArray.add(completeTimeBehaviorItems);
		}
		completeTimeBehavior.put("completion_times_behavior", BehaviorArray);
		obj.putAll(completeTimeBehavior);

		JSONObject completeTimeProfile = new JSONObject();
		JSONArray ProfileArray = new JSONArray();
		Function<OccAgent, String> groupByProfile = oa -> oa.getOcc().parentProfile.getName();
		Map<String, List<OccAgent>> groupsP = getReportingGroups(completedAgents, groupByProfile, Intl.intl("*all profiles*"));
		for (Map.Entry<String, List<OccAgent>> entry : groupsP.entrySet())
		{
			OccStats.QuantityStats<OccAgent> result =
					OccStats.QuantityStats.getStats(entry.getValue(), compTime);
			JSONObject completeTimeProfileItems = new JSONObject();
			completeTimeProfileItems.put("profile", entry.getKey());
			completeTimeProfileItems.put("count", entry.getValue().size());
			completeTimeProfileItems.put("min", mkStatItem("time", result.min, printAgent.apply(result.minElement), formatter));
			completeTimeProfileItems.put("max", mkStatItem("time", result.max, printAgent.apply(result.maxElement), formatter));
			completeTimeProfileItems.put("avg", formatter.format(result.avg));
			completeTimeProfileItems.put("stdDev", formatter.format(result.stddev));
			ProfileArray.add(completeTimeProfileItems);
		}
		completeTimeProfile.put("completion_times_profile", ProfileArray);
		obj.putAll(completeTimeProfile);

		OccStats stats = kb.getOccStats();
		OccStats.QuantityStats<OccAgent> travelDistances = stats.getTravelDistanceStats(kb);
		JSONObject moveDistance = new JSONObject();
		JSONObject moveDistanceItems = new JSONObject();
		JSONObject movemin = new JSONObject();
		JSONObject moveminItems = new JSONObject();
		moveminItems.put("distance", formatter.format(travelDistances.min));
		moveminItems.put("name", printAgent.apply(travelDistances.minElement));
		movemin.put("min", moveminItems);
		moveDistanceItems.putAll(movemin);
		JSONObject movemax = new JSONObject();
		JSONObject movemaxItems = new JSONObject();
		movemaxItems.put("distance", formatter.format(travelDistances.max));
		movemaxItems.put("name", printAgent.apply(travelDistances.maxElement));
		movemax.put("max", movemaxItems);
		moveDistanceItems.putAll(movemax);
		moveDistanceItems.put("average", formatter.format(travelDistances.avg));
		moveDistanceItems.put("stdDev", formatter.format(travelDistances.stddev));
		moveDistance.put("movement_distances_all", moveDistanceItems);
		obj.putAll(moveDistance);

		OccStats.ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;
		JSONObject travelDistanceBehavior = new JSONObject();
		JSONArray tdBehaviorArray = new JSONArray();
		for (Map.Entry<String, List<OccAgent>> entry : groupsB.entrySet())
		{
			OccStats.QuantityStats<OccAgent> result =
					OccStats.QuantityStats.getStats(entry.getValue(), travelDist);
			JSONObject travelDistanceBehaviorItems = new JSONObject();
			travelDistanceBehaviorItems.put("behavior", entry.getKey());
			travelDistanceBehaviorItems.put("count", entry.getValue().size());
			travelDistanceBehaviorItems.put("min", mkStatItem("distance", result.min, printAgent.apply(result.minElement), formatter));
			travelDistanceBehaviorItems.put("max", mkStatItem("distance", result.max, printAgent.apply(result.maxElement), formatter));
			travelDistanceBehaviorItems.put("avg", formatter.format(result.avg));
			travelDistanceBehaviorItems.put("stdDev", formatter.format(result.stddev));
			tdBehaviorArray.add(travelDistanceBehaviorItems);
		}
		travelDistanceBehavior.put("movement_distances_behavior", tdBehaviorArray);
		obj.putAll(travelDistanceBehavior);

		JSONObject travelDistanceProfile = new JSONObject();
		JSONArray tdProfileArray = new JSONArray();
		for (Map.Entry<String, List<OccAgent>> entry : groupsP.entrySet())
		{
			OccStats.QuantityStats<OccAgent> result =
					OccStats.QuantityStats.getStats(entry.getValue(), travelDist);
			JSONObject travelDistanceProfileItems = new JSONObject();
			travelDistanceProfileItems.put("profile", entry.getKey());
			travelDistanceProfileItems.put("count", entry.getValue().size());
			travelDistanceProfileItems.put("min", mkStatItem("distance", result.min, printAgent.apply(result.minElement), formatter));
			travelDistanceProfileItems.put("max", mkStatItem("distance", result.max, printAgent.apply(result.maxElement), formatter));
			travelDistanceProfileItems.put("avg", formatter.format(result.avg));
			travelDistanceProfileItems.put("stdDev", formatter.format(result.stddev));
			tdProfileArray.add(travelDistanceProfileItems);
		}
		travelDistanceProfile.put("movement_distance_profile", tdProfileArray);
		obj.putAll(travelDistanceProfile);

		JSONArray dfrArray = new JSONArray();
		for(ANode n : kb.getDoorNodes()) {
			double tFirst = n.getTimeFirstPersonEntered();
			double tLast = n.getTimeLastPersonExited();
			String nLast = n.getNameLastPersonExited();
			int usage = n.getTotalUsage();
			String flow = "";
			if(1.0 < tLast - tFirst)
				flow = formatter.format( usage/(tLast - tFirst) );
			JSONObject doorFlowRateItems = new JSONObject();
			doorFlowRateItems.put("door", n.name);
			doorFlowRateItems.put("first_in", formatter.format(tFirst));
			doorFlowRateItems.put("last_out", formatter.format(tLast));
			doorFlowRateItems.put("last_out_name", (nLast != null ? nLast : ""));
			doorFlowRateItems.put("total_use", usage);
			doorFlowRateItems.put("flow_avg", flow);
			dfrArray.add(doorFlowRateItems);
		}
		obj.put("door_flow_rates", dfrArray);

		JSONArray ruArray = new JSONArray();
		for(ANode n : kb.getNodes()) {
			if( n.isDoor() )	continue;
			double tFirst = n.getTimeFirstPersonEntered();
			double tLast = n.getTimeLastPersonExited();
			int usage = n.getTotalUsage();
			String nLast = n.getNameLastPersonExited();
			JSONObject roomUsageItems = new JSONObject();
			roomUsageItems.put("room", n.name);
			roomUsageItems.put("first_in", formatter.format(tFirst));
			roomUsageItems.put("last_out", formatter.format(tLast));
			roomUsageItems.put("last_out_name", (nLast != null ? nLast : "     "));
			roomUsageItems.put("total_use", usage);
			ruArray.add(roomUsageItems);
		}
		obj.put("room_usage", ruArray);

		strm.println(obj);
	}

	/**
	 * Writes summary information into {@code strm}. Closing the stream is the responsibility
	 * of the caller.
	 *
	 * @param strm The stream to emit to.
	 */
	private void printSummary(PrintStream strm, KB kb, boolean longform) {

		OccStats stats = kb.getOccStats();
		Function<OccAgent, String> printAgent = a -> (a != null ? "\"" + a.getName() + "\"" : "");

		strm.println();
		strm.println(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***"));
		strm.println();
		strm.printf(Intl.intl("Simulation:         %s%n"), getBaseName());
		strm.printf(Intl.intl("Version:            %s%n"), "2020.4.0902");
		strm.printf(Intl.intl("Mode:               %s%n"), getModeDesc());
		strm.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());

		strm.println();

		Tag rrTag = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED);
		Tag exitedTag = kb.getPredefTag(PredefTag.EXITED);

		List<OccAgent> completedAgents =
			kb.getAllAgentsEver().stream()
			.filter(oa -> Double.isFinite(rrTag.getInfo(oa).tLastTagged)
					   || Double.isFinite(exitedTag.getInfo(oa).tLastTagged))
			.collect(Collectors.toList());

		if(completedAgents.size() < kb.getAllAgentsEver().size()) {
			int completed = completedAgents.size();
			int didNotComplete = kb.getAllAgentsEver().size() - completed;
			strm.printf(Intl.intl("  Completed:          %d%n"), completed);
			strm.printf(Intl.intl("  Did not Complete:   %d (excluded from summary tables)%n"), didNotComplete);

		}

		strm.println();

		OccStats.ValueFunction<OccAgent> compTime = oa -> Double.isFinite(rrTag.getInfo(oa).tLastTagged)
				? rrTag.getInfo(oa).tLastTagged : exitedTag.getInfo(oa).tLastTagged;
		OccStats.QuantityStats<OccAgent> compTimes = OccStats.QuantityStats.getStats(completedAgents, compTime);
		strm.printf(Intl.intl("Completion Times for All Occupants (s):%n"));
		strm.printf(Intl.intl("  Min:              %5.1f\t%s%n"), compTimes.min, printAgent.apply(compTimes.minElement));
		strm.printf(Intl.intl("  Max:              %5.1f\t%s%n"), compTimes.max, printAgent.apply(compTimes.maxElement));
		strm.printf(Intl.intl("  Average:          %5.1f%n"), compTimes.avg);
		strm.printf(Intl.intl("  StdDev:           %5.1f%n"), compTimes.stddev);
		strm.println();

		Function<OccAgent, String> groupByBehavior = oa -> oa.getOcc().behavior.name;
		Function<OccAgent, String> groupByProfile = oa -> oa.getOcc().parentProfile.getName();

		strm.println(Intl.intl("Completion Times by Behavior (s):"));
		printTsvReport(strm, completedAgents, compTime, groupByBehavior, Intl.intl("Behavior"),
				Intl.intl("*all behaviors*"));

		strm.println(Intl.intl("Completion Times by Profile (s):"));
		printTsvReport(strm, completedAgents, compTime, groupByProfile, Intl.intl("Profile"),
				Intl.intl("*all profiles*"));

		OccStats.QuantityStats<OccAgent> travelDistances =
		stats.getTravelDistanceStats(kb);
		strm.printf(Intl.intl("Travel Distances for All Occupants (m):%n"));
		strm.printf(Intl.intl("  Min:              %5.1f\t%s%n"), travelDistances.min,
				printAgent.apply(travelDistances.minElement));
		strm.printf(Intl.intl("  Max:              %5.1f\t%s%n"), travelDistances.max,
				printAgent.apply(travelDistances.maxElement));
		strm.printf(Intl.intl("  Average:          %5.1f%n"), travelDistances.avg);
		strm.printf(Intl.intl("  StdDev:           %5.1f%n"), travelDistances.stddev);
		strm.println();

		OccStats.ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;
		strm.printf(Intl.intl("Movement Distance by Behavior (m):%n"));
		printTsvReport(strm, completedAgents, travelDist, groupByBehavior, Intl.intl("Behavior"),
				Intl.intl("*all behaviors*"));

		strm.printf(Intl.intl("Movement Distance by Profile (m):%n"));
		printTsvReport(strm, completedAgents, travelDist, groupByProfile, Intl.intl("Profile"),
				Intl.intl("*all profiles*"));

		if (!longform) return;

		double startup_time = d_ticks.getTime("STARTUP");
		double cpu_time = d_ticks.getTime("SIMULATION");
		strm.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
		strm.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
		strm.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);
		if((Boolean) SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
			strm.printf(Intl.intl("Startup Time:       %1.1fs%n"), startup_time);
			strm.printf(Intl.intl("CPU Time:           %1.1fs%n"), cpu_time);
		}

		strm.println();

		strm.println(Intl.intl("Door Flow Rates:"));
		TsvOutput doorFlowRates = new TsvOutput();
		doorFlowRates.addRow(Intl.intl("Door"), Intl.intl("First_In"), Intl.intl("Last_Out"),
		                     Intl.intl("Last_Out_Name"), Intl.intl("Total_Use"), Intl.intl("Flow_Avg"));
		doorFlowRates.addRow("", "(s)", "(s)", "", "(pers)", "(pers/s)");

		for(ANode n : kb.getDoorNodes()) {
			double tFirst = n.getTimeFirstPersonEntered();
			double tLast = n.getTimeLastPersonExited();
			String nLast = n.getNameLastPersonExited();
			int usage = n.getTotalUsage();
			String flow = "         ";
			if(1.0 < tLast - tFirst)
				flow = String.format( "%9.2f", usage/(tLast - tFirst) );
			doorFlowRates.addRow(n.name,
			                     String.format("%.1f", tFirst),
			                     String.format("%.1f", tLast),
			                     (nLast != null ? nLast : "     "),
			                     Integer.toString(usage),
			                     flow);
		}

		strm.println(doorFlowRates.toString());

		strm.println(Intl.intl("Room Usage:"));
		TsvOutput roomUsage = new TsvOutput();
		roomUsage.addRow(Intl.intl("Room"), Intl.intl("First_In"), Intl.intl("Last_Out"),
		                 Intl.intl("Last_Out_Name"), Intl.intl("Total_Use"));
		roomUsage.addRow("", "(s)", "(s)", "", "(pers)");

		for(ANode n : kb.getNodes()) {
			if( n.isDoor() )	continue;
			double tFirst = n.getTimeFirstPersonEntered();
			double tLast = n.getTimeLastPersonExited();
			int usage = n.getTotalUsage();
			String nLast = n.getNameLastPersonExited();
			roomUsage.addRow(n.name,
			                 String.format("%.1f", tFirst),
			                 String.format("%.1f", tLast),
			                 (nLast != null ? nLast : "     "),
			                 Integer.toString(usage));
		}

		strm.println(roomUsage.toString());
	}

	private static void printTsvReport(PrintStream strm, List<OccAgent> completedAgents,
			OccStats.ValueFunction<OccAgent> valueFunc, Function<OccAgent, String> groupFunc,
			String typeName, String allName) {
		Function<OccAgent, String> quoteAgent = a -> (a != null ? "\"" + a.getName() + "\"" : "");

		String[] statCols = { typeName,
		                      Intl.intl("Count"),
		                      Intl.intl("Min"),
		                      Intl.intl("Min_Name"),
		                      Intl.intl("Max"),
		                      Intl.intl("Max_Name"),
		                      Intl.intl("Avg"),
		                      Intl.intl("StdDev")
		                    };

		Map<String, List<OccAgent>> groups = getReportingGroups(completedAgents, groupFunc, allName);

		TsvOutput tsv = new TsvOutput();
		tsv.addRow(statCols);

		for (Map.Entry<String, List<OccAgent>> entry : groups.entrySet()) {
			OccStats.QuantityStats<OccAgent> result =
				OccStats.QuantityStats.getStats(entry.getValue(), valueFunc);

			tsv.addRow(entry.getKey(),
			           Integer.toString(entry.getValue().size()),
			           String.format("%.1f", result.min),
			           quoteAgent.apply(result.minElement),
			           String.format("%.1f", result.max),
			           quoteAgent.apply(result.maxElement),
			           String.format("%.1f", result.avg),
			           String.format("%.1f", result.stddev));

			if (result.min == 0) {
				LOGGER.log(Level.INFO, "...");
			}
		}

		strm.println(tsv.toString());
	}

	private static Map<String, List<OccAgent>> getReportingGroups(
			List<OccAgent> completedAgents, Function<OccAgent, String> groupFunc, String allName) {
		Map<String, List<OccAgent>> groups = new HashMap<>();

		for (OccAgent oa : completedAgents) {
			String name = groupFunc.apply(oa);

			// Agents are grouped in encounter order, and then the groups are sorted by name.
			groups.computeIfAbsent(name, key -> new ArrayList<>())
				.add(oa);
		}

		// sort names
		List<String> names = new ArrayList<>(groups.keySet());
		Collections.sort(names);
		Map<String, List<OccAgent>> sortedGroups = new LinkedHashMap<>();
		for (String name : names) {
			sortedGroups.put(name, groups.remove(name));
		}
		assert groups.isEmpty();

		// The all-agents row is added last and could replace a real group of the same name.
		sortedGroups.put(allName, completedAgents);
		return sortedGroups;
	}

	/**
	 * Returns the simulation's base name, the file name part of the snapshot base path.
	 *
	 * @return The base name of this simulation.
	 */
	private String getBaseName() {
		String name = d_param.out_snapshot_base;
		// lastIndexOf returns -1 when there is no separator, so the whole string is then used as
		// the name.
		name = name.substring(name.lastIndexOf(System.getProperty("file.separator")) + 1);
		return name;
	}

	/**
	 * Constructs a human-readable description of the simulations mode of operation.
	 *
	 * @return The mode of operation for this simulation.
	 */
	private String getModeDesc() {
		if(d_param.reactive_steering) {
			// all doors are queuing doors
			if(d_kb.getQueuingDoors().size() == d_kb.getDoorNodes().size()) {
				return Intl.intl("Steering (Flow-limited)");
			} else {
				return Intl.intl("Steering");
			}
		} else {
			return d_param.handle_collisions
					 ? Intl.intl("SFPE (Prevent Collisions)")
					 : Intl.intl("SFPE (Basic)");
		}
	}

	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
	}

	private void updateVis() {
		d_ticks.begin("RENDERER");
		if( d_param.show_vis ) {
			// draw everything
			final List<Object> allRender = new ArrayList<>();

			// build draw list
			allRender.addAll( Arrays.asList( d_kb.getMesh().getVerts() ) );
			allRender.addAll( Arrays.asList( d_kb.getMesh().getEdges() ) );
			allRender.addAll( Arrays.asList( d_kb.getMesh().getTris() ) );
			allRender.addAll( d_kb.getNodes() );
			allRender.addAll( d_kb.getOccSources() );
			allRender.addAll( d_occAgents );

			for( ANode node : d_kb.getNodes() ) {
				IDensityField df = node.getDensityField();
				allRender.add( df );
			}

			// render on the AWT event dispatch thread
			try {
				// hold the engine lock so there is not a race on d_glView
				Consumer<GLWindow> render = (glView) -> {
					// Rendering takes the engine lock and checks d_glView again, because
					// windowClosed clears it under that same lock.
					synchronized (Engine.this) {
						// the window may have been closed in the meantime
						if (d_glView != null) {
							d_glView.render(allRender);
						}
					}
				};

				// invokeAndWait throws an error when called on the dispatch thread, so in that
				// case the render runs directly.
				if(!EventQueue.isDispatchThread()) {
					EventQueue.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							render.accept(d_glView);
						}
					});
				} else {
					render.accept(d_glView);
				}
			} catch(InvocationTargetException e1) {
				LOGGER.log(Level.SEVERE, e1.toString(), e1);
			} catch(InterruptedException e2) {
				LOGGER.log(Level.SEVERE, e2.toString(), e2);
			}
		}
		d_ticks.end("RENDERER");
	}

	/**
	 * Models keeping track of whether the simulation is stuck or not. The check operates on 10 second intervals
	 * and keeps track of whether occupants are making progress.
	 */
	private static class StuckChecker {

		/**
		 * Time between stuck checks.
		 */
		private static final double T_STUCK_CHECK = 10.0;

		/**
		 * Progress notes from the previous check, keyed by identity on agents and sources; null
		 * until the first update captures a baseline.
		 */
		private Map<Object, IProgressNote> d_progress = null;

		/**
		 * Simulation time of the last check.
		 */
		private double d_lastCheckTime = Double.NaN;

		/**
		 * Whether simulation is stuck or not.
		 */
		private boolean d_stuck = false;

		private void update(Engine engine) {
			if(d_progress == null) {
				// just initialized, get the current occupants status
				d_progress = getCurrentProgress(engine.getKB());
			}

			double simTime = engine.t();
			if(Double.isNaN(d_lastCheckTime)) { d_lastCheckTime = simTime; }


			// determine if it's time again to check
			if(simTime - d_lastCheckTime > T_STUCK_CHECK) {
				// time to check
				Map<Object, IProgressNote> currProgress = getCurrentProgress(engine.getKB());

				d_stuck = checkStuck(engine, simTime, currProgress);

				d_lastCheckTime = simTime;
				d_progress = currProgress;
			}
		}

		private Map<Object, IProgressNote> getCurrentProgress(KB kb) {
			Map<Object, IProgressNote> currProgress = new IdentityHashMap<>();
			for(OccAgent occ : kb.getActiveAgents()) {
				currProgress.put(occ, occ.getProgress(kb));
			}

			for(OccSource source : kb.getActiveOccSources()) {
				currProgress.put(source, source.getProgress(kb));
			}
			return currProgress;
		}

		private boolean checkStuck(Engine engine, double simTime, Map<Object, IProgressNote> currProgress) {
			// Any change in the number of active agents or sources counts as progress.
			if(currProgress.size() == 0
			   || d_progress.size() != currProgress.size()
					) {
				// not stuck
				// there are no active occupants
				// OR the number of active occupants has changed
				return false;
			}

			boolean makingProgress = true; // assume progress goes on
			// iterate over all progress states
			Set<Object> allSources = new HashSet<>(currProgress.keySet());
			allSources.addAll(d_progress.keySet());
			for(Object src : allSources) {
				IProgressNote oldProgress = d_progress.get(src);
				IProgressNote newProgress = currProgress.get(src);

				// Since the sizes are equal, a key missing from the old map means the set of
				// members changed, so the result is not stuck.
				if(oldProgress == null) {
					// the source has not been tracked long enough yet
					return false;
				} else if(newProgress == null) {
					// the source went inactive
					continue;
				}else if(newProgress.isMakingProgress(engine.getKB(), src, oldProgress)) {
					// progress being made
					return false;
				}
				makingProgress = false;
			}

			// The result is stuck only when every tracked member was looked at and none made
			// progress.
			return !makingProgress;
		}

		public boolean isStuck(Engine engine) {
			update(engine);
			return d_stuck;
		}
	}

	private static class MetaUpdator {
		private final double[] totTime = {0};
		private final StuckChecker stuckChecker = new StuckChecker();

		public void post(Engine engine) {
			// Post with no partial wall time
			post(engine, 0.0);
		}

		public void post(Engine engine, double partialWallTime) {
			engine.postMessage(mkMetaMap(engine, partialWallTime));
		}

		public IPropertySet mkMetaMap(Engine engine, double partialWallTime) {
			IPropertySet meta = new PropertySet();
			safeSet(meta, META_STATE, () -> {
				if (engine.isFinished()) {
					return State.FINISHED;
				}
				if (engine.isPaused()) {
					return State.PAUSED;
				}
				return State.RUNNING;
			});
			meta.set(META_TIME_TS, engine.d_ts);
			safeSet(meta, META_TIME_SIM, () -> engine.t());
			meta.set(META_TIME_WALL, totTime[0] + partialWallTime);
			safeSet(meta, META_TIME_DT, () -> engine.d_dt.doubleValue());
			safeSet(meta, META_OCCS_REM, () -> engine.d_kb.getActiveAgents().size());
			safeSet(meta, META_OCCS_TOTAL, () -> engine.d_kb.getAllAgentsEver().size());
			try {
				double[] DTGs = getAllDTGs(engine.d_occAgents);
				meta.set(META_DTG_MIN, DTGs[0]);
				meta.set(META_DTG_MAX, DTGs[1]);
				meta.set(META_DTG_AVG, DTGs[2]);
			} catch(Throwable t) {
				LOGGER.log(Level.SEVERE, t.toString(), t);
			}
			safeSet(meta, META_STUCK_STATUS, () -> stuckChecker.isStuck(engine));
			return meta;
		}

		private static <T> void safeSet(IPropertySet meta, Prop<T> prop, Supplier<T> getter) {
			try {
				meta.set(prop, getter.get());
			} catch(Throwable t) {
				LOGGER.log(Level.SEVERE, t.toString(), t);
			}
		}

		public void addWallTime(double time) {
			totTime[0] += time;
		}

		/**
		 * Returns min, max, and average distances to goal (DTGs) for the given agents.
		 * @param oas
		 * @return double[3] {min, max, average}
		 */
		private static double[] getAllDTGs(List<OccAgent> oas) {
			if(oas.isEmpty())
				// no agents!
				return new double[] { 0.0, 0.0, 0.0 };

			// Agents with no path follow are left out; agents with an infinite distance still add
			// to count but not to the sum, which lowers the average.
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			double avg = 0.0;
			int count = 0;
			for(OccAgent oa : oas) {
				if (oa.getPathFollow() == null) {
					continue;
				}
				count += 1;
				double d = oa.getRemainingDistance();
				if (Double.isFinite(d)) {
					min = Math.min(d, min);
					max = Math.max(d, max);
					avg += d;
				}
			}

			// When every agent lacks a path follow, zeros are returned and not the sentinels.
			if (count == 0) {
				return new double[] { 0.0, 0.0, 0.0 };
			}

			avg /= count;
			return new double[] { min, max, avg };
		}
	}

	/**
	 * Exception used to break up execution when {@link #run()} is canceled.
	 */
	private class CanceledException extends Exception {
		private static final long serialVersionUID = -7950819412021714212L;
	}

	/**
	 * States the simulator can be in.
	 */
	public static enum State {
		RUNNING,
		PAUSED,
		FINISHED
	}

	/**
	 * Abstract agent process class that wraps a specific engine's actions on agents allowing invocation via
	 * the {@link IProc} interface.
	 * @param <T>
	 */
	private static abstract class AAgentProc<T extends IAgent> implements IProc<T> {
		private final Engine d_engine;

		public AAgentProc(Engine engine) {
			d_engine = engine;
		}

		@Override
		public void process(T val, int threadNum, int ix) {
			// Done agents are skipped in every phase, so a proc never sees an agent that has
			// finished.
			if(!val.isDone())
				process(d_engine, val, threadNum, ix);
		}

		protected abstract void process(Engine engine, T agent, int threadNum, int ix);
	}


	/**
	 * Pre-move agents
	 */
	private static class PreMoveProc<T extends IAgent> extends AAgentProc<T> {
		public PreMoveProc(Engine engine) { super(engine); }

		@Override
		protected void process(Engine engine, T agent, int threadNum, int ix) {
			agent.preMove(engine.d_kb, engine.d_kb.getParams(), engine.d_kb.getDt());
		}
	}

	/**
	 * Update agents
	 */
	private static class UpdateProc<T extends IAgent> extends AAgentProc<T> {
		public UpdateProc(Engine engine) { super(engine); }
		public void prepare(Engine e) { }
		@Override
		protected void process(Engine engine, T agent, int threadNum, int ix) {
			agent.update(engine.d_kb, engine.d_kb.getParams(), engine.d_kb.getDt());
		}
	}

	/**
	 * Pre-move the assisted evac clients of agents
	 */
	private static class PreMoveAssistedEvacClientsProc<T extends IAgent> extends AAgentProc<T> {
		public PreMoveAssistedEvacClientsProc(Engine engine) { super(engine); }

		@Override
		protected void process(Engine engine, T agent, int threadNum, int ix) {
			if(agent instanceof OccAgent)
				((OccAgent)agent)
					.getAssistedEvacClientModule()
					.ifPresent(m -> m.preMoveAssistedEvacClients(engine.d_kb));
		}
	}


	/**
	 * Update occ ai
	 *
	 */
	private static class AiUpdateProc extends AAgentProc<OccAgent> {
		public AiUpdateProc(Engine e) { super(e); }

		@Override
		protected void process(Engine engine, OccAgent agent, int threadNum, int ix) {
			agent.getAiCore().update(engine, engine.d_kb, agent);
		}
	}

	/**
	 * Initialize agents
	 */
	private static class InitProc<T extends IAgent> extends AAgentProc<T> {
		/**
		 * The set is synchronized because init runs on several threads at once.
		 */
		public final Set<T> failed = Collections.synchronizedSet(new LinkedHashSet<T>());
		public InitProc(Engine engine) { super(engine); }

		@Override
		protected void process(Engine engine, T agent, int threadNum, int ix) {
			if(!agent.init(engine.d_kb, engine.d_kb.getParams())) {
				failed.add(agent);
			}
		}
	}
}
