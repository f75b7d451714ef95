/*
 * Runs an evacuation simulation from the editor and shows its progress in a dialog. The action
 * method calls prepareEngine, which works in this order: a quick error check, saving an unsaved
 * model, an overwrite prompt, a thorough validation (exits, social distancing, and destination
 * reachability tested on a thread pool), building the knowledge base, writing the input file and
 * constructing the Engine under a model read lock. A background thread then runs the static run
 * method, which passes engine progress to the dialog through RunSimDlgUpdater and passes dialog
 * buttons back to the engine through Responder. A declined prompt or a critical error stops the
 * pipeline with CancelledException. COUNT and d_closeOnFinish are static state shared by every
 * run.
 */
package merlin.actions;

import melvotra.util.CancelledException;
import inferno.sim.Engine;
import inferno.sim.Param;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.data.stat.DisabledCurve;
import merlin.gui.RunSimDlg;
import merlin.mv.ModelView;
import merlin.util.Dependencies;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.gui.Application;
import melvotra.gui.CrashCatcher;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiUtil;
import melvotra.io.ExampleFileFilter;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TriConsumer;
import melvotra.util.WarningReport;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/**
 *  Uruchamia symulację
 */
public class RunInferno extends AMerlinOp
{
	public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");
	
	/**
	 * The normal menu hook uses debug false and carries the run icon; the debug hook below passes
	 * true and has no icon.
	 */
	public static final UIHook UI_HOOK_RUN = new UIHook(
		new RunInferno(false),
		Intl.intl("&Run Simulation...,-,Run Simulation"),
		ICON);
	public static final UIHook UI_HOOK_DEBUG = new UIHook(
		new RunInferno(true),
		Intl.intl("&Debug Simulation...,-,Debug Simulation"),
		null);
	
	private static final Logger LOGGER = Logger.getLogger(RunInferno.class.getName());
	
	/**
	 * Incremented at the start of the static run method and decremented in its finally block, so
	 * it counts engines inside that method on any thread, whoever started them.
	 */
	public static AtomicInteger COUNT = new AtomicInteger(0);	// number of simulations currently running
	
	/**
	 * Static, so it applies to every run; the dialog is hidden only when waitUntilFinished returns
	 * without throwing.
	 */
	public static boolean d_closeOnFinish = false;	// closes dialog box when finished
	/**
	 * Passed through prepareEngine to InfernoUtil.mkInfernoParam.
	 */
	private final boolean d_debug;
	
	public RunInferno(boolean debug)
	{
		d_debug = debug;
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		final JFrame parentFrame = app.getActiveFrame();
		
		// The dialog is created before the checks so that its log handler can capture the
		// profiling messages that prepareEngine logs.
		final RunSimDlg dlg = new RunSimDlg(parentFrame);
		dlg.beginWaitCursor();
		
		// Not run here: prepareEngine calls it only after the quick check, saving and the
		// overwrite prompt have passed, so cancelling at those steps never shows the dialog.
		final Runnable showDlg = new Runnable()
		{
			public void run()
			{
				dlg.doModeless();
			}
		};
		
		// Attached to the root logger, so INFO and higher records from every logger appear in the
		// dialog's log.
		Handler dlgHandler = dlg.createLogHandler();
		dlgHandler.setLevel(Level.INFO);
		Logger.getLogger("").addHandler(dlgHandler);
		
		final InfernoData inferno;
		try {
			// A null engine ends the action without starting a thread. Once the thread starts,
			// the log handler added above is removed by the simulation thread.
			inferno = prepareEngine(app, md, showDlg, d_debug);
			// A null result means a file error has already been reported to the user, so only the
			// handler has to be removed.
			if (inferno == null) {
				Logger.getLogger("").removeHandler(dlgHandler);
				return;
			}
			
			dlg.setTitleFromPath(inferno.filename);
		} catch (CancelledException e) {
			// Hiding matters when the cancel comes from the thorough check, because showDlg has
			// already made the dialog visible by then.
			Logger.getLogger("").removeHandler(dlgHandler);
			dlg.setVisible(false);
			return;
		} finally {
			dlg.endWaitCursor();
		}
		
		// The simulation runs off the calling thread; the handler is removed in finally so the
		// root logger does not keep the dialog's handler after the run ends or fails.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					RunInferno.run(dlg, inferno.filename, inferno.dir, inferno.engine);
				} finally {
					Logger.getLogger("").removeHandler(dlgHandler);
				}
			}
		}).start();
	}
	
	/**
	 * Passes to the result each {@link Face} of the given room that
	 * lies within the given {@link AABox}.
	 * Faces belonging only to the box are ignored.
	 */
	private static void getRoomFaces(final AABox bounds, final IEgressOccupiable room, Consumer<Face> result)
	{
		// A one-element array holding a group id that tags the faces and edges added for the box;
		// the value is used only to tell those elements apart from the room's own.
		final int[] boxid = new int[] { 10463731 };
		// Passed to NmtUtil.testGroups to pick out elements whose groups are not just the box id.
		final IntPredicate gtest = (g -> g != boxid[0]);	// faces not belonging to the box
		
		// Cut a copy of the room model by the faces of the bounds,
		// then keep the room faces lying inside the bounds
		
		try {
			// The cut is made on a clone so the room's own model is left untouched.
			Model model = (Model)room.getModel().clone();
			
			// Any box face that yields no plane, or that cannot be inserted, ends the search with
			// no results; the callers then read this as no overlap.
			boolean allAdded = true;
			for (Point3d[] face : bounds.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				if (plane == null || !model.addPolygonFace(plane, new Point3d[][] { face },
					boxid,
					Collections.nCopies(4, boxid)))
				{
					allAdded = false;
					break;
				}
			}
			if (!allAdded)
				return;
			
			// A face is shared by several box edges; the identity set makes each face get tested
			// and reported once.
			Set<Face> closedFaces = new IdentityHashSet<>();
			// The walk starts from the edges tagged with the box id, so only faces adjacent to
			// those edges are examined.
			for (Edge edge : model.getEdges(boxid[0])) {
				for (Face eface : edge.faces) {
					if (!closedFaces.add(eface))
						continue;
					if (!NmtUtil.testGroups(eface.groups, gtest))
						continue;
					
					Point3d tp = model.findPointInFace(eface);
					// A room face counts only if a point found inside it lies within the bounds
					// (tolerance 1e-6), which drops the pieces of the room left outside the cut.
					if (tp != null && bounds.contains(tp, 1e-06)) {
						result.accept(eface);
					}
				}
			}
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Cuts a copy of the room model with the faces of the bounds and passes on each box-tagged
	 * edge that also carries another group, meaning an edge where the box meets the room.
	 */
	private static void getRoomLineSegs(final AABox bounds, final IEgressOccupiable room, Consumer<Edge> result)
	{
		final int[] boxid = new int[] { 10463731 };
		
		// Cut a copy of the room model by the faces of the bounds,
		// then keep the edges that also belong to the room
		
		try {
			Model model = (Model)room.getModel().clone();
			
			// Unlike getRoomFaces, the search goes on if at least one box face was inserted, so
			// boxes with some faces that cannot become planes are still searched.
			boolean anyAdded = false;
			for (Point3d[] face : bounds.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				anyAdded |= plane != null && model.addPolygonFace(plane, new Point3d[][] { face },
					boxid, Collections.nCopies(4, boxid));
			}
			if (!anyAdded)
				return;
			
			IntPredicate gtest = (g -> g != boxid[0]);	// edges not belonging to the box
			for (Edge edge : model.getEdges(boxid[0])) {
				if (!NmtUtil.testGroups(edge.groups, gtest))
					continue;
				
				result.accept(edge);
			}
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * True when both width and depth are nonzero within 1e-6; height is not checked. Example: a
	 * box 4 wide and 0 deep is not an area, so it is tested by edges instead of faces.
	 */
	private static boolean isArea(AABox box) {
		return !theUtil.eq0(box.getWidth(), 1e-06) &&
			!theUtil.eq0(box.getDepth(), 1e-06);
	}
	
	/**
	 * The callback records a hit and throws CancellationException to stop at the first face;
	 * getRoomFaces rethrows it and it is swallowed here.
	 */
	private static boolean testAABoxPartiallyContainsRoom(final AABox bounds, final IEgressOccupiable room) {
		boolean[] result = new boolean[] { false };
		
		try {
			getRoomFaces(bounds, room, (Face f) -> {
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) { }
		return result[0];
	}
	
	/**
	 * Same early-stop pattern as the face test, using edges from getRoomLineSegs.
	 */
	private static boolean testAABoxIntersectsRoom(final AABox bounds, final IEgressOccupiable room) {
		boolean[] result = new boolean[] { false };
		
		try {
			getRoomLineSegs(bounds, room, (Edge e) -> {
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) { }
		return result[0];
	}
	
	/**
	 * Acts only when no enabled exit exists; connectors that are not AEgressComp always count as
	 * enabled. In that case each behavior used by an agent or by an occupant source gets one
	 * critical error if it contains a GotoExits set to any exit.
	 */
	private static void validateExits(MerlinData md, Consumer<SimError> addError)
	{
		Collection<IEgressConnector> exits = theUtil.filter(md.getAllExits(),
			d -> !(d instanceof AEgressComp) || ((AEgressComp)d).isEnabled());
		
		if (exits.isEmpty()) {
			final Set<Behavior> closedBehaviors = new IdentityHashSet<>();
			Function<Behavior, SimError> getBehaviorError = (behavior -> {
				// closedBehaviors makes a behavior shared by many agents report once; later calls
				// return null, which addError drops.
				if (closedBehaviors.add(behavior)) {
				Optional<GotoExits> badExit = behavior.deepFlatten(GotoExits.class).stream()
						.filter(GotoExits::isGotoAny)
						.findFirst();
					if (badExit.isPresent()) {
						return new SimError(
							SimError.Level.CRITICAL,
							Intl.intl("Simulation requires at least one exit door."),
							Intl.intl("Create at least one exit door."),
							badExit.get());
					}
				}
				return null;
			});
			
			for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {	// agenci
				Behavior behavior = agent.getBehavior();
				SimError error = getBehaviorError.apply(behavior);
				addError.accept(error);
			}
			
			for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
				@SuppressWarnings("unchecked")
				List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).
					getUnique(ArrayList.class);
				for (Behavior behavior : behaviors) {
					SimError error = getBehaviorError.apply(behavior);
					addError.accept(error);
				}
			}
		}
	}
	
	/**
	 * Acts only when forced separation is on. The set collects each agent whose social-distance
	 * curve is not a DisabledCurve, or that agent's parent profile when the curve is inherited, so
	 * one error lists each culprit once and in order.
	 */
	private static void validateSocialDistance(MerlinData md, Consumer<SimError> addError, Param p)
	{
		if (p.force_separation) {
			Set<IMerlinObj> badObjs = new LinkedIdentityHashSet<>();
			
			for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
				OccProfile occProfile = agent.getProfile();
				if (occProfile.getProperty(OccProfile.PROP_SOCIAL_DIST) instanceof DisabledCurve)
					continue;
				
				if (occProfile.isDefinedLocally(OccProfile.PROP_SOCIAL_DIST)) {
					badObjs.add(agent);
				} else {
					badObjs.add(occProfile.getProfParent());
				}
			}
			
			if (!badObjs.isEmpty()) {
				addError.accept(new SimError(SimError.Level.MODERATE,
					Intl.intl("Both Forced Separation and Social Distancing are enabled."),
					Intl.intl("Disable Forced Separation in the Simulation Parameters, "
						+ "or disable Social Distancing on affected Occupants."),
					badObjs));
			}
		}
	}
	
	/**
	 * Queues reachability tests of three kinds: between consecutive destinations of each used
	 * behavior, from each enabled agent's room to its behavior's first destination, and from each
	 * enabled occupant source's component or overlapping rooms to the first destination of each of
	 * its behaviors. The tests run concurrently and are then collected in submission order; each
	 * unreachable result becomes an error blamed on the object that caused the test.
	 */
	private static void validateDestinations(
		MerlinData md,
		Consumer<SimError> addError) throws CancelledException
	{
		Collection<EgressAgent> agents = md.agents.getDeepMembers(EgressAgent.class);
		
		// The pool size comes from the engine's thread count; shutdownNow in finally abandons
		// pending tests if anything escapes.
		ExecutorService runner = Executors.newFixedThreadPool(Engine.getNumProcThreads());
		try {
			// each unique (component, destination) pair is tested only once
			Map<Pair<IEgressComp, IDestination>, Future<IUnreachable>> uniqueFutures = new HashMap<>();
			List<Pair<IMerlinObj, Future<IUnreachable>>> futures = new ArrayList<>();
			
			Function<Pair<IEgressComp, IDestination>, Future<IUnreachable>> newFuture =
			key -> {
				return runner.submit(() -> key.v2.getUnreachable(key.v1));
			};
			Consumer<Tuple3<IMerlinObj, IEgressComp, IDestination>> submitTest =
			t -> {
				Pair<IEgressComp, IDestination> key = new Pair<>(t.v2, t.v3);
				// Example: 500 agents with the same room and the same first destination submit one
				// task but add 500 entries, so each agent still gets its own error.
				Future<IUnreachable> future = uniqueFutures.computeIfAbsent(key, newFuture);
				futures.add(new Pair<>(t.v1, future));
			};
			
			{
				// the ordered destinations of each used behavior
				Map<Behavior, List<Pair<IDestinationAction, IDestination>>> behaviorDestMap =
					new LinkedIdentityHashMap<>();
				
				// Only behaviors referenced somewhere in the model are checked.
				Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, Behavior.class,
					Predicates.alwaysTrue());
				for (Behavior behavior : usedBehaviors) {
					List<Pair<IDestinationAction, IDestination>> dests = new ArrayList<>();
					for (IDestinationAction destAction : behavior.getMembers(IDestinationAction.class)) {
						dests.add(new Pair<>(destAction, destAction.getDestination()));
					}
					// check that the next destination is reachable from each exit of the previous one
					
					for (int m = 0; m < dests.size()-1; ++m) {
						Pair<IDestinationAction, IDestination> dest1 = dests.get(m);
						Collection<? extends IEgressComp> exitComps;
						try {
							exitComps = dest1.v2.getExitComponents();
						} catch (Exception e) {
							// If a destination cannot list its exit components, the rest of this
							// behavior's chain is skipped without an error.
							break;
						}
						if (exitComps.isEmpty()) {
							// An empty exit set gives a critical error on the behavior, and that
							// transition is not tested.
							addError.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Invalid destination."), "", behavior));
						} else {
							Pair<IDestinationAction, IDestination> dest2 = dests.get(m+1);
							for (IEgressComp exitComp : exitComps) {
								// Errors are blamed on the destination action when it is a model
								// object, otherwise on the behavior.
								IMerlinObj source = (dest1.v1 instanceof IMerlinObj ? (IMerlinObj)dest1.v1 : behavior);
								submitTest.accept(new Tuple3<>(source, exitComp, dest2.v2));
							}
						}
					}
					// Stored even when the list is empty, so the agent and source loops can skip
					// behaviors with no destinations.
					behaviorDestMap.put(behavior, dests);
				}
				
				for (EgressAgent occ : agents) {
					if (!occ.isEnabled())
						continue;
					
					IEgressOccupiable room = occ.getRoom();
					List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(occ.getBehavior());
					if (dests.isEmpty())
						continue;	// no destinations
					
					IDestination firstDest = dests.get(0).v2;	// first destination of this agent
					submitTest.accept(new Tuple3<>(occ, room, firstDest));	// test that the first destination is reachable from the agent's room
				}
				
				TriConsumer<IMerlinObj, IEgressComp, Collection<Behavior>> addTests =
				(IMerlinObj obj, IEgressComp comp, Collection<Behavior> behaviors) -> {
					for (Behavior behavior : behaviors) {
						List<Pair<IDestinationAction, IDestination>> dests = behaviorDestMap.get(behavior);
						if (dests.isEmpty())
							continue;	// no destinations in this behavior
						
						IDestination firstDest = dests.get(0).v2;	// first destination in this behavior
						submitTest.accept(new Tuple3<>(obj, comp, firstDest));
					}
				};
				
				for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
					if (!os.isEnabled())
						continue;
					
					IEgressComp comp = os.getComponent();
					@SuppressWarnings("unchecked")
					List<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).
						getUnique(ArrayList.class);
					
					// A source bound to a component is tested from that component only; otherwise
					// the rooms overlapping its bounding box are found below.
					if (comp != null) {
						addTests.accept(os, comp, behaviors);
						continue;
					}
					
					AABox bounds = os.getGeom().getBoundingBox(new AABox());
					IResult<? super IDisplayableGeomSrc> searchResult =
					(IDisplayableGeomSrc geom, Containment containment) -> {
						if (!(geom instanceof IEgressOccupiable) || !((IEgressOccupiable)geom).getOccupantsAllowed())
							return;
						
						IEgressOccupiable room = (IEgressOccupiable)geom;
						
						// source occ volume INTERSECTS with the room's model
						// (considered either as FACE or as LINE)
						
						boolean isArea = isArea(bounds);
						if ((isArea && testAABoxPartiallyContainsRoom(bounds, room)) ||
							(!isArea && testAABoxIntersectsRoom(bounds, room)))
						{
							addTests.accept(os, room, behaviors);
						}
					};
					// Candidates whose geometry passes the box test with tolerance 1e-6 are handed
					// to searchResult.
					md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-06), searchResult, 1);
				}	// occ sources
			}
			
			// Each future is awaited in turn; a failure inside a test is rethrown unchecked and
			// aborts validation.
			for (Pair<IMerlinObj, Future<IUnreachable>> entry : futures) {
				try {
					IUnreachable result = entry.v2.get();
					if (result != null)
						addError.accept(result.getError(entry.v1));
				} catch (ExecutionException e) {
					throw new RuntimeException(e.getCause());
				} catch (InterruptedException e) { }
			}
		} finally {
			try {
				runner.shutdownNow();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the three checks in order into one list; addError drops nulls, which the checks pass
	 * when there is nothing to report.
	 */
	private static List<SimError> validate(MerlinData md, Param p) throws CancelledException
	{
		List<SimError> errors = new ArrayList<>();
		Consumer<SimError> addError = (e -> { if (e != null) errors.add(e); });
		
		validateExits(md, addError);
		validateSocialDistance(md, addError, p);
		validateDestinations(md, addError);
		
		return errors;
	}
	
	/**
	 * Simply performs the same error checks as the validation tree.  Critical
	 * errors will throw a {@link CancelledException} after showing a message.
	 */
	public static void quickCheckForErrors(MerlinApp app, MerlinData md) throws CancelledException
	{
		// Uses the same errors the validation tree shows, taken from the model's entry point.
		Collection<? extends SimError> errors = EntryPointFactory.get(md).tvEntryPoint.getErrors(md, md);
		
		if (!errors.isEmpty()) {
			// The level starts at MODERATE, so only a CRITICAL error blocks; anything else leads
			// to the continue-or-cancel prompt.
			SimError.Level maxLevel = SimError.Level.MODERATE;
			for (SimError error : errors) {
				if (error.level.severity > maxLevel.severity)
					maxLevel = error.level;
			}
			
			if (maxLevel == SimError.Level.CRITICAL) {
				String msg = Intl.intl(
					"The model contains errors.  Expand the tree on the left to identify the errors.");
				
				JOptionPane.showMessageDialog(app.getActiveFrame(),
					msg,
					Intl.intl("Model Errors"),
					JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
			} else {
				String msg = Intl.intl(
					"The model contains warnings.  Expand the tree on the left to identify the warnings.\n" +
					"Would you like to ignore the warnings and continue?");
				
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
					msg,
					Intl.intl("Model Problems"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
				
				if (option != JOptionPane.YES_OPTION)
					throw CancelledException.INSTANCE;
			}
		}
		
		// The FDS data file is checked even when the tree reports no errors.
		if (md.simParams.smvDataEnable) {
			File f = new File(md.simParams.smvDataFileName);
			if (!f.exists() || !f.canRead()) {
				String msg = Intl.intl(
					"FDS integration is enabled, but FDS output data not found:\n" +
					md.simParams.smvDataFileName + "\n\n" + 
					"Disable FDS integration to continue.");
				
				JOptionPane.showMessageDialog(app.getActiveFrame(),
					msg,
					Intl.intl("Model Error"),
					JOptionPane.ERROR_MESSAGE);
				throw CancelledException.INSTANCE;
			}
		}
	}
	
	/**
	 * Jeśli są błędy nie krytyczne, to pyta czy kontynuować, ale jeśli
	 * błędy krytyczne są, po prostu informuje i przerywa operację.
	 */
	public static void thoroughCheckForErrors(MerlinApp app, MerlinData md, Param p)
		throws CancelledException
	{
		// An empty list returns at once without showing the dialog.
		List<SimError> errors = validate(md, p);
		if (errors.isEmpty())
			return;
		
		validateErrors(app, md, errors);
	}
	
	/**
	 * Shows the critical errors if there are any, otherwise the moderate ones, in a modeless
	 * dialog, and blocks until it closes or Investigate is pressed. It returns normally only when
	 * there are no critical errors, the user picked Ignore (status 1) and did not investigate;
	 * every other outcome throws CancelledException.
	 */
	private static void validateErrors(MerlinApp app, final MerlinData md, Collection<? extends SimError> errors)
		throws CancelledException
	{
		if (errors.isEmpty())
			return;
		
		Collection<? extends SimError> criticalErrors = theUtil.filter(errors,
			e -> e.level == SimError.Level.CRITICAL);
		Collection<? extends SimError> moderateErrors = theUtil.filter(errors,
			e -> e.level == SimError.Level.MODERATE);
		Collection<? extends SimError> showErrors = (!criticalErrors.isEmpty() ? criticalErrors : moderateErrors);
		
		// Three columns: message, how to fix and the cause components.
		WarningReport<SimError> report = new WarningReport<>(SimError.class,
			new int[] { 0, 1, 2 },
			new String[] {
				Intl.intl("Message"),
				Intl.intl("How to Fix"),
				Intl.intl("Components")
			}, 0);
		for (SimError error : showErrors)
			report.addWarning(error);
		{
			// Buttons are bit flags: 2 is renamed Investigate, 1 becomes Ignore, 8 is described as
			// cancelling, and 16 is hidden until investigation starts.
			final int investigateBtn = 2;
			final WarningDlg<SimError> dlg = new WarningDlg<>(
				app.getActiveFrame(),
				(!criticalErrors.isEmpty() ? Intl.intl("Model Errors") : Intl.intl("Model Warnings")),
				(!criticalErrors.isEmpty() ?
					Intl.intl("The following errors must be fixed before continuing.") :
					Intl.intl("The following issues might cause problems with the simulation. What would you like to do?")) ,
				report,
				(!criticalErrors.isEmpty()
				 ? (investigateBtn | 0x10)
				 : (investigateBtn | 1 | 8 | 0x10)),
				(!criticalErrors.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING)
				);
			
			final JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
				resetToSelectedBtn.setToolTipText(
					Intl.intl("Reset the view to the objects that may have caused the problems."));
			// Sets the model selection under a write lock, run through UIHook so it goes through
			// the normal operation path.
			final Consumer<List<IMerlinObj>> selectObjs =
			objs -> {
				MerlinOp selOp = new AMerlinOp()
				{
					@Override
					public void run(MerlinApp app, MerlinData md)
					{
						md.beginWrite();
						try {
							md.selection.set(objs);
						} finally {
							md.endWrite();
						}
					}
				};
				UIHook.run(resetToSelectedBtn, "Select Warning Objects", selOp, 0);
			};
			// Selects the cause objects of the chosen rows and resets the view to them; it warns
			// when no row is selected or the rows have no objects.
			resetToSelectedBtn.addActionListener((ActionEvent e) -> {
				List<SimError> warnings = dlg.getSelectedWarnings();
				if (warnings.isEmpty()) {
					JOptionPane.showMessageDialog(dlg,
						Intl.intl("Select at least one row first."),
						Intl.intl("Select a Row"),
						JOptionPane.WARNING_MESSAGE);
				} else {
					List<IMerlinObj> objs = warnings.stream().
						flatMap(se -> se.causeObjs.stream()).
						collect(Collectors.toList());
					if (objs.isEmpty()) {
						JOptionPane.showMessageDialog(dlg,
							Intl.intl("There are no objects associated with the selected rows."),
							Intl.intl("No Objects"),
							JOptionPane.WARNING_MESSAGE);
					} else {
						selectObjs.accept(objs);
						
						ModelView mv = app.getModelView();
						mv.getResetViewToSelOp().run(UIHook.getComponent(e));
					}
				}
			});
			dlg.getActionPanel().add(resetToSelectedBtn, 0);
			// Shown only after Investigate is pressed.
			resetToSelectedBtn.setVisible(false);
			
			BiConsumer<Integer, String> changeBtnText =
			(Integer i, String text) -> {
				JButton btn = dlg.getButton(i);
				if (btn == null)
					return;
				
				btn.setPreferredSize(null);
				btn.setText(text);
			};
			BiConsumer<Integer, Boolean> setBtnVisible =
			(Integer i, Boolean vis) -> {
				JButton btn = dlg.getButton(i);
				if (btn != null)
					btn.setVisible(vis);
			};
			setBtnVisible.accept(16, false);
			if (criticalErrors.isEmpty()) {
				dlg.getButton(1).setText(Intl.intl("Ignore"));
				dlg.getButton(1).setToolTipText(
					Intl.intl("Ignore the errors and continue with the simulation."));
				dlg.getButton(8).setToolTipText(Intl.intl("Cancel the simulation."));
			}
			changeBtnText.accept(investigateBtn, Intl.intl("Investigate"));
			dlg.getButton(investigateBtn).setToolTipText(
				Intl.intl("Cancel the simulation and investigate errors."));
			
			// While the dialog is open, rows whose cause objects are removed from the model are
			// dropped; the observer is detached when the window closes.
			final IEventObserver cancelObserver =
			(Events events) -> {
				@SuppressWarnings("unchecked")
				IEventRecord<IMerlinObj> oevts = events.getEvents(IMerlinObj.class);
				if (oevts.hasRemovedObjs()) {	// usuń błędy dotyczące usuniętych obiektów
					Set<IMerlinObj> removed = oevts.getRemovedObjs();
					dlg.removeIf(err -> err.causeObjs.stream().anyMatch(removed::contains));
				}
			};
			md.getEvents().addObserver(cancelObserver);

			final EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
			// A secondary loop lets this method wait while events keep being dispatched, so the
			// modeless dialog stays responsive even when called on the event thread.
			final SecondaryLoop waitLoop = eq.createSecondaryLoop();
			
			final boolean[] investigating = new boolean[] { false };
			
			
			// With only warnings the user must confirm first. Investigating exits the wait loop,
			// so this method throws CancelledException while the dialog stays open, with its row
			// selection driving the model selection.
			dlg.getButton(investigateBtn).addActionListener((ActionEvent e) -> {
				if (criticalErrors.isEmpty()) {
					int opt = JOptionPane.showConfirmDialog(dlg,
						Intl.intl("Are you sure you want to cancel the simulation and investigate errors?"),
						Intl.intl("Cancel Simulation?"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
					
					if (opt != JOptionPane.YES_OPTION)
						return;
				}
				
				resetToSelectedBtn.setVisible(true);
				setBtnVisible.accept(16, true);
				setBtnVisible.accept(investigateBtn, false);
				setBtnVisible.accept(8, false);
				setBtnVisible.accept(1, false);
				dlg.setMessage(Intl.intl("Investigate the following errors:"));
				
				dlg.getTable().getSelectionModel().addListSelectionListener(
				(ListSelectionEvent le) -> {
					if (le.getValueIsAdjusting())
						return;
					
					List<IMerlinObj> objs = dlg.getSelectedWarnings().stream().
						flatMap(se -> se.causeObjs.stream()).
						collect(Collectors.toList());
					if (objs.isEmpty())
						return;
					
					selectObjs.accept(objs);
				});
				
				investigating[0] = true;
				waitLoop.exit();
			});
			dlg.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					md.getEvents().removeObserver(cancelObserver);
					waitLoop.exit();
				}
			});
			
			dlg.doModeless();
			waitLoop.enter();

			// Analiza wyników:
			int status = dlg.getStatus();
			
			// Continue only on Ignore with no critical errors; Investigate, Cancel or closing the
			// window all abort.
			if (!investigating[0] &&
				status == 1 &&
				criticalErrors.isEmpty())
			{
				return;
			}
			throw new CancelledException();
		}
	}
	
	/**
	 * Simulation engine and data.
	 * 
	 * @see #prepareEngine(MerlinApp, MerlinData, Runnable, boolean) 
	 * @see Behemoth
	 */
	public static class InfernoData
	{
		public final String filename;
		/** Run dir */
		public final File dir;
		public final Engine engine;
		
		public InfernoData(File dir, String filename, Engine engine)
		{
			this.dir = dir;
			this.filename = filename;
			this.engine = engine;
		}
	}
	
	/**
	 * Prepares an engine to run the given simulation.
	 * 
	 * @param app
	 * @param md
	 * @return null if the engine could not be created
	 * 
	 * @see Behemoth
	 */
	public static InfernoData prepareEngine(MerlinApp app, MerlinData md,
		Runnable preCheckCompleted,
		boolean debug)
		throws CancelledException
	{
		// profileBegin logs a phase name and restarts the timer; profileEnd logs the seconds
		// elapsed since then.
		final theTimer timer = new theTimer();
		final Consumer<String> profileBegin =
		message -> {
			LOGGER.info(message);
			timer.reset();
		};
		final Runnable profileEnd =
		() -> {
			LOGGER.info(String.format("Done (%.2f s)", timer.curr()));
			timer.reset();
		};
		
		try {
			app.beginWaitCursor();
			
			{
				profileBegin.accept(Intl.intl("Checking errors..."));
				quickCheckForErrors(app, md);
				profileEnd.run();
			}
			
			{
				// Save the model first if it has no file yet
				
				String filename = md.filename;
				// The save must come first, because rootFn, dir and the parameters below are all
				// derived from md.filename.
				if (filename == null) {
					profileBegin.accept(Intl.intl("Saving model..."));
					if (!Save.saveToFile(app, md, false))
						throw new CancelledException();
					profileEnd.run();
				}
			}
			
			final String rootFn = InfernoUtil.rootFn(md.filename);
			final File dir = (new File(md.filename)).getParentFile();
			final Param p = InfernoUtil.mkInfernoParam(app, md, dir, rootFn, debug);
			
			{
				// Output files already on disk trigger a prompt; declining cancels before the
				// dialog is shown.
				List<File> efiles = getExistingFiles(p.getOuputFiles());
				if (!efiles.isEmpty()) {
					String msg = Intl.intl("Existing output files will be overwritten.\nWould you like to continue?");
					int option =
						JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), msg, Intl.intl("Overwrite Files?"), JOptionPane.YES_NO_OPTION);
					if (option != JOptionPane.YES_OPTION) {
						throw new CancelledException();
					}
				}
			}
			
			// From here on the caller's dialog is visible, so the later phases log into it.
			if (preCheckCompleted != null)
				preCheckCompleted.run();
			
			{
				profileBegin.accept(Intl.intl("Validating model..."));
				thoroughCheckForErrors(app, md, p);
				profileEnd.run();
			}
			
			InfernoUtil.KBInfo kb;
			{
				profileBegin.accept(Intl.intl("Creating simulation data"));
				
				List<SimError> errors = new ArrayList<>();	// additional potential model errors discovered while gathering model data
				// Building the knowledge base can turn up more problems; they go through the same
				// dialog and can cancel the run.
				kb = InfernoUtil.mkInfernoKB(md, p, app.getPrefs().getBoolean(MerlinPrefs.KEY_ANNOTATE), errors);
				validateErrors(app, md, errors);
				
				profileEnd.run();
			}
			
			// Build the engine
			Engine inferno1;
			
			// The read lock covers writing the input file and constructing the engine; it is
			// released in finally, including on the null returns.
			md.beginRead();
			try {
				final String filename = md.filename;
				
				try {
					profileBegin.accept(Intl.intl("Creating results files"));
					WriteMesh.writeInputFile(md, dir, rootFn, kb, p);
					profileEnd.run();
				} catch (IOException e) {
					guiUtil.showError(
						app,
						Intl.intl("File Error"),
						Intl.intl("Could not write results files."),
						e);
					// File errors are reported and give null rather than CancelledException; the
					// action method treats both as ending without a run.
					return null;
				}
				
				kb.kb.init();
				
				try {
					profileBegin.accept("Creating simulation engine...");
					inferno1 = new Engine(app.getPrefs(), kb.kb, p, null);
					profileEnd.run();
				} catch (FileNotFoundException e) {
					e.printStackTrace(p.err);
					guiUtil.showError(
						app,
						Intl.intl("File Error"),
						Intl.intl("Could not write results files."),
						e);
					return null;
				}
				
				return new InfernoData(dir, filename, inferno1);
			} finally {
				md.endRead();
			}
		} finally {
			app.endWaitCursor();
		}
	}
	
	private static List<File> getExistingFiles(File[] files)
	{
		List<File> efiles = new ArrayList<File>();
		for (File file : files) {
			if (file.exists())
				efiles.add(file);
		}
		return efiles;
	}
	
	/**
	 * Runs an engine represented by the given initial state on <b>this</b>
	 * thread, then does a few operations based on the final state of the
	 * engine.
	 */
	public static void run(RunSimDlg dlg, String filename,
		File runDir,
		Engine inferno1,
		RunSimDlg.DlgListener... listeners)
	{
		// The counter is decremented in finally even when an engine failure is rethrown.
		COUNT.incrementAndGet();
		try {
			final Responder resp = new Responder();
			resp.filename = filename;
			dlg.addListener(resp);
			for (var listener : listeners)
				dlg.addListener(listener);
			
			// Dialog states: 0 before start, then the updater sets 1 running, 2 paused and 3 for
			// any other engine state.
			dlg.setState(0);
			
			// Initialize the model
			resp.inferno = inferno1;
			dlg.setOccsTotal(inferno1.getAgentCount());
			inferno1.addObserver(new RunSimDlgUpdater(dlg));
			
			// Run the thing
			dlg.printToLog("running simulation");
			inferno1.run();
			try {
				// Waits until the engine is finished
				inferno1.waitUntilFinished(100L);
				
				// Results open automatically only if the dialog asks for them and the user did not
				// stop the run.
				if (dlg.getResultsOnFinish() && !dlg.isCanceled()) {
					showResults(filename);
				}
				
				if (d_closeOnFinish) {
					dlg.setVisible(false);
				}
			} catch (FileNotFoundException e) {
				LOGGER.severe(Intl.intl("The simulation cannot continue:"));
				logExceptionChain(e);
			} catch (ExecutionException e) {
				// With a CrashCatcher installed, the error chain is logged and reported against
				// the dialog; otherwise the cause is rethrown unchecked and ends this thread.
				Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
				if (handler instanceof CrashCatcher) {
					logExceptionChain(e);
					String title = String.format(Intl.intl("An error occurred during the simulation."));
					((CrashCatcher)handler).report(dlg, title, Thread.currentThread(), e.getCause());
				} else {
					throw new RuntimeException(e.getCause());
				}
			}
			
			// Cleanup reference to the engine
			resp.inferno = null;
		} finally {
			COUNT.decrementAndGet();
		}
	}
	
	/**
	 * Logs one line per throwable, from the outermost to the root cause, as class name and
	 * message.
	 */
	private static void logExceptionChain(Throwable t) {
		if (t != null) {
			String message = String.format("[%s] %s", t.getClass().getSimpleName(), t.getMessage());
			LOGGER.severe(message);
			logExceptionChain(t.getCause());
		}
	}
	
	/**
	 * Behemoth.run is started on its own thread so neither the simulation thread nor the dialog
	 * waits on it.
	 */
	private static void showResults(final String filename) {
		// show results on a separate thread
		Thread t =
		new Thread() {
			public void run() {
				Behemoth.run(filename);
			}
		};
		t.start();
	}
	
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	private static class RunSimDlgUpdater implements Observer
	{
		private RunSimDlg d_dlg;
		
		public RunSimDlgUpdater(RunSimDlg dlg) {
			d_dlg = dlg;
		}

		/**
		 * Copies the engine's progress information into the dialog.
		 */
		@Override
		public void update(Observable o, Object arg)
		{
			// The notification argument is a property set carrying these Engine keys; each cast
			// assumes the type the engine stores.
			assert o instanceof Engine;
			
			IPropertySet meta = (IPropertySet)arg;
			
			double t				= (Double)meta.get(Engine.META_TIME_SIM);
			int occs				= (Integer)meta.get(Engine.META_OCCS_REM);
			int occsTotal			= (Integer)meta.get(Engine.META_OCCS_TOTAL);
			double maxDTG			= (Double)meta.get(Engine.META_DTG_MAX);
			double avgDTG			= (Double)meta.get(Engine.META_DTG_AVG);
			double minDTG			= (Double)meta.get(Engine.META_DTG_MIN);
			boolean stuck			= (Boolean)meta.get(Engine.META_STUCK_STATUS);
			Engine.State state		= (Engine.State)meta.get(Engine.META_STATE);
			
			d_dlg.setSimTime(t);
			d_dlg.setOccsRem(occs);
			d_dlg.setOccsTotal(occsTotal);
			d_dlg.setDTGMax(maxDTG);
			d_dlg.setDTGAvg(avgDTG);
			d_dlg.setDTGMin(minDTG);
			d_dlg.setStuckStatus(stuck);
			
			int dlgState = 0;
			switch (state) {
				case RUNNING:
					dlgState = 1;
					break;
				case PAUSED:
					dlgState = 2;
					break;
				default:
					dlgState = 3;
					break;
			}
			d_dlg.setState(dlgState);
		}  
	}
	
	private static class Responder implements RunSimDlg.DlgListener
	{
		/**
		 * Volatile because the simulation thread writes these fields and the dialog's event thread
		 * reads them.
		 */
		public volatile String filename = null;	// Input filename
		public volatile Engine inferno = null;
		
		public void actionCancel(RunSimDlg dlg)
		{
			// Cancelling only applies while the engine is set and still running.
			if ((inferno != null) && !inferno.isFinished())
				inferno.cancel();
		}
		
		public void actionOK(RunSimDlg dlg) {}
		
		public void actionShowVis(RunSimDlg dlg)
		{
			inferno.showVis();
		}
		
		public void actionPause(RunSimDlg dlg)
		{
			inferno.pause();
		}
		
		public void actionResults(RunSimDlg dlg)
		{
			showResults(filename);
		}
		
		public void actionResume(RunSimDlg dlg)
		{
			inferno.resume();
		}
		
		/**
		 * Writes the dialog's log text to a chosen file, "log.txt" by default, and records that
		 * file's path as the working directory.
		 */
		public void actionLog(RunSimDlg dlg)
		{
			// Asks the user for a file to write the log to
			
			ExampleFileFilter txt =
				new ExampleFileFilter(new String[] { "txt" }, Intl.intl("Text File"));
			guiFileChooser gfc = MerlinApp.getApp().getFileChooser();
			gfc.addChoosableFileFilter(txt);
			gfc.setFileFilter(txt);
			gfc.setSelectedFile(new File("log.txt"));
			if (gfc.showSaveDialog(dlg) != JFileChooser.APPROVE_OPTION) {
				return;
			} else {
				File fn = gfc.getSelectedFile();
				if (Application.getApp() != null)
					Application.getApp().setWorkingDir(fn.getPath());
				try {
					PrintStream ps = new PrintStream(fn);
					dlg.writeLogText(ps);
					ps.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Unlike cancel, this marks the dialog cancelled, which suppresses automatic results, and
		 * schedules a snapshot before cancelling the engine.
		 */
		public void actionStop(RunSimDlg dlg)
		{
			if ((inferno != null) && !inferno.isFinished()) {
				dlg.setCancelled(true);
				inferno.scheduleSnapshot();
				inferno.cancel();
			}
		}
		
		public void changeState(RunSimDlg dlg, int newState) {}
	}
	
	/**
	 * Holds the cause object, the starting component and the target destination for one
	 * reachability test.
	 */
	private static class Tuple3<T1, T2, T3>
	{
		public final T1 v1;
		public final T2 v2;
		public final T3 v3;
		
		public Tuple3(T1 v1, T2 v2, T3 v3)
		{
			this.v1 = v1;
			this.v2 = v2;
			this.v3 = v3;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	private static class RunDlgEchoStream extends FilterOutputStream
	{
		public final PrintStream out;
		public final RunSimDlg dlg;
		
		private StringBuffer d_buffer;
		
		public RunDlgEchoStream(PrintStream consoleOut, RunSimDlg dlg)
		{
			super(consoleOut);
			this.out = consoleOut;
			this.dlg = dlg;
			d_buffer = new StringBuffer();
		}
		
		/**
		 * Synchronized with write so that a flush and a write cannot both touch the buffer at
		 * once.
		 */
		@Override public synchronized void flush() throws IOException
		{
			super.flush();
			if (0 < d_buffer.length()) {
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			}
		}
		
		@Override public synchronized void write(int b) throws IOException
		{
			super.write(b);
			
			if (b == '\n') {
				dlg.printToLog(d_buffer.toString());
				d_buffer.delete(0, d_buffer.length());
			} else {
				d_buffer.append((char)b);
			}
		}
	}
}
