/*
 * Builds the property side panel for the current model selection. On each selection or hierarchy
 * change, getActivePanels picks a list of section panels from the selected objects' types and the
 * property types they share; updatePanels releases the old sections and binds the new ones;
 * updateLayout adds them on the Swing thread. Each section is an EditorPanel that passes bind,
 * release, update and commit to its property connections. Each connection (an APropConnection
 * subclass) pairs one control with one property: initFromProp fills the control from the bound
 * objects, and setProp writes edits back, usually inside an Undo.begin/end pair. Per-connection
 * semaphores keep a model-to-control refresh from triggering a write-back, and keep a write from
 * being overwritten by a refresh.
 */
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
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.Opacity;
import merlin.data.material.Material;
import org.jscience.physics.units.Unit;
import melvotra.gui.HTMLBtn;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.units.UnitDoubleVR;
import melvotra.util.EventChannel;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.theUtil;
import java.beans.PropertyChangeListener;
import javax.vecmath.Vector3d;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.util.MerlinUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.Validateable;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiValueField;
import melvotra.util.LinkedIdentityHashSet;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.plaf.basic.BasicArrowButton;
import merlin.actions.RenameAction;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.gui.AETeamsChooser;
import merlin.gui.ElevatorChooser;
import merlin.gui.ExitChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import melvotra.gui.DropDownButton;
import melvotra.gui.guiComboBox;
import melvotra.util.Predicates;
import java.awt.CardLayout;
import java.util.HashSet;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import merlin.data.SimParams;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.value.IVariant;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.IVariantEditor;
import merlin.gui.value.UDVarEditor;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import melvotra.gui.ValueField;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.util.Objects;
import javax.vecmath.Point3d;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.value.IFunction1d;
import merlin.gui.OccupancyPanel;
import merlin.gui.UnitUpdator;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.OccAreaListCellRenderer;
import melvotra.geometry.AABox;
import melvotra.gui.GridBagUtil;
import java.awt.Font;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import static merlin.Intl.intl;
import merlin.actions.NewGroup;
import merlin.actions.SetWorkingGroup;
import merlin.data.GeomComposite;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.value.DiscreteVarEditor;
import melvotra.gui.Application;
import melvotra.util.DoubleVR;
import java.awt.event.ItemEvent;
import java.util.LinkedHashSet;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;
import javax.swing.JOptionPane;
import merlin.actions.CreateElevator;
import merlin.data.ImportType;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.elevators.ITimingModel;
import merlin.gui.NewElevatorDlg;
import merlin.gui.guiUtil;
import melvotra.gui.IListenerStripper;
import melvotra.util.Pair;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.Semaphore;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;
import merlin.data.Proxy;
import merlin.data.material.TexMappers;
import merlin.gui.OccGroupsPanel;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.util.ListMap;
import merlin.actions.Visibility;
import merlin.gui.value.AValEditor;
import melvotra.util.stat.IUrn;

/**
 * Observes the model's event stream from construction onwards. It keeps one instance of each
 * reusable section, created once and rebound on every selection change. The name, visibility,
 * material, color and opacity rows are different: getActivePanels builds them into fresh
 * EditorPanels on every call.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	/**
	 * First door section, holding width, the flow-rate override and the connector state. Width is
	 * stored as a plain Double, so DToUDProp wraps DoorWidthProp and shows the value as a length
	 * in meters, converting edits back before writing.
	 */
	private static class DoorSect1 extends EditorPanel {

		public DoorSect1() {
			guiUnitDoubleField fldWid = new MerlinUDF(6);
			IPropConnection connWid = new UDPropConnection(new DToUDProp<>(SI.METER, new DoorWidthProp(EgressDoor.WIDTH)), fldWid);
			addConnection(connWid);

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.d_rowSpace = 2;

			gb.addRow(new Object[]{ Intl.intl("Width:"), fldWid, 0, 1.0 });

			// addFlowrate and addConnectorState add their rows to this grid and register their
			// connections with this section, so bind, update and commit reach them like the width
			// connection.
			addFlowrate(this, gb);
			addConnectorState(this, gb);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}

	/**
	 * Second door section, holding the wait-time distribution. CurveConn writes a new curve only
	 * after the editor component passes validation.
	 */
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

	/**
	 * Holds one button that runs the generate-from-BIM action. getActivePanels uses the global
	 * variant when nothing is selected and the context variant when imported geometry is selected.
	 * The section adds no connections, so bind only records the objects.
	 */
	private static class GenerateModelSect extends EditorPanel {

		public GenerateModelSect(boolean global) {
			JButton btn;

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

	/**
	 * Refuge tag, speed modifier and capacity rows for corridors. They are built by the same
	 * helpers as RoomPropSect, so corridors and rooms edit these properties the same way.
	 */
	private static class CorridorExtraPnl1 extends EditorPanel {

		public CorridorExtraPnl1() {
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;

			addTagCheckBox(this, gb, IEgressOccupiable.TAGS, "safe");

			addSpeedModifier(this, gb);

			addCapacityEditor(this, gb);
		}
	}

	/**
	 * Edits the distribution of target behaviors for ChangeBehavior actions. The editor lists
	 * md.behaviors plus the NO_CHANGE behavior supplied through setExtraObjs.
	 */
	private static class ChangeBehaviorSect extends EditorPanel {

		public ChangeBehaviorSect(MerlinData md) {
			@SuppressWarnings("unchecked")
			final DistributionEditor< Behavior > behaviorDistEd = new DistributionEditor< Behavior >(md, Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);
			// The supplier receives the data model and returns one extra entry, NO_CHANGE, which
			// is offered alongside the regular behaviors.
			behaviorDistEd.setExtraObjs((dat) -> {
				return Collections.singleton(dat.behaviors.NO_CHANGE);
			});

			// DistributionConn commits each value change from the editor, with the given text as
			// the undo action name.
			addConnection(new DistributionConn<>(new CompElementActions.DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd, Intl.intl("Set Behavior Distribution")));

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(new Object[]{ Intl.intl("Target Behaviors:"), behaviorDistEd });
		}
	}

	/**
	 * Edits the distribution of target profiles for ChangeProfile actions. It works like
	 * ChangeBehaviorSect, with NO_CHANGE taken from dat.profiles.
	 */
	private static class ChangeProfileSect extends EditorPanel {

		public ChangeProfileSect(MerlinData md) {
			@SuppressWarnings("unchecked")
			final DistributionEditor< OccProfile > profileDistEd = new DistributionEditor< OccProfile >(md, Intl.intl("Profiles"), md.profiles, OccProfile.class, null);
			profileDistEd.setExtraObjs((dat) -> {
				return Collections.singleton(dat.profiles.NO_CHANGE);
			});

			addConnection(new DistributionConn<>(new CompElementActions.DefProp<>(ChangeProfile.PROP_PROFILE_DIST), profileDistEd, Intl.intl("Set Profile Distribution")));

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(new Object[]{ Intl.intl("Target Profiles:"), profileDistEd });
		}
	}

	/**
	 * Base class of every section. It forwards bind, release, update and commit to its registered
	 * connections in the order they were added, and remembers the bound objects. Subclasses
	 * override bind to narrow or transform the objects before passing them on, for example to
	 * elevators, cameras or the parent behaviors of actions.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection {
		/**
		 * Connections registered through addConnection. The list order is the order in which
		 * connections are bound, refreshed and committed.
		 */
		private List< IPropConnection > d_conns = new LinkedList< IPropConnection >();

		/**
		 * Objects from the last bind. It starts as an empty list, and release resets it to one.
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
		 * Records the objects, then hands the same collection to each connection.
		 */
		public void bind(Collection< ICompElement > objs) {
			d_objs = objs;

			for (IPropConnection conn : d_conns) {
				conn.bind(objs);
			}
		}

		/**
		 * Releases the connections first and then resets the stored objects, so the section holds
		 * no references to the old selection.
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

	/**
	 * Flag read from each guiAction passed to the constructor. When the bound behavior already
	 * contains a terminal action, BehaviorActionSect disables the actions flagged true. The
	 * declared default is false.
	 */
	public static final IPropertySet.Prop< Boolean > PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop< Boolean >("BEHAVIOR_TOOL", false);

	private MerlinData d_md;
	/**
	 * Sections currently shown and bound. updatePanels replaces the whole list, and updateLayout
	 * reads it later on the Swing thread.
	 */
	private List< EditorPanel > d_activePanels;

	/**
	 * Occupant editor that supplies several panels through getPanels; getActivePanels adds all of
	 * them when agents share profile and behavior properties.
	 */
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

	/**
	 * Supplies two panels through getPanels; they are added together for movement-group
	 * selections.
	 */
	private OccGroupPnl d_occGroupSect;

	private ChangeBehaviorSect d_changeBehaviorSect;

	private ChangeProfileSect d_changeProfileSect;

	/**
	 * Global sections shown only when nothing is selected. They are final because they are never
	 * rebuilt.
	 */
	private final NewCompGroupPnl d_newCompGroupPnl;

	private final FloorSortPnl d_floorSortPnl;

	private final EditorPanel d_generateModelFromBIM;

	private final EditorPanel d_generateModelFromBIMSel;

	private OccSourcePanel d_occSourcePanel;

	private EditorPanel d_profileFilterSect;

	/**
	 * Registers for model events before building the sections, then computes and lays out the
	 * panels for the current selection. newBehaviorActionActions become the drop-down entries of
	 * BehaviorActionSect.
	 */
	public SelectionEditorPanel(MerlinData md, guiAction... newBehaviorActionActions) {
		super();

		d_md = md;
		d_activePanels = Collections.emptyList();
		// The panel observes the data model's events for as long as the model keeps it registered.
		// update rebuilds the panels on selection and child changes.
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

		// updatePanels binds the chosen sections now; updateLayout adds them to the panel later,
		// on the Swing thread.
		updatePanels();

		updateLayout();
	}

	/**
	 * Pushes pending control edits of every shown section to the model. Each connection writes
	 * only when its control reports a modification and it has bound data.
	 */
	public void commit() {
		for (EditorPanel panel : d_activePanels) {
			panel.commit();
		}
	}

	/**
	 * Returns true at the first element that is an instance of type, and false for an empty set.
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
	 * Chooses the sections for the selection, in display order. A selection of behaviors and
	 * actions takes its own branch and returns early. Otherwise the property rows are packed into
	 * fresh EditorPanels of at most three rows, followed by reusable sections chosen from
	 * propTypes (getPropTypes with 2) and unshared (getPropTypes with 0). Later tests can undo
	 * earlier choices; the corridor test, for example, removes the bounds section.
	 */
	private List< EditorPanel > getActivePanels(Set< ICompElement > objs) {
		List< EditorPanel > activePanels = new ArrayList< EditorPanel >();

		MerlinSelectionModel sel = d_md.selection;

		// nothing selected: only the global panels apply
		if (objs.isEmpty()) {
			// Nothing selected: only the floor sorting options, the new-component group chooser
			// and the global generate button apply.
			activePanels.add(d_floorSortPnl);

			activePanels.add(d_newCompGroupPnl);

			activePanels.add(d_generateModelFromBIM);

			return activePanels;
		}

		// A selection of only behaviors and actions shows the behavior header, at most one
		// action-specific section chosen by the first matching exclusive type, and the add-action
		// section.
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

			// The add-action section is shown only when this filtered set is empty, that is when
			// no selected action reports isTerminal.
			IFilteredCollection< IBehaviorAction > terminalActions = sel.get(IBehaviorAction.class, IBehaviorAction::isTerminal);

			if (terminalActions.isEmpty()) {
				activePanels.add(d_behaviorActSect);
			}

			return activePanels;
		}

		// propTypes and unshared are the two property-type sets tested below. Most tests use
		// propTypes; the room info and elevator sections test unshared.
		Set< Object > propTypes = Composite.getPropTypes(2, objs);
		Set< Object > unshared = Composite.getPropTypes(0, objs);

		// Property rows go into an EditorPanel created on every call, so its connections exist
		// only for this selection. prepareNewPropRow starts a further panel whenever the next rows
		// would overflow the current one.
		GridBagHelper propgb = new GridBagHelper(new EditorPanel());
		propgb.d_rowSpace = 1;

		if (propTypes.contains(NamedMerlinObj.NAME)) {
			// Each single-row control first reserves space for one row. Name and visibility can
			// therefore share a panel, filling rows 0 and 1.
			propgb = prepareNewPropRow(propgb, activePanels, 1);

			final guiTextField fldName = new guiTextField();
			Dimension d = fldName.getPreferredSize();
			// Widens the name field to one and a half times its default preferred width; for
			// example, 100 pixels become 150. The cast to int drops any fraction.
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

		// colorCount reserves space for the color and opacity rows together, so both land in the
		// same panel. For example, after name and visibility the current row is 2, and 2 + 2 > 3
		// starts a new panel. With a count of 0, no new panel is forced.
		int colorCount = 0;

		if (propTypes.contains(MerlinData.COLOR)) {
			colorCount += 1;
		}

		if (propTypes.contains(MerlinData.OPACITY)) {
			colorCount += 1;
		}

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

		// Adds the last property panel only if it holds at least one row, so no empty panel is
		// added.
		finalizePropPnl(propgb, activePanels);

		// The bounds section is added once if any selected object is a geometry source; the loop
		// stops at the first match.
		for (ICompElement ice : objs) {
			if (ice instanceof IMerlinGeomSrc) {
				activePanels.add(d_boundsSect);
				break;
			}
		}

		// The floor section needs all three floor properties: working Z and both Z filters.
		if (propTypes.contains(Floor.WORKING_Z) && propTypes.contains(Floor.ZMIN_FILTER) && propTypes.contains(Floor.ZMAX_FILTER)) {
			activePanels.add(d_floorSect);
		}

		// The occupant count is shown only when the selection consists exclusively of
		// EgressAgentComp objects.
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

		// includeRoom records whether stairs or ramps need the room info section. A full corridor
		// selection resets it, because CorridorExtraPnl2 shows the same information in a dialog
		// instead.
		boolean includeRoom = false;

		if (propTypes.contains(EgressStair.TREAD_RISE) && propTypes.contains(EgressStair.TREAD_RUN)) {
			activePanels.add(d_stairSect);

			includeRoom = true;
		}

		// A sloped corridor without tread rise counts as a ramp. Stairs need both tread rise and
		// run, so a stair selection never also gets the ramp section.
		if (propTypes.contains(EgressCorridor.SLOPE) && !propTypes.contains(EgressStair.TREAD_RISE)) {
			activePanels.add(d_rampSect);

			includeRoom = true;
		}

		// Corridors that have both doors, a length and a width replace the bounds section with the
		// corridor sections, even if the bounds section was added above.
		if (propTypes.contains(EgressCorridor.BOTTOM_DOOR) && propTypes.contains(EgressCorridor.TOP_DOOR) && propTypes.contains(EgressCorridor.LENGTH) && propTypes.contains(EgressCorridor.WIDTH)) {
			activePanels.remove(d_boundsSect);

			activePanels.add(d_corrSect);
			activePanels.add(d_extraCorrInfoSect1);
			activePanels.add(d_extraCorrInfoSect2);

			includeRoom = false;
		}

		if (sel.isExclusive(EgressBlockage.class)) {
			activePanels.add(d_blockageSect);
			activePanels.add(d_blockageVisSect);
		}

		// Room info is shown for stairs and ramps, or when the unshared set contains both area and
		// occupant count.
		if (includeRoom || (unshared.contains(IEgressOccupiable.AREA) && unshared.contains(IEgressOccupiable.OCC_COUNT))) {
			activePanels.add(d_roomInfoSect);
		}

		// The room property section needs the speed-modifier property and at least one EgressRoom
		// somewhere in the selection tree.
		if (propTypes.contains(IEgressOccupiable.SPEED_MODIFIER) && !sel.isDeepEmpty(EgressRoom.class)) {
			activePanels.add(d_roomPropSect);
		}

		// An open delay marks an elevator selection; the discharge floor test below adds the level
		// and extra sections.
		if (unshared.contains(Elevator.PROP_OPEN_DELAY)) {
			activePanels.add(d_elevatorPropSect);
		}

		if (unshared.contains(Elevator.PROP_DISCHARGE_FLOOR)) {
			activePanels.add(d_elevatorLevelSect);
			activePanels.add(d_elevatorExtraSect);
		}

		// The camera sections are added only when MerlinApp.isFP() returns true and the security
		// property is shared.
		if (MerlinApp.isFP()) {
			if (propTypes.contains(Camera.PROP_SECURITY)) {
				activePanels.add(d_cameraControlSect);
				activePanels.add(d_cameraOrientSect);
				activePanels.add(d_cameraLimitsSect);
			}
		}

		// Movement-group panels are skipped if the selection contains any OccGroupTypeObj.
		if (propTypes.contains(OccGroupObj.PROP_NAME) && !sel.contains(OccGroupTypeObj.class)) {
			activePanels.addAll(d_occGroupSect.getPanels());
		}

		// The profile filter is shown only when OccProfile.CompRestrictions accepts every selected
		// type.
		if (OccProfile.CompRestrictions.allAcceptableTypes(sel)) {
			activePanels.add(d_profileFilterSect);
		}

		// Imported scene geometry gets its type panel and the context variant of the generate
		// button.
		if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) && propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
			activePanels.add(d_sceneGeomSect);
			activePanels.add(d_generateModelFromBIMSel);
		}

		return activePanels;
	}

	
	/**
	 * Adapts a property stored as a plain Double into one edited as a UnitDouble in a fixed
	 * storage unit. get wraps a Double, so 0.9 with SI.METER becomes 0.9 m, and returns any other
	 * value unchanged, for example a marker for differing values. set converts the edited value
	 * into the storage unit before writing the Double.
	 */
	private static class DToUDProp<ObjT> implements CompElementActions.IObjectProp<ObjT, UnitDouble>
	{
		private final Unit d_storageUnit;
		private final CompElementActions.IObjectProp<ObjT, Double> d_dProp;
		
		public DToUDProp(Unit storageUnit, CompElementActions.IObjectProp<ObjT, Double> dProp)
		{
			d_storageUnit = storageUnit;
			d_dProp = dProp;
		}
		
		@Override
		public Object get(MerlinData md, Collection<? extends ObjT> objs)
		{
			Object v = d_dProp.get(md, objs);
			return (v instanceof Double) ? new UnitDouble(((Double)v).doubleValue(), d_storageUnit) : v;
		}

		@Override
		public void set(MerlinData md, Collection<? extends ObjT> objs, UnitDouble newVal)
		{
			d_dProp.set(md, objs, newVal.getValue(d_storageUnit));
		}
	}
	
	/**
	 * Number connection for unit-aware fields. Values that are not UnitDouble instances, such as
	 * mixed markers, clear the field.
	 */
	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control)
		{
			super(prop, control, UnitDouble.class);
		}
	}
	
	/**
	 * Contract shared by sections and single connections: bind to objects, release them, commit
	 * control edits, and refresh from model events through update.
	 */
	public interface IPropConnection extends IEventObserver
	{
		void bind(Collection<ICompElement> objs);
		void release();
		void commit();
	}
	
	/**
	 * Creates the shared color button style: the <multiple> text and 3-pixel side margins, which
	 * let the button shrink further.
	 */
	private static ColorButton newColorButton()
	{
		ColorButton cb = new ColorButton(1);
		cb.setText(Intl.intl("<multiple>"));
		// reduce side margins to allow for smaller minimum size
		Insets margin = cb.getMargin();
		cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
		return cb;
	}
	
	/**<summary>If the remaining space is not enough for N rows then add the previous panel to the list and create a new panel.</summary> */
	private static GridBagHelper prepareNewPropRow(GridBagHelper gb, List<EditorPanel> panels, int rowsToAdd)
	{
		// Example: with two rows used and two requested, 4 > 3, so the filled panel is added to
		// panels and a new panel is started. With one row used and two requested, the current
		// panel is kept.
		if(gb.getCurrentRow() + rowsToAdd > 3)
		{
			panels.add((EditorPanel)gb.getPanel());
			EditorPanel panel = new EditorPanel();
			gb = new GridBagHelper(panel);
			gb.d_rowSpace = 1;
		}
		return gb;
	}
	
	/**
	 * Only a panel that received at least one row is added.
	 */
	private static void finalizePropPnl(GridBagHelper gb, List<EditorPanel> panels)
	{
		if(gb.getCurrentRow() > 0)
			panels.add((EditorPanel)gb.getPanel());
	}
	
	/**
	 * Releases the sections shown so far before choosing new ones, so no connection stays bound to
	 * objects that left the selection. The reusable sections appear in both lists; they are
	 * released and then bound again to the new objects.
	 */
	public void updatePanels()
	{
		MerlinSelectionModel sel = d_md.selection;
		
		for(EditorPanel panel : d_activePanels)
		{
			panel.release();
		}
		Set<ICompElement> objs = sel.getSelected(ICompElement.class);
		d_activePanels = getActivePanels(objs);
		for(EditorPanel pp : d_activePanels)
		{
			pp.bind(objs);
		}
	}
	
	/**
	 * Runs on the Swing event thread and reads d_activePanels when it runs, so several queued
	 * calls all lay out the latest list. Each section is preceded by a separator.
	 */
	private void updateLayout()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				removeAll();
				for(EditorPanel panel : d_activePanels)
				{
					addSeparator();
					addSection(panel);
				}
				
				revalidate();
				repaint();
			}
			
		});
	}
	
	/**
	 * Rebuilds at most once per event batch, because the loop stops at the first channel that
	 * reports a selection or child change. Every shown section then receives the events, including
	 * sections that were just bound.
	 */
	@Override
	public void update(Events events)
	{
		for(EventChannel<?> channel : events.getChannels())
		{
			if(((EventChannel)channel).containsChange(MerlinData.SELECTION_CHANGED)
					|| ((EventChannel)channel).containsChange(MerlinData.CHILD_ADDED)
					|| ((EventChannel)channel).containsChange(MerlinData.CHILD_REMOVED))
			{
				updatePanels();
				updateLayout();
				break;
			}
		}
		for(EditorPanel panel : d_activePanels)
			panel.update(events);
	}
	
	// ------------------------------------------------------------------------
	private static class OpacityConn extends UDPropConnection
	{
		public OpacityConn(guiUnitDoubleField fld)
		{
			super(new OpacityUDProp(), fld);
			
			fld.setEmptyAllowed(true);
			fld.setValueRange(UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true));
			fld.setColumns(5);
		}
		
		/**
		 * Opacity is stored as a fraction and shown in percent. A stored 0.35 reads as 35 %, and
		 * entering 35 % writes 0.35. get returns non-opacity values, such as mixed markers,
		 * unchanged.
		 */
		private static class OpacityUDProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble>
		{
			private final CompElementActions.IObjectProp<ICompElement, IOpacity> d_opacity = new CompElementActions.DefProp<>(MerlinData.OPACITY);
			
			@Override
			public Object get(MerlinData md, Collection<? extends ICompElement> objs)
			{
				Object val = d_opacity.get(md, objs);
				if(!(val instanceof IOpacity))
					return val;
				Double cval = (double)((IOpacity)val).getValue();
				return new UnitDouble(cval * 100, NonSI.PERCENT);
			}

			@Override
			public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal)
			{
				UnitDouble udval = newVal;
				IOpacity opacityVal = new Opacity((float)(udval.getValue(NonSI.PERCENT) * 0.01));
				d_opacity.set(md, objs, opacityVal);
			}
		}
	}
	
	// ------------------------------------------------------------------------
	private static class ColorComp extends JPanel implements Modifiable
	{
		public final guiMultiStateCheckBox checkBox;
		public final ColorButton btn;
		
		public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb)
		{
			checkBox = colorCB;
			btn = cb;
		}
		
		@Override
		public boolean isModified()
		{
			return (checkBox != null && checkBox.isModified()) || btn.isModified();
		}

		@Override
		public void setModified(boolean modified)
		{
			if(checkBox != null)
				checkBox.setModified(modified);
			btn.setModified(modified);
		}
		
	}
	
	// ------------------------------------------------------------------------
	/**<summary> Connection between a color button and the color property that it represents.
	 * </summary>
	 */
	private static class ColorConn extends APropConnection<ColorButton> implements Observer
	{
		public ColorConn(ColorButton cb) { this(cb, MerlinData.COLOR); }
		public ColorConn(ColorButton cb, Object prop)
		{
			super(new CompElementActions.DefProp<ICompElement, Color>(prop), cb);
			cb.addObserver(this);
		}
		
		@Override
		public void update(Observable o, Object arg) { onControlChanged(); }
		
		/**
		 * A missing color shows white, a single color shows itself, and any other value, such as a
		 * marker for differing colors, leaves the button without a color.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp)
		{
			Object val = ((CompElementActions.IObjectProp<ICompElement, Color>)prop).get(MerlinApp.getApp().getData(), objs);
			if(val == null)
				comp.setColor(Color.WHITE);
			else if(val instanceof Color)
				comp.setColor((Color)val);
			else
				comp.setColor(null);
			comp.setModified(false);
		}

		/**
		 * Writes only when the button holds a color, so a button showing differing colors commits
		 * nothing.
		 */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp)
		{
			Color color = comp.getColor();
			if(color != null)
			{
				setPropRecursive(Intl.intl("Set Color"), (CompElementActions.IObjectProp<ICompElement,Color>)prop, objs, color);
			}
			// TODO: support unsetting Color
		}
	}
	
	// ------------------------------------------------------------------------
	private static class ColorDefProp extends CompElementActions.DefProp<ICompElement, Boolean>
	{
		public ColorDefProp() { super(MerlinData.COLOR); }
		
		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj)
		{
			Object val = obj.getProperty(prop);
			if(val == null)
				return false;
			if(val instanceof Color)
				return true;
			return val;
		}

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal)
		{
			Color newColor = getNewColor(md, prop, obj, newVal);
			obj.setProperty(prop, newColor);
		}
		
		private Color getNewColor(MerlinData md, Object prop, ICompElement obj, Boolean newVal)
		{
			if(!newVal)
				return null;
			return Color.WHITE;
		}
	}
	
	// -------------------------------------------------------------------------
	private static class MaterialConn extends APropConnection<MaterialBtn> implements IObserver
	{
		public MaterialConn(MaterialBtn btn)
		{
			super(new MaterialProp(), btn);
			btn.addObserver(this, true);
		}
		
		public void update(IObservable source, Object arg) { onControlChanged(); }
		
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp)
		{
			Material mat = comp.getMaterial();
			setPropRecursive(Intl.intl("Set Material"), (CompElementActions.IObjectProp)prop, objs, mat);
		}

		/**
		 * Any non-null value that is not a Material, meaning the objects differ, puts the button
		 * in its multiple state. Otherwise it shows the material, or none for null.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp)
		{
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			if(!(val instanceof Material) && val != null)
				comp.setMultiple();
			else
				comp.setMaterial((Material)val);
			comp.setModified(false);
		}
	}
	
	/**
	 * Door width property whose undo record covers only the objects that define the width locally.
	 */
	private static class DoorWidthProp extends CompElementActions.DefProp<ICompElement, Double>
	{
		public DoorWidthProp(Object prop) { super(prop); }
		
		@Override
		protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs, Double newVal)
		{
			// Record undo state for the objects that hold the value locally
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			// Only IRestorable objects receive a restore entry; others are filtered out of the
			// undo record.
			Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
		}
	}
	
	/**
	 * Working Z and the two Z filters of floors. The min and max filter fields accept
	 * Floor.CURR_FLOOR and Floor.NEXT_FLOOR as aliases, displayed by name instead of as numbers.
	 */
	private static class FloorSect extends EditorPanel
	{
		public FloorSect()
		{
			MerlinUDF workingZFld = new MerlinUDF(0);
			
			MerlinUDF zminFld = new MerlinUDF(0);
			zminFld.aliasValue(Floor.CURR_FLOOR, new String[]{Intl.intl("CURR_FLOOR"), ""});
			MerlinUDF zmaxFld = new MerlinUDF(0);
			zmaxFld.aliasValue(Floor.NEXT_FLOOR, new String[]{Intl.intl("NEXT_FLOOR"), ""});
			
			addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement,UnitDouble>(Floor.WORKING_Z), workingZFld));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement,UnitDouble>(Floor.ZMIN_FILTER), zminFld));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement,UnitDouble>(Floor.ZMAX_FILTER), zmaxFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 3;
			gb.addRow(Intl.intl("Working Z:"), workingZFld, 1.0, 0);
			gb.addRow(Intl.intl("Z Min Filter:"), zminFld, 1.0, 0);
			gb.addRow(Intl.intl("Z Max Filter:"), zmaxFld, 1.0, 0);
		}
	}

	/**
	 * Read-only occupant count under the selected agent groups. It is computed in bind; the
	 * section adds no connections, so events do not refresh it.
	 */
	private static class OccCountSect extends EditorPanel
	{
		private guiIntField occCountFld = new guiIntField(0);

		public OccCountSect(MerlinData md)
		{
			occCountFld.setEditable(false);
	
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 3;
			gb.addRow(Intl.intl("Occupant Count: "));
			gb.addRow(occCountFld, 1.0);
		}

		@Override
		public void bind(Collection<ICompElement> objs)
		{
			super.bind(objs);
			occCountFld.setValue(numEgressAgents(objs));
		}

		/**
		 * Counts agents recursively. Each EgressAgent adds one, and any other element is treated
		 * as an EgressAgentComp whose members are counted. Example: a group holding two agents and
		 * a subgroup of three agents gives 5.
		 */
		public int numEgressAgents(Collection<ICompElement> entities)
		{
			int result = 0;
			for (ICompElement entity : entities)
			{
				if (entity instanceof EgressAgent)
					result += 1;
				else
				{
					EgressAgentComp cgroup = (EgressAgentComp)entity;
					result += numEgressAgents((Collection)cgroup.getMembers());
				}
			}
			return result;
		}
	}

	/**
	 * Corridor width, plus buttons that open the top or bottom door editor dialog.
	 */
	private static class CorridorSect extends EditorPanel
	{
		public CorridorSect()
		{
			guiUnitDoubleField fldWidth = new MerlinUDF(6);
			IPropConnection connWidth = new UDPropConnection(new CorridorDoorWidthProp(), fldWidth);
			addConnection(connWidth);
			
			// Each door button gets a CorridorDoorAction that is also a connection, so bind tells
			// it which corridors to edit.
			CorridorDoorAction topDoorAction = new CorridorDoorAction(this, Intl.intl("Top Door Properties"), EgressCorridor.TOP_DOOR);
			HTMLBtn topDoorBtn = new HTMLBtn(Intl.intl("Edit"));
			topDoorBtn.addActionListener(topDoorAction);
			addConnection(topDoorAction);

			CorridorDoorAction bottomDoorAction = new CorridorDoorAction(this, Intl.intl("Bottom Door Properties"), EgressCorridor.BOTTOM_DOOR);
			HTMLBtn bottomDoorBtn = new HTMLBtn(Intl.intl("Edit"));
			bottomDoorBtn.addActionListener(bottomDoorAction);
			addConnection(bottomDoorAction);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("Width:"), fldWidth);
			gb.addRow(Intl.intl("Top Door:"), topDoorBtn, 0);
			gb.addRow(Intl.intl("Bottom Door:"), bottomDoorBtn, 0);
		}
	}
	
	/**
	 * Corridor width property whose undo record covers only the objects that define the width
	 * locally, as for DoorWidthProp.
	 */
	private static class CorridorDoorWidthProp extends CompElementActions.DefProp<ICompElement, UnitDouble>
	{
		public CorridorDoorWidthProp() { super(EgressCorridor.WIDTH); }
		
		@Override
		protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs, UnitDouble newVal)
		{
			// Record undo state for the objects that hold the value locally
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
		}
	}
	
	/**
	 * Opens a modal door editor for the bound corridors' top or bottom door and writes the edited
	 * doors back, as one undoable operation, when the dialog is accepted.
	 */
	private static class CorridorDoorAction implements IPropConnection, ActionListener
	{
		private final Component d_parent;
		private final String d_dlgTitle;
		private final Object d_doorProp;
		private Collection<ICompElement> d_objs;
		
		public CorridorDoorAction(Component parent, String dlgTitle, Object doorProp)
		{
			d_parent = parent;
			d_dlgTitle = dlgTitle;
			d_doorProp = doorProp;
		}
		
		@Override
		public void update(Events events)
		{
			
		}

		@Override
		public void bind(Collection<ICompElement> objs) { d_objs = objs; }
		
		@Override
		public void release() { d_objs = null; }
		
		@Override
		public void commit() { }

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Does nothing while unbound.
			if(d_objs == null)
				return;
			// On an ActionEvent:
			// 1. Create a dialog with an appropriate door editing Ui
			// 2. Bind that Ui to the door object
			// 3. After the dialog completes, generate an AMerlinOp that saves the Ui's state into the door objects
			CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
			pnl.bind(d_objs);

			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), d_dlgTitle, 9);
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(pnl);
			
			// The model is written only when doModal returns 1; otherwise the edits made in the
			// dialog are discarded.
			if(dlg.doModal() == 1)
			{
				AMerlinOp op = new AMerlinOp()
				{
					@Override
					public void run(MerlinApp app, MerlinData md)
					{
						// The save runs inside an undo group and the model's write section.
						// endWrite and Undo.end sit in finally, so a failing save still closes
						// both.
						Undo.begin(Intl.intl("Edit Door"));
						md.beginWrite();
						try
						{
							pnl.save(md, d_objs);
						} finally
						{
							md.endWrite();
							Undo.end(md);
						}
					}
				};
				// The operation runs later on the Swing thread through UIHook, tagged with a name
				// that identifies this call site.
				SwingUtilities.invokeLater(()->UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.CorridorDoorAction.actionPerformed", op, 16));
			}
		}
	}
	/** Panel with the one-way setting and a button showing additional stair and ramp information */
	private static class CorridorExtraPnl2 extends EditorPanel
	{
		/**
		 * The one-way combo edits the travel direction through OnewayProp. The info button opens a
		 * dialog that is built anew on each click.
		 */
		public CorridorExtraPnl2 ()
		{
			HTMLBtn extraInfoBtn = new HTMLBtn(Intl.intl("Additional Info"));

			IPropConnection vmProp = new ViewMoreProp(extraInfoBtn);
			addConnection(vmProp);

			OnewayComboBox ocb = new OnewayComboBox();
			addConnection(new ComboPropConn<>(new OnewayProp(), ocb));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("One-way:"), ocb, 0);
			gb.addRow(extraInfoBtn, 0);
		}

		/**
		 * Connection that only records the bound objects for the info dialog; it never writes to
		 * the model.
		 */
		private static class ViewMoreProp implements IPropConnection, ActionListener
		{
			public ViewMoreProp (HTMLBtn btn)
			{
				d_parent = btn;
				btn.addActionListener(this);
			}

			@Override
			public void actionPerformed (ActionEvent e)
			{
				// Fresh bounds and room-info sections are built for each dialog, placed into its
				// grid through addToLayout, and bound after layout. Binding starts their
				// background updaters, which fill the fields.
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();

				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), Intl.intl("Stair and Ramp Information"), 16);
				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper(mainPnl);

				gb.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				gb.indent();
				bounds.addToLayout(gb);
				gb.unindent();

				gb.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				gb.indent();
				roomInfo.addToLayout(gb);
				
				gb.finalizeRows();

				bounds.bind(d_objs);
				roomInfo.bind(d_objs);
				dlg.setResizable(true);
				dlg.doModal();
			}

			@Override
			public void update (Events events)
			{}

			@Override
			public void commit ()
			{}

			@Override
			public void bind (Collection<ICompElement> objs)
			{
				d_objs = objs;
			}

			@Override
			public void release ()
			{
				d_objs = null;
			}
			
			private final Component d_parent;
			private Collection<ICompElement> d_objs;
		}
	}
 	
	/**
	 * Edits the width, flow rate and state of a corridor's top or bottom door
	 */
	private static class CorridorDoorPnl extends EditorPanel 
	{
		/**
		 * The width field accepts EgressCorridor.DOOR_STAIR_WIDTH as an alias shown by name. Flow
		 * rate and state rows are added by the shared helpers.
		 */
		public CorridorDoorPnl (Object doorProp)
		{
			d_doorProp = doorProp;

			guiUnitDoubleField fldWid = new MerlinUDF(6);
			fldWid.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] { Intl.intl("STAIR_WIDTH") });
			IPropConnection connWid = new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.DoorInfo.WIDTH), fldWid);
			addConnection(connWid);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Width:"), fldWid, 0, 1.0);
			addFlowrate(this, gb);
			addCorridorDoorState(this, gb);
			gb.finalizeRows();
		}

		/**
		 * Binds to the door info objects taken from clones of the corridors, not to the corridors
		 * themselves. Edits stay on these objects until save writes them into the corridors. The
		 * order of d_boundDoors follows the filtered corridors, and save relies on that order.
		 */
		@Override
		public void bind (Collection<ICompElement> objs)
		{
			d_boundDoors = new ArrayList<>();
			for (EgressCorridor corr : theUtil.filter(objs, EgressCorridor.class))
			{
				corr = (EgressCorridor)corr.clone();
				EgressCorridor.DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR ? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add(di);
			}
			super.bind((Collection)d_boundDoors);
		}

		/**
		 * Records an undo entry for the door property, then writes the edited doors back by
		 * position. It expects filtering objs to yield the corridors in the same order and number
		 * as at bind time, which the assertion checks. After release it does nothing.
		 */
		public void save (MerlinData md, Collection<ICompElement> objs)
		{
			if (d_boundDoors == null)
				return;

			Collection<EgressCorridor> corridors = theUtil.filter(objs, EgressCorridor.class);
			Undo.insertUndoEntry_propRestore(md, corridors, d_doorProp);
			
			assert corridors.size() == d_boundDoors.size();
			int ix = 0;
			for (EgressCorridor corr : corridors)
				corr.setProperty(d_doorProp, d_boundDoors.get(ix++));
		}

		@Override
		public void release ()
		{
			super.release();
			d_boundDoors = null;
		}

		private final Object d_doorProp;
		private List<ICompElement> d_boundDoors;
	}

	
	/**
	 * Connects a wait-until source editor to a property. A value change commits only when the
	 * editor component is not Validateable or passes validation. The connection also registers
	 * with the model's events.
	 */
	private static class WaitConn<T extends IWaitUntilSrc> extends APropConnection<JComponent>
	{
		public WaitConn (Object prop, IValEditor<T> editor)
		{
			super(prop, editor.getComponent());
			d_editor = editor;
			d_editor.addValueListener((e) -> {
				 if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					 onControlChanged();
			});
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void initFromProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			// A value of another type, for example a marker for differing values, sets the editor
			// to null.
			Object waitObj = Composite.getProperty(prop, objs);
			T waitSrc = d_editor.getType().isInstance(waitObj) ? d_editor.getType().cast(waitObj) : null;
			d_editor.setValue(waitSrc);
			if (comp instanceof Modifiable)
				 ((Modifiable)comp).setModified(false);
		}

		@Override
		public void setProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			setProp(prop, objs, d_editor.getValue());
		}
		
		/**
		 * A null value writes nothing. Otherwise the old values go into a restore entry, the value
		 * is set on all objects, and the undo group is closed.
		 */
		public void setProp (Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			if (val != null)
			{
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				Composite.setProperty(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}

		private final IValEditor<T> d_editor;
	}
	
	/**
	 * Connects a distributed-value curve editor to a property. Commits depend on validation as in
	 * WaitConn, and a value of the wrong type clears the editor.
	 */
	private static class CurveConn<T extends IDistributedVal<UnitDouble>> extends APropConnection<JComponent>
	{
		public CurveConn (Object prop, IValEditor<T> editor)
		{
			super(prop, editor.getComponent());
			d_editor = editor;
			
			PropertyChangeListener listener = (e) -> {
				 if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					 onControlChanged();
			};

			editor.addValueListener(listener);
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void initFromProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			Object curveObj = Composite.getProperty(prop, objs);
			T curve = d_editor.getType().isInstance(curveObj) ? d_editor.getType().cast(curveObj) : null;
			d_editor.setValue(curve);
			if (comp instanceof Modifiable)
				 ((Modifiable)comp).setModified(false);
		}
		
		/**
		 * A null curve writes nothing; otherwise one undo group holds the restore entry and the
		 * write.
		 */
		public void setProp (Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			if (val != null)
			{
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				Composite.setProperty(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}

		@Override
		public void setProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			setProp(prop, objs, d_editor.getValue());
		}

		private final IValEditor<T> d_editor;
	}

	/**
	 * This is the camera controllable section
	 */
	private static class CameraControlSect extends EditorPanel
	{
		/**
		 * One tri-state checkbox bound to Camera.PROP_SECURITY. CameraLimitsSect reads the same
		 * flag to enable its fields.
		 */
		public CameraControlSect ()
		{
			guiMultiStateCheckBox controlCB = new guiMultiStateCheckBox(Intl.intl("Security Camera"));
			controlCB.setToolTipText(Intl.intl("Treats the camera as a security camera that can be controlled during the simulation."));
			BoolPropConnection connControl = new BoolPropConnection((new CompElementActions.DefProp<>(Camera.PROP_SECURITY)), controlCB);
			addConnection(connControl);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(controlCB);
		}
	}

	/**
	 * This is the camera control orientation section
	 */
	private static class CameraOrientSect extends EditorPanel
	{
		public CameraOrientSect ()
		{ 
			// Three fields each edit one component of PROP_PTZ_ORIENT, through VectorProp with
			// indexes 0, 1 and 2.
			int numCols = 5;
			guiDoubleField xfld = new guiDoubleField();
			xfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 0), xfld));

			guiDoubleField yfld = new guiDoubleField();
			yfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 1), yfld));

			guiDoubleField zfld = new guiDoubleField();
			zfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 2), zfld));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("Pan Axis (X):"), xfld, 0);
			gb.addRow(Intl.intl("Pan Axis (Y):"), yfld, 0);
			gb.addRow(Intl.intl("Pan Axis (Z):"), zfld, 0);
		}
 	}

	/**
	 * A property editing one component (0 = x, 1 = y, otherwise z) of a vector property.
	 */
	private static class VectorProp extends CompElementActions.DefProp<ICompElement, Double>
	{
		public VectorProp (Object prop, int ix)
		{
			super(prop);
			d_ix = ix;
		}

		/**
		 * Returns the indexed component when the value is a Vector3d; index 2 and any other index
		 * give z.
		 */
		@Override
		protected Object get (MerlinData md, Object prop, ICompElement obj)
		{
			Object val = obj.getProperty(prop);
			if (val instanceof Vector3d)
			{
				Vector3d vec = (Vector3d)val;
				switch (d_ix)
				{
					case 0:
						return vec.x;
					case 1:
						return vec.y;
					default:
						return vec.z;
				}
			}
			// Special values such as non-uniform are passed through
			return val;
		}

		/**
		 * Expects the property to hold a Vector3d. A copy is changed, and setProperty is called
		 * only when the copy differs, so re-entering the same number leaves the object alone.
		 */
		@Override
		protected void set (MerlinData md, Object prop, ICompElement obj, Double newVal)
		{
			Vector3d vec = (Vector3d)obj.getProperty(prop);
			Vector3d newVec = new Vector3d(vec);
			switch (d_ix)
			{
				case 0:
					newVec.x = newVal;
					break;
				case 1:
					newVec.y = newVal;
					break;
				default:
					newVec.z = newVal;
					break;
			}
			if (!newVec.equals(vec))
				obj.setProperty(prop, newVec);
		}

		private final int d_ix;
	}

	/**
	 * The limits section for the camera section
	 */
	private static class CameraLimitsSect extends EditorPanel
	{
		/**
		 * Builds one row each for pan, tilt and zoom. Pan and tilt limits are stored in radians,
		 * with tilt bounded to -90..90 degrees. Zoom is unitless and bounded below by 1. Each max
		 * speed is bounded below by 0.
		 */
		public CameraLimitsSect ()
		{
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.d_rowSpace = 1;

			addPTZSpec(gb, Intl.intl("Pan"), Camera.PROP_PAN_INFO,
					7, SI.RADIAN, UnitDoubleVR.UNBOUNDED, 
					14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0.0d, SI.RADIAN.divide(SI.SECOND), true));
			addPTZSpec(gb, Intl.intl("Tilt"), Camera.PROP_TILT_INFO,
					7, SI.RADIAN, UnitDoubleVR.between(-90.0d, 90.0d, NonSI.DEGREE_ANGLE, true, true),
					14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0.0d, SI.RADIAN.divide(SI.SECOND), true));
			addPTZSpec(gb, Intl.intl("Zoom"), Camera.PROP_ZOOM_INFO,
					10, Unit.ONE, UnitDoubleVR.above(1.0d, Unit.ONE, true),
					15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0.0d, Unit.ONE.divide(SI.SECOND), true));
		}

		/**
		 * Adds min, max and max-speed fields for one PTZSpec property. Each is bound through
		 * CameraRangeProp with index 0, 1 or 2 and its storage unit; the int arguments select the
		 * MerlinUDF unit type for display.
		 */
		private void addPTZSpec (GridBagHelper gb, String name, IPropertySet.Prop<Camera.PTZSpec> prop,
				int rangeUnitType, Unit rangeStoreUnit, UnitDoubleVR rangeRange,
				int speedUnitType, Unit speedStoreUnit, UnitDoubleVR speedRange)
		{
			guiUnitDoubleField minFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 0), minFld));

			guiUnitDoubleField maxFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 1), maxFld));

			guiUnitDoubleField speedFld = newField(speedUnitType, speedRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, speedStoreUnit, 2), speedFld));
			
			gb.addRow(getBoldLbl(name), Intl.intl("Min:"), minFld, Intl.intl("Max:"), maxFld, Intl.intl("Max Speed:"), speedFld);
		}

		private static guiUnitDoubleField newField (int unitType, UnitDoubleVR range)
		{
			guiUnitDoubleField fld = new MerlinUDF(unitType, range);
			fld.setColumns(7);
			return fld;
		}

		private static guiLabel getBoldLbl (final String text)
		{
			return new guiLabel("<html><b>" + text + "</b></html>");
		}

		/**
		 * Flattens the selection to cameras before binding, so camera groups can be edited, and
		 * keeps that list for the enable check.
		 */
		@Override
		public void bind (Collection<ICompElement> objs)
		{
			objs = new ArrayList<>(MerlinUtil.flatten(objs, Camera.class));

			super.bind(objs);
			d_boundObjs = objs;
			updateEnabled();
		}

		@Override
		public void release ()
		{
			super.release();
			d_boundObjs = Collections.EMPTY_LIST;
		}

		/**
		 * Refreshes the fields and then re-evaluates enablement, because the security flag may
		 * have changed.
		 */
		@Override
		public void update (Events events)
		{
			super.update(events);
			updateEnabled();
		}

		/**
		 * Enabled when the bound cameras are all security cameras or differ in the flag; disabled
		 * when the flag is uniformly false.
		 */
		private void updateEnabled ()
		{
			Object oval = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
			boolean isSecurity = oval instanceof Boolean && (Boolean)oval == true;
			setEnabled(isSecurity || oval == ICompElement.NON_UNIFORM);
		}

		private Collection<? extends ICompElement> d_boundObjs = Collections.EMPTY_LIST;
	}
	
	/**
	 * A property for manipulating one value (min, max or max speed) of a camera pan/tilt/zoom range property.
	 */
	private static class CameraRangeProp extends CompElementActions.DefProp<ICompElement, UnitDouble>
	{
		public CameraRangeProp (IPropertySet.Prop<Camera.PTZSpec> prop, Unit storeUnit, int ix)
		{
			super(prop);
			d_storeUnit = storeUnit;
			d_ix = ix;
		}

		/**
		 * Maps a spec to [min, max, speed], matching the ix values 0, 1 and 2; newSpec builds a
		 * spec back from that order.
		 */
		private static double[] asList (Camera.PTZSpec range)
		{
			return new double[] { range.rangeMin, range.rangeMax, range.maxSpeed };
		}

		private static Camera.PTZSpec newSpec (double[] list)
		{
			return new Camera.PTZSpec(list[0], list[1], list[2]);
		}

		/**
		 * Non-cameras report NOT_SUPPORTED. Example: a spec with min -1.0, max 1.0 and speed 0.5
		 * read with index 1 gives 1.0 in the storage unit.
		 */
		@Override
		protected Object get (MerlinData md, Object prop, ICompElement obj)
		{
			if (!(obj instanceof Camera))
				return ICompElement.NOT_SUPPORTED;

			Camera cam = (Camera)obj;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>)prop;
			Camera.PTZSpec spec = cam.get(rprop);
			return new UnitDouble(asList(spec)[d_ix], d_storeUnit);
		}

		/**
		 * Rebuilds the spec with one entry replaced, and skips the write when the result equals
		 * the old spec.
		 */
		@Override
		protected void set (MerlinData md, Object prop, ICompElement obj, UnitDouble newVal)
		{
			if (!(obj instanceof Camera))
				return;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>)prop;
			Camera cam = (Camera)obj;
			Camera.PTZSpec spec = cam.get(rprop);
			double[] newSpecList = asList(spec);
			newSpecList[d_ix] = newVal.getValue(d_storeUnit);
			Camera.PTZSpec newSpec = newSpec(newSpecList);
			if (spec.equals(newSpec))
				return;
			cam.set(rprop, newSpec);
		}
		
		private final Unit d_storeUnit;
		private final int d_ix;
	}

	/**
	 * An extended edit panel for panels that handle behaviors/behavior actions.
	 */
	private static abstract class ABehaviorSect extends EditorPanel
	{
		@Override
		public void bind (Collection<ICompElement> objs)
		{
			// Based on the behavior model, bind to behaviors
			// The actions are kept as well so sections can work on them directly
			d_actions = theUtil.filter(objs, IBehaviorAction.class);
			
			// The behavior set keeps insertion order and compares by identity, so a behavior that
			// is selected directly and is also the parent of a selected action appears once.
			// getBehavior returns the first entry.
			Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class));
			for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
				behaviors.add((Behavior)MerlinApp.getApp().getData().hierarchy.getParent(action));
			
			d_behaviors = behaviors;
			super.bind((Collection)d_behaviors);
			// updateBinding runs after super.bind, so subclasses see d_actions and d_behaviors
			// already filled.
			updateBinding(objs);
		}

		protected Behavior getBehavior ()
		{
			return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next();
		}

		protected IBehaviorAction getAction ()
		{
			return d_actions.isEmpty() ? null : d_actions.iterator().next();
		}

		protected void updateBinding (Collection<ICompElement> objs)
		{}
		
		protected Collection<Behavior> d_behaviors;
		protected Collection<IBehaviorAction> d_actions;
	}

	/**
	 * Number connection for plain Double fields, for example camera axes and blockage speed
	 * factors.
	 */
	public static class DoublePropConn extends NumberPropConn<Double>
	{
		public DoublePropConn (CompElementActions.IObjectProp<ICompElement, Double> prop, guiDoubleField control)
		{
			super(prop, (guiValueField)control, Double.class);
		}
	}
	
	/**
	 * Text connection for NamedMerlinObj.NAME, used for name fields of the property rows and of
	 * behaviors.
	 */
	public static class NamePropConnection extends TextPropConnection
	{
		public NamePropConnection(guiTextField control)
		{
			super(NamedMerlinObj.NAME, control);
		}
		
		protected void setProp(MerlinData md, Object prop, Collection<ICompElement> objs, String newText)
		{
			RenameAction.rename(md, objs, newText);
		}		
	}
	
	/**
	 * Header for behavior selections. It shows the behavior name, the selected action's read-only
	 * name, and arrows that move the selection to the neighbouring action.
	 */
	private static class BehaviorSect extends ABehaviorSect
	{
		private final guiLabel d_actionLbl;
		private final guiTextField d_behaviorFld  = new guiTextField();
		private final guiTextField d_actionFld;
		private final JButton d_leftBtn;
		private final JButton d_rightBtn;
		private final NamePropConnection d_behaviorConn;
		private final NamePropConnection d_actionConn;
		
		public BehaviorSect()
		{
			super();
			
			// Both name fields are fixed at 150 pixels wide and keep the text field's default
			// height.
			Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
			d_behaviorFld.setPreferredSize(dim);
			d_behaviorConn = new NamePropConnection(d_behaviorFld);
			addConnection(d_behaviorConn);
			
			d_actionFld = new guiTextField();
			d_actionFld.setPreferredSize(dim);
			d_actionFld.setEditable(false);
			d_actionConn = new NamePropConnection(d_actionFld);
			addConnection(d_actionConn);
			
			d_actionLbl = new guiLabel(Intl.intl("Action:"));
	
			// scrollArrows
			d_leftBtn = new BasicArrowButton(BasicArrowButton.WEST);
			d_rightBtn = new BasicArrowButton(BasicArrowButton.EAST);
			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
			btnPnl.add(d_leftBtn);
			btnPnl.add(d_rightBtn);
			d_leftBtn.addActionListener(new ChangeAction(-1));
			d_rightBtn.addActionListener(new ChangeAction(+1));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("Behavior:"), d_behaviorFld, 2);
			gb.addRow(d_actionLbl, d_actionFld, btnPnl);
		}
		
		private class ChangeAction implements ActionListener
		{
			private final int direction;
			public ChangeAction(int direction)
			{	this.direction = direction; }

			/**
			 * Moves by direction from the current action's index; targets outside the member range
			 * do nothing. Example: index 0 with direction -1 gives -1 and returns; index 1 of
			 * three with +1 selects the third action. Changing the selection then rebuilds the
			 * panels through update.
			 */
			public void actionPerformed(ActionEvent e)
			{
				int currix = getActionIndex();
				int nextix = currix + direction;
				if (nextix < 0 || nextix >= getBehavior().getMembers().size())
					return;
				
				IBehaviorAction nextAction = getAction(nextix);
				if (nextAction != null)
					MerlinApp.getApp().getData().selection.set(nextAction);
				
			}
		}
		
		/**
		 * The base bind gave both name connections the behaviors; the action connection is rebound
		 * to the actions here. The behavior name is editable only when no action is selected. The
		 * arrows appear for one behavior with more than one member and exactly one selected
		 * action: left is enabled unless that action is first, right unless it is last.
		 */
		@Override
		protected void updateBinding(Collection<ICompElement> objs)
		{
			super.updateBinding(objs);
			d_actionConn.bind((Collection)d_actions);
			d_behaviorConn.bind((Collection)d_behaviors);
			
			d_behaviorFld.setEditable(d_actions.isEmpty());

			d_actionFld.setVisible(!d_actions.isEmpty());
			d_actionLbl.setVisible(!d_actions.isEmpty());

			boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1
					&& d_actions.size() == 1;
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			if (scrollEnabled)
			{
				int actionix = getActionIndex();
				if (actionix >= 0)
				{
					d_leftBtn.setEnabled(actionix > 0);
					d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size()-1);
				}
			}
		}
		
		/**
		 * Position of the selected action among the behavior's IBehaviorAction members, or -1 if
		 * it is not among them.
		 */
		private int getActionIndex()
		{
			int ix = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class))
			{
				if (action == getAction())
					return ix;
				++ix;
			}
			return -1;
		}
		
		/**
		 * Returns the ix-th action member, or null when ix is past the end.
		 */
		private IBehaviorAction getAction(int ix)
		{
			int m = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class))
			{
				if (m == ix)
					return action;
				++m;
			}
			return null;
		}
	}
	
	/**
	 * Text for a flow rate: empty for null, a from-density label, an unlimited label for an
	 * infinite limit, and otherwise the limit formatted by flowFld. That last case sets flowFld's
	 * value as a side effect, so callers pass a scratch field.
	 */
	private static String format(IEgressFlowrate value, guiUnitDoubleField flowFld)
	{
		if (value == null)
			return "";
		else if (value instanceof IEgressFlowrate.FromDensity)
			return Intl.intl("<from density>");
		
		IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited)value;
		if (Double.isInfinite(limited.maxVal.getValueNoUnit()))
			return Intl.intl("<unlimited>");
		else
		{
			flowFld.setValue(limited.maxVal);
			return flowFld.getText();
		}
	}
	
	/**
	 * Connects a set chooser to a set-valued property. Chooser changes arrive through its comm
	 * observable and commit immediately while the connection is live.
	 */
	private static class SetPropConnection<T extends IMerlinObj> extends APropConnection<SetChooser<T>>
	{
		public SetPropConnection(Object prop, SetChooser<T> control)
		{
			super(prop, control);
			
			// detect when the control's value changes
			control.getComm().addObserver(new Observer() {
				public void update(Observable o, Object arg)
				{ onControlChanged(); }});
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
		{
			// a value that is not a set leaves the chooser without objects
			Object choice = Composite.getProperty(prop, objs);
			// A value that is not a Set, such as a marker for differing sets, gives null.
			Set<T> objSet = choice instanceof Set ? (Set<T>)choice : null;
			
			comp.setObjs(objSet);
			comp.setModified(false);
		}

		/**
		 * One undo group wraps a restore entry and the write of the chosen set.
		 */
		public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
		{
			Set<T> objSet = comp.getObjs();
			if (objSet == null)
				// no set chosen -- leave the objects unchanged
				return;
			
			MerlinData md = MerlinApp.getApp().getData();
			assert md != null;
			Undo.begin(Intl.intl("Edit Property"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			setProp(prop, objs, objSet);
			Undo.end(md);
		}
		
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			Composite.setProperty(prop, val, objs);
		}
	}
	
	/**
	 * Initial delay and color of behaviors. The section is disabled when actions are part of the
	 * selection, because it is then bound to their parent behaviors.
	 */
	private static class BehaviorPropSect extends ABehaviorSect
	{
		public BehaviorPropSect()
		{
			super();
			
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactCurvePnl(Intl.intl("Initial Delay"), 1);
			addConnection(new CurveConn<IDistributedVal<UnitDouble>>(Behavior.PROP_INI_DELAY, delayPnl));
			
			ColorComp color = new ColorComp(null, new ColorButton());
			addConnection(new ColorConn(color.btn));
			
			GridBagHelper bg = new GridBagHelper(this);
			bg.d_rowSpace = 1;
			bg.addRow(Intl.intl("Initial Delay:"), delayPnl, 1.0);
			bg.addRow(Intl.intl("Color:"), color.btn, 1.0);
		}
		
		@Override
		protected void updateBinding(Collection<ICompElement> objs)
		{
			super.updateBinding(objs);
			setEnabled(d_actions.isEmpty());
		}
	}
	
	/**
	 * Drop-down for adding actions. It keeps each action's original short description so the
	 * description can be restored after a terminal-action warning has replaced it.
	 */
	private class BehaviorActionSect extends ABehaviorSect
	{
		private final guiAction[] d_availActions;
		private final DropDownButton d_button;
		private final guiLabel d_addLbl;
		private final Map<guiAction, String> d_shortDescs;
		
		public BehaviorActionSect(guiAction... actions)
		{
			super();
			d_availActions = actions;
			d_button = new DropDownButton(actions);
			d_shortDescs = new HashMap<>(actions.length);
			for (guiAction action : actions)
				d_shortDescs.put(action, (String)action.getValue(Action.SHORT_DESCRIPTION));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			d_addLbl = new guiLabel(Intl.intl("Add Action:"));
			gb.addRow(d_addLbl, d_button);
		}

		@Override
		protected void updateBinding(Collection<ICompElement> objs)
		{
			super.updateBinding(objs);
			
			// Enabled only for exactly one behavior and at most one selected action.
			setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);	

			if (isEnabled())
			{
				IBehaviorAction existingTerminalAction = null;
				// Looks for any terminal action in the behavior's tree; while enabled, exactly one
				// behavior is bound, so the guard holds.
				if (!d_actions.isEmpty() || !d_behaviors.isEmpty())
					existingTerminalAction = d_behaviors.stream().flatMap(b -> b.flatten(IBehaviorAction.class).stream())
							.filter(IBehaviorAction::isTerminal).findAny().orElse(null);
				
				// Without a terminal action, every action is enabled and gets its original tooltip
				// back. With one, actions flagged PROP_BEHAVIOR_ACTION_TERMINAL are disabled and
				// their tooltip names the existing terminal action; the others get their original
				// tooltip.
				if (existingTerminalAction == null)
					// restore the default short description, and ready to use
					Stream.of(d_availActions).forEach(a -> 
					{
						a.setEnabled(true); 
						a.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
					});
				else
				{
					for (guiAction taction : d_availActions)
					{
						boolean terminal = (Boolean)taction.get(PROP_BEHAVIOR_ACTION_TERMINAL);
						taction.setEnabled(!terminal);
						if (terminal)
						{
							String problem = String.format(Intl.intl("Cannot add. Delete \"%s\" first."), existingTerminalAction.getName());
							taction.putValue(Action.SHORT_DESCRIPTION, problem);
						}
						else
							taction.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(taction));
					}
					
					// If the drop-down's current action was just disabled, the drop-down switches
					// to the first enabled action, if there is one.
					Action selAction = d_button.getSelectedAction();
					if (!selAction.isEnabled())
						Stream.of(d_availActions).filter(AbstractAction::isEnabled).findFirst().ifPresent(a -> d_button.setAction(a));
				}
			}

			// The label tooltip tells whether a new action is appended or inserted after the
			// selected action.
			if (d_actions.isEmpty())
				d_addLbl.setToolTipText(Intl.intl("Add a new action."));
			else
				d_addLbl.setToolTipText(Intl.intl("Insert a new action immediately after the current action."));
		}
	}
	
	private static class WaitUntilSect extends EditorPanel
	{
		/**
		 * Edits WaitUntil.TIME_SOURCE; WaitConn writes only after the source panel validates.
		 */
		public WaitUntilSect()
		{
			IValEditor<IWaitUntilSrc> waitPnl = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
			addConnection(new WaitConn<IWaitUntilSrc>(WaitUntil.TIME_SOURCE, waitPnl));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Wait Until Time:"), waitPnl);
		}
	}
	
	private static class WaitSect extends EditorPanel
	{
		/**
		 * Edits the wait-time distribution of Wait actions.
		 */
		public WaitSect()
		{
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactCurvePnl(Intl.intl("Wait Time:"), 1);
			addConnection(new CurveConn<IDistributedVal<UnitDouble>>(Wait.TIME, delayPnl));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Wait Time:"), delayPnl, 1.0, 0);
		}
	}
	
	private static class GotoElevatorsSect extends EditorPanel
	{
		/**
		 * Chooser of elevators for GotoElevators actions; the chosen set is written with an undo
		 * entry.
		 */
		public GotoElevatorsSect()
		{
			ElevatorChooser chooser = new ElevatorChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Elevators:"), chooser);
		}
	}
	
	/**
	 * After filling the chooser, restricts the rooms offered to those accepted by the filters of
	 * all selected GotoRooms actions combined with logical and. GotoRooms decides from that
	 * combined filter whether "any" is allowed.
	 */
	private static class GotoRoomsPropConn extends SetPropConnection<IEgressOccupiable>
	{
		public GotoRoomsPropConn(RoomChooser chooser)
		{ super(GotoRooms.PROP_ROOMS, chooser); }
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<IEgressOccupiable> comp)
		{
			super.initFromProp(prop, objs, comp);
			Predicate<IEgressOccupiable> filter = Predicates.alwaysTrue();
			for (GotoRooms room : MerlinUtil.flatten(objs, GotoRooms.class))
				filter = Predicates.and(filter, room.getFilter());
			comp.setFilter(filter);
			comp.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
		}
	}
	
	private static class GotoRoomsSect extends EditorPanel
	{
		/**
		 * Room chooser for GotoRooms actions, filtered by GotoRoomsPropConn.
		 */
		public GotoRoomsSect()
		{
			RoomChooser chooser = new RoomChooser(MerlinApp.getApp().getData());
			addConnection(new GotoRoomsPropConn(chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Rooms:"), chooser);
		}
	}
	
	private static class GotoExitsSect extends EditorPanel
	{
		/**
		 * Exit chooser for GotoExits actions.
		 */
		public GotoExitsSect()
		{
			ExitChooser chooser = new ExitChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(GotoExits.PROP_EXITS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Exits:"), chooser);
		}
	}
	
	private static class GotoWaypointSect extends EditorPanel
	{
		/**
		 * Arrival radius of GotoWaypoint actions.
		 */
		public GotoWaypointSect()
		{
			MerlinUDF arriveRadFld = new MerlinUDF(0);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS), arriveRadFld));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Arrival Radius:"), arriveRadFld);
		}
	}
	
	private static class JoinOccGroupSect extends EditorPanel
	{
		/**
		 * Combo of the model's OccGroupObj objects, bound to JoinOccGroup.PROP_GROUP. For a
		 * MerlinComboBox, ComboPropConn uses the combo's own update lock.
		 */
		public JoinOccGroupSect()
		{
			guiComboBox<OccGroupObj> groupChooser = new MerlinComboBox<OccGroupObj>(
					MerlinApp.getApp().getData(), OccGroupObj.class);
			addConnection(new ComboPropConn<OccGroupObj>(
					new CompElementActions.DefProp(JoinOccGroup.PROP_GROUP), groupChooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Group:"));
			lbl.setToolTipText(Intl.intl("The group that the occupant will join."));
			gb.addRow(lbl, groupChooser, 1.0, 0);
		}
	}
	
	private static class AssistSect extends EditorPanel
	{
		/**
		 * Combo of assisted evacuation teams, bound to AssistOccupants.TEAM.
		 */
		public AssistSect()
		{
			guiComboBox<AssistedEvacTeam> teamChooser = new MerlinComboBox<AssistedEvacTeam>(
					MerlinApp.getApp().getData(), AssistedEvacTeam.class);
			addConnection(new ComboPropConn<AssistedEvacTeam>(
					new CompElementActions.DefProp(AssistOccupants.TEAM), teamChooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Team:"));
			lbl.setToolTipText(Intl.intl("The team on which the occupant will assist."));
			gb.addRow(lbl, teamChooser, 1.0, 0);
		}
	}
	
	private static class WaitForAssistanceSect extends EditorPanel
	{
		/**
		 * Chooser of the teams that assist the occupant, bound to WaitForAssistance.TEAMS.
		 */
		public WaitForAssistanceSect()
		{
			AETeamsChooser chooser = new AETeamsChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(WaitForAssistance.TEAMS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Assisting Teams:"));
			lbl.setToolTipText(Intl.intl("The teams that will assist the occupant."));
			gb.addRow(lbl, chooser, 1.0, 0);
		}
	}
    
    /**
     * Boolean view of the connector flow rate for the override checkbox: checked means a specific
     * flow rate is stored, unchecked means none. get maps null to false and any flow rate to true,
     * and returns other values, such as markers, unchanged.
     */
    private static class FlowrateOverrideProp
    extends CompElementActions.DefProp<ICompElement, Boolean>
    {
        public FlowrateOverrideProp() { super(IEgressConnector.FLOWRATE); }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            if (val == null) return false;
            if (val instanceof IEgressFlowrate) return true;
            return val;
        }
        
        @Override protected void set(
            MerlinData md, Object prop, ICompElement obj, Boolean newVal)
        {
            IEgressFlowrate newFlowrate =
                getNewFlowrate(md, prop, obj, newVal);
            obj.setProperty(prop, newFlowrate);
        }
        
        /**
         * Unchecking clears the flow rate. Checking keeps an existing flow rate; otherwise it
         * starts from the default computed from the simulation parameters and the door width.
         */
        private IEgressFlowrate getNewFlowrate(
            MerlinData md, Object prop, ICompElement obj, Boolean newVal)
        {
            if (!newVal) return null;
            IEgressFlowrate currFlowrate =
                (IEgressFlowrate)obj.getProperty(prop);
            // If it was previously a flowrate,
            // use the specific flowrate.
            if (currFlowrate != null) return currFlowrate;
    
            // If it was not previously a flowrate,
            // get the default flowrate for this door.
            // Note that the default flowrate might depend on the door width.
            // Also note that the obj may not have a door width property.
            UnitDouble doorWidth = getDoorWidth(obj);
            IEgressFlowrate flowrate =
                DoorUtil.getFlowrate(md.simParams, doorWidth);
    
            // If the flowrate is FROM_DENSITY,
            // replace it with the special overriding value.
            if (flowrate instanceof IEgressFlowrate.FromDensity) {

                UnitDouble sflowrate = SIUS.newud(1.32, 12);
                return new IEgressFlowrate.Limited(
                    DoorUtil.getFlowrate(
                    sflowrate, md.simParams.doorBoundaryLayer, doorWidth));
            }
            return flowrate;
        }
    }
    
    /**
     * Flow rate shown in the combo. A stored rate is shown as is; a missing rate is shown as the
     * default computed from the simulation parameters and door width, so the combo shows the rate
     * in effect. Markers pass through. Writing uses the inherited DefProp set.
     */
    private static class FlowrateProp
    extends CompElementActions.DefProp<ICompElement, IEgressFlowrate>
    {
        public FlowrateProp() { super(IEgressConnector.FLOWRATE); }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            if (val != null && !(val instanceof IEgressFlowrate))
                return val;
            IEgressFlowrate flowrate = (IEgressFlowrate)val;
            if (flowrate == null) {
                assert md != null;
                SimParams sp = md.simParams;
                return DoorUtil.getFlowrate(sp, getDoorWidth(obj));
            }
            return flowrate;
        }
    }
    
    /**
     * Door width as a UnitDouble. A Double is read as meters, a UnitDouble is kept, and anything
     * else, including a missing property, becomes 0 m.
     */
    private static UnitDouble getDoorWidth(ICompElement obj)
    {
        Object width = obj.getProperty(EgressDoor.WIDTH);
        if (width instanceof Double)
            return new UnitDouble((Double)width, SI.METER);
        if (width instanceof UnitDouble)
            return (UnitDouble)width;
        return new UnitDouble(0., SI.METER);
    }
    
    /**
     * Adds a row holding an override checkbox and an editable flow-rate combo. The combo's editor
     * is a unit field in which two sentinel UnitDouble objects stand for unlimited and
     * from-density. getItem compares against them by identity, so only those exact instances count
     * as special values.
     */
    private static void addFlowrate(EditorPanel panel, GridBagHelper gb)
    {
        final guiUnitDoubleField tempFld = new MerlinUDF(13);
        final UnitDouble UD_UNLIMITED =
            SIUS.newud(Double.POSITIVE_INFINITY, 13);
        final UnitDouble UD_FROM_DENSITY =
            SIUS.newud(0., 13);

        guiComboBox<IEgressFlowrate> flowrateCB = new guiComboBox<IEgressFlowrate>(
            new IEgressFlowrate[]{IEgressFlowrate.UNLIMITED})
        {
            // Also validates the editor field, but only while the combo is enabled and editable; a
            // disabled combo always passes.
            @Override
            public boolean validateData(boolean showWarn, boolean allowModify)
            {
                if (!super.validateData(showWarn, allowModify)) return false;
                if (!isEnabled()) return true;
                if (isEditable()) {
                    Component c = getEditor().getEditorComponent();
                    if (c instanceof Validateable) {
                        Validateable v = (Validateable)c;
                        if (!v.validateData(showWarn, allowModify))
                            return false;
                    }
                }
                return true;
            }
        };
        flowrateCB.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
            {
                super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);

                // Renders each item with format, using tempFld only as scratch space for number
                // formatting.
                setText(format((IEgressFlowrate)value, tempFld));
                return this;
            }
        });
        flowrateCB.setEditable(true);
        flowrateCB.setEditor(new BasicComboBoxEditor() {
            @Override protected JTextField createEditorComponent() {
                guiUnitDoubleField flowFld =
                    new MerlinUDF(13);
                flowFld.setBorder(null);
                // The aliases map null to empty text and the two sentinels to the unlimited and
                // from-density labels, so the field shows words for those values.
                flowFld.aliasValue(null, new String[]{""});
                flowFld.aliasValue(
                    UD_UNLIMITED,
                    new String[]{format(IEgressFlowrate.UNLIMITED, tempFld)});
                flowFld.aliasValue(
                    UD_FROM_DENSITY,
                    new String[]{format(IEgressFlowrate.FROM_DENSITY, tempFld)});

                return flowFld;
            }

            // Returns null when the typed text fails validation or is empty. The sentinels map
            // back to UNLIMITED and FROM_DENSITY, and any other number becomes a Limited rate with
            // that maximum.
            @Override public Object getItem() {
                guiUnitDoubleField flowFld = getField();
                if (!getField().validateData(
                    true, true)) return null;
                UnitDouble val = (UnitDouble)flowFld.getValue();
                if (val == null) return null;
                if (val == UD_UNLIMITED)
                    return IEgressFlowrate.UNLIMITED;
                else if (val == UD_FROM_DENSITY)
                    return IEgressFlowrate.FROM_DENSITY;
                else return new IEgressFlowrate.Limited(val);
            }
            // Null clears the field, a from-density rate shows its sentinel, and any other rate is
            // treated as Limited and shows its maximum.
            @Override public void setItem(final Object anObject) {
                guiUnitDoubleField flowFld = getField();
                final UnitDouble val;
                if (anObject == null) {
                    val = null;
                } else if (anObject instanceof IEgressFlowrate.FromDensity) {
                    val = UD_FROM_DENSITY;
                } else {
                    val = ((IEgressFlowrate.Limited)anObject).maxVal;
                }
                flowFld.setValue(val);
            }

            private guiUnitDoubleField getField()
            {
                return (guiUnitDoubleField)getEditorComponent();
            }
        });
        
        ComboPropConn<IEgressFlowrate> comboProp =
            new ComboPropConn<IEgressFlowrate>(
            new FlowrateProp(), flowrateCB);
        panel.addConnection(comboProp);

        // Add parent checkbox.
        guiMultiStateCheckBox overrideParentCB =
            new guiMultiStateCheckBox(Intl.intl("Flow Rate:")); //$NON-NLS-1$
        String overrideTT = "<html>" //$NON-NLS-1$
            + Intl.intl("If checked, sets a custom flow rate limit" //$NON-NLS-1$
                + " for selected doors." //$NON-NLS-1$
                + "<br>" //$NON-NLS-1$
                + "If unchecked, uses the default flow rate limit set" //$NON-NLS-1$
                    + " in the <b>Simulation Parameters</b>.") //$NON-NLS-1$
            + "</html>"; //$NON-NLS-1$
        overrideParentCB.setToolTipText(overrideTT);
        // After the override flag is written, the combo is re-read so it shows the newly stored
        // rate or the default rate.
        panel.addConnection(new BoolPropConnection(
            new FlowrateOverrideProp(), overrideParentCB) {
            @Override public void apply(
                CompElementActions.IObjectProp<ICompElement, Boolean> prop,
                Collection<? extends ICompElement> objs, Boolean val)
            {
                super.apply(prop, objs, val);
                comboProp.initFromProp();
            }
        });

        // Link the combobox's enabled state to the parent checkbox.
        LinkStatus.link(overrideParentCB, new Component[]{flowrateCB});

        // Add row to layout.
        gb.addRow(new Object[]{overrideParentCB, flowrateCB, 0, 1.});
    }
    
    /**
     * Adds a checkbox showing whether tag is in the objects' tag set. The label always reads
     * Refuge Area, whatever tag is passed.
     */
    private static void addTagCheckBox(
        EditorPanel panel, GridBagHelper gb,
        IPropertySet.Prop<Set<String>> tagProp, final String tag)
    {
        guiMultiStateCheckBox refugeCB =
            new guiMultiStateCheckBox(Intl.intl("Refuge Area"));
        refugeCB.setToolTipText(
            Intl.intl("Specifies whether the component is considered a refuge area."));
        
        CompElementActions.IObjectProp<ICompElement, Boolean> prop =
            new CompElementActions.DefProp<ICompElement, Boolean>(tagProp)
        {
            // A tag set yields whether it contains tag; any other value, for example a marker,
            // passes through.
            @Override protected Object get(
                MerlinData md, Object prop, ICompElement obj)
            {
                Object val = obj.getProperty(prop);
                if (val instanceof Set)
                    return ((Set)val).contains(tag);
                return val;
            }
    
            // When the tag is cleared, GotoRooms actions that use RefugeFilter and list any of the
            // affected rooms lose those rooms before the tag itself changes, and their old room
            // sets are recorded for undo first. Setting the tag, or a null value, changes only the
            // tags.
            @Override public void set(
                MerlinData md, Collection<? extends ICompElement> objs,
                final Boolean newVal)
            {
                if (newVal != null && !newVal) {
                    // Check for any Goto Rooms objects referring to the
                    // elements which were changed from a refuge.
                    // Do this before setting the new value,
                    // in order to be able to record the old value.
    
                    Collection<IEgressOccupiable> rooms =
                        MerlinUtil.flatten(objs, IEgressOccupiable.class);
                    Set<IEgressOccupiable> roomsSet;
                    // flatten may already return a Set; otherwise an identity set is built, so
                    // removeAll below matches rooms by identity.
                    if (rooms instanceof Set) {
                        @SuppressWarnings("unchecked")
                        Set<IEgressOccupiable> foo = (Set<IEgressOccupiable>)rooms;
                        roomsSet = foo;
                    } else roomsSet = new IdentityHashSet<IEgressOccupiable>(rooms);
    
                    Set<GotoRooms> gotoRooms = new LinkedIdentityHashSet<GotoRooms>();
                    Dependencies.getObjReferences(
                        md, IEgressOccupiable.class,
                        Filters.accept(roomsSet, ICompElement.class),
                        (obj, target) -> {
                            if (obj instanceof GotoRooms) {
                                GotoRooms cell = (GotoRooms)obj;
                                if (cell.getFilter()
                                        .equals(RefugeFilter.INSTANCE))
                                    gotoRooms.add(cell);
                            }
                        });
                    if (!gotoRooms.isEmpty()) {
                        Undo.insertUndoEntry_propRestore(
                            md, gotoRooms, GotoRooms.PROP_ROOMS);
    
                        for (GotoRooms gr : gotoRooms) {
                            Set<IEgressOccupiable> grrooms =
                                new LinkedIdentityHashSet<IEgressOccupiable>(
                                    gr.getRooms());
                            // Remove all elements which were changed from a refuge.
                            grrooms.removeAll(roomsSet);
                            gr.setRooms(grrooms);
                        }
                    }
                }
    
                super.set(md, objs, newVal);
            }
    
            // Copies the tag set before adding or removing, so the stored set is not changed in
            // place. A null value, or a property that is not a set, leaves the object untouched.
            // Example: tags {a}, checked for tag t, writes {a, t}.
            @Override protected void set(
                MerlinData md, Object prop, ICompElement obj, Boolean newVal)
            {
                Object val = obj.getProperty(prop);
                if (newVal == null || !(val instanceof Set)) return;
                @SuppressWarnings("unchecked")
                Set<String> tags = (Set<String>)val;

                if (newVal && !tags.contains(tag))
                    { tags = new HashSet<>(tags); tags.add(tag); }
                else if (!newVal && tags.contains(tag))
                    { tags = new HashSet<>(tags); tags.remove(tag); }
                obj.setProperty(prop, tags);
            }
        };
        panel.addConnection(new BoolPropConnection(prop, refugeCB));
    
        gb.addRow(new Object[] {
            refugeCB, 0
        });
    }
    
    /**
     * Adds a type combo and a card panel holding one button per modifier kind. The constant-speed
     * button edits the value for CONSTANT and the factor button edits the value for FACTOR, each
     * through a VariantProp. Only the card for the current type is shown.
     */
    private static void addSpeedModifier(EditorPanel panel, GridBagHelper gb)
    {
        HTMLBtn velBtn = new HTMLBtn(""); // The text will be set by connection.
        ValueField<UnitDouble> velFld =
            MerlinValueFields.udFld(5);
        IVariantEditor<UnitDouble> velEditor = new UDVarEditor(velFld);
        panel.addConnection(new VariantProp<UnitDouble>(
            Intl.intl("Constant Speed"),
            new SpeedModifierValProp(SpeedModifier.Type.CONSTANT),
            velBtn, velEditor));

        HTMLBtn factorBtn = new HTMLBtn(""); // Text will be set by connection.
        ValueField<UnitDouble> factorFld =
            MerlinValueFields.udFld(11);
        IVariantEditor<UnitDouble> factorEditor = new UDVarEditor(factorFld);
        panel.addConnection(new VariantProp<UnitDouble>(
            Intl.intl("Speed Modifier"),
            new SpeedModifierValProp(SpeedModifier.Type.FACTOR),
            factorBtn, factorEditor));

        final CardLayout cardLayout = new CardLayout();
        final guiPanel cardPnl = new guiPanel(cardLayout);
        final String VEL_CARD = "VEL"; //$NON-NLS-1$
        final String FACTOR_CARD = "FACTOR"; //$NON-NLS-1$
        cardPnl.add(velBtn, VEL_CARD);
        cardPnl.add(factorBtn, FACTOR_CARD);

        final guiComboBox<SpeedModifier.Type> typesCB =
            new guiComboBox<>(SpeedModifier.Type.values());
        typesCB.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
                // The renderer also sets the combo's own tooltip, so the combo shows the
                // description of the type rendered last.
                if (value instanceof SpeedModifier.Type) {
                    SpeedModifier.Type mod = (SpeedModifier.Type)value;
                    setText(mod.name);
                    // Set the tooltip on both the list and the combobox.
                    list.setToolTipText(mod.shortDesc);
                    typesCB.setToolTipText(mod.shortDesc);
                }
                
                return this;
            }
        });
        ComboPropConn<SpeedModifier.Type> typeConn =
            new ComboPropConn<SpeedModifier.Type>(
            new SpeedModifierTypeProp(), typesCB)
        {
            // Shows the card for the selected type, and disables the card panel when the types
            // differ. It then enables the type combo itself only for selections made up of
            // corridors, none of them travelling in all directions.
            @Override
            public void initFromProp(final Object prop,
                Collection<? extends ICompElement> objs,
                final guiComboBox<SpeedModifier.Type> comp)
            {
                super.initFromProp(prop, objs, comp);
                SpeedModifier.Type newSel =
                    (SpeedModifier.Type)comp.getSelectedItem();
                if (newSel != null) {
                    cardPnl.setEnabled(true);
                    switch (newSel) {
                    case CONSTANT: cardLayout.show(cardPnl, VEL_CARD); break;
                    default:
                        cardLayout.show(cardPnl, FACTOR_CARD); break;
                    }
                } else cardPnl.setEnabled(false);
                boolean constantEnabled = false;
                // Enable only if all selected objects are corridors
                // and none of them is bidirectional.
                objs = MerlinUtil.flatten(objs, ICompElement.class);
                IFilteredCollection<EgressCorridor> corridors =
                    theUtil.filter(objs, EgressCorridor.class);
                if (corridors.isExclusive()) {
                    constantEnabled = true;
                    for (EgressCorridor corr : corridors) {
                        if (corr.getDirection() == EgressDoorDir.ALL)
                        { constantEnabled = false; break; }
                    }
                }
                comp.setEnabled(constantEnabled);
            }
        };
        
        // Add it to the connections list.
        panel.addConnection(typeConn);

        gb.addRow(new Object[] {
            typesCB, cardPnl
        });
    }
    /**
     * Reads the modifier's type, or null for values that are not modifiers. Writing the current
     * type keeps the modifier and its value; a different type starts a modifier with that type's
     * default from SpeedModifier.newValForType. The property must hold a SpeedModifier when
     * written.
     */
    private static class SpeedModifierTypeProp
    extends CompElementActions.DefProp<ICompElement, SpeedModifier.Type>
    {
        public SpeedModifierTypeProp()
            { super(IEgressOccupiable.SPEED_MODIFIER); }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            if (val instanceof SpeedModifier) {
                SpeedModifier mod = (SpeedModifier)val;
                return mod.type;
            }
            return null;
        }
        
        @Override protected void set(
            MerlinData md, Object prop, ICompElement obj,
            SpeedModifier.Type newVal)
        {
            SpeedModifier newModifier =
                getNewSpeedModifier(md, prop, obj, newVal);
            obj.setProperty(prop, newModifier);
        }
        
        private SpeedModifier getNewSpeedModifier(
            MerlinData md, Object prop, ICompElement obj, SpeedModifier.Type newVal)
        {
            SpeedModifier currModifier = (SpeedModifier)obj.getProperty(prop);
            if (currModifier.type == newVal) return currModifier;
            return new SpeedModifier(newVal, SpeedModifier.newValForType(newVal));
        }
    }
    
    /**
     * Value of the modifier for one fixed type. get returns it only when the stored type matches,
     * and null otherwise, which the VariantProp button shows as varies. set writes a new modifier
     * of this type with the given value.
     */
    private static class SpeedModifierValProp
    extends CompElementActions.DefProp<ICompElement, IVariant<UnitDouble>>
    {
        private final SpeedModifier.Type d_type;
        
        public SpeedModifierValProp(SpeedModifier.Type type) {
            super(IEgressOccupiable.SPEED_MODIFIER);
            d_type = type;
        }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            if (val instanceof SpeedModifier) {
                SpeedModifier sm = (SpeedModifier)val;
                return (sm.type == d_type) ? sm.value : null;
            }
            return null;
        }
        
        @Override protected void set(
            MerlinData md, Object prop, ICompElement obj,
            IVariant<UnitDouble> newVal)
        {
            SpeedModifier newModifier = new SpeedModifier(d_type, newVal);
            obj.setProperty(prop, newModifier);
        }
    }
    // Section for ramp.
    private static class RampSect
    extends EditorPanel
    {
        /**
         * Read-only ramp data: incline angle, slope as rise over run, and length.
         */
        public RampSect() {
            guiDoubleField fldSlope = new guiDoubleField();
            fldSlope.setEditable(false);
            addConnection(new DoublePropConn(
                new CompElementActions.DefProp<ICompElement, Double>(EgressCorridor.SLOPE),
                fldSlope));
            
            guiUnitDoubleField fldSlopeAngle =
                new MerlinUDF(7);
            fldSlopeAngle.setEditable(false);
            addConnection(new SlopeAngleConn(fldSlopeAngle));
            
            guiUnitDoubleField fldLen =
                new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(new UDPropConnection(
                new CompElementActions.DefProp<ICompElement, UnitDouble>(EgressCorridor.LENGTH),
                fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;
            gb.addRow(new Object[]{Intl.intl("Incline Angle:"), fldSlopeAngle});
            gb.addRow(new Object[]{Intl.intl("Incline (rise/run):"), fldSlope});
            gb.addRow(new Object[]{Intl.intl("Length:"), fldLen});
        }
        
        /**
         * Reads the same SLOPE property but shows it as an angle: initFromVal turns a Double slope
         * into atan(slope) radians. Example: slope 0.5 gives about 0.4636 rad, or 26.57°. The
         * field is read-only, so nothing converts back.
         */
        private static class SlopeAngleConn
        extends UDPropConnection
        {
            public SlopeAngleConn(guiUnitDoubleField field)
            {
                super(
                    new CompElementActions.DefProp<ICompElement, UnitDouble>(
                    EgressCorridor.SLOPE), field);
            }
            
            @Override public void initFromVal(
                Object val, guiValueField<UnitDouble> comp)
            {
                if (val instanceof Double)
                    val = getSlopeAngle((Double)val);
                super.initFromVal(val, comp);
            }
        }
        
        public static UnitDouble getSlopeAngle(double slope) {
            // A NaN slope gives a NaN angle.
            if (Double.isNaN(slope))
                return new UnitDouble(slope, SI.RADIAN);
            double slopeAngle = Math.atan(slope);
            return new UnitDouble(slopeAngle, SI.RADIAN);
        }
    }

    private static class RoomPropSect extends EditorPanel
    {
        /**
         * Refuge tag, speed modifier and capacity rows for rooms, built by the same helpers as for
         * corridors.
         */
        public RoomPropSect()
        {
            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;

            SelectionEditorPanel.addTagCheckBox(this, gb, IEgressOccupiable.TAGS, "safe");
            SelectionEditorPanel.addSpeedModifier(this, gb);
            SelectionEditorPanel.addCapacityEditor(this, gb);
        }
    }

    private static class ActivationSect extends EditorPanel
    {
        /**
         * Section holding only the connector-state row.
         */
        public ActivationSect()
        {
            GridBagHelper gb = new GridBagHelper(this);
            SelectionEditorPanel.addConnectorState(this, gb);
        }
    }

    private static class StairSect extends EditorPanel
    {

        /**
         * Riser and tread are editable; length is read-only and comes from EgressCorridor.LENGTH.
         */
        public StairSect()
        {
            guiUnitDoubleField fldRiser = new MerlinUDF(6);
            IPropConnection connRiser =
                new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RISE),
                                     fldRiser);
            addConnection(connRiser);

            guiUnitDoubleField fldTread = new MerlinUDF(6);
            IPropConnection connTread =
                new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RUN),
                                     fldTread);
            addConnection(connTread);

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            IPropConnection connLen =
                new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH),
                                     fldLen);
            addConnection(connLen);

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;
            gb.addRow(new Object[]{Intl.intl("Riser:"), fldRiser});
            gb.addRow(new Object[]{Intl.intl("Tread:"), fldTread});
            gb.addRow(new Object[]{Intl.intl("Length:"), fldLen});
        }
    }

    /**
     * Read-only text fields showing the selection's bounding box per axis. Each bind or event
     * starts a new background thread. Only the latest thread, tracked in d_lastUpdaterThread,
     * posts a UI update, and release clears the field, so threads still pending post nothing.
     */
    private static class BoundsSect extends EditorPanel
    {
        /**
         * Places the same three fields into another grid, with row spacing 3; the stair and ramp
         * information dialog uses this.
         */
        public void addToLayout(GridBagHelper gb)
        {
            int  spaceChange    = 3;
            gb.pushSpacing(gb.d_colSpace,spaceChange);

            gb.addRow(new Object[]{Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0});

            gb.popSpacing();
        }

        public BoundsSect()
        {
            setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();

            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            Dimension prefSize = d_xBoundsFld.getPreferredSize();
            prefSize.width *= 1.3;
            d_xBoundsFld.setPreferredSize(prefSize);
            d_yBoundsFld.setPreferredSize(prefSize);
            d_zBoundsFld.setPreferredSize(prefSize);

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 3;

            gb.addRow(new Object[]{Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0});
            gb.addRow(new Object[]{Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0});

            addConnection(new Updater());
        }

        /**
         * Unions the bounds of geometry objects, converts each minimum and maximum from meters to
         * the current length unit, and writes them as "min unit, max unit" with two decimals, for
         * example 1.50 and 4.25 followed by the unit. The caret moves to 0 so the start of long
         * text stays visible.
         */
        private void    updateMinMax(Set<ICompElement> objs)
        {
            AABox bb = new AABox();
            if (objs != null)
            {
                for (ICompElement ice : objs)
                {
                    if (ice instanceof IMerlinGeomSrc)
                    {
                        AABox box =  ((IMerlinGeomSrc) ice).getBounds();
                        bb.add(box);
                    }
                }
            }

            Unit    u                      = SI.METER;
            Point3d boundsMin              = bb.getMin();
            Point3d boundsMax              = bb.getMax();
            UnitDouble xMin = new UnitDouble(boundsMin.x, u);
            UnitDouble xMax = new UnitDouble(boundsMax.x, u);
            UnitDouble yMin = new UnitDouble(boundsMin.y, u);
            UnitDouble yMax = new UnitDouble(boundsMax.y, u);
            UnitDouble zMin = new UnitDouble(boundsMin.z, u);
            UnitDouble zMax = new UnitDouble(boundsMax.z, u);

            UnitSystem us   = MerlinApp.getApp().getUnitSystem();
            Unit       dist = us.getLength();

            String xBoundsStr = String.format("%1.2f %s, %1.2f %s", xMin.getValue(dist), dist, xMax.getValue(dist), dist);
            String yBoundsStr = String.format("%1.2f %s, %1.2f %s", yMin.getValue(dist), dist, yMax.getValue(dist), dist);
            String zBoundsStr = String.format("%1.2f %s, %1.2f %s", zMin.getValue(dist), dist, zMax.getValue(dist), dist);

            d_xBoundsFld.setText(xBoundsStr);
            d_xBoundsFld.setToolTipText(xBoundsStr);
            d_xBoundsFld.setCaretPosition(0);
            d_yBoundsFld.setText(yBoundsStr);
            d_yBoundsFld.setToolTipText(yBoundsStr);
            d_yBoundsFld.setCaretPosition(0);
            d_zBoundsFld.setText(zBoundsStr);
            d_zBoundsFld.setToolTipText(zBoundsStr);
            d_zBoundsFld.setCaretPosition(0);
        }

        private class Updater implements IPropConnection
        {
            @Override
            public void commit() {}

            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
                update(null);
            }

            @Override
            public void release()
            {
                d_objs = Collections.emptyList();
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events evts)
            {
                // A new thread starts on every update; earlier threads find they are no longer the
                // latest and stop.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }

            private Collection<ICompElement> d_objs;
        }

        /**
         * Checks that it is the latest updater, then computes the bounds on the Swing thread from
         * the selection at that moment.
         */
        private class PropUpdater implements Runnable
        {
            public PropUpdater(Collection<ICompElement> elements)
            {
                d_elements = elements;
            }

            @Override
            public void run()
            {
                if (d_lastUpdaterThread != Thread.currentThread())
                    return;

                // Update UI
                EventQueue.invokeLater
                    (new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
                             Set<ICompElement>    objs  = sel.getSelected(ICompElement.class);

                             updateMinMax(objs);
                         }
                     });
            }

            private final Collection<ICompElement> d_elements;
        }

        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;
        private volatile Thread d_lastUpdaterThread = null;
    }

    /**
     * Read-only area, occupant count and density, summed over the leaves of the bound objects. The
     * sums are computed on a background thread, with the same latest-thread rule as BoundsSect.
     */
    private static class RoomInfoSect extends EditorPanel
    {
        public RoomInfoSect()
        {
            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);

            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);

            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);

            Dimension prefSize = d_fldArea.getPreferredSize();
            prefSize.width *= 1.15;
            d_fldArea.setPreferredSize(prefSize);
            d_fldOccs.setPreferredSize(prefSize);
            d_fldDens.setPreferredSize(prefSize);

            guiPanel p = new guiPanel(new GridBagLayout());
            // Labels go in column 0 and fields in column 1, one row each for area, occupants and
            // density.
            GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);

            setLayout(new java.awt.BorderLayout());
            add(p, java.awt.BorderLayout.CENTER);

            addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper gb)
        {
            gb.pushSpacing(gb.d_colSpace,3);

            gb.addRow(new Object[]{d_labArea, d_fldArea, 1.0, 0});
            gb.addRow(new Object[]{d_labOccs, d_fldOccs, 1.0, 0});
            gb.addRow(new Object[]{d_labDens, d_fldDens, 1.0, 0});

            gb.popSpacing();
        }

        /**
         * Accumulate the sum of the values of the given property of a collection
         * ${code objs}. Each object in the collection is checked for the given
         * property. If the property exists, and it is non-null, then it is
         * accumulated. If the property does not exist on any object, a UnitDouble
         * with zero value in {@code defUnit} is returned. Returns null if a newer
         * updater thread has started.
         * @param prop
         * @param objs
         * @param defUnit
         * @return
         */
        private UnitDouble accumulateUD(Object prop, Collection<ICompElement> objs, Unit defUnit)
        {
            UnitDouble udSum = null;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);

            for (ICompElement leaf : dColl)
            {
                // Checked for every leaf, so a superseded updater stops early.
                if (d_lastUpdaterThread != Thread.currentThread())
                    return null;

                Object property = leaf.getProperty(prop);

                if ((property    == null) ||
                    (property    == ICompElement.NOT_SUPPORTED))
                {   // This element does not support the given property.
                    continue;
                }

                UnitDouble ud = (UnitDouble) property;
                if (ud == null)
                {   // This element does not support the given property.
                    continue;
                }

                // This element supports the given property.
                if (udSum == null)
                {   // This is the first item for which the property is supported - initialize udSum
                    // The first supported value seeds the sum and sets its unit; later values are
                    // added with UnitDouble.add, so 20 and 30 give 50.
                    udSum  = ud;
                    continue;
                }
                else
                {   // Add the value for the current leaf to the accumulator.
                    udSum  = udSum.add(ud);
                }
            }

            if (udSum == null)
            {   // No values were found, so use the default unit with a value of zero.
                udSum = new UnitDouble(0.0, defUnit);
            }

            return udSum;
        }

        /**
         * Accumulate the sum of the values of the given property of a collection
         * ${code objs}. Each object in the collection is checked for the given
         * property. If the property exists, and it is non-null, then it is
         * accumulated.
         * @param prop
         * @param objs
         * @return
         */
        private int accumulateInt(Object prop, Collection<ICompElement> objs)
        {
            int iSum = 0;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);

            for (ICompElement leaf : dColl)
            {
                // A superseded updater returns 0; the caller discards the result after its own
                // check.
                if (d_lastUpdaterThread != Thread.currentThread())
                    return 0;

                Object property = leaf.getProperty(prop);

                if ((property    == null) ||
                    (property    == ICompElement.NOT_SUPPORTED))
                {   // This element does not support the given property.
                    continue;
                }

                Integer i = (Integer) property;
                if (i == null)
                {   // This element does not support the given property.
                    continue;
                }

                // This element supports the given property.
                iSum += i.intValue();
            }

            return iSum;
        }

        private class Updater implements IPropConnection
        {
            @Override
            public void commit() {}

            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
                update(null);
            }

            @Override
            public void release()
            {
                d_objs = Collections.emptyList();
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events evts)
            {
                // Starts a new thread for each update, which makes every earlier thread stale.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }

            private Collection<ICompElement> d_objs;
        }

        private class PropUpdater implements Runnable
        {
            public PropUpdater(Collection<ICompElement> elements)
            {
                d_elements = elements;
            }

            /**
             * Computes area and count, then checks again that it is still the latest updater.
             * accumulateUD returns null when superseded, so that check must come before the area
             * is used. Density is the count divided by the area: 25 occupants on 50 area units
             * give 0.5.
             */
            @Override
            public void run()
            {
                // Compute stats
                UnitSystem us       = MerlinApp.getApp().getUnitSystem();
                Unit       areaUnit = us.getUnit(4);
                final UnitDouble area     = accumulateUD(IEgressOccupiable.AREA,      d_elements, areaUnit);
                final int        occs     = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);
                if (d_lastUpdaterThread != Thread.currentThread())
                    return;

                double     a    = area.getValue(areaUnit);
                final UnitDouble dens = new UnitDouble(occs/a, us.getUnit(3));

                // Update UI
                EventQueue.invokeLater
                    (new Runnable()
                     {
                         @Override
                         public void run()
                         {
                             d_fldArea.setValue(area);
                             d_fldOccs.setValue(occs);
                             d_fldDens.setValue(dens);
                         }
                     });
            }

            private final Collection<ICompElement> d_elements;
        }

        private guiUnitDoubleField d_fldArea;
        private guiIntField        d_fldOccs;
        private guiUnitDoubleField d_fldDens;
        private volatile Thread    d_lastUpdaterThread = null;
        private guiLabel           d_labArea = new guiLabel(Intl.intl("Area:"));
        private guiLabel           d_labOccs = new guiLabel(Intl.intl("Pers:"));
        private guiLabel           d_labDens = new guiLabel(Intl.intl("Density:"));
    }

    /**
     * Generic connection between an IValEditor and a property, used for capacity. initFromProp
     * sets the editor to the value when its type matches and to null otherwise. A null editor
     * value writes nothing, and any other value is written in one undo group.
     */
    public static class ValEditorConn<T, CompT extends JComponent> extends APropConnection<JComponent>
        implements Observer
    {
        public ValEditorConn(CompElementActions.IObjectProp<ICompElement, IFunction1d> prop,
                             IValEditor<T>                                             editor)
        {
            super(prop, editor.getComponent());

            d_editor = editor;

            MerlinApp app  = MerlinApp.getApp();
            MerlinData data = app.getData();
            data.getEvents().addObserver(this);
        }

        /**
         * A notification from an Observable commits the editor's value through onControlChanged.
         */
        @Override
        public void update(Observable o, Object arg)
        {
            // Commit the value back to model.
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp)
        {
            CompElementActions.IObjectProp funcProp = (CompElementActions.IObjectProp) prop;
            Object obj = funcProp.get(MerlinApp.getApp().getData(), objs);

            Class<T> type = d_editor.getType();
            d_editor.setValue(type.isInstance(obj) ? type.cast(obj) : null);
            if (comp instanceof Modifiable)
                ((Modifiable)comp).setModified(false);
        }

        @SuppressWarnings("unchecked")
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
        {
            if (val == null)
                return;

            CompElementActions.IObjectProp objProp = (CompElementActions.IObjectProp) prop;

            setPropRecursive(Intl.intl("Edit Property"), objProp, objs, val);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp)
        {
            T val = d_editor.getValue();
            setProp(prop, objs, val);
        }

        private final IValEditor<T> d_editor;
    }

    /**
     * Button that shows the capacity text and opens a modal occupancy dialog. When the dialog
     * returns 1 with a different count, the button stores the count, marks itself modified and
     * notifies its connection, which commits the count.
     */
    public static class CapacityEditor extends HTMLBtn implements Modifiable, IValEditor<IOccCount>, UnitUpdatableComponent
    {
        public CapacityEditor()
        {
            super("");

            UnitUpdator.addComp(this);

            addActionListener
                (e ->
                 {
                     guiDialog dlg = new guiDialog
                         (SwingUtilities.getWindowAncestor(this),
                          Intl.intl("Capacity"),
                          9);

                     MerlinApp  app           = MerlinApp.getApp();
                     MerlinData md            = app.getData();
                     OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
                     occupancyPnl.set(d_count, md);
                     d_pnl = occupancyPnl.getCountPanel();
                     dlg.getDialogPane().add(d_pnl);

                     if (dlg.doModal() == 1)
                     {
                         IOccCount newCount = occupancyPnl.getCount();

                         // Did the count model change
                         if (!Objects.equals(newCount, d_count))
                         {
                             // setValue clears the modified flag, so setModified(true) must follow
                             // it for the connection's commit to write.
                             setValue(newCount);
                             setModified(true);

                             // Notify any connected listener
                             if (d_conn != null)
                                 d_conn.onControlChanged();
                         }
                     }
                 });
            update();
        }

        @Override
        public void add(GridBagHelper gb)
        {
            gb.add(new Object[]{this, 1.0});
        }

        @Override
        public JComponent getComponent()
        {
            return this;
        }

        @Override
        public Class<IOccCount> getType()
        {
            return IOccCount.class;
        }

        @Override
        public boolean isModified()
        {
            return d_modified;
        }

        @Override
        public void setModified(boolean modified)
        {
            d_modified = modified;
        }

        /**
         * An equal value is ignored and leaves the modified flag as it was.
         */
        @Override
        public void setValue(IOccCount count)
        {
            if (Objects.equals(count, d_count))
                return;

            d_count = count;
            update();
            setModified(false);
        }

        @Override
        public IOccCount getValue()
        {
            return d_count;
        }

        /**
         * A null count means no single count applies to the selection, and shows an HTML-escaped
         * <mixed>.
         */
        public void update()
        {
            setText(d_count != null ? format(d_count) : Intl.intl("&lt;mixed&gt;"));
        }

        /**
         * Formats a ConstOccCount as "N pers", an area-based count through OccAreaListCellRenderer
         * in the current unit system, and anything else with toString. Example: a constant count
         * of 12 reads "12 pers".
         */
        public static String format(IOccCount count)
        {
            String txt = null;
            if (count instanceof ConstOccCount)
                txt = String.format(Intl.intl("%d pers"), ((ConstOccCount)count).count);
            else if (count instanceof IOccArea)
                txt = OccAreaListCellRenderer.getOccAreaString
                    ((IOccArea)count, MerlinApp.getApp().getUnitSystem());
            else
                txt = count.toString();

            return txt;
        }

        /**
         * Add a connection.
         */
        public void addConnection(ValEditorConn conn)
        {
            d_conn = conn;
        }

        /**
         * Reformats on unit-system changes, because the text for area-based counts depends on the
         * unit system.
         */
        @Override
        public void update(Unit newUnit)
        {
            update();
        }

        @Override
        public Unit getDisplayUnit()
        {
            // Although this class does not track the global unit system, it needs
            // UnitUpdatableComponent to update its on-screen display.
            return SI.METER;
        }

        private IOccCount d_count;
        private boolean   d_modified = false;
        private guiPanel   d_pnl;
        private ValEditorConn d_conn;
    }

    /**
     * Adds a capacity checkbox bound to PROP_CAPACITY_ENABLED and a capacity editor bound to
     * PROP_CAPACITY. The editor holds the connection so its dialog edits commit. After the
     * checkbox writes, the editor is re-read so it reflects the model.
     */
    private static void addCapacityEditor(EditorPanel pnl, GridBagHelper gb)
    {
        // Create a capacity control.

        CapacityEditor editor = new CapacityEditor();

        // Connect the editor to the capacity property.
        CompElementActions.DefProp capProp =
            new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY);

        ValEditorConn<IOccCount, ?> connection = new ValEditorConn<>(capProp, editor);
        pnl.addConnection(connection);

        // Allow the connection to be notified from the editor
        editor.addConnection(connection);

        // Add a 'use capacity' checkbox.
        guiMultiStateCheckBox capCb = new guiMultiStateCheckBox(Intl.intl("Capacity:"));
        String ttext = Intl.intl("If checked, sets a custom capacity limit for selected components." +
            "<br>If unchecked, no capacity limit is used for selected components.");
        String ttextH = "<html>" + ttext + "</html>";
        capCb.setToolTipText(ttextH);

        // Connect the capacity checkbox to the capacity-enabled property.
        pnl.addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY_ENABLED), capCb) {
            @Override
            public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop,
                              Collection<? extends ICompElement> objs, Boolean val)
            {
                super.apply(prop, objs, val);
                // Update the capacity editor to reflect the current state of the model.
                connection.initFromProp();
            }
        });

        // Link the capacity editor's status to the capacity checkbox.
        LinkStatus.link(capCb, new Component[] { editor });

        // Add the editor to the layout
        gb.addRow(new Object[]{capCb, editor, 0, 1.0});
    }

	/**
	 * Texture button for blockages. Null or a Material is shown as is, and other values show no
	 * material. Only a non-null material is written, with the undo name Set Texture.
	 */
	private static class BlockageMaterialConn extends APropConnection<MaterialBtn> implements IObserver {

		public BlockageMaterialConn(CompElementActions.IObjectProp<ICompElement, Material> prop, MaterialBtn btn) {
			super(prop, btn);
			btn.addObserver(this, false);
		}

		public void update(IObservable o, Object arg) {
			onControlChanged();
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
			Object val = ((CompElementActions.IObjectProp<ICompElement, ?>)prop).get(MerlinApp.getApp().getData(), objs);
			if (val == null || val instanceof Material)
				comp.setMaterial((Material)val);
			else
				comp.setMaterial(null);
			comp.setModified(false);
		} // initFromProp

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
		                       MaterialBtn comp) {
			Material tex = comp.getMaterial();
			if (tex != null)
				setPropRecursive(intl("Set Texture"), (CompElementActions.IObjectProp<ICompElement, Material>)prop, objs, tex);
		} // BlockageMaterialConn.setProp

	} // class BlockageMaterialConn

	/**
	 * Button showing a description of a variant value; clicking it opens an editor dialog. The
	 * connection keeps its own modified flag instead of the button's. The flag is set only when
	 * the dialog returns a different non-null value, so commit writes only after such an edit.
	 */
	private static class VariantProp<ValType> extends APropConnection<HTMLBtn> {

		private final String d_propDesc;

		private final IVariantEditor<ValType> d_varEditor;

		private IVariant<ValType> d_currVal;

		private boolean d_modified;

		public VariantProp(String propDesc,
		                   CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop,
		                   HTMLBtn btn, IVariantEditor<ValType> varEditor) {
			super(prop, btn);
			d_varEditor = varEditor;
			d_propDesc = propDesc;
			d_modified = false;
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					edit(prop);
				} // actionPerformed
			});
		} // VariantProp constructor

		/**
		 * Loads the current value into a fresh editor panel and shows it in a modal dialog over
		 * the active frame. If the dialog returns 1 and reports a modification, the new value is
		 * committed and the property is re-read, which refreshes the button text.
		 */
		private void edit(Object prop) {
			guiPanel editorPnl = d_varEditor.getEditorPanel(UnitSystem.getType(1, true));
			d_varEditor.load(editorPnl, d_currVal);

			JFrame parent = Application.getApp() != null ? Application.getApp().getActiveFrame() : null;
			String title = String.format(intl("Edit %s"), d_propDesc);

			guiDialog dlg = new guiDialog(parent, title, 9);

			guiPanel c = dlg.getDialogPane();
			c.setLayout(new BorderLayout());
			c.add(editorPnl, BorderLayout.CENTER);

			if (dlg.doModal() == 1 && dlg.isModified()) {
				@SuppressWarnings("cast") // cast should not be necessary
				IVariant<ValType> newVal = (IVariant<ValType>)d_varEditor.save(editorPnl);
				if (newVal != null && !theUtil.equal(d_currVal, newVal)) {
					d_modified = true;
					d_currVal = newVal;
					onControlChanged();
					initFromProp();
				}
			}

		} // VariantProp.edit

		@SuppressWarnings("unchecked") // cast should not be necessary
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
		                       HTMLBtn comp) {
			setPropRecursive(String.format(intl("Edit %s"), d_propDesc),
				(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>>)prop, objs, d_currVal);
		} // VariantProp.setProp

		@SuppressWarnings("unchecked") // cast should not be necessary
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
			Object value = ((CompElementActions.IObjectProp<ICompElement, ?>)prop).get(
				MerlinApp.getApp().getData(), objs);
			d_currVal = (value instanceof IVariant) ? (IVariant<ValType>)value : null;
			if (d_currVal != null)
				comp.setText(d_varEditor.describe(d_currVal));
			else
				comp.setText("&lt;" + intl("varies") + "&gt;");

			setModified(comp, false);
		} // VariantProp.initFromProp

		@Override
		protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}

		@Override
		protected void setModified(HTMLBtn comp, boolean modified) {
			d_modified = modified;
		}

	}

	// Adds the "State" button for corridor doors.
	@SuppressWarnings("unused")
	private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb) {
		HTMLBtn stateBtn = new HTMLBtn("");
		// The variant editor offers true as Open and false as Closed for IEgressConnector.STATE.
		IVariantEditor<Boolean> varEditor = new DiscreteVarEditor<Boolean>(true, intl("Open"), false, intl("Closed"));
		pnl.addConnection(new VariantProp<Boolean>(intl("Door State"),
			new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn,
			varEditor));
		gb.addRow(new Object[]{intl("State:"), stateBtn, 1.0, 0});
	} // addCorridorDoorState

	private static void addConnectorState(EditorPanel pnl, GridBagHelper gb) {
		// For doors, the state is an EgressDoorDir choice that lists every direction, because the
		// predicate accepts all of them.
		HTMLBtn stateBtn = new HTMLBtn("");
		IVariantEditor<EgressDoorDir> varEditor = new DiscreteVarEditor<EgressDoorDir>(EgressDoorDir.getMap(Predicates.<EgressDoorDir>alwaysTrue()));
		pnl.addConnection(new VariantProp<EgressDoorDir>(intl("Door State"),
			new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn,
			varEditor));
		gb.addRow(new Object[]{intl("State:"), stateBtn, 1.0, 0});
	} // addConnectorState

	private static class BlockageSect extends EditorPanel {

		/**
		 * Speed factor limited to 0..1 inclusive, plus a blocking or non-blocking state edited
		 * through a variant dialog.
		 */
		public BlockageSect() {
			guiDoubleField fldFactor = new guiDoubleField(0.0);
			fldFactor.setValueRange(DoubleVR.between(0.0, 1.0, true, true));
			addConnection(new DoublePropConn(new CompElementActions.DefProp<>(EgressBlockage.SPEED_FACTOR),
			    fldFactor));

			HTMLBtn stateBtn = new HTMLBtn("");
			IVariantEditor<Boolean> varEditor = new DiscreteVarEditor<Boolean>(true, intl("Blocking"), false, intl("Non-blocking"));
			addConnection(new VariantProp<Boolean>(intl("Blockage State"),
				new CompElementActions.DefProp<>(EgressBlockage.STATE), stateBtn,
				varEditor));

			guiPanel p = new guiPanel(new GridBagLayout());
			GridBagHelper gb = new GridBagHelper(p);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{intl("Speed Factor:"), fldFactor, 1.0, 0});
			gb.addRow(new Object[]{intl("State:"), stateBtn, 1.0, 0});

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		} // BlockageSect constructor

	} // class BlockageSect

	private static class BlockageVisSect extends EditorPanel {

		/**
		 * A 64-by-64 material button for the blockage texture.
		 */
		public BlockageVisSect() {
			MaterialBtn btn = new MaterialBtn(true);
			btn.setPreferredSize(new Dimension(64, 64));
			addConnection(new BlockageMaterialConn(new CompElementActions.DefProp<>(EgressBlockage.TEXTURE), btn));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{intl("Material:"), btn});
		}

	} // class BlockageVisSect

	/**
	 * Reference label whose preferred height adjustHeight uses to size other controls.
	 */
	private static final guiLabel s_dmyLbl = new guiLabel("blah");

	/**
	 * Sets a component's preferred height to the reference label's height minus 2, keeping its
	 * preferred width.
	 */
	private static void adjustHeight(JComponent comp) {
		comp.setPreferredSize(new Dimension(
			comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height - 2));
	}

	/**
	 * Global section that chooses the working group for new egress components. The choice is
	 * disabled while automatic floor selection is on, and is re-evaluated on bind and on FloorSort
	 * events.
	 */
	private static class NewCompGroupPnl extends EditorPanel {

		private final MerlinData d_md;

		private final NodeComboBox<?> d_nodeCB;

		private final guiLabel d_nodeLbl;

		public NewCompGroupPnl(MerlinData md) {
			d_md = md;

			EgressNodeComboModel nodeModel = new EgressNodeComboModel(md);
			d_nodeCB = new NodeComboBox<GeomComposite>(nodeModel);
			Dimension prefSize = d_nodeCB.getPreferredSize();

			// Combos narrower than 300 pixels are fixed at 120; for example, 180 becomes 120 and
			// 320 stays.
			if (prefSize.width < 300) {
				prefSize.width = 120;
				d_nodeCB.setPreferredSize(prefSize);
			}

			adjustHeight(d_nodeCB);
			d_nodeLbl = new guiLabel(intl("Group:"));

			guiLabel title = new guiLabel(intl("New Egress Components"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this, false);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{ title, GridBagHelper.REMAINING });
			gb.addIdentRow(new Object[]{ d_nodeLbl, d_nodeCB });
			gb.finalizeRows();			

		} // constructor

		private void updateEnabledStatus() {
			boolean nodeEnabled = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
			d_nodeLbl.setEnabled(nodeEnabled);
			d_nodeCB.setEnabled(nodeEnabled);
		}

		@Override
		public void bind(Collection<ICompElement> objs) {
			super.bind(objs);
			updateEnabledStatus();
		}

		/**
		 * Does not call super.update, since this panel has no connections to refresh.
		 */
		@Override
		public void update(Events events) {
			if (events.isAffected(FloorSort.class))
				updateEnabledStatus();
		}

	} // class NewCompGroupPnl

	/**
	 * Combo model listing the active floor and its geometry groups, with an Add New item and a
	 * separator on top. Choosing a node sets the floor's working group through a list listener;
	 * the listener is detached while the model syncs itself from events.
	 */
	private static class EgressNodeComboModel extends NodeComboModel<GeomComposite> {

		private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite> {

			@Override
			public Collection<? extends GeomComposite<?>> getRoots(MerlinData md) {
				// The only root is the active floor, which is listed itself.
				return Arrays.asList(md.activeFloor());
			}

			@Override
			public boolean includeRoot() {
				return true;
			}

			@Override
			public Predicate<? super GeomComposite> getFilter(MerlinData md) {
				return Predicates.alwaysTrue();
			}

		} // class RootFinder

		private static final String NEW_GROUP_ITEM = intl("<Add New...>");

		private final MerlinData d_data;

		private final ListDataListener d_listener;

		public EgressNodeComboModel(MerlinData md) {
			super(md, GeomComposite.class, new RootFinder());
			d_data = md;
			d_listener = new ListDataListener() {
				// Each content change, including a selection change, runs an operation that sets
				// the active floor's working group to the selected node, inside a write section
				// and an undo group.
				@Override public void contentsChanged(final ListDataEvent e) {
					AMerlinOp op = new AMerlinOp() {
						@Override
						public void run(MerlinApp app, MerlinData md) {
							md.beginWrite();
							try {
								Undo.begin(intl("Change Working Group"));
								@SuppressWarnings("unchecked") // should not be necessary
								NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>)e.getSource();
								SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), model.getSelectedNode());
								Undo.end(md);
							}
							finally {
								md.endWrite();
							}
						} // run
					};
					UIHook.run(UIHook.getComponent(e),
					   "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged",
					   op, 20);
				} // EgressNodeComboModel.contentsChanged

				@Override public void intervalAdded(ListDataEvent e) { }
				@Override public void intervalRemoved(ListDataEvent e) { }
			}; // new ListDataListener

			md.getEvents().addObserver(this);
		} // constructor

		@Override
		protected Collection<?> getObjects() {
			Collection<?> superObjs = super.getObjects();
			// Room for the two extra entries placed ahead of the nodes.
			ArrayList<Object> objs = new ArrayList<Object>(superObjs.size() + 2);

			objs.add(NEW_GROUP_ITEM);
			objs.add(new JSeparator(JSeparator.HORIZONTAL));
			objs.addAll(superObjs);

			return objs;
		} // EgressNodeComboModel.getObjects

		@Override
		public void setSelectedItem(Object anObject) {
			// The Add New entry is recognised by identity and is not passed on as a selection; it
			// creates a group on the active floor instead.
			if (anObject == NEW_GROUP_ITEM) {
				AMerlinOp op = new AMerlinOp() {
					@Override
					public void run(MerlinApp app, MerlinData md) {
						Floor activeFloor = md.floors.getActive();
						NewGroup.addNewGroup(MerlinApp.getApp(), md, Arrays.asList(activeFloor), activeFloor);
					}
				};
				UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem",
				           op, 20);
			}
			else {
				super.setSelectedItem(anObject);
			}
		} // EgressNodeComboModel.setSelectedItem

		/**
		 * The listener is removed first, so that refreshing and re-selecting the working group
		 * does not fire contentsChanged and write back to the model. Re-selection happens only
		 * when the active floor or a floor's working group changed.
		 */
		@Override
		public void update(Events events) {
			removeListDataListener(d_listener);
			super.update(events);

			boolean update = false;

			for (EventChannel<? extends FloorComposite> channel :
				events.getAffectedChannels(FloorComposite.class)) {
				if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
					update = true;
					break;
				} // if
			} // for

			for (EventChannel<? extends Floor> channel :
				events.getAffectedChannels(Floor.class)) {
				if (channel.hasChangedObjs(Floor.WORKING_GROUP_CHANGED)) {
					update = true;
					break;
				} // if
			} // for

			if (update)
				setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());

			addListDataListener(d_listener);
		} // EgressNodeComboModel.update

	} // class EgressNodeComboModel

	/**
	 * Binds to the elevators found in the selection, directly or inside composites, instead of to
	 * the raw objects.
	 */
	private static class ElevatorPnl extends EditorPanel {

		@SuppressWarnings("unchecked")
		@Override
		public void bind(Collection<ICompElement> objs) {
			super.bind((Collection<ICompElement>)(Collection<?>)getElevators(objs));
		}

	}

	private static class ElevatorDataPnl extends ElevatorPnl {

		/**
		 * Nominal load and the door open and close delays of elevators.
		 */
		public ElevatorDataPnl() {
			MerlinUDF sepFld = new MerlinUDF(9);
			sepFld.setToolTipText(intl("The approximate number of people in a full load."));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_NOMINAL_LOAD),
			                                   sepFld));

			MerlinUDF openDelayFld = new MerlinUDF(1);
			openDelayFld.setToolTipText(intl("The minimum time an elevator door stays open on a pickup floor."));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_OPEN_DELAY),
			                                   openDelayFld));

			MerlinUDF closeDelayFld = new MerlinUDF(1);
			closeDelayFld.setToolTipText(intl("The door closing delay after the last occupant goes through on a pickup floor."));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CLOSE_DELAY),
			                                   closeDelayFld));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{ intl("Nominal Load:"), sepFld });
			gb.addRow(new Object[]{ intl("Open Delay:"), openDelayFld });
			gb.addRow(new Object[]{ intl("Close Delay:"), closeDelayFld });
		} // ElevatorDataPnl constructor

	} // class ElevatorDataPnl

	private static class ElevatorLevelPnl extends ElevatorPnl {

		private Set<Elevator> d_objs;

		public ElevatorLevelPnl() {
			guiComboBox<Floor> dischargeCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			addConnection(new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_DISCHARGE_FLOOR),
			                                    dischargeCB, true));

			HTMLBtn levelBtn = new HTMLBtn(intl("Edit"));
			levelBtn.addActionListener(new LevelActionListener());

			MerlinData md = MerlinApp.getApp().getData();
			PriorityChooser<Floor> priorityChooser =
				new PriorityChooser<Floor>(md, intl("Floor Priority"), intl("top-down"),
				                           md.floors, Floor.class, null);

			// Orders floors by working Z, highest first, which is the top-down default that
			// ElevatorPriorityConn compares against.
			priorityChooser.setSorter(new Comparator<Floor>() {
				@Override public int compare(Floor o1, Floor o2) {
					// We assume no null values:
					return o2.getWorkingZ().compareTo(o1.getWorkingZ());
			}});

			addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, priorityChooser));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{ intl("Discharge Floor:"), dischargeCB });
			gb.addRow(new Object[]{ intl("Floor Priority:"), priorityChooser });
			gb.addRow(new Object[]{ intl("Level Data:"), levelBtn });
		} // ElevatorLevelPnl constructor

		/**
		 * d_objs is set from the same elevator lookup that super.bind uses, so the level button
		 * edits the elevators the connections show.
		 */
		@Override
		public void bind(Collection<ICompElement> objs) {
			d_objs = getElevators(objs);
			super.bind(objs);
		}

		@Override
		public void release() {
			d_objs = Collections.emptySet();
			super.release();
		}

		private class LevelActionListener implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent e) {
				MerlinData md = MerlinApp.getApp().getData();
				Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<Floor, Elevator.LevelData>();
				Elevator toPass = null;
				boolean uniqueDischarge = false;

				for (Elevator elevator : d_objs) {
					if (!uniqueDischarge) {
						toPass = elevator;
						uniqueDischarge = true;
					}
					else if (uniqueDischarge)
						toPass = null;

					Map<Floor, Elevator.LevelData> eLevelData = elevator.getLevelData();

					for (Map.Entry<Floor, Elevator.LevelData> entry : eLevelData.entrySet()) {
						Floor floor = entry.getKey();
						Elevator.LevelData ld = entry.getValue();

						if (!levelData.containsKey(floor))
							levelData.put(floor, ld);
						else {
							Elevator.LevelData existing = levelData.get(floor);
							if (existing != null && !existing.equals(ld))
								levelData.put(floor, null);
						}
					}
				}

				ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(),
				                                            levelData, toPass);
				if (dlg.doModal() == 1) {
					md.pauseUpdates();
					Undo.begin(intl("Edit Elevator Levels"));
					Undo.insertUndoEntry_propRestore(md, d_objs, Elevator.PROP_LEVEL_DATA);

					Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
					for (Elevator elevator : d_objs)
						elevator.setLevelData(newLevelData);

					Undo.end(md);
					md.resumeUpdates();
				}
			}

		} // class LevelActionListener

	}

	/**
	 * Connection for combo boxes. A selection event commits later, on the Swing thread, and is
	 * skipped while the update lock is held. For a MerlinComboBox the lock is the combo's own, so
	 * the combo's internal refreshes do not commit.
	 */
	public static class ComboPropConn<T> extends APropConnection<guiComboBox<T>> {
		private final String d_actionName;

		public ComboPropConn(CompElementActions.IObjectProp<ICompElement, T> prop,
				guiComboBox<T> control) {
			this(Intl.intl("Set Property"), prop, control);
		}

		public ComboPropConn(String actionName,
				CompElementActions.IObjectProp<ICompElement, T> prop,
				guiComboBox<T> control) {
			super(prop, control);

			d_actionName = actionName;

			control.addItemListener(this);
			if (control instanceof MerlinComboBox)
				setUpdateLock(((MerlinComboBox<?>) control).getUpdateLock());
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// ignore selection changes while the update lock is held
				if (isLocked())
					return;

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onControlChanged();
					}
				});
			}
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				guiComboBox<T> comp) {
			// Listeners are stripped while the selection is set and restored afterwards, so
			// filling the combo is not treated as a user choice. Differing or unsupported values
			// show no selection.
			IListenerStripper ls = guiUtil.stripListeners(comp);

			Object val = ((CompElementActions.IObjectProp<ICompElement, ?>) prop)
					.get(MerlinApp.getApp().getData(),
							(Collection<? extends ICompElement>) objs);
			if (val == ICompElement.NON_UNIFORM
					|| val == ICompElement.NOT_SUPPORTED)
				comp.setSelectedItem(null);
			else
				comp.setSelectedItem(val);

			comp.setModified(false);

			ls.restore();
		}

		/**
		 * A non-editable combo without a selection writes nothing. Otherwise the value is written
		 * and the combo is re-read from the model.
		 */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
			if (!comp.isEditable() && comp.getSelectedIndex() < 0)
				return;

			setPropRecursive(d_actionName,
					(CompElementActions.IObjectProp) prop, objs, comp
							.getSelectedItem());
			initFromProp(prop, objs, comp);
		}
	}

	/**
	 * Edits which occupant profiles accept the selected components. The chooser's observer calls
	 * commit directly.
	 */
	private static class ProfileFilterConn extends APropConnection<SetChooser<OccProfile>> {
		private MerlinData md;
		public ProfileFilterConn(Object prop, SetChooser<OccProfile> control, MerlinData md) {
			super(prop, control);
			this.md = md;

			control.addObserver((o,arg) -> commit());
		}

		/**
		 * In one undo group covering the restrictions of all profiles, selected profiles accept
		 * each selected component of an acceptable type and unselected profiles reject it. Each
		 * restriction object is cloned before it changes, and the clone is stored back.
		 */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp) {
			Set<OccProfile> selectedProfiles = (Set<OccProfile>)comp.getObjs();
			Set<OccProfile> unSelectedProfiles = (Set<OccProfile>)comp.getUnselectedObjs();

			// create an undo entry
			Undo.begin(Intl.intl("Edit Restricted Profiles"));
			Undo.insertUndoEntry_propRestore(md,
				md.profiles.flatten(OccProfile.class), OccProfile.PROP_RESTRICTED_COMPONENTS);

			// accept the objects in the selected profiles and reject them in the others
			for (OccProfile prof : selectedProfiles) {
				CompRestrictions restrictedComps = ((CompRestrictions)prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS)).clone();

				for (ICompElement obj : objs) {
					if (CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.accept(obj);
				}

				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			for (OccProfile prof : unSelectedProfiles) {
				CompRestrictions restrictedComps = ((CompRestrictions)prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS)).clone();

				for (ICompElement obj : objs) {
					if (CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.reject(obj);
				}

				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			Undo.end(md);
		}

		/**
		 * The first object defines the set of accepting profiles. Any later object that is
		 * accepted by a profile outside that set, or rejected by one inside it, makes the result
		 * mixed, and the chooser gets null. Example: profile P accepts A but not B, so selecting A
		 * and B shows mixed.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp) {
			Set<OccProfile> selectedProfs = new LinkedHashSet<OccProfile>();
			boolean firstObj = true;

			for (ICompElement obj : objs) {
				for (OccProfile prof : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class)) {
					CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);

					if (firstObj && restrictedComps.isAccepted(obj))
						selectedProfs.add(prof);

					if (!firstObj && ((restrictedComps.isAccepted(obj) && !selectedProfs.contains(prof))
								|| (!restrictedComps.isAccepted(obj) && selectedProfs.contains(prof)))) {
						comp.setObjs(null);
						return;
					}
				}

				firstObj = false;
			}

			comp.setObjs(selectedProfs);
		}
	}

	/**
	 * Identity set in encounter order, so an elevator reached twice is listed once.
	 */
	private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs) {
		Set<Elevator> elevators = new LinkedIdentityHashSet<Elevator>();

		for (ICompElement obj : objs) {
			if (obj instanceof Elevator)
				elevators.add((Elevator)obj);
			else if (obj instanceof Composite)
				elevators.addAll(((Composite)obj).getDeepMembers(Elevator.class));
		}

		return elevators;
	}

	private static <T> Collection<T> filter(Collection<?> objs, Class<T> clazz) {
		return theUtil.filter(objs, clazz);
	}

	private static class SceneGeomPnl extends EditorPanel {
		public SceneGeomPnl() {
			// The imported object type is shown read-only; the import type is chosen from a sorted
			// combo.
			guiTextField objType = new guiTextField();
			addConnection(new TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));

			objType.setEnabled(false);

			guiComboBox<ImportType> importTypes = guiUtil.newCombo(
					(ImportType type) -> {
						// Null renders as empty text; other types render as their name, with the
						// description as the second part of the pair.
						if (type == null)
							return new Pair<String,String>("", null);
						return new Pair<String,String>(type.name, type.desc);
					},
					Stream.of(ImportType.values()).sorted(
							(ImportType t1, ImportType t2) -> {
								if (t1 == t2)
									return 0;
								if (t1 == ImportType.IGNORED)
									return -1;
								if (t2 == ImportType.IGNORED)
									return 1;
								return t1.name.compareToIgnoreCase(t2.name);
							}).collect(Collectors.toList()));
			// The raw DefProp is cast through Object to the typed property that ComboPropConn
			// expects.
			addConnection(new ComboPropConn<ImportType>((CompElementActions.IObjectProp<ICompElement, ImportType>)(Object)new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE),
						importTypes));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 3;

			guiLabel typelbl = new guiLabel(Intl.intl("Object Type:"));
			typelbl.setToolTipText(Intl.intl("The object type as specified in the imported file."));
			guiLabel itypelbl = new guiLabel(Intl.intl("Import Type:"));
			itypelbl.setToolTipText("<html>"
					+ Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."));
			gb.addRow(new Object[] {typelbl, objType, 1.0, 0});
			gb.addRow(new Object[] {itypelbl, importTypes, 1.0, 0});
		}
	}

	private static class ProfileFilterPnl extends EditorPanel {
		public ProfileFilterPnl(MerlinData md) {
			// Chooser of accepted profiles, drawn from md.profiles, bound through
			// ProfileFilterConn.
			SetChooser<OccProfile> profileChooser = new SetChooser<OccProfile>(md,
					Intl.intl("Accepted Profiles"), Intl.intl("none"), false, false, md.profiles,
						OccProfile.class, Predicates.alwaysTrue());

			addConnection(new ProfileFilterConn(
					new CompElementActions.DefProp<>(
							OccProfile.PROP_RESTRICTED_COMPONENTS), profileChooser, md));

			GridBagHelper gb = new GridBagHelper(this);
			gb.add(new Object[] {
				Intl.intl("Accepted Profiles:"), profileChooser
			});
		}
	}

	/**
	 * Floor priority list of elevators, limited to floors that every bound elevator can serve.
	 */
	private static class ElevatorPriorityConn extends APropConnection<PriorityChooser<Floor>> {
		public ElevatorPriorityConn(Object prop, PriorityChooser<Floor> chooser) {
			super(prop, chooser);

			getControl().getComm().addObserver(new Observer() {
				@Override public void update(Observable o, Object arg) {
					onControlChanged();
				}
			});
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				PriorityChooser<Floor> comp) {
			// A servable-floors value that is not a Set, such as a marker for differing sets,
			// offers no floors.
			Object availFloorsObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
			Set<Floor> availFloors = (availFloorsObj instanceof Set<?>) ? (Set<Floor>)availFloorsObj : Collections.<Floor>emptySet();
			comp.setFilter(new Predicate<Floor>() {
				@Override public boolean test(Floor o) { return availFloors.contains(o); }
			});

			Object priority = Composite.getProperty(prop, objs);
			comp.setPriority((priority instanceof List<?>) ? (List<Floor>)priority : null);
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
				PriorityChooser<Floor> comp) {
			// Stores only the leading part of the list that departs from the default top-down
			// order. defaultIndex ends as the position after the last pair whose first floor is
			// lower than the next. With working Z [3, 1, 2, 0], the pair (1, 2) sets it to 2 and
			// [3, 1] is stored; a fully descending list stores an empty list; [1, 2] gives 1,
			// which is size - 1, and the list is kept whole.
			List<Floor> floorPriority = comp.getPriority();
			if (floorPriority == null)
				return;

			// count out the non-default floors in the floor list
			int defaultIndex = 0;
			for (int m=0; m<floorPriority.size()-1; ++m) {
				Floor f1 = floorPriority.get(m);
				Floor f2 = floorPriority.get(m+1);
				if (f1.getWorkingZ().compareTo(f2.getWorkingZ()) < 0)
					defaultIndex = m+1;
			}

			if (defaultIndex == 0)
				floorPriority = Collections.emptyList();
			else if (defaultIndex < floorPriority.size()-1)
				floorPriority = floorPriority.subList(0, defaultIndex);

			setProp(prop, objs, floorPriority);
			initFromProp(prop, objs, comp);
		}

		/**
		 * Writes the list in one undo group with a restore entry.
		 */
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
			@SuppressWarnings("unchecked") List<Floor> floorPriority = (List<Floor>)val;
			MerlinData md = MerlinApp.getApp().getData();
			Undo.begin(Intl.intl("Edit Floor Priority"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			Composite.setProperty(prop, floorPriority, objs);
			Undo.end(md);
		}
	}

	private static class ElevatorExtraPnl extends ElevatorPnl {

		/**
		 * Initial floor, call distance (bounded below by 0) and the double-deck flag.
		 * ElevatorFloorConn gives the call distance field the floor combo's width.
		 */
		public ElevatorExtraPnl() {
			super();

			guiComboBox<Floor> initFloorCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
			callDistFld.setToolTipText(Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."));

			addConnection(new ElevatorFloorConn(
					new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR),
					initFloorCB, false, callDistFld));
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE),
					callDistFld));
			
			guiMultiStateCheckBox doubleDeckCb = new guiMultiStateCheckBox(Intl.intl("Double-Deck"), false);
			doubleDeckCb.setToolTipText(String.format("<html>"
							+ Intl.intl("If checked, the elevator will use two decks to transport occupants.<br>Additionally to the discharge level, the level on top of the discharge level will also be used for discharge.") 
							+ "</html>"));
			addConnection(new BoolPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_DOUBLE_DECK),
					doubleDeckCb));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(new Object[] {Intl.intl("Initial Floor:"), initFloorCB});
			gb.addRow(new Object[] {Intl.intl("Call Distance:"), callDistFld});
			gb.addRow(new Object[] {doubleDeckCb});
		}
	}

	/**
	 * Combo of travel directions. The renderer shows the four directions as axis labels and ALL as
	 * disabled.
	 */
	private static class OnewayComboBox extends guiComboBox<EgressDoorDir> {
		public OnewayComboBox() {
			super(new EgressDoorDir[] {EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH});
			setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value,
						int index, boolean isSelected, boolean cellHasFocus) {
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					String name = "";

					if (value != null) {
						switch ((EgressDoorDir)value) {
						case EAST: name = Intl.intl("+X"); break;
						case WEST: name = Intl.intl("-X"); break;
						case NORTH: name = Intl.intl("+Y"); break;
						case SOUTH: name = Intl.intl("-Y"); break;
						default:
							name = Intl.intl("<disabled>");
						}
					}

					setText(name);
					return c;
				}
			});
		}
	}

	/**
	 * Setting the travel direction to ALL also resets every corridor whose speed modifier is
	 * CONSTANT to SpeedModifier.DEFAULT. The old modifiers are recorded for undo within the same
	 * operation.
	 */
	private static class OnewayProp extends CompElementActions.DefProp<ICompElement,EgressDoorDir> {
		public OnewayProp() {
			super(IEgressConnector.TRAVEL_DIR);
		}

		public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir dir) {
			super.set(md, objs, dir);

			if (dir == EgressDoorDir.ALL) {
				Collection<EgressCorridor> corridors = MerlinUtil.flatten(objs, EgressCorridor.class);

				List<EgressCorridor> escalators = new ArrayList<EgressCorridor>();
				for (EgressCorridor corridor : corridors) {
					SpeedModifier mod = corridor.getSpeedModifier();

					if (mod.type == SpeedModifier.Type.CONSTANT)
						escalators.add(corridor);
				}

				if (!escalators.isEmpty()) {
					SpeedModifier newMod = SpeedModifier.DEFAULT;
					Undo.insertUndoEntry_propRestore(md, escalators, IEgressOccupiable.SPEED_MODIFIER);
					Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, newMod, escalators);
				}
			}
		}
	}

	/**
	 * Floor combo for elevators, restricted to the floors all bound elevators can serve. As the
	 * discharge-floor connection, it also offers to recompute floor timings.
	 */
	private static class ElevatorFloorConn extends ComboPropConn<Floor> {
		private final boolean isDischargeConn;
		private Component[] sameWidthComps;

		public ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement, Floor> prop, guiComboBox<Floor> control,
				boolean isDischargeConn, Component... sameWidthComps) {
			super(prop, control);

			this.isDischargeConn = isDischargeConn;
			this.sameWidthComps = sameWidthComps;
		}

		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				guiComboBox<Floor> comp) {
			// Intersects the servable floors across elevators: {1, 2, 3} and {2, 3, 4} leave {2,
			// 3}.
			Set<Floor> allServableFloors = null;
			for (Elevator elevator : getElevators(objs)) {
				Collection<Floor> serveFloors = elevator.getServableFloors();

				if (allServableFloors == null)
					allServableFloors = new IdentityHashSet<Floor>(serveFloors);
				else
					allServableFloors.retainAll(serveFloors);
			}

			final Set<Floor> availFloors = allServableFloors;
			IListenerStripper ls = guiUtil.stripListeners(comp);
			((MerlinComboBox<Floor>)comp).setFilter(new Predicate<Floor>() {
					@Override public boolean test(Floor o) {
						return availFloors.contains(o);
					}
				});
			ls.restore();

			int cbWdith = comp.getPreferredSize().width;

			// Gives each listed component the combo's preferred width, keeping its own height.
			for (Component c : sameWidthComps) {
				Dimension d = c.getPreferredSize();
				c.setPreferredSize(new Dimension(cbWdith, d.height));
			}

			super.initFromProp(prop, objs, comp);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp) {
			// Asks whether to recompute timings. No only sets the floor. Yes asks for a timing
			// model first. Cancel, or a dismissed timing dialog, restores the combo from the model
			// without writing. The floor and any recomputed timings share one undo group.
			if (comp.getSelectedIndex() < 0)
				return;

			if (!isDischargeConn) {
				super.setProp(prop, objs, comp);
				return;
			}

			MerlinData md = MerlinApp.getApp().getData();

			ITimingModel newTimingModel = null;
			try {
				// prompt the user
				int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
						Intl.intl("Would you like to re-calculate the floor pickup/discharge times?"),
						Intl.intl("Re-calculate Floor Timing?"), JOptionPane.YES_NO_CANCEL_OPTION);

				// prompt user for new timing model if appropriate
				if (option == JOptionPane.YES_OPTION) {
					guiDialog timingDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(),
							Intl.intl("Elevator Timing"), 9);
					NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
					timingDlg.getDialogPane().add(timingPnl);
					timingPnl.load(CreateElevator.getLastTimingModel());
					if (timingDlg.doModal() != 1)
						throw new CancellationException();
					newTimingModel = timingPnl.save();
				} else if (option != JOptionPane.NO_OPTION)
					throw new CancellationException();
			} catch (CancellationException e) {
				initFromProp(prop, objs, comp);
				return;
			}

			// apply all changes in one undo entry
			Undo.begin(Intl.intl("Set Discharge Floor"));
			((CompElementActions.IObjectProp) prop).set(md, objs,
					comp.getSelectedItem());
			if (newTimingModel != null)
			{
				for (Elevator elevator : filter(objs, Elevator.class)) {
					CreateElevator.distributeFloorTimes(md, elevator, newTimingModel);
				}
			}
			initFromProp(prop, objs, comp);
			Undo.end(md);
		}
	}

    /**
     * Global floor creation and sorting options. Its properties ignore the bound objects and read
     * and write md.floorSortOptions. Its connections report their data as never empty, so they
     * work when nothing is selected, which is when this section is shown.
     */
    private static class FloorSortPnl extends EditorPanel {
        private static class FloorProp<ValT> implements CompElementActions.IObjectProp<ICompElement, ValT> {
            private final FloorSort.Prop<ValT> d_floorProp;

            public FloorProp(FloorSort.Prop<ValT> floorProp) {
                d_floorProp = floorProp;
            }

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                return md.floorSortOptions.get(d_floorProp);
            }

            /**
             * Each option change is one undo group with a restore entry for the whole options
             * object.
             */
            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, ValT newVal) {
                Undo.begin(Intl.intl("Set Property"));
                Undo.insertUndoEntry_restore(md, md.floorSortOptions);
                md.floorSortOptions.set(d_floorProp, newVal);
                Undo.end(md);
            }
        }

        private class UDConn extends UDPropConnection {
            public UDConn(FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField fld) {
                super(new FloorProp<>(prop), fld);
            }

            @Override
            protected boolean isDataEmpty() {
                return false; // always include
            }
        }

        private class BoolConn extends BoolPropConnection {
            public BoolConn(FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox cb) {
                super(new FloorProp<>(prop), cb);
            }

            @Override
            protected boolean isDataEmpty() {
                return false; // always include
            }
        }

        private final MerlinData d_md;
        private final guiMultiStateCheckBox d_autoCreateFloorsCB;
        private final guiUnitDoubleField d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;

        public FloorSortPnl(final MerlinData md) {
            d_md = md;

            d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
            guiUtil.setLongTooltip(
                d_autoCreateFloorsCB,
                Intl.intl("Automatically create new floors when adding/modifying egress\ncomponents "
                    + "if they are outside the <b>Floor height</b> of the previous floor."));

            guiLabel distLbl = new guiLabel(Intl.intl("Floor height:"));
            distLbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0, false));

            d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
            guiUtil.setLongTooltip(
                d_autoSortCompsCB,
                Intl.intl(
                    "Automatically sort new and modified egress components (rooms, doors, etc.)\n"
                        + "into appropriate floors."));

            // set fixed size
            d_autoFloorDistFld.setPreferredSize(new Dimension(
                d_autoFloorDistFld.getPreferredSize().width,
                d_autoCreateFloorsCB.getPreferredSize().height - 2));

            // Ties enabled states: auto-sort governs auto-create and the height field, and
            // auto-create governs the height field.
            LinkStatus.link2(d_autoCreateFloorsCB, new Component[] {distLbl, d_autoFloorDistFld});
            LinkStatus.link2(d_autoSortCompsCB, new Component[] {d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld});

            addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
            addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
            addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

            guiLabel title = new guiLabel(Intl.intl("Floor Creation/Sorting"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;
            gb.addRow(title, 2);
            gb.indent();
            gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gb.indent();
            gb.addRow(distLbl, d_autoFloorDistFld);
            gb.finalizeRows();
        }

        /**
         * Refreshes only for events that affect FloorSort.
         */
        @Override
        public void update(Events events) {
            if (!events.isAffected(FloorSort.class))
                return;

            super.update(events);
        }
    }

    /**
     * Two panels of movement-group settings, returned by getPanels so they are placed as separate
     * sections.
     */
    private static class OccGroupPnl extends EditorPanel {
        private EditorPanel panel1;
        private EditorPanel panel2;

        public OccGroupPnl(final MerlinData md) {
            String followLeaderLbl = Intl.intl("Follow Leader:");
            final guiMultiStateCheckBox cbFollowLeader = new guiMultiStateCheckBox(followLeaderLbl);
            cbFollowLeader.setToolTipText(Intl.intl("Whether the group should follow a leader."));
            final guiMultiStateCheckBox cbRespectSocialDist =
                new guiMultiStateCheckBox((String)OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v1);
            cbRespectSocialDist.setToolTipText((String)OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v2);
            final MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<>(md, EgressAgent.class);
            // The leader combo's enabled state follows the follow-leader checkbox.
            LinkStatus.link2(cbFollowLeader, new Component[] {leaderCb});

            final MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0, true));
            final MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0, SI.SECOND, true));

            final guiLabel lMaxDist = new guiLabel((String)OccGroupsPanel.MAX_DIST_LBL.v1);
            lMaxDist.setToolTipText((String)OccGroupsPanel.MAX_DIST_LBL.v2);

            final ColorButton colorBtn = newColorButton();
            final int height = (int)colorBtn.getPreferredSize().getHeight();
            colorBtn.setPreferredSize(new Dimension(70, height));

            panel1 = new EditorPanel();
            panel2 = new EditorPanel();

            GridBagHelper gb = new GridBagHelper(panel1);
            gb.d_rowSpace = 2;

            gb.addRow(lMaxDist, maxDistanceFld, 1.0, GridBagHelper.REMAINING);
            final guiLabel lSlowDown = new guiLabel(Intl.intl("Slowdown Time:"));
            lSlowDown
                .setToolTipText(Intl
                    .intl("Time interval during which the group will keep slowing down after it is disconnected."));
            gb.addRow(lSlowDown, slowdownTimeFld, 1.0, GridBagHelper.REMAINING);
            gb.addRow(cbFollowLeader, leaderCb, 1.0, GridBagHelper.REMAINING);

            gb = new GridBagHelper(panel2);
            gb.d_rowSpace = 2;
            gb.addRow(cbRespectSocialDist, 1.0, GridBagHelper.REMAINING);
            gb.addRow(Intl.intl("Movement Group Color:"), colorBtn);
            gb.finalizeRows();

            // The follow-leader flag and the leader combo share leaderProp, so unchecking the flag
            // can clear the leader.
            CompElementActions.DefProp<ICompElement, EgressAgent> leaderProp =
                new CompElementActions.DefProp<>(OccGroupObj.PROP_GROUP_LEADER);

            panel1.addConnection(new FollowGroupLeaderPropConn(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER),
                leaderProp, cbFollowLeader, md));

            panel1.addConnection(new GroupLeaderPropConn<>(leaderProp, leaderCb));

            panel1.addConnection(new UDPropConnection(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_MAX_DISTANCE), maxDistanceFld));

            panel1.addConnection(new UDPropConnection(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdownTimeFld));

            panel2.addConnection(new BoolPropConnection(
                new CompElementActions.DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP), cbRespectSocialDist));

            panel2.addConnection(new ColorConn(colorBtn, OccGroupObj.PROP_COLOR));

        }

        public List<EditorPanel> getPanels() {
            return Arrays.asList(panel1, panel2);
        }
    }

    /**
     * Unchecking clears the group leader and then the flag, both inside one outer undo group;
     * checking only sets the flag. The mixed state writes nothing.
     */
    public static class FollowGroupLeaderPropConn extends BoolPropConnection {
        private CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp;
        private MerlinData md;

        public FollowGroupLeaderPropConn(
            CompElementActions.IObjectProp<ICompElement, Boolean> prop,
            CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp,
            guiMultiStateCheckBox control,
            MerlinData md) {
            super(prop, control);
            this.leaderProp = leaderProp;
            this.md = md;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
            if (comp.getState() == 2) {
                return; // intermediate state: nothing to set
            }

            Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;

            if (!newval) {
                // clear the leader
                Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
                setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, objs, null);
                super.setProp(prop, objs, comp);
                Undo.end(md);

                return;
            }
            super.setProp(prop, objs, comp);
        }
    }

    /**
     * Leader choices come from the proxies of a single selected group. With any other selection
     * the combo stays empty and is not filled from the property.
     */
    public static class GroupLeaderPropConn<T extends ICompElement>
        extends
        ComboPropConn<T> {

        public GroupLeaderPropConn(
            CompElementActions.IObjectProp<ICompElement, T> prop,
            guiComboBox<T> control) {
            super(Intl.intl("Set Movement Group Leader"), prop, control);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            comp.setItems(new ICompElement[] {});
            if (objs.size() == 1) {
                Object obj = objs.iterator().next();
                if (obj instanceof OccGroupObj) {
                    Collection<Proxy> proxies = ((OccGroupObj)obj).flatten(Proxy.class);
                    for (Proxy p : proxies) {
                        comp.add(p.getObj());
                    }
                    super.initFromProp(prop, objs, comp);
                }
            }
        }
    }

    /**
     * Base for one control and property pair. bind fills the control later on the Swing thread,
     * update(Events) refreshes it, and commit writes when the connection is live and the control
     * is modified. All three first try the semaphore and give up if it is taken, so a refresh
     * cannot trigger a write-back. Enter in the control also commits.
     */
    public abstract static class APropConnection<T extends JComponent>
        extends
        APropEditorListener
        implements IPropConnection {
        private static final int TYPE_DELAY = 200;
        private Object d_prop; // prop to affect
        private T d_control; // control for reading/writing value
        private Collection<ICompElement> d_data; // bound objects
        private Action d_listenerAction; // listener action
        private Semaphore d_lock; // lock to prevent mutual updates
        private boolean d_live; // whether to make changes immediately or on focus lost

        /**
         * Creates a new property connection
         *
         * @param prop The property to read from and write to the objects
         * @param control The control for user interaction
         */
        public APropConnection(
            Object prop,
            T control) {
            d_prop = prop;
            d_control = control;
            d_live = true;

            // lock to prevent mutual updates
            d_lock = new Semaphore(1);

            d_listenerAction = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    onControlChanged();
                }
            };

            // Enter maps to an action that calls onControlChanged, so a typed value commits on
            // Enter without a focus change.
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

            d_control.getInputMap().put(enter, "enter");
            d_control.getActionMap().put("enter", d_listenerAction);
        }

        /**
         * Gets the prop associated with this connection
         *
         * @return Prop id
         */
        protected Object getProp() {
            return d_prop;
        }

        /**
         * Gets the control this is bound to
         *
         * @return Control
         */
        public T getControl() {
            return d_control;
        }

        /**
         * Sets another object to use for update lock, so this can be associated with another
         * instance
         *
         * @param lock
         */
        public void setUpdateLock(Semaphore lock) {
            d_lock = lock;
        }

        /**
         * Gets the instance update lock, will prevent mutual updating cycles if needed
         *
         * @return Lock
         */
        public Semaphore getUpdateLock() {
            return d_lock;
        }

        /**
         * Checks if data is locked
         *
         * @return Whether
         */
        protected boolean isLocked() {
            return d_lock.availablePermits() == 0;
        }

        /**
         * Gets the objects that are bound to
         *
         * @return Objects
         */
        public Collection<ICompElement> getObjs() {
            return d_data;
        }

        /**
         * Checks if data is empty
         *
         * @return Whether
         */
        protected boolean isDataEmpty() {
            return d_data == null || d_data.isEmpty();
        }

        /**
         * Checks if the data is modified
         *
         * @param comp Control
         * @return Whether
         */
        protected boolean isModified(T comp) {
            // Controls that are not Modifiable always count as modified, so their commits always
            // write.
            return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
        }

        /**
         * Sets the modified state of the control
         *
         * @param comp Control
         * @param modified Whether the control is modified before writeback
         */
        protected void setModified(T comp, boolean modified) {
            if (comp instanceof Modifiable) {
                ((Modifiable)comp).setModified(modified);
            }
        }

        /**
         * Commits control changes to objects at prop (called when control updates objects), ensure
         * to save undo
         */
        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        /**
         * Initializes the control state from prop (called when objects are bound or prop is
         * updated)
         */
        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        @Override
        public void keyPressed(KeyEvent evt) {
        }

        /**
         * Sets whether changes propagate to the model real-time or on "enter"
         *
         * @param live Whether the model is updated when the control changes
         */
        public void setLive(boolean live) {
            d_live = live;
        }

        /**
         * Checks whether control changes are live
         *
         * @return Whether the model is updated when the control changes
         */
        public boolean isLive() {
            return d_live;
        }

        @Override
        public void onControlChanged() {
            if (d_live) {
                commit();
            }
        }

        /**
         * Skips empty data and unmodified controls. Otherwise the write happens with model updates
         * paused, and afterwards the control is marked unmodified.
         */
        @Override
        public void commit() {
            // check lock
            if (!d_lock.tryAcquire()) {
                return;
            }
            // try/finally to release lock on error
            try {

                // check if empty
                if (isDataEmpty()) {
                    return;
                }

                // check modified
                if (!isModified(d_control)) {
                    return;
                }

                MerlinData md = MerlinApp.getApp().getData();
                md.pauseUpdates();

                setProp(d_prop, d_data, d_control);

                md.resumeUpdates();

                // mark control as unmodified
                setModified(d_control, false);
            }
            finally {
                d_lock.release();
            }
        }

        @Override
        public void update(Events events) {
            // check lock
            if (!d_lock.tryAcquire()) {
                return;
            }

            // try/finally to release lock on error
            try {
                if (isDataEmpty()) {
                    return;
                }

                initFromProp();
            }
            finally {
                d_lock.release();
            }
        }

        protected void initFromProp() {
            initFromProp(d_prop, d_data, d_control);
        }

        /**
         * Stores the objects now but fills the control later, on the Swing thread. If release runs
         * in between, the data is empty and the deferred fill does nothing.
         */
        @Override
        public void bind(Collection<ICompElement> objs) {
            d_data = objs;
            Runnable r = new Runnable() {

                @Override
                public void run() {

                    // check lock
                    if (!d_lock.tryAcquire()) {
                        return;
                    }

                    // try/finally to release lock on error
                    try {
                        if (isDataEmpty()) {
                            return;
                        }

                        initFromProp();
                    }
                    finally {
                        d_lock.release();
                    }
                }
            };
            SwingUtilities.invokeLater(r);
        }

        /**
         * Empties the data rather than nulling it; isDataEmpty treats both as empty.
         */
        @Override
        public void release() {
            d_data = Collections.emptyList();
        }
    }

    /**
     * Material of imported geometry, stored as an array of materials. get and set work on the
     * objects that define the material locally, and setting a material also rewrites the
     * geometry's texture coordinates.
     */
    private static class MaterialProp
        extends
        CompElementActions.DefProp<ICompElement, IMaterial> {
        /**
         * Planar texture-coordinate mapper at the origin, given to UV sets that need new
         * coordinates.
         */
        private static final IElemSource<Point2d> DEFUV =
            (IElemSource)TexMappers.newPlanarCoordMapper(new Point3d(0, 0, 0));

        public MaterialProp() {
            super(ImportedGeom.PROP_MATERIAL);
        }

        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
        }

        /**
         * Collapses an array whose entries are all the same into a single entry; [m, m, m] becomes
         * [m].
         */
        private IMaterial[] getMats(MerlinData md, Object prop, ICompElement obj) {
            IMaterial[] mats = (IMaterial[])obj.getProperty(prop);
            if (mats.length > 1 && MerlinUtil.isUniform(mats)) {
                mats = new IMaterial[] {mats[0]};
            }
            return mats;
        }

        /**
         * No materials give null, one gives that material, and several distinct ones give
         * NON_UNIFORM.
         */
        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            IMaterial[] mats = getMats(md, prop, obj);

            if (mats.length == 0) {
                return null;
            }

            if (mats.length == 1) {
                return mats[0];
            }

            return ICompElement.NON_UNIFORM;
        }

        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, IMaterial newVal) {
            super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
        }

        /**
         * Skips objects that already hold exactly this single material. An untextured material
         * clears the UV elements. A textured one gets DEFUV for each of its UV sets: on the whole
         * geometry when the object had one material, otherwise only on the parts whose old
         * material differs. Finally the geometry and a one-element material array are stored.
         */
        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, IMaterial newVal) {
            IMaterial[] oldMats = getMats(md, prop, obj);
            // check if already set (as single material)
            if (oldMats.length == 1 && oldMats[0] == newVal) {
                return;
            }

            IGeomNode newGeom = (IGeomNode)obj.getProperty(ImportedGeom.PROP_GEOM);

            // check if needs tex coords
            if (!needsTexCoords(newVal)) {
                // reset tex coords
                newGeom =
                    newGeom.applyUniformProp(Elements.UV, Collections.<String, IElemSource<Point2d>>emptyMap());
            }
            else {
                Set<String> uvSets = newVal.getAttributes().getUVSets();

                if (oldMats.length == 1) {
                    // uniform: use default tex coords for every uv set
                    Map<String, IElemSource<Point2d>> newUV = new ListMap<>();
                    for (String set : uvSets) {
                        newUV.put(set, DEFUV);
                    }
                    newGeom = newGeom.applyUniformProp(Elements.UV, newUV);
                }
                else {
                    // apply default tex coord elem to the parts whose material is replaced
                    for (String uvSet : uvSets) {
                        newGeom = newGeom.applyUVElements(uvSet, (m, oldUV) -> {
                            IMaterial oldMat = oldMats[m];
                            return oldMat != newVal ? DEFUV : oldUV;
                        });
                    }
                }
            }

            obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
            obj.setProperty(prop, new IMaterial[] {newVal});
        }

        /**
         * True when any channel has a texture; a null material needs no coordinates.
         */
        private static boolean needsTexCoords(IMaterial mat) {
            if (mat == null) {
                return false;
            }

            // any textured channel requires tex coords
            for (MatChannel chnl : MatChannel.values()) {
                if (mat.getAttributes().getTexture(chnl) != null) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Undo entries cover ImportedGeom.PROP_DISPLAY_PROPS and the geometry, since set rewrites
         * the geometry as well as the material.
         */
        @Override
        protected void saveState(
            MerlinData md,
            Object prop,
            Collection<? extends ICompElement> objs,
            IMaterial newVal) {
            Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_DISPLAY_PROPS); // material properties
            Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
        }
    }

    /**
     * Routes item events, action events and non-temporary focus losses to onControlChanged. Key
     * events do nothing here; APropConnection binds Enter separately.
     */
    public static abstract class APropEditorListener
        implements
        ItemListener,
        FocusListener,
        KeyListener,
        ActionListener,
        IEventObserver {

        public abstract void onControlChanged();

        @Override
        public void itemStateChanged(ItemEvent e) {
            onControlChanged();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            if (e.isTemporary()) {
                return; // ignore temporary focus changes
            }
            onControlChanged();
        }

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            onControlChanged();
        }
    }
	/**
	 * Connection for the visibility of elements
	 */
	private static class VisPropConnection extends BoolPropConnection {
		public VisPropConnection(guiMultiStateCheckBox control) {
			super(new CompElementActions.DefProp<ICompElement,Boolean>(MerlinData.VISIBILITY) {
				@Override
				public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal) {
					Collection<?> showTr = Collections.emptyList();
					Collection<?> hideTr = Collections.emptyList();
					if (newVal)
						showTr = objs;
					else
						hideTr = objs;
					Visibility.setVisibility(MerlinApp.getApp().getData(),showTr,hideTr,true);
				}		
			}, control);
		}		
	}
	/**
	 * Number connection for integer fields.
	 */
	public static class IntPropConn extends NumberPropConn<Integer> {
		public IntPropConn(CompElementActions.IObjectProp<ICompElement,Integer> prop, guiIntField control) {
			super(prop,(guiValueField)control,Integer.class);
		}
	}
	/**
	 * Connection between a numeric value field and a property of type NT
	 */
	public static class NumberPropConn<NT> extends APropConnection<guiValueField<NT>> {
		private final Class<NT> d_type;
		/**
		 * The field allows empty input, used for differing values, and commits on focus loss and
		 * key events through this listener. Values of another class show as empty.
		 */
		public NumberPropConn(CompElementActions.IObjectProp<ICompElement,NT> prop, guiValueField<NT> control, Class<NT> type) {
			super(prop,control);
			d_type = type;
			control.setEmptyAllowed(true);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp) {
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			initFromVal(val,comp);
		}
		public void initFromVal(Object val, guiValueField<NT> comp) {
			if (d_type.isInstance(val))
				comp.setValue(d_type.cast(val));
			else
				comp.setValue(null);
			comp.setModified(false);
		}
		/**
		 * Valid non-empty input is written and the field re-read. Valid empty input writes
		 * nothing. Invalid input makes the field set itself again from getValue. The text is
		 * selected afterwards.
		 */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp) {
			if (comp.validateData(false,true)) {
				if (comp.getValue() != null) {
					apply((CompElementActions.IObjectProp)prop,objs,(NT)comp.getValue());
					initFromProp(prop,objs,comp);
				}
			} else {
				((guiValueField)comp).setValue(comp.getValue());
			}
			comp.selectAll();
		}
		protected void apply(CompElementActions.IObjectProp<ICompElement,NT> prop, Collection<? extends ICompElement> objs, NT val) {
			setPropRecursive(Intl.intl("Set Property"),prop,objs,val);
		}
	}
	/**
	 * Text field connection. Empty text is not written, and writes use one undo group with a
	 * restore entry.
	 */
	public static class TextPropConnection extends APropConnection<guiTextField> {
		public TextPropConnection(Object prop, guiTextField control) {
			super(prop,control);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}
		/**
		 * Non-string values, such as a marker for differing texts, clear the field; the caret
		 * moves to the start so long values show their beginning.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp) {
			Object val = Composite.getProperty(prop,objs);
			if (val instanceof String) {
				String s = (String)val;
				comp.setValue(s);
				comp.setCaretPosition(0);
			} else {
				comp.setText("");
			}
			comp.setModified(false);
		}
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp) {
			if (!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false,true)) {
				MerlinData md = MerlinApp.getApp().getData();
				assert md != null;
				setProp(prop,objs,comp.getValue());
				comp.setModified(false);
			}
			comp.selectAll();
		}
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
			MerlinData md = MerlinApp.getApp().getData();
			Undo.begin(Intl.intl("Set Property"));
			Undo.insertUndoEntry_propRestore(md,objs,prop);
			Composite.setProperty(prop,newText,objs);
			Undo.end(md);
		}
	}
	/**
	 * Connection between a distribution editor and a property holding an IUrn
	 */
	public static class DistributionConn<T> extends APropConnection<AValEditor<IUrn<T>>> {
		private final String setPropMsg;
		/**
		 * Every value change from the editor commits.
		 */
		public DistributionConn(Object prop, AValEditor<IUrn<T>> comp, String setPropMsg) {
			super(prop,comp);
			this.setPropMsg = setPropMsg;
			comp.addValueListener(e -> onControlChanged());
		}
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp) {
			IUrn<?> dist = comp.getValue();
			setPropRecursive(setPropMsg,(CompElementActions.IObjectProp)prop,objs,dist);
		}
		/**
		 * A value that is not an IUrn, for example a marker, sets the editor to null.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp) {
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			if (val instanceof IUrn)
				comp.setValue((IUrn)val);
			else
				comp.setValue(null);
			comp.setModified(false);
		}
	}
	/**
	 * Tri-state checkbox connection. Item changes commit, and the mixed state, 2, writes nothing.
	 */
	public static class BoolPropConnection extends APropConnection<guiMultiStateCheckBox> {
		public BoolPropConnection(CompElementActions.IObjectProp<ICompElement,Boolean> prop, guiMultiStateCheckBox control) {
			super(prop,control);
			control.addItemListener(this);			
		}
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
			// state 2 is the mixed state, which sets nothing
			if (comp.getState() != 2) {
				Boolean newval = (comp.isSelected()) ? Boolean.TRUE : Boolean.FALSE;
				apply((CompElementActions.IObjectProp)prop,objs,newval);
			}			
		}
		public void apply(CompElementActions.IObjectProp<ICompElement,Boolean> prop, Collection<? extends ICompElement> objs, Boolean val) {
			setPropRecursive(Intl.intl("Set Property"),prop,objs,val);			
		}
		/**
		 * A Boolean puts the box in mode 0 and sets it. Anything else switches to mode 1 in state
		 * 2 and sends a synthetic ItemEvent to every item listener, so controls linked through
		 * LinkStatus follow. This connection is one of those listeners; when called from bind or
		 * update it already holds the lock, so the resulting commit returns immediately.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp)
		{
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			if (val instanceof Boolean) {
				comp.setMode(0);
				Boolean b = (Boolean)val;
				if (b)
					comp.setSelected(true);
				else
					comp.setSelected(false);			
			} else {				
				comp.setMode(1);
				comp.setState(2);
				ItemEvent evt = new ItemEvent(comp.getModel(),
					2000,comp.getModel(),2);
				for (ItemListener il : comp.getItemListeners()) {
					il.itemStateChanged(evt);
				}
			}
			comp.setModified(false);
		}
	}

	/**
	 * Set prop on the objects as a single undoable action
	 * 
	 * @param actionName Name of the undo action
	 * @param prop Property to set
	 * @param objs Objects containing the property
	 * @param newVal New value
	 */
	public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, CompElementActions.IObjectProp<ObjT,PropT> prop, Collection<? extends ObjT> objs, PropT newVal) {
		// Every change that prop.set makes is recorded in this one undo group; the data model is
		// taken from the running application, not passed in.
		Undo.begin(actionName);		
		MerlinData md = MerlinApp.getApp().getData();
		prop.set(md,objs,newVal);
		Undo.end(MerlinApp.getApp().getData());
	}
}
