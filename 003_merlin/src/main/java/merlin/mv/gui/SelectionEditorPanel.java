package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComponent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.stat.CompactCurvePnl;
import merlin.gui.value.IValEditor;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.IPropertySet;
import melvotra.util.stat.IDistributedVal;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	private static class DoorSect1 extends EditorPanel {

		public DoorSect1() {
			guiUnitDoubleField fldWid = new MerlinUDF(6);
			// The width is stored as a double in meters and is edited through the unit field by
			// way of the DToUDProp wrapper.
			IPropConnection connWid = new UDPropConnection(new DToUDProp<>(SI.METER, new DoorWidthProp(EgressDoor.WIDTH)), fldWid);
			addConnection(connWid);

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.d_rowSpace = 2;

			gb.addRow(new Object[]{ Intl.intl("Width:"), fldWid, 0, 1.0 });

			addFlowrate(this, gb);
			addConnectorState(this, gb);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}

	private static class DoorSect2 extends EditorPanel {

		public DoorSect2() {
			IValEditor< IDistributedVal< UnitDouble > > delayPnl = new CompactCurvePnl(Intl.intl("Wait Time"), 1);
			addConnection(new CurveConn<>(EgressDoor.WAIT_TIME, delayPnl));

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.d_rowSpace = 2;

			gb.addRow(new Object[]{ Intl.intl("Wait Time:"), delayPnl });

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}

	private static class GenerateModelSect extends EditorPanel {

		public GenerateModelSect(boolean global) {
			JButton btn;

			// The global button appears when nothing is selected. The context button appears with
			// imported scene geometry.
			if (global) {
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			}
			else {
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);
			}

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(new Object[]{ btn, 1.0, 0 });
		}
	}

	private static class CorridorExtraPnl1 extends EditorPanel {

		public CorridorExtraPnl1() {
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;

			addTagCheckBox(this, gb, IEgressOccupiable.TAGS, "safe");

			addSpeedModifier(this, gb);

			addCapacityEditor(this, gb);
		}
	}

	private static class ChangeBehaviorSect extends EditorPanel {

		public ChangeBehaviorSect(MerlinData md) {
			@SuppressWarnings("unchecked")
			final DistributionEditor< Behavior > behaviorDistEd = new DistributionEditor< Behavior >(md, Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);
			// Adds the NO_CHANGE behavior as an extra choice next to the real behaviors, so a
			// distribution can leave some agents' behavior unchanged.
			behaviorDistEd.setExtraObjs((dat) -> {
				return Collections.singleton(dat.behaviors.NO_CHANGE);
			});

			addConnection(new DistributionConn<>(new CompElementActions.DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd, Intl.intl("Set Behavior Distribution")));

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(new Object[]{ Intl.intl("Target Behaviors:"), behaviorDistEd });
		}
	}

	private static class ChangeProfileSect extends EditorPanel {

		public ChangeProfileSect(MerlinData md) {
			@SuppressWarnings("unchecked")
			final DistributionEditor< OccProfile > profileDistEd = new DistributionEditor< OccProfile >(md, Intl.intl("Profiles"), md.profiles, OccProfile.class, null);
			// Adds the NO_CHANGE profile as an extra choice, the same way as for behaviors.
			profileDistEd.setExtraObjs((dat) -> {
				return Collections.singleton(dat.profiles.NO_CHANGE);
			});

			addConnection(new DistributionConn<>(new CompElementActions.DefProp<>(ChangeProfile.PROP_PROFILE_DIST), profileDistEd, Intl.intl("Set Profile Distribution")));

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(new Object[]{ Intl.intl("Target Profiles:"), profileDistEd });
		}
	}

	/**
	 * Groups property connections and fans update, commit, bind and release out to each of them in
	 * the order they were added.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection {
		private List< IPropConnection > d_conns = new LinkedList< IPropConnection >();

		/**
		 * Starts empty rather than null, so getObjects is safe to call before the first bind.
		 */
		private Collection< ICompElement > d_objs = Collections.emptyList();

		//may want to make fires updates
		public void update(Events events) {
			for (IPropConnection conn : d_conns) {
				conn.update(events);
			}
		}

		public void commit() {
			for (IPropConnection conn : d_conns) {
				conn.commit();
			}
		}

		protected void addConnection(IPropConnection conn) {
			d_conns.add(conn);
		}

		/**
		 * Stores the bound objects before binding the children, so getObjects returns them while
		 * those connections bind.
		 */
		public void bind(Collection< ICompElement > objs) {
			d_objs = objs;

			for (IPropConnection conn : d_conns) {
				conn.bind(objs);
			}
		}

		/**
		 * Releases the connections first and then resets to an empty list, so getObjects never
		 * returns null after a release.
		 */
		public void release() {
			for (IPropConnection conn : d_conns) {
				conn.release();
			}

			d_objs = Collections.emptyList();
		}

		public Collection< ICompElement > getObjects() {
			return d_objs;
		}
	}

	public static final IPropertySet.Prop< Boolean > PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop< Boolean >("BEHAVIOR_TOOL", false);

	private MerlinData d_md;
	private List< EditorPanel > d_activePanels;

	private OccEditorPanel d_occSect;
	private EditorPanel d_floorSect;
	private EditorPanel d_occCountSect;
	private EditorPanel d_roomInfoSect;
	private EditorPanel d_roomPropSect;

	private EditorPanel d_doorSect1;
	private EditorPanel d_doorSect2;
	private EditorPanel d_corrSect;
	private EditorPanel d_stairSect;
	private EditorPanel d_rampSect;
	private EditorPanel d_extraCorrInfoSect1;
	private EditorPanel d_extraCorrInfoSect2;

	private EditorPanel d_behaviorSect;
	private EditorPanel d_behaviorPropSect;
	private EditorPanel d_behaviorActSect;

	private EditorPanel d_gotoWaypointSect;
	private EditorPanel d_gotoElevatorsSect;
	private EditorPanel d_gotoRoomsSect;
	private EditorPanel d_gotoExitsSect;

	private EditorPanel d_waitForAssistSect;
	private EditorPanel d_assistSect;

	private EditorPanel d_joinOccGroupSect;

	private EditorPanel d_elevatorPropSect;
	private EditorPanel d_elevatorLevelSect;
	private EditorPanel d_elevatorExtraSect;

	private EditorPanel d_waitSect;
	private EditorPanel d_waitUntilSect;

	private BoundsSect d_boundsSect;

	private EditorPanel d_blockageSect;
	private EditorPanel d_blockageVisSect;

	private EditorPanel d_cameraControlSect;
	private EditorPanel d_cameraOrientSect;
	private EditorPanel d_cameraLimitsSect;

	private EditorPanel d_sceneGeomSect;

	private OccGroupPnl d_occGroupSect;

	private ChangeBehaviorSect d_changeBehaviorSect;

	private ChangeProfileSect d_changeProfileSect;

	private final NewCompGroupPnl d_newCompGroupPnl;

	private final FloorSortPnl d_floorSortPnl;

	private final EditorPanel d_generateModelFromBIM;

	private final EditorPanel d_generateModelFromBIMSel;

	private OccSourcePanel d_occSourcePanel;

	private EditorPanel d_profileFilterSect;

	public SelectionEditorPanel(MerlinData md, guiAction... newBehaviorActionActions) {
		super();

		d_md = md;
		// Starts out empty so that commit is a no-op before the first panel update.
		d_activePanels = Collections.emptyList();
		// Registers for model events so the panel can refresh when data or selection changes. The
		// registration is made before the sections are built.
		d_md.getEvents().addObserver(this);

		d_newCompGroupPnl = new NewCompGroupPnl(md);
		d_floorSortPnl = new FloorSortPnl(md);

		d_generateModelFromBIM = new GenerateModelSect(true);
		d_generateModelFromBIMSel = new GenerateModelSect(false);

		d_floorSect = new FloorSect();
		d_occCountSect = new OccCountSect(md);
		d_roomInfoSect = new RoomInfoSect();
		d_roomPropSect = new RoomPropSect();

		d_occSect = new OccEditorPanel(md);

		d_doorSect1 = new DoorSect1();
		d_doorSect2 = new DoorSect2();

		d_corrSect = new CorridorSect();

		d_extraCorrInfoSect1 = new CorridorExtraPnl1();
		d_extraCorrInfoSect2 = new CorridorExtraPnl2();

		d_stairSect = new StairSect();
		d_rampSect = new RampSect();

		d_boundsSect = new BoundsSect();
		d_blockageSect = new BlockageSect();
		d_blockageVisSect = new BlockageVisSect();

		d_cameraControlSect = new CameraControlSect();
		d_cameraOrientSect = new CameraOrientSect();
		d_cameraLimitsSect = new CameraLimitsSect();

		d_sceneGeomSect = new SceneGeomPnl();

		d_behaviorSect = new BehaviorSect();
		d_behaviorPropSect = new BehaviorPropSect();
		d_behaviorActSect = new BehaviorActionSect(newBehaviorActionActions);

		d_waitSect = new WaitSect();
		d_waitUntilSect = new WaitUntilSect();

		d_gotoWaypointSect = new GotoWaypointSect();
		d_gotoElevatorsSect = new GotoElevatorsSect();
		d_gotoExitsSect = new GotoExitsSect();
		d_gotoRoomsSect = new GotoRoomsSect();

		d_waitForAssistSect = new WaitForAssistanceSect();
		d_assistSect = new AssistSect();

		d_joinOccGroupSect = new JoinOccGroupSect();

		d_elevatorPropSect = new ElevatorDataPnl();
		d_elevatorLevelSect = new ElevatorLevelPnl();
		d_elevatorExtraSect = new ElevatorExtraPnl();

		d_profileFilterSect = new ProfileFilterPnl(md);

		d_occSourcePanel = new OccSourcePanel(md);

		d_occGroupSect = new OccGroupPnl(md);

		d_changeBehaviorSect = new ChangeBehaviorSect(md);
		d_changeProfileSect = new ChangeProfileSect(md);

		// The sections must all exist before this call, because the active list is chosen from
		// these fields.
		updatePanels();

		updateLayout();
	}

	/**
	 * Commits only the sections currently shown. Hidden sections keep whatever they last held and
	 * are not written back.
	 */
	public void commit() {
		for (EditorPanel panel : d_activePanels) {
			panel.commit();
		}
	}

	/**
	 * Returns true if any element is an instance of type. An empty set gives false.
	 */
	private static boolean containsType(Set< ? > objs, Class< ? > type) {
		for (Object obj : objs) {
			if (type.isInstance(obj)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a fresh list of sections for the given selection. The order of additions is the
	 * display order. Fixed section instances are reused across calls. Only the property row panels
	 * are newly created on each call.
	 */
	private List< EditorPanel > getActivePanels(Set< ICompElement > objs) {
		List< EditorPanel > activePanels = new ArrayList< EditorPanel >();

		MerlinSelectionModel sel = d_md.selection;

		// nothing selected: only the global panels apply
		if (objs.isEmpty()) {
			activePanels.add(d_floorSortPnl);

			activePanels.add(d_newCompGroupPnl);

			activePanels.add(d_generateModelFromBIM);

			return activePanels;
		}

		// A selection made up only of behaviors and behavior actions gets the behavior panels and
		// returns early, so none of the generic property rows below are built for it. The else-if
		// chain picks at most one type-specific section, and only when every selected item is of
		// that single type.
		if (sel.isExclusive(Behavior.class, IBehaviorAction.class)) {
			activePanels.add(d_behaviorSect);

			if (sel.isExclusive(Behavior.class)) {
				activePanels.add(d_behaviorPropSect);
			}
			else if (sel.isExclusive(GotoWaypoint.class)) {
				activePanels.add(d_gotoWaypointSect);
			}
			else if (sel.isExclusive(GotoExits.class)) {
				activePanels.add(d_gotoExitsSect);
			}
			else if (sel.isExclusive(GotoElevators.class)) {
				activePanels.add(d_gotoElevatorsSect);
			}
			else if (sel.isExclusive(GotoRooms.class)) {
				activePanels.add(d_gotoRoomsSect);
			}
			else if (sel.isExclusive(Wait.class)) {
				activePanels.add(d_waitSect);
			}
			else if (sel.isExclusive(WaitUntil.class)) {
				activePanels.add(d_waitUntilSect);
			}
			else if (sel.isExclusive(WaitForAssistance.class)) {
				activePanels.add(d_waitForAssistSect);
			}
			else if (sel.isExclusive(AssistOccupants.class)) {
				activePanels.add(d_assistSect);
			}
			else if (sel.isExclusive(JoinOccGroup.class)) {
				activePanels.add(d_joinOccGroupSect);
			}
			else if (sel.isExclusive(ChangeBehavior.class)) {
				activePanels.add(d_changeBehaviorSect);
			}
			else if (sel.isExclusive(ChangeProfile.class)) {
				activePanels.add(d_changeProfileSect);
			}

			// The action section is offered only when no selected action is terminal. One terminal
			// action among several hides it.
			IFilteredCollection< IBehaviorAction > terminalActions = sel.get(IBehaviorAction.class, IBehaviorAction::isTerminal);

			if (terminalActions.isEmpty()) {
				activePanels.add(d_behaviorActSect);
			}

			return activePanels;
		}

		// Level 2 gives the properties shared by the selection and drives the common editors.
		// Level 0 gives properties present on any member and is used for sections that should
		// appear even for mixed selections.
		Set< Object > propTypes = Composite.getPropTypes(2, objs);
		Set< Object > unshared = Composite.getPropTypes(0, objs);

		// Each prepareNewPropRow call may start a new EditorPanel for the next group of rows.
		// finalizePropPnl must run before any fixed section is appended, so that the name,
		// visibility, material, color and opacity panels come first in the list.
		GridBagHelper propgb = new GridBagHelper(new EditorPanel());
		propgb.d_rowSpace = 1;

		if (propTypes.contains(NamedMerlinObj.NAME)) {
			propgb = prepareNewPropRow(propgb, activePanels, 1);

			final guiTextField fldName = new guiTextField();
			Dimension d = fldName.getPreferredSize();
			// Makes the name field half again wider than its default. For example, a preferred
			// width of 100 becomes 150, and the height is unchanged.
			fldName.setPreferredSize(new Dimension((int) (d.width * 1.5), d.height));//extra width
			fldName.setToolTipText(Intl.intl("Name"));

			((EditorPanel) propgb.getPanel()).addConnection(new NamePropConnection(fldName));

			propgb.addRow(new Object[]{ fldName });
		}

		if (propTypes.contains(MerlinData.VISIBILITY)) {
			propgb = prepareNewPropRow(propgb, activePanels, 1);

			final guiMultiStateCheckBox ckVisible = new guiMultiStateCheckBox(Intl.intl("Visible"));

			((EditorPanel) propgb.getPanel()).addConnection(new VisPropConnection(ckVisible));

			propgb.addRow(new Object[]{ ckVisible, 0 });
		}

		int colorCount = 0;

		if (propTypes.contains(MerlinData.COLOR)) {
			colorCount += 1;
		}

		if (propTypes.contains(MerlinData.OPACITY)) {
			colorCount += 1;
		}

		// Color and opacity are counted before this call because the count is passed to
		// prepareNewPropRow. With neither property present the count is 0.
		propgb = prepareNewPropRow(propgb, activePanels, colorCount);

		if (propTypes.contains(ImportedGeom.PROP_MATERIAL)) {
			final MaterialBtn btn = new MaterialBtn(true);

			((EditorPanel) propgb.getPanel()).addConnection(new MaterialConn(btn));

			propgb.addRow(new Object[]{ Intl.intl("Material:"), btn, 1.0, 0 });
		}

		if (propTypes.contains(MerlinData.COLOR)) {
			final ColorButton cb = newColorButton();

			((EditorPanel) propgb.getPanel()).addConnection(new ColorConn(cb));

			JComponent lblComp;

			//this is a little hacky
			if (sel.isDeepEmpty(ImportedGeom.class)) {
				final guiMultiStateCheckBox colorCB = new guiMultiStateCheckBox(Intl.intl("Color:"));
				LinkStatus.link(colorCB, new Component[]{ cb });

				((EditorPanel) propgb.getPanel()).addConnection(new BoolPropConnection(new ColorDefProp(), colorCB));

				lblComp = colorCB;
			}
			else {
				lblComp = new guiLabel(Intl.intl("Color:"));
			}

			propgb.addRow(new Object[]{ lblComp, cb, 1.0, 0 });
		}

		if (propTypes.contains(MerlinData.OPACITY)) {
			final MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);

			((EditorPanel) propgb.getPanel()).addConnection(new OpacityConn(opacityFld));

			propgb.addRow(new Object[]{ Intl.intl("Opacity:"), opacityFld, 1.0 });
		}

		finalizePropPnl(propgb, activePanels);

		// One geometry source in the selection is enough to show the bounds section, so the loop
		// stops at the first match.
		for (ICompElement ice : objs) {
			if (ice instanceof IMerlinGeomSrc) {
				activePanels.add(d_boundsSect);
				break;
			}
		}

		// All three floor properties must be shared. A selection missing any of them gets no floor
		// section.
		if (propTypes.contains(Floor.WORKING_Z) && propTypes.contains(Floor.ZMIN_FILTER) && propTypes.contains(Floor.ZMAX_FILTER)) {
			activePanels.add(d_floorSect);
		}

		if (sel.isExclusive(EgressAgentComp.class)) {
			activePanels.add(d_occCountSect);
		}

		if (propTypes.contains(EgressAgent.PROFILE) && propTypes.contains(EgressAgent.BEHAVIOR)) {
			activePanels.addAll(d_occSect.getPanels());
		}

		if (sel.isExclusive(OccSourceObj.class)) {
			activePanels.addAll(d_occSourcePanel.getPanels());
		}

		if (propTypes.contains(EgressDoor.WIDTH)) {
			activePanels.add(d_doorSect1);
			activePanels.add(d_doorSect2);
		}

		boolean includeRoom = false;

		if (propTypes.contains(EgressStair.TREAD_RISE) && propTypes.contains(EgressStair.TREAD_RUN)) {
			activePanels.add(d_stairSect);

			includeRoom = true;
		}

		// The ramp section is only for sloped corridors that are not stairs. Stairs also share
		// SLOPE, so the TREAD_RISE check keeps a stair selection from showing both the stair and
		// ramp sections.
		if (propTypes.contains(EgressCorridor.SLOPE) && !propTypes.contains(EgressStair.TREAD_RISE)) {
			activePanels.add(d_rampSect);

			includeRoom = true;
		}

		if (propTypes.contains(EgressCorridor.BOTTOM_DOOR) && propTypes.contains(EgressCorridor.TOP_DOOR) && propTypes.contains(EgressCorridor.LENGTH) && propTypes.contains(EgressCorridor.WIDTH)) {
			// Corridors carry their own geometry editor, so the generic bounds section added
			// earlier for any geometry source is dropped here. This must stay after the bounds
			// loop, or the bounds section would be added back.
			activePanels.remove(d_boundsSect);

			activePanels.add(d_corrSect);
			activePanels.add(d_extraCorrInfoSect1);
			activePanels.add(d_extraCorrInfoSect2);

			// A full corridor (both doors, length and width) overrides the stair or ramp flags set
			// above, so the room info section is not shown for corridors. This assignment must
			// stay after the stair and ramp checks.
			includeRoom = false;
		}

		if (sel.isExclusive(EgressBlockage.class)) {
			activePanels.add(d_blockageSect);
			activePanels.add(d_blockageVisSect);
		}

		// Room info is shown for stairs and ramps, or when any selected object has both AREA and
		// OCC_COUNT. The second test uses the unshared (level 0) property set, so a mixed
		// selection qualifies when only some members are occupiable.
		if (includeRoom || (unshared.contains(IEgressOccupiable.AREA) && unshared.contains(IEgressOccupiable.OCC_COUNT))) {
			activePanels.add(d_roomInfoSect);
		}

		if (propTypes.contains(IEgressOccupiable.SPEED_MODIFIER) && !sel.isDeepEmpty(EgressRoom.class)) {
			activePanels.add(d_roomPropSect);
		}

		if (unshared.contains(Elevator.PROP_OPEN_DELAY)) {
			activePanels.add(d_elevatorPropSect);
		}

		if (unshared.contains(Elevator.PROP_DISCHARGE_FLOOR)) {
			activePanels.add(d_elevatorLevelSect);
			activePanels.add(d_elevatorExtraSect);
		}

		// Camera sections appear only in the FP application mode, even if the camera property is
		// shared.
		if (MerlinApp.isFP()) {
			if (propTypes.contains(Camera.PROP_SECURITY)) {
				activePanels.add(d_cameraControlSect);
				activePanels.add(d_cameraOrientSect);
				activePanels.add(d_cameraLimitsSect);
			}
		}

		// Occupant group panels are skipped whenever any occupant group type is selected, even
		// alongside groups.
		if (propTypes.contains(OccGroupObj.PROP_NAME) && !sel.contains(OccGroupTypeObj.class)) {
			activePanels.addAll(d_occGroupSect.getPanels());
		}

		if (OccProfile.CompRestrictions.allAcceptableTypes(sel)) {
			activePanels.add(d_profileFilterSect);
		}

		if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) && propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
			activePanels.add(d_sceneGeomSect);
			activePanels.add(d_generateModelFromBIMSel);
		}

		return activePanels;
	}

}
