package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoExits;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewElevatorDlg;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class CreateElevator extends AMerlinOp implements IEventObserver
{
	public static final UIHook				UI_HOOK		= new UIHook(new CreateElevator(),
		Intl.intl("Create Elevator...,-,Create an Elevator based on the selected room."));

	private static NewElevatorDlg			s_elevatorDlg		= null;

	public CreateElevator()
	{
		super();
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		// Enabled only when exactly one room is selected, nothing else is, and the selection is
		// not all elevator rooms.
		setEnabled(md.selection.isExclusive(EgressRoom.class) && !md.selection.isExclusive(ElevatorRoom.class)
				&& md.selection.getSelectionCount(EgressRoom.class) == 1);
	}

	public static ITimingModel getLastTimingModel()
	{
		// Before the dialog has been opened once, the default timing model is returned.
		return s_elevatorDlg == null ? ITimingModel.DEF_MODEL : s_elevatorDlg.getTimingModel();
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md)
	{
		Set<EgressRoom> sel = md.selection.getSelected(EgressRoom.class);
		if (sel.size() != 1 || sel.iterator().next() instanceof ElevatorRoom)
			return;

		// user input / validation
		NewElevatorInfo createInfo = null;
		// Filled during the read-locked phase by the reference callback and read again under the
		// write lock, so it must not be replaced between the two.
		Set<IMerlinObj> inUseDoorDeletes = new LinkedIdentityHashSet();
		boolean selectDeletes = false;
		md.beginRead();
		try
		{
			if (s_elevatorDlg == null)
				s_elevatorDlg = new NewElevatorDlg(app.getActiveFrame(), md);
			EgressRoom initBaseRoom = sel.iterator().next();
			s_elevatorDlg.load(md, md.elevators.getNameGen().getCurrentName(), initBaseRoom);
			if (s_elevatorDlg.doModal() != 1)
				return;

			EgressRoom baseRoom = s_elevatorDlg.getBaseRoom();
			createInfo = getNewElevatorInfo(md, baseRoom, s_elevatorDlg.getTravelDir(), s_elevatorDlg.getFloorBounds());

			// do not create the elevator if any exits will be deleted
			Dependencies.getObjReferences(md, Filters.accept(createInfo.deletes).and((o) -> o instanceof EgressDoor),
				(src, target) -> {
					if (src instanceof GotoExits)
						inUseDoorDeletes.add(target);
				});

			if (!inUseDoorDeletes.isEmpty())
			{
				String msg = String
						.format(
							Intl.intl(
								"The resulting elevator shaft passes through %d referenced exits.\nThe exits must be manually deleted before creating the elevator.\nClick OK to cancel the elevator and highlight the exits."),
							inUseDoorDeletes.size());
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Exits in Elevator Shaft"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				if (option != JOptionPane.OK_OPTION)
					return;
			}
			else
			{
				// confirm objects to be deleted (excluding the base room and its doors)
				int numDeletes = createInfo.deletes.size() - 1 - baseRoom.getDoors().size();
				if (numDeletes > 0)
				{
					String msg = String
							.format(
								Intl.intl(
									"Creation of the elevator shaft requires %d objects to be deleted.\nWould you like to continue (Click No to highlight the deletion objects)?"),
								createInfo.deletes.size());
					int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg,
						Intl.intl("Delete Objects in Elevator Shaft?"), JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
					if (option == JOptionPane.NO_OPTION)
						selectDeletes = true;
					else if (option != JOptionPane.YES_OPTION)
						return;
				}
			}
		}
		finally
		{
			md.endRead();
		}

		// do creation
		Exception exc = null;
		md.beginWrite();
		try
		{
			// When referenced exits or a highlight request exist, only the selection changes and
			// nothing is created, so no undo entry is opened.
			if (!inUseDoorDeletes.isEmpty())
				md.selection.set(inUseDoorDeletes);
			else if (selectDeletes)
				md.selection.set(createInfo.deletes);
			else
			{
				Undo.begin(Intl.intl("Create Elevator"));
				try
				{
					createElevator(md, s_elevatorDlg.getName(), s_elevatorDlg.getNominalLoad(), createInfo, s_elevatorDlg
						.getBaseRoom(), s_elevatorDlg.getTimingModel(), s_elevatorDlg.getCallDistance(), s_elevatorDlg
						.isDoubleDeck());
					// The name generator advances only after the elevator has been added, so a
					// failed creation reuses the same name next time.
					md.elevators.getNameGen().nextName();
					EgressRoom.cleanup(md, createInfo.toClean);
				}
				catch (Exception e)
				{
					exc = e;
				}
				finally
				{
					// The undo entry is committed only when creation and cleanup both succeed;
					// otherwise it is closed with false.
					Undo.end(md, exc == null);
				}
			}
		}
		finally
		{

			md.endWrite();
		}

		if (exc != null)
		{
			exc.printStackTrace();
			app.error(Intl.intl("Elevator Create Error"), String.format(
				Intl.intl("The elevator could not be created:%n%s"), exc.getLocalizedMessage()));
		}
	}

	private static class NewElevatorInfo
	{
		/**
		 * Changes to rooms that are subtracted by the elevator shaft.
		 */
		public final List<Pair<EgressRoom, IGeomNode>>	roomChanges;
		/**
		 * Objects to be deleted (i.e. objects that complete-ly overlap with elevator shaft, including the base room)
		 */
		public final Set<IMerlinObj>					deletes;
		public final Vector3d[]							extrudeVecs;
		public final Predicate<EgressRoom>				roomFilter;
		public final Collection<EgressRoom>				toClean;

		public NewElevatorInfo(List<Pair<EgressRoom, IGeomNode>> roomChanges, Set<IMerlinObj> deletes,
			Vector3d[] extrudeVecs, Predicate<EgressRoom> roomFilter, Collection<EgressRoom> toClean)
		{
			this.roomChanges = roomChanges;
			this.deletes = deletes;
			this.extrudeVecs = extrudeVecs;
			this.roomFilter = roomFilter;
			this.toClean = toClean;
		}
	}

	/**
	 * Calculates an elevator shaft to extend from an existing room to floors within floorBounds. Read lock material DB
	 * to execute.
	 */
	public static NewElevatorInfo getNewElevatorInfo(
		final MerlinData md,
		final EgressRoom baseRoom,
		Vector3d travelDir,
		Floor[] floorBounds)
	{
		// get/calc vectors to extrude base room to bottom and top of elevator respectively
		final Vector3d extrudeVecs[] = getExtrusionVecs(md, baseRoom, travelDir, floorBounds);
		Model[] shafts = getElevatorShafts(md, baseRoom, extrudeVecs[0], extrudeVecs[1]);

		// An open floor bound becomes an infinite z limit so the room filter accepts every floor
		// on that side.
		final UnitDouble minz = floorBounds[0] != null ? floorBounds[0].getWorkingZ() : new UnitDouble(
			Double.NEGATIVE_INFINITY, SI.METER);
		final UnitDouble maxz = floorBounds[1] != null ? floorBounds[1].getWorkingZ() : new UnitDouble(
			Double.POSITIVE_INFINITY, SI.METER);

		Set<IMerlinObj> delComponents = new LinkedIdentityHashSet();
		Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>() {
			@Override
			public boolean test(EgressRoom o)
			{
				// Elevator rooms and the base room are never cut or connected; other rooms qualify
				// only if their floor's working z lies within the inclusive bounds.
				if (o instanceof ElevatorRoom || o == baseRoom)
					return false;
				UnitDouble floorz = ElevatorUtil.getFloor(md, o).getWorkingZ();
				return floorz.compareTo(minz) >= 0 && floorz.compareTo(maxz) <= 0;
			}
		};

		// for collecting room changes; can't modify model while it's being used in geometry
		// searches
		List<Pair<EgressRoom, IGeomNode>> roomChanges = new ArrayList();
		List<EgressRoom> toClean = new ArrayList();
		// subtract each shaft (the extruded base room and each of its extruded doors)
		for (Model shaft : shafts)
			subtractShaft(md, shaft, roomFilter, roomChanges, delComponents, toClean::add);

		// remove base room and its doors
		Set<IEgressConnector> baseDoors = baseRoom.getDoors();
		// Adding the base room and its doors after the subtraction keeps them out of roomChanges
		// even though the shaft overlaps them completely.
		delComponents.add(baseRoom);
		delComponents.addAll(baseDoors);
		// The objects collected from base room and doors are added on top, so deletes always holds
		// more than the base room plus its doors.
		delComponents.addAll(Delete.collectObjs(md, delComponents)); // get components connected to base room and doors

		return new NewElevatorInfo(roomChanges, delComponents, extrudeVecs, roomFilter, toClean);
	}

	/**
	 * Create an elevator based on the {@linkplain EgressRoom} eminating the elevator shaft. Add the elevator to the
	 * modelDB. Write lock material DB to execute.
	 * 
	 * @throws Exception
	 */
	public static void createElevator(MerlinData md, String name, UnitDouble nominalLoad,
		NewElevatorInfo elevatorChanges, EgressRoom baseRoom, ITimingModel timing, UnitDouble callDistance,
		boolean isDoubleDeck) throws Exception
	{
		// update rooms cut by elevator shaft(s)
		for (Pair<EgressRoom, IGeomNode> roomChange : elevatorChanges.roomChanges)
		{
			// The undo restore entry is recorded before setGeom so undoing brings back the uncut
			// geometry.
			Undo.insertUndoEntry_restore(md, roomChange.v1);
			roomChange.v1.setGeom(roomChange.v2);
		}

		// delete all components contained within elevator shaft(s) to be created
		Delete.deleteAll(md, elevatorChanges.deletes);

		// find connecting doors
		List<Vector3d> offsets = findConnectionOffsets(md, baseRoom, elevatorChanges.extrudeVecs[0],
			elevatorChanges.extrudeVecs[1], elevatorChanges.roomFilter);

		// copy the base room at each location and re-hook up doors
		List<ElevatorRoom> erooms = createElevatorRooms(baseRoom, offsets);
		if (erooms.isEmpty())
			throw new Exception(Intl.intl("Resulting elevator did not connect to any floor geometry."));
		// Holds because createElevatorRooms makes exactly one room per offset.
		assert (erooms.size() == offsets.size());

		// build elevator record
		Elevator elevator = new Elevator(name);
		elevator.addAll(erooms);
		elevator.setDoubleDeck(isDoubleDeck);
		ElevatorRoom dischargeRoom = erooms.get(0);
		for (int m = 0; m < offsets.size(); ++m)
		{
			Vector3d offset = offsets.get(m);
			ElevatorRoom er = erooms.get(m);
			double offsetDist = offset.length();
			// The level whose offset is (near) zero is the base room's own position and becomes
			// the discharge and initial room; if none has zero offset, the lowest level is used.
			if (theUtil.eq0(offsetDist, 1.0E-6))
				dischargeRoom = er;

			// generate level timing using timing model and baseroom as discharge
			er.setName(null);
			double travelTime = timing.getTime(offsetDist);
			UnitDouble travelTimeUD = new UnitDouble(travelTime, SI.SECOND);
			Elevator.LevelData ld = new Elevator.LevelData(
				new UnitDouble(timing.getOpenCloseTimes()[0], SI.SECOND),
				new UnitDouble(timing.getOpenCloseTimes()[1], SI.SECOND),
				travelTimeUD, travelTimeUD, new UnitDouble(0.0, SI.SECOND));
			elevator.setLevelData(erooms.get(m), ld);
		}
		elevator.setDischargeRoom(dischargeRoom);
		elevator.setInitRoom(dischargeRoom);
		elevator.setNominalLoad(nominalLoad);
		elevator.setCallDistance(callDistance);
		AddObject.add(md, md.elevators, md.elevators.getMembers().size(), new Elevator[] {elevator});
	}

	/**
	 * Read lock material DB to execute.
	 */
	private static Vector3d[] getExtrusionVecs(
		MerlinData md,
		EgressRoom baseRoom,
		Vector3d travelDir,
		Floor[] floorBounds)
	{
		// models of room bounds
		AABox modelBounds = floorBounds[0] == null || floorBounds[1] == null ? getBounds(md.floors) : null;
		AABox baseBox = baseRoom.getBounds();
		AABox bottomBounds = floorBounds[0] != null ? getBounds(floorBounds[0]) : modelBounds;
		AABox topBounds = floorBounds[1] != null ? getBounds(floorBounds[1]) : modelBounds;

		// The bottom is lowered by one base room height so the shaft reaches into pits; for
		// example a lowest floor at z 0 and a room 3 units tall gives minz = -3.
		double minz = bottomBounds.getMinZ() - baseBox.getHeight(); // extend bottom of shaft below the lowest floor so
																	// it goes into pits
		double maxz = topBounds.getMaxZ();

		// if the top floor's geometry reaches above its working z, cut the shaft back so it stays below the next
		// floor up
		if (floorBounds[1] != null && maxz > floorBounds[1].getWorkingZ().getValue(Geometry.LENGTH_UNIT))
		{
			Floor topFloor = floorBounds[1];
			Floor nextFloor = getNextFloorUp(md, topFloor);
			if (nextFloor != null)
			{
				// cut back shaft to -6" under next floor
				double topz = topFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				double nextz = nextFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				// Example: top floor working z 10, next floor 12, in metres: maxz1 = 12 - 0.1524 =
				// 11.8476. If the next floor is less than 6 inches above, maxz1 would fall under
				// topz, so the midpoint (e.g. 10.05 for a next floor at 10.1) is used.
				double maxz1 = nextz - UnitDouble.convert(6.0, NonSI.INCH, Geometry.LENGTH_UNIT);
				if (maxz1 < topz)
					maxz1 = (topz + nextz) * 0.5;
				if (maxz > maxz1)
					maxz = maxz1;
			}
		}

		// calc vectors to extrude to bottom and top floors
		double distTop = Inter3D.linePlaneIntersectionT(baseBox.getMin(), travelDir, new Plane3d(0, 0, 1, -maxz),
			1.0E-6);
		double distBottom = Inter3D.linePlaneIntersectionT(baseBox.getMin(), travelDir,
			new Plane3d(0, 0, 1, -minz), 1.0E-6);
		return new Vector3d[] {
			Util3D.scale(travelDir, distBottom),
			Util3D.scale(travelDir, distTop)};
	}

	/**
	 * The next floor (based on location). Returns null if top floor or one cannot be found.
	 */
	private static Floor getNextFloorUp(MerlinData md, Floor topFloor)
	{
		UnitDouble topFloorLoc = topFloor.getWorkingZ();
		Floor nextFloor = null;
		UnitDouble nextFloorDiff = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);
		for (Floor floor : md.floors.getDeepMembers(Floor.class))
		{
			if (floor == topFloor)
				continue;
			UnitDouble diff = floor.getWorkingZ().sub(topFloorLoc);
			if (theUtil.gt0(diff.getValueNoUnit(), 1.0E-6) && diff.compareTo(nextFloorDiff) < 0)
			{
				nextFloorDiff = diff;
				nextFloor = floor;
			}
		}
		return nextFloor;
	}

	private static boolean isInternalDoor(IEgressConnector door)
	{
		IEgressOccupiable[] rooms = door.getConnectedComps();
		return rooms[0] == rooms[1];
	}

	/**
	 * Get the elevator shaft models used for booleans. One shaft is built from the room being used as the discharge
	 * room and one from each non-thin external door of that room. Read lock material DB to execute.
	 * 
	 * @param md
	 *            the model data
	 * @param baseRoom
	 *            to "extrude"
	 * @param translateBottom
	 *            offset from base room where elevator travels to lowest floor
	 * @param translateTop
	 *            offset from base room where elevator travels to highest floor
	 * @return the shaft models
	 */
	private static Model[] getElevatorShafts(
		MerlinData md,
		EgressRoom baseRoom,
		Vector3d translateBottom,
		Vector3d translateTop)
	{
		List<Model> extrudeModels = new ArrayList();
		extrudeModels.add((Model)baseRoom.getModel().clone());

		// gather exit doors for extruding
		for (IEgressConnector door : baseRoom.getDoors())
		{
			// super-thin doors (i.e. user drew a single line for an exit) are already in 3D so they cannot
			// be extruded; ignore internal doors
			if (!isInternalDoor(door) && door instanceof EgressDoor && !((EgressDoor)door).isThin())
			{
				EgressDoor ed = (EgressDoor)door;
				Model doorModel = ed.getDoorGeom().asModel();
				// All door edges are tagged with group 1 so the wall-gathering loop below extrudes
				// them; the room model's edges are extruded only if they already carry group 1.
				int[] groupid = new int[] {1};
				for (Edge edge : doorModel.getEdges())
					edge.groups = groupid;
				extrudeModels.add(doorModel);
			}
		}

		// calc transform and extrude selection to build cutter
		TransformInfo tbottom = TransformUtil.translate(translateBottom.x, translateBottom.y, translateBottom.z)
				.getInfo();
		TransformInfo ttop = TransformUtil.translate(translateTop.x, translateTop.y, translateTop.z).getInfo();
		List<Model> shafts = new ArrayList(extrudeModels.size());
		for (Model model : extrudeModels)
		{
			// replicate model, and shift
			Model bottom = model;
			Model top = (Model)model.clone();
			bottom.transform(tbottom.xform, tbottom.getMatrix());
			top.transform(ttop.xform, ttop.getMatrix());

			// get edges to extrude (group 1 edges that are not internal) - this must be done before
			// additional faces are added to connect the top and bottom
			List<IParametric3D> extrudeWalls = new ArrayList();
			for (Face face : model.getFaces())
				for (FaceLoop loop : face.edgeLoops)
					for (EdgeUse eu : loop.edges)
						if (eu.edge.partOfGroup(1) && !face.isInternalEdge(eu.edge))
							extrudeWalls.add(eu.edge.curve);
			// Models with no group 1 outer edges cannot be extruded into a closed shaft and are
			// left out, so the result may hold fewer shafts than extrudeModels.
			if (extrudeWalls.isEmpty())
				continue;

			// build lids/extrude
			Vector3d translateVec = Util3D.sub(translateTop, translateBottom);
			for (IParametric3D wall : extrudeWalls)
			{
				// assume edges are linear
				Point3d p1 = wall.get(0.0);
				Point3d p2 = wall.get(1.0);
				Point3d p3 = Util3D.add(p2, translateVec);
				Point3d p4 = Util3D.add(p1, translateVec);

				model.addFace(0, new Plane3d(true, p1, p2, p3, p4),
					Arrays.asList(new LineSeg3D(p1, p2), new LineSeg3D(p2, p3), new LineSeg3D(p3, p4),
						new LineSeg3D(p4, p1)));
			}

			// merge top and bottom
			model.merge(top);

			shafts.add(model);
		}
		return shafts.toArray(new Model[shafts.size()]);
	}

	private static AABox getBounds(Composite<?> group)
	{
		AABox bounds = new AABox();
		for (IMerlinGeomSrc geom : group.getDeepMembers(IMerlinGeomSrc.class))
			bounds.add(geom.getBounds());
		return bounds;
	}

	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, AABox testBox, final Class<T> clazz,
		final Predicate<EgressRoom> roomFilter)
	{
		return findObjs(md, (ITest)new AABoxTest(testBox, 1e-6), clazz, roomFilter);
	}

	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, ITest<AABox> test, final Class<T> clazz,
		final Predicate<EgressRoom> roomFilter)
	{
		// find all potential geom whose bounds intersect the test region--the bounds check does not guarantee
		// that the geom actually overlaps it
		final List<T> rooms = new ArrayList();
		IResult<IDisplayableGeomSrc> potGeomResult = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt)
			{
				if (obj instanceof EgressRoom && !roomFilter.test((EgressRoom)obj))
					return;
				if (clazz.isInstance(obj))
					rooms.add((T)obj);
			}
		};
		md.geomLocation.getLocator().find(test, potGeomResult, 1);

		// search for agents in shaft, ensuring that the shaft does not contain any location where an agent could exist
		if (clazz.isAssignableFrom(EgressAgent.class))
		{
			// The agent search is only run when the requested class can hold agents, and it goes
			// through the same room filter callback as the geometry search.
			md.agentOverlapDetector.getLocator().find(test, potGeomResult, 1);
		}
		return rooms;
	}

	/**
	 * Subtract a shaft from existing geometry.
	 * 
	 * @param shaft
	 *            shaft to subtract
	 * @param subtractFilter
	 *            constrains geometries that will be subtracted. Does not apply to doors/corridors
	 * @param roomChanges
	 *            for collecting changes to rooms
	 * @param delObjs
	 *            for collecting objects to delete
	 * @param toClean
	 *            receives rooms whose geometry changes
	 */
	private static void subtractShaft(
		MerlinData md,
		Model shaft,
		final Predicate<EgressRoom> subtractFilter,
		List<Pair<EgressRoom, IGeomNode>> roomChanges,
		Collection<? super IEgressObj> delObjs,
		Consumer<EgressRoom> toClean)
	{
		// get all objects that overlap the elevator shaft
		AABox shaftBounds = shaft.getBoundingBox();
		List<IEgressObj> subGeom = findObjs(md, shaftBounds, IEgressObj.class, subtractFilter);

		// subtract shaft from rooms; perform process on a clone so that user can potentially cancel
		for (IEgressObj obj : subGeom)
		{
			// Rooms are cloned before subtraction so nothing in the model changes until the user
			// confirms; a room left with no faces is deleted rather than changed.
			if (obj instanceof EgressRoom)
			{
				EgressRoom room = (EgressRoom)obj;
				EgressRoom modRoom = (EgressRoom)room.clone();
				if (modRoom.subVolume(shaft))
				{
					if (modRoom.getModel().getFaces().isEmpty())
						delObjs.add(room);
					else
					{
						roomChanges.add(new Pair(room, modRoom.getGeom()));
						toClean.accept(room);
					}
				}
			}
			else if (obj instanceof EgressDoor)
			{
				// cut door if midpoint inside shaft (guaranteed to either be fully within or completely
				// without even if user drew a non-rect door, because of the way that shaft is built)
				EgressDoor door = (EgressDoor)obj;
				Point3d[] boundary = door.getDoorGeom().getBoundary();
				// Checks the midpoint of the first boundary edge and, for four-point doors, also
				// of the opposite edge.
				if (shaft.contains(Util3D.getMidPoint(boundary[0], boundary[1])) ||
					boundary.length == 4 && shaft.contains(Util3D.getMidPoint(boundary[2], boundary[3])))
				{
					delObjs.add(door);
				}
			}
			else if (obj instanceof EgressCorridor)
			{
				EgressCorridor corridor = (EgressCorridor)obj;
				if (shaft.contains(corridor.getDoor1().getEdge().evaluate(0.5)) ||
					shaft.contains(corridor.getDoor2().getEdge().evaluate(0.5)))
				{
					delObjs.add(corridor);
				}
			}
			else if (obj instanceof EgressAgent)
			{
				EgressAgent agent = (EgressAgent)obj;
				if (shaft.contains(agent.getLocation()))
				{
					delObjs.add(obj);
				}
			}
		}
	}

	/**
	 * Calculates offsets from base room to other rooms.
	 */
	private static List<Vector3d> findConnectionOffsets(
		MerlinData md,
		EgressRoom baseRoom,
		final Vector3d extrudeBottom,
		final Vector3d extrudeTop,
		final Predicate<EgressRoom> connectionFilter)
	{
		// offsets ordered by height; offsets at the same height are treated as one
		TreeSet<Vector3d> offsets = new TreeSet(new Comparator<Vector3d>() {
			@Override
			public int compare(Vector3d o1, Vector3d o2)
			{
				// Offsets whose z values differ by at most 1.0E-3 compare equal, so the TreeSet
				// keeps only the first offset found at each height; rooms on the same level
				// reached through different doors yield one elevator room, and the list comes back
				// sorted from lowest to highest.
				return theUtil.compare(o1.z, o2.z, 1.0E-3);
			}
		});
		// If the bottom extrusion is zero (the base room sits on the lowest level), the top vector
		// gives the travel direction instead.
		Vector3d extrudeDir = extrudeBottom.lengthSquared() == 0.0 ? extrudeTop : extrudeBottom;
		for (IEgressConnector door : baseRoom.getDoors())
		{
			if (isInternalDoor(door) || !(door instanceof EgressDoor))
			{
				// connector is either internal or not an EgressDoor, ignore
			}
			else
			{
				EgressDoor ed = (EgressDoor)door;

				// pick the door edge to extrude
				Point3d[] boundary = ed.getDoorGeom().getBoundary();
				LineSeg3D extrudeEdge;
				if (boundary.length == 2)
					extrudeEdge = new LineSeg3D(boundary[0], boundary[1]);
				else
				{
					IEgressOccupiable[] rooms = door.getConnectedComps();
					// For a four-point door the edge chosen is the one on the side away from the
					// base room: boundary[2..3] when the base room is the first connected
					// component, otherwise boundary[0..1].
					if (rooms[0] != baseRoom)
						extrudeEdge = new LineSeg3D(boundary[0], boundary[1]);
					else
						extrudeEdge = new LineSeg3D(boundary[2], boundary[3]);
				}
				LineSeg3D bottom = (LineSeg3D)extrudeEdge.transform(Util
						.translateMat(extrudeBottom.x, extrudeBottom.y, extrudeBottom.z));
				LineSeg3D top = (LineSeg3D)extrudeEdge.transform(Util.translateMat(extrudeTop.x, extrudeTop.y,
					extrudeTop.z));
				LineSeg3D side1 = new LineSeg3D(bottom.p1, top.p1);
				LineSeg3D side2 = new LineSeg3D(bottom.p2, top.p2);

				// create a temp model of the extruded door edge for intersection tests
				Model model = new Model();
				model.addFace(Integer.MAX_VALUE, new Plane3d(true, bottom.p1, bottom.p2, top.p2, top.p1),
					Arrays.asList(bottom, side2, top, side1));

				// find all potential rooms whose bounds intersect the extruded edge--the bounds check does not
				// guarantee that the room actually overlaps it
				AABox testBounds = model.getBoundingBox();
				List<EgressRoom> potConnectRooms = findObjs(md, testBounds, EgressRoom.class, connectionFilter);

				// if any rooms have a matching edge, that room is connected to the base room
				for (EgressRoom potRoom : potConnectRooms)
				{
					LineSeg3D isectEdge = findIntersectEdge(potRoom.getModel(), model);
					// A room only connects if its shared edge is as long as the translated door
					// edge (squared lengths equal within 1.0E-12), so a partial overlap with the
					// strip does not count as a door position.
					if (isectEdge == null || !theUtil.eq(isectEdge.lengthSq(), bottom.lengthSq(), 1.0E-12))
						continue;

					// choose the end that is closest to the extrudeEdge line
					Point3d closePt = Inter3D.distSqToNearestPtOnLine(extrudeEdge.p1, extrudeDir, isectEdge.p1) < Inter3D
							.distSqToNearestPtOnLine(extrudeEdge.p1, extrudeDir, isectEdge.p2) ? isectEdge.p1
							: isectEdge.p2;
					Vector3d offset = Util3D.vector(extrudeEdge.p1, closePt);
					offsets.add(offset);
				}
			}
		}
		return new ArrayList(offsets);
	}

	/**
	 * Find the edge that is in both a model and its extruded version. Returns null if there is more than one matching
	 * edge or no matching edges.
	 */
	private static LineSeg3D findIntersectEdge(Model model, Model extrudedEdgeModel)
	{
		model = (Model)model.clone();
		extrudedEdgeModel = (Model)extrudedEdgeModel.clone();
		model.merge(extrudedEdgeModel);

		// collect edges shared between the extruded edge face and the model
		List<LineSeg3D> isectEdges = new ArrayList();
		for (Edge edge : model.getEdges())
		{
			// a shared edge belongs to the extruded edge face's group and at least one other group
			if (edge.groups.length > 1 && edge.partOfGroup(Integer.MAX_VALUE))
				isectEdges.add(new LineSeg3D(edge.curve.get(0.0), edge.curve.get(1.0)));
		}
		// Zero or several shared edges both give null, so a room touching the extruded door strip
		// along more than one segment is never treated as connected.
		return isectEdges.size() == 1 ? isectEdges.get(0) : null;
	}

	/**
	 * Create the elevator rooms from the base room and offsets.
	 * 
	 * @param baseRoom
	 *            room to copy
	 * @param offsets
	 *            offset of each elevator room from the base room
	 * @return the elevator rooms, one per offset
	 */
	private static List<ElevatorRoom> createElevatorRooms(EgressRoom baseRoom, List<Vector3d> offsets)
	{
		Set<IEgressConnector> baseDoors = baseRoom.getDoors();
		List<ElevatorRoom> erooms = new ArrayList(offsets.size());
		for (Vector3d offset : offsets)
		{
			// offset model
			TransformInfo ti = TransformUtil.translate(offset.x, offset.y, offset.z).getInfo();

			// offset connecting doors (pure translation)
			List<ElevatorDoor> edoors = new ArrayList(baseDoors.size());
			for (IEgressConnector door : baseDoors)
			{
				if (!(door instanceof EgressDoor))
					continue;
				ElevatorDoor ed = new ElevatorDoor((EgressDoor)door);
				ed.transform(ti);
				edoors.add(ed);
			}

			// build elevator shaft record
			ElevatorRoom er = new ElevatorRoom(baseRoom, edoors);
			er.transform(ti);
			erooms.add(er);
		}
		return erooms;
	}

	/**
	 * Recalculate the travel times and door open/close times of each of the elevator's levels from the
	 * {@linkplain ITimingModel} and the distance of that level from the discharge room, keeping each level's delay.
	 * Insert an undo entry for the change.
	 * 
	 * @param md
	 *            for executing in an undo
	 * @param elevator
	 *            to update
	 * @param timing
	 *            timing model (or {@link ITimingModel#DEF_MODEL})
	 */
	public static void distributeFloorTimes(MerlinData md, Elevator elevator, ITimingModel timing)
	{
		// capture undo
		Undo.insertUndoEntry_propRestore(md, Arrays.asList(elevator), Elevator.PROP_LEVEL_DATA);

		ElevatorRoom discharge = elevator.getDischargeRoom();
		Point3d basePt = discharge.getBounds().getMin();
		for (ElevatorRoom er : elevator.getDeepMembers(ElevatorRoom.class))
		{
			// use min vertex of each bounding box, treat as abs distance
			Point3d erPt = er.getBounds().getMin();
			double dist = erPt.distance(basePt);
			UnitDouble time = new UnitDouble(timing.getTime(dist), SI.SECOND);

			Elevator.LevelData oldData = elevator.getLevelData(er);
			elevator.setLevelData(
				er,
				new Elevator.LevelData(new UnitDouble(timing.getOpenCloseTimes()[0], SI.SECOND), new UnitDouble(
					timing.getOpenCloseTimes()[1], SI.SECOND), time, time, oldData.delay));
		}
	}
}
