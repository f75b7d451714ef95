/*
 * Builds and caches, for each model-object class, an EntryPoint that bundles the tree-view,
 * deletion, visibility, naming and composite-root functions for that class. The static initializer
 * first registers one fallback per FuncType. It then registers class- or interface-specific
 * functions into s_funcs, and finally builds an EntryPoint for each registered class. get resolves
 * each slot by searching the class, then its superclass chain, then its interfaces, and falls back
 * to the default when none matches. Many error getters only read warning caches that
 * CachedWarningsUpdator rebuilds from model change events, so tree-view errors reflect the latest
 * update. Registrations must happen before get first runs for a class, because the resolved
 * functions are frozen into the cached EntryPoint.
 */
package merlin;

import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.vecmath.Point3d;

import merlin.EntryPoint.Action;
import merlin.EntryPoint.Func;
import merlin.EntryPoint.Getter;
import merlin.EntryPoint.Setter;
import merlin.actions.InfernoUtil;
import merlin.actions.RenameAction;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.SequentialNameGen;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scripting.ScriptObj;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IFunction1d;
import merlin.data.value.VariantUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.treeview.TVEntryPoint;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Util3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IUrn;
import melvotra.util.theUtil;

public class EntryPointFactory
{
	//////////////////////////////////////////////////////////////////////////////
	//Decorator functions (tree view, deletion, visibility, naming) are registered
	//per class here and folded into one EntryPoint per MerlinObj class.
	//////////////////////////////////////////////////////////////////////////////

	private static final Map<Class<?>, EntryPoint>                     s_entryPoints = new LinkedHashMap<Class<?>, EntryPoint>();
	/**
	 * Registered functions keyed by (class, function type). Insertion order is kept, so step 3 of
	 * the initializer builds entry points in registration order; findFuncHelper looks up exact
	 * class matches here.
	 */
	private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<Pair<Class<?>, FuncType>, EntryPoint.Func<?>>();
	/**
	 * One fallback per FuncType, used by findFunc when neither the class nor any ancestor type has
	 * a registration; step 1 of the initializer fills every slot.
	 */
	private static final Map<FuncType, EntryPoint.Func>                    s_defaults = new HashMap<FuncType, EntryPoint.Func>();

	private static final Set<AssistedEvacTeam> unassistedTeamsCache = new IdentityHashSet<AssistedEvacTeam>();
	/**
	 * Per agent or occupant source, warnings that too few assisting occupants may be available.
	 * updateNotEnoughAssistingAgentsTeams rebuilds it and the EgressAgent and OccSourceObj error
	 * getters read it; identity maps key on the object itself rather than on equals.
	 */
	private static final Map<IMerlinObj, List<SimError>> notEnoughAssistingCached = new IdentityHashMap<IMerlinObj, List<SimError>>();
	/**
	 * Per agent or occupant source, warnings that a vehicle plus its helpers exceeds the nominal
	 * load of every candidate elevator; rebuilt from scratch by updateFitElevator.
	 */
	private static final Map<IMerlinObj, List<SimError>> vehicleNotFitInElevatorCache = new IdentityHashMap<IMerlinObj, List<SimError>>();
	/**
	 * A single observer instance, which the static initializer attaches to the application's data
	 * events when an application exists.
	 */
	private static final CachedWarningsUpdator cachedWarningsUpdator = new CachedWarningsUpdator();
	/**
	 * Warnings for occupant sources on exit doors whose behavior's first action sends occupants
	 * out through that same door; rebuilt by updateOccSourceExitDoorWarnings.
	 */
	private static final Map<IMerlinObj, List<SimError>> occSourceExitDoorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
	/**
	 * Per elevator, level-layout warnings for enabled double-deck elevators; rebuilt by
	 * updateDoubleDeckElevatorWarnings and appended by the Elevator error getter.
	 */
	private static final Map<IMerlinObj, List<SimError>> doubleDeckElevatorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
	/**
	 * Per group-member proxy, the error raised when its occupant belongs to more than one movement
	 * group; read by the Proxy error getter.
	 */
	private static final Map<IMerlinObj, List<SimError>> occGroupWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
	private static final Map<IMerlinObj, List<SimError>> changeBehaviorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
	/**
	 * Memo of assistance traces: each (behavior, starting AssistState) pair maps to error
	 * generators that take the object to blame. Agents and sources that share a behavior and an
	 * equal AssistState therefore reuse one trace. The observer clears it whenever profiles,
	 * agents, sources, behaviors or vehicle shapes change.
	 */
	private static final Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> assistWarnings = new HashMap<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>>();


	/**
	 * Names each pluggable function slot of an EntryPoint; each slot has one default in s_defaults
	 * and any number of per-class registrations.
	 */
	private enum FuncType
	{	//"delete objects" related
		CheckDelete,
		GetOtherDeleteObjs,
		Delete,
		IsAutoDeleteGroup,
		//"Visible" related
		IsVisible,
		SetVisible,
		//"operations/creation" related
		GetCompositeRoot,
		GetNameGenerator,
		//tree view related
		TV_GetErrors,
		TV_GetName,
		TV_SetName,
		TV_CanRename,
		TV_GetIcon,
		TV_GetBaseFont,
		TV_IsVisible,
		TV_IsEnabled,
		TV_GetForcedAutoexpand,
		TV_IsLeaf,
		TV_GetChildren,
		TV_GetParent
	}
	
	/**
	 * Icons are loaded once at class initialization at 16 pixels; several fields load the same
	 * image file, so one picture can stand for different kinds of object.
	 */
	public static Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
	public static Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
	public static Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
	public static Icon vehicleGroupIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
	public static Icon assistedEvacTeamGroupIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
	public static Icon vehicleIcon = guiUtil.loadMerlinIcon("vehicleShapes_16.png", 16);
	public static Icon assistedEvacTeamIcon = guiUtil.loadMerlinIcon("ae_team16.png", 16);
	public static Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
	public static Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
	public static Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
	public static Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
	public static Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
	public static Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
	public static Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
	public static Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
	public static Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
	public static Icon refugeRoomIcon = guiUtil.loadMerlinIcon("refugeRoom16.png", 16);
	public static Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
	public static Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
	public static Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
	public static Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
	public static Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
	public static Icon blankIcon = guiUtil.loadMerlinIcon("blank16.png", 16);
	public static Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
	public static Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
	public static Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
	public static Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);
	public static Icon measurementRegionGroupIcon = guiUtil.loadMerlinIcon("measure-area16.png", 16);
	public static Icon measurementRegionIcon = guiUtil.loadMerlinIcon("measure-area-obj16.png", 16);
	public static Icon occupantSourceGroupIcon = guiUtil.loadMerlinIcon("occ_source_group16.png", 16);
	public static Icon occupantSourceIcon = guiUtil.loadMerlinIcon("occ_source16.png", 16);
	
	public static Icon assistIcon = guiUtil.loadMerlinIcon("assist16.png", 16);
	public static Icon waitForAssistanceIcon = guiUtil.loadMerlinIcon("waitForAssistance16.png", 16);
	public static Icon detachIcon = guiUtil.loadMerlinIcon("detach16.png", 16);
	public static Icon joinGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
	public static Icon leaveGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
	
	/**
	 * Tree-view base fonts: plain is the default, bold marks the active floor or an elevator's
	 * discharge level, italic marks the working geometry group, and bold italic marks a floor that
	 * is both active and working.
	 */
	private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);


	static
	{	//This block runs after the static fields above have been initialized.
		//It prefills the s_entryPoints cache for all registered classes.
		
		//STEP 1:  Register any defaults for any functions.
		
		registerDefault(FuncType.CheckDelete, new NullAction<IMerlinObj, Exception, Object>(null));
		// The defaults describe an object with no special handling. Deletion checks pass (a null
		// exception), nothing extra is deleted and Delete reports false. Everything is visible,
		// enabled and a leaf, unnamed and not renamable, with no icon and the plain font.
		registerDefault(FuncType.GetOtherDeleteObjs, new ConstantGetter<MerlinData, Collection<IMerlinObj>>(Collections.EMPTY_LIST));
		registerDefault(FuncType.Delete, new NullAction<IMerlinObj, Boolean, Object>(false));
		registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter<Composite<?>, Boolean>(false));
		registerDefault(FuncType.IsVisible, new ConstantGetter<ICompElement, Boolean>(true));
		registerDefault(FuncType.SetVisible, new NullSetter<ICompElement, Boolean>());
		registerDefault(FuncType.GetCompositeRoot, new ConstantGetter<IMerlinObj, Composite>(null));
		registerDefault(FuncType.GetNameGenerator, new ConstantGetter<IMerlinObj, Object>(null));
		registerDefault(FuncType.TV_GetErrors, new ConstantGetter<IMerlinObj, Collection<SimError>>(Collections.EMPTY_LIST));
		registerDefault(FuncType.TV_GetName, new ConstantGetter<IMerlinObj, String>(""));
		registerDefault(FuncType.TV_SetName, new NullSetter<IMerlinObj, String>());
		registerDefault(FuncType.TV_CanRename, new ConstantGetter<IMerlinObj, Boolean>(false));
		registerDefault(FuncType.TV_GetIcon, new ConstantGetter<IMerlinObj, Icon>(null));
		registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter<IMerlinObj, Font>(s_plain));
		registerDefault(FuncType.TV_IsVisible, new ConstantGetter<IMerlinObj, Boolean>(true));
		registerDefault(FuncType.TV_IsEnabled, new ConstantGetter<IMerlinObj, Boolean>(true));
		registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IMerlinObj, Boolean>(false));
		registerDefault(FuncType.TV_IsLeaf, new ConstantGetter<IMerlinObj, Boolean>(true));
		registerDefault(FuncType.TV_GetChildren, new ConstantGetter<IMerlinObj, List<? extends IMerlinObj>>(Collections.EMPTY_LIST));
		registerDefault(FuncType.TV_GetParent, new ConstantGetter<IMerlinObj, IMerlinObj>(null));

		//STEP 2:  Register decorators by class.
		//A class without its own decorator for a function uses the one of its
		//nearest superclass or interface.
		
		register(MerlinData.class, FuncType.TV_GetChildren, (md, obj) -> Arrays.asList(md.cameras, md.sceneGeom, md.profiles, md.vehicleShapes,
				md.assistedEvacTeams, md.behaviors, md.occSources, md.agents, md.occGroups, md.occGroupTypes,
				md.elevators, md.regions, md.floors));
		// The model root gathers every error from its top-level children, each resolved through
		// that child's own entry point, so the root carries the whole model's error list.
		register(MerlinData.class, FuncType.TV_GetErrors, (md, obj) ->
		{	List<SimError> errors = new ArrayList<>();
			for(IMerlinObj child : md.getChildren()) errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
			return errors;
		});
		
		// Any named object shows its own name. Renaming goes through RenameAction with a
		// one-element list, and TV_CanRename returns true so the tree allows editing.
		register(INamed.class, FuncType.TV_GetName, new EntryPoint.Getter<INamed, String>()
		{
			@Override public String get(MerlinData md, INamed obj) { return obj.getName(); }
		});
		register(INamed.class, FuncType.TV_SetName, new EntryPoint.Setter<INamed, String>()
		{
			@Override public void set(MerlinData md, INamed obj, String arg) { RenameAction.rename(md, Arrays.asList(obj), arg); }
		});
		register(INamed.class, FuncType.TV_CanRename, new EntryPoint.Getter<INamed, Boolean>()
		{
			@Override public Boolean get(MerlinData md, INamed obj) { return true; }
		});

		// Generic tree structure for any model object: children come from the object, the parent
		// from md.hierarchy, and an object is a leaf exactly when it has no children.
		register(IMerlinObj.class, FuncType.TV_GetChildren, (md, obj) -> obj.getChildren());
		register(IMerlinObj.class, FuncType.TV_GetParent, (md, obj) -> md.hierarchy.getParent(obj));
		register(IMerlinObj.class, FuncType.TV_IsLeaf, (md, obj) -> obj.getChildren().isEmpty());

		register(OccProfile.class, FuncType.GetCompositeRoot, (md, obj) -> md.profiles);
		register(OccProfile.class, FuncType.GetNameGenerator, (md, obj) -> md.profNameGen);
		registerIcon(OccProfile.class, occupantProfileIcon);
		// Refuses a deletion that would remove every profile under md.profiles, whether each is
		// deleted directly or through a deleted ancestor group; returning null lets the deletion
		// proceed.
		register(OccProfile.class, FuncType.CheckDelete, new EntryPoint.Action<OccProfile, Exception, Set<? extends IMerlinObj>>()
		{
			@Override public Exception perform(MerlinData md, OccProfile obj, Set<? extends IMerlinObj> delObjs)
			{	if(deletingAllOfType(md, delObjs, OccProfile.class, md.profiles)) return new Exception(Intl.intl("You must have at least one profile defined at all times."));
				return null;
			}
		});
		register(OccProfile.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<OccProfile, Boolean>(true));
		
		register(OccProfileComp.class, FuncType.GetCompositeRoot, (md, obj) -> md.profiles);
		registerIcon(OccProfileComp.class, occupantProfileIcon);

		register(VehicleShape.class, FuncType.GetCompositeRoot, (md, obj) -> md.vehicleShapes);
		register(VehicleShape.class, FuncType.GetNameGenerator, (md, obj) -> md.vehicleShapeNameGen);
		registerIcon(VehicleShape.class, vehicleIcon);
		// The same last-one-standing rule as for profiles, applied to vehicle shapes under
		// md.vehicleShapes.
		register(VehicleShape.class, FuncType.CheckDelete, new EntryPoint.Action<VehicleShape, Exception, Set<? extends IMerlinObj>>()
		{
			@Override public Exception perform(MerlinData md, VehicleShape obj, Set<? extends IMerlinObj> delObjs)
			{	if(deletingAllOfType(md, delObjs, VehicleShape.class, md.vehicleShapes)) return new Exception(Intl.intl("You must have at least one vehicle shape defined at all times."));
				return null;
			}
		});
		register(VehicleShape.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<Object, Boolean>(true));

		register(VehicleShapeComp.class, FuncType.GetCompositeRoot, (md, obj) -> md.vehicleShapes);
		registerIcon(VehicleShapeComp.class, vehicleGroupIcon);

		register(AssistedEvacTeam.class, FuncType.GetCompositeRoot, (md, obj) -> md.assistedEvacTeams);
		register(AssistedEvacTeam.class, FuncType.GetNameGenerator, (md, obj) -> md.assistedEvacTeamNameGen);
		registerIcon(AssistedEvacTeam.class, assistedEvacTeamIcon);
		// The same last-one-standing rule, applied to assisted evacuation teams under
		// md.assistedEvacTeams.
		register(AssistedEvacTeam.class, FuncType.CheckDelete, new EntryPoint.Action<AssistedEvacTeam, Exception, Set<? extends IMerlinObj>>()
		{
			@Override public Exception perform(MerlinData md, AssistedEvacTeam obj, Set<? extends IMerlinObj> delObjs)
			{	if(deletingAllOfType(md, delObjs, AssistedEvacTeam.class, md.assistedEvacTeams)) return new Exception(Intl.intl("You must have at least one assisted evacuation team defined at all times."));
				return null;
			}
		});
		register(AssistedEvacTeam.class, FuncType.TV_GetErrors, new EntryPoint.Getter<AssistedEvacTeam, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, AssistedEvacTeam obj)
			{	List<SimError> errors = new ArrayList<>();
				if(unassistedTeamsCache.contains(obj))
				{
				}
				return errors;
			}
		});
		register(AssistedEvacTeam.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<AssistedEvacTeam, Boolean>(Boolean.TRUE));
		register(AssistedEvacTeamComp.class, FuncType.GetCompositeRoot, (md, obj) -> md.assistedEvacTeams);
		register(AssistedEvacTeamComp.class, FuncType.GetNameGenerator, (md, obj) -> md.assistedEvacTeamNameGen);
		registerIcon(AssistedEvacTeamComp.class, assistedEvacTeamGroupIcon);

		// Fallback for any composite element without a nearer registration: its composite root is
		// the floors tree. Its name generator is one SequentialNameGen shared by all such
		// elements, because ConstantGetter hands out the same instance on every call.
		register(ICompElement.class, FuncType.GetCompositeRoot, (md, obj) -> md.floors);
		register(ICompElement.class, FuncType.GetNameGenerator, new ConstantGetter<ICompElement, SequentialNameGen>(new SequentialNameGen("Geom", 2)));
		// Deletion detaches the element from its parent composite. If the parent is missing or not
		// a Composite, nothing changes and false is reported.
		register(ICompElement.class, FuncType.Delete, new EntryPoint.Action<ICompElement, Boolean, Object>()
		{
			@Override public Boolean perform(MerlinData md, ICompElement obj, Object arg)
			{	Object parentObj = md.hierarchy.getParent(obj);
				if(!(parentObj instanceof Composite)) return false;
				Composite<?> parent = (Composite<?>)parentObj;
				return parent.remove(obj);
			}
		});
		// Visible in the model only when the VISIBILITY property is not an explicit false (missing
		// or non-Boolean counts as visible) and md.displayFilter does not reject the element.
		register(ICompElement.class, FuncType.IsVisible, new EntryPoint.Getter<ICompElement, Boolean>()
		{
			@Override public Boolean get(MerlinData md, ICompElement obj)
			{	Object value = obj.getProperty(MerlinData.VISIBILITY);
				boolean basevis = value instanceof Boolean ? (Boolean)value : true;
				return basevis && !md.displayFilter.filter(obj);
			}
		});
		// Enabled unless the ENABLED property is an explicit false; a missing or non-Boolean value
		// counts as enabled.
		register(ICompElement.class, FuncType.TV_IsEnabled, new EntryPoint.Getter<ICompElement, Boolean>()
		{
			@Override public Boolean get(MerlinData md, ICompElement obj)
			{	Object val = obj.getProperty(MerlinData.ENABLED);
				return val instanceof Boolean ? (Boolean)val : true;
			}
		});
		register(ICompElement.class, FuncType.SetVisible, new EntryPoint.Setter<ICompElement, Boolean>()
		{
			@Override public void set(MerlinData md, ICompElement obj, Boolean arg) { obj.setProperty(MerlinData.VISIBILITY, arg); }
		});
		// Tree-view visibility uses only the VISIBILITY property and, unlike IsVisible above,
		// ignores md.displayFilter.
		register(ICompElement.class, FuncType.TV_IsVisible, new EntryPoint.Getter<ICompElement, Boolean>()
		{
			@Override public Boolean get(MerlinData md, ICompElement obj)
			{	Object value = obj.getProperty(MerlinData.VISIBILITY);
				return value instanceof Boolean ? (Boolean)value : true;
			}
		});
		
		// Collects the extra objects that deleting each direct child would remove, using each
		// child's own entry point. The linked identity set keeps first-found order and holds an
		// object reached from two children only once.
		register(Composite.class, FuncType.GetOtherDeleteObjs, new EntryPoint.Getter<Composite<?>, Collection<? extends IMerlinObj>>()
		{
			@SuppressWarnings("unchecked")
			@Override public Collection<? extends IMerlinObj> get(MerlinData md, Composite<?> obj)
			{	Set<IMerlinObj> otherObjs = new LinkedIdentityHashSet<IMerlinObj>();
				for(Object child : obj.getChildren())
				{	EntryPoint ep = EntryPointFactory.get(child);
					ep.getOtherDeleteObjs(md, otherObjs, (IMerlinObj)child);
				}
				return otherObjs;
			}
		});
		// A composite may be deleted only if each of its direct children may. The first child
		// whose check throws ends the loop, and its exception becomes the composite's result.
		register(Composite.class, FuncType.CheckDelete, new EntryPoint.Action<Composite<?>, Exception, Set<? extends IMerlinObj>>()
		{
			@SuppressWarnings("unchecked")
			@Override public Exception perform(MerlinData md, Composite<?> obj, Set<? extends IMerlinObj> delObjs)
			{	for(Object child : obj.getChildren())
				{	EntryPoint ep = EntryPointFactory.get(child);
					try
					{	ep.checkDelete(md, child, delObjs);
					}
					catch(Exception e)
					{	return e;
					}
				}
				return null; //success
			}
		});
		// Summarizes children's errors into at most two CompositeSimErrors, one per level. A
		// child's CompositeSimError counts as its errorCount and any other error counts as 1. For
		// example, one moderate error plus a nested summary of 3 moderate errors gives one
		// moderate summary with count 4. Only CRITICAL goes to the critical bucket; every other
		// level counts as moderate.
		register(Composite.class, FuncType.TV_GetErrors, new EntryPoint.Getter<Composite<?>, Collection<? extends SimError>>()
		{
			@SuppressWarnings("unchecked")
			@Override public Collection<? extends SimError> get(MerlinData md, Composite<?> obj)
			{	//Count the errors of all children, summarized into one error per level
				int moderateErrors = 0;
				int criticalErrors = 0;
				List<IMerlinObj> moderateObjs = new ArrayList<>();
				List<IMerlinObj> criticalObjs = new ArrayList<>();
				for(ICompElement eobj : obj.getMembers(ICompElement.class))
				{	for(SimError se : EntryPointFactory.get(eobj).tvEntryPoint.getErrors(md, eobj))
					{	int numErrors = se instanceof CompositeSimError ? ((CompositeSimError)se).errorCount : 1;
						if(se.level == SimError.Level.CRITICAL)
						{	criticalErrors += numErrors;
							criticalObjs.addAll(se.causeObjs);
						}
						else
						{	moderateErrors += numErrors;
							moderateObjs.addAll(se.causeObjs);
						}
					}
				}
				if(moderateErrors > 0 || criticalErrors > 0)
				{	List<SimError> errors = new ArrayList<>(2);
					if(moderateErrors > 0) { errors.add(new CompositeSimError(SimError.Level.MODERATE, moderateErrors, moderateObjs)); }
					if(criticalErrors > 0) { errors.add(new CompositeSimError(SimError.Level.CRITICAL, criticalErrors, criticalObjs)); }
					return errors;
				}
				else return Collections.EMPTY_LIST;
			}
		});
		register(Composite.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<Composite, Boolean>(Boolean.TRUE));

		// The active floor's working geometry group is italic; any other group takes its font from
		// GeomComposite's superclass entry point, keeping the inherited rules.
		register(GeomComposite.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<GeomComposite<?>, Font>()
		{
			@Override public Font get(MerlinData md, GeomComposite<?> obj)
			{	if(md.floors.getActive().getWorkingGeomGroup() == obj) return s_italic;
				return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
			}
		});
		// The icon depends on which top-level tree holds the group. Scene geometry is tested
		// first, then floors, then elevators, so the first matching root wins; a group under none
		// of them gets the blank icon.
		register(GeomComposite.class, FuncType.TV_GetIcon, new EntryPoint.Getter<GeomComposite<?>, Icon>()
		{
			@Override public Icon get(MerlinData md, GeomComposite<?> obj)
			{
				if(md.hierarchy.isDescendent(md.sceneGeom, obj)) return importedGeometryGroupIcon;
				if(md.hierarchy.isDescendent(md.floors, obj)) return floorGroupIcon;
				if(md.hierarchy.isDescendent(md.elevators, obj)) return elevatorIcon;
				return blankIcon;
			}
		});

		register(EgressAgent.class, FuncType.GetCompositeRoot, (md, obj) -> md.agents);
		register(EgressAgent.class, FuncType.GetNameGenerator, new ConstantGetter<EgressAgent, SequentialNameGen>(new SequentialNameGen("Occupant", 2)));
		registerIcon(EgressAgent.class, occupantIcon);
		// For an enabled occupant, checks placement first: a missing or disabled room, overlap
		// with occupants or walls, or a rejected component. It then applies the profile's
		// assistance rule and the behavior trace. Finally it appends the shortage and elevator-fit
		// warnings that CachedWarningsUpdator cached.
		register(EgressAgent.class, FuncType.TV_GetErrors, new EntryPoint.Getter<EgressAgent, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, EgressAgent obj)
			{	OccLocation location = obj.getLocInfo();
				List<SimError> errors = new ArrayList<>(3);
				if(!obj.isEnabled()) return errors; //just ignore all errors if the occupant is disabled.

				// A room that is a disabled AEgressComp counts the same as having no room at all.
				if(location.room == null || (location.room instanceof AEgressComp && !((AEgressComp)location.room).isEnabled()))
				{	String error = String.format(Intl.intl("%s is not in a room."), obj.getName());
					String fix = Intl.intl("Delete or move to a room.");
					errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
				}
				if(location.isOverlappingAgents())
				{	String error = String.format(Intl.intl("%s is overlapping other occupants."), obj.getName());
					String fix = Intl.intl("Delete or move to avoid overlap.");
					errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
				}
				if(location.overlapsWalls)
				{	String error = String.format(Intl.intl("%s is overlapping a room boundary."), obj.getName());
					String fix = Intl.intl("Delete or move to avoid overlap.");
					errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
				}
				if(location.failsFilter)
				{	String error = String.format(Intl.intl("%s is placed in a rejected component."),obj.getName());
					String fix = Intl.intl("Delete or move to another location, or change rejected components.");
					errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
				}
				// Both profile checks use the occupant's current profile. getAssistedEvacErrors
				// reuses a memoized trace from assistWarnings when one exists for the behavior and
				// an equal AssistState.
				getResolvedProfileErrors(obj, obj.getProfile(), errors,
						Intl.intl("Change shape or change profile so the occupant can move without assistance."));
				getAssistedEvacErrors(obj, obj.getProfile(), obj.getBehavior(), errors);
				List<SimError> notEnoughAssistErrors = notEnoughAssistingCached.getOrDefault(obj,Collections.emptyList());
				errors.addAll(notEnoughAssistErrors);
				List<SimError> vehicleElevErrors = vehicleNotFitInElevatorCache.getOrDefault(obj, Collections.emptyList());
				errors.addAll(vehicleElevErrors);
				return errors;
			}
		});
		//register the updater that keeps the cached warnings current
		MerlinApp app = MerlinApp.getApp();
		// Without a running application the observer is never attached, so the cached warning maps
		// stay empty and the getters that read them add nothing.
		if(app != null)
			app.getData().getEvents().addObserver(cachedWarningsUpdator);

		register(EgressAgentComp.class, FuncType.GetCompositeRoot, (md, obj) -> md.agents);
		register(EgressAgentComp.class, FuncType.GetNameGenerator, new ConstantGetter<EgressAgentComp, SequentialNameGen>(new SequentialNameGen("OccupantGroup", 2)));
		registerIcon(EgressAgentComp.class, occupantGroupIcon);
		// Every occupant group except the root md.agents is an auto-delete group.
		register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new EntryPoint.Getter<EgressAgentComp, Boolean>()
		{
			@Override public Boolean get(MerlinData md, EgressAgentComp obj)
			{	return obj != md.agents;
			}
		});

		register(CameraList.class, FuncType.GetCompositeRoot, (md, obj) -> md.cameras);
		register(CameraList.class, FuncType.GetNameGenerator, (md, obj) -> md.cameraNameGen);
		registerIcon(CameraList.class, cameraListIcon);
		// Likewise, every camera list except the root md.cameras is an auto-delete group.
		register(CameraList.class, FuncType.IsAutoDeleteGroup, new EntryPoint.Getter<CameraList, Boolean>()
		{
			@Override public Boolean get(MerlinData md, CameraList obj)
			{	return md.cameras != obj;
			}
		});
		
		registerIcon(Camera.class, cameraIcon);
		// Camera tours get their icon through a separate method that registers it with
		// registerIcon in the same way.
		registerCameraTour();
		register(ICameraObj.class, FuncType.GetCompositeRoot, (md, obj) -> md.cameras);
		register(ICameraObj.class, FuncType.GetNameGenerator, (md, obj) -> md.cameraNameGen);
		register(ICameraObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<ICameraObj, Boolean>(true));

		register(Floor.class, FuncType.GetCompositeRoot, (md, obj) -> md.floors);
		register(Floor.class, FuncType.GetNameGenerator, new ConstantGetter<Floor, SequentialNameGen>(new SequentialNameGen("Floor", 2)));
		registerIcon(Floor.class, floorIcon);
		// Bold marks the active floor and italic the active floor's working geometry group; a
		// floor that is both is bold italic. Other floors fall back to Floor's superclass entry
		// point.
		register(Floor.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<Floor, Font>()
		{
			@Override public Font get(MerlinData md, Floor obj)
			{	boolean active = md.floors.getActive() == obj;
				boolean working = md.floors.getActive().getWorkingGeomGroup() == obj;
				if(active && working) return s_italicBold;
				if(active) return s_bold;
				if(working) return s_italic;
				return EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(md, obj);
			}
		});
		// The active floor cannot be deleted; any other floor passes the check.
		register(Floor.class, FuncType.CheckDelete, new EntryPoint.Action<Floor, Exception, Set<? extends IMerlinObj>>()
		{
			@Override public Exception perform(MerlinData md, Floor obj, Set<? extends IMerlinObj> selObjs)
			{	if(obj == md.activeFloor()) return new Exception(Intl.intl("The active floor cannot be deleted."));
				else return null; //indicates success
			}
		});
		// For the active floor, the extra objects to delete are its children; for any other floor
		// there are none.
		register(Floor.class, FuncType.GetOtherDeleteObjs, new EntryPoint.Getter<Floor, Collection<? extends IMerlinObj>>()
		{
			@Override public Collection<? extends IMerlinObj> get(MerlinData md, Floor obj)
			{	if(obj == md.activeFloor()) return obj.getChildren();
				else return Collections.EMPTY_LIST;
			}
		});
		registerIcon(FloorComposite.class, floorIcon);

		// Starts from the shared empty list and uses lazyAdd, so no collection is allocated when
		// there are no conflicts. Each EDGE conflict adds its own error naming both components.
		// Any number of NON_MANIFOLD conflicts collapse into one message after the loop, worded
		// for doors or for corridors.
		register(IEgressComp.class, FuncType.TV_GetErrors, new EntryPoint.Getter<IEgressComp, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, IEgressComp obj)
			{	Collection<SimError> errors = Collections.EMPTY_LIST;

				boolean nonManifold = false;
				Collection<Pair<IEgressComp, IEgressComp.ConflictType>> overlaps = obj.getConflicts();
				for(Pair<IEgressComp, IEgressComp.ConflictType> overlap : overlaps)
				{	String msg = "";
					String fix = "";
					switch(overlap.v2)
					{	case EDGE:
						{	msg = String.format(Intl.intl("%1$s overlaps %2$s."), obj.getName(), overlap.v1.getName());
							fix = Intl.intl("Adjust edges so components no longer overlap.");
							break;
						}
						case NON_MANIFOLD: //reported once, after this loop
						{	nonManifold = true;
							break;
						}
					}
					if(!msg.isEmpty()) errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
				}
				if(nonManifold)
				{	String msg = "";
					String fix = "";
					if(obj instanceof EgressDoor) msg = String.format(Intl.intl("%s must be connected to exactly one or two rooms."), obj.getName());
					else if(obj instanceof EgressCorridor) msg = String.format(Intl.intl("Each end of %s must be connected to an outer edge of exactly one room."), obj.getName());
					errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
				}

				return errors;
			}
		});

		registerIcon(IEgressOccupiable.class, roomIcon);
		// Deleting a room-like component also deletes the occupants and waypoints it holds; the
		// list is sized up front from both counts.
		register(IEgressOccupiable.class, FuncType.GetOtherDeleteObjs, new EntryPoint.Getter<IEgressOccupiable, Collection<? extends IMerlinObj>>()
		{
			@Override public Collection<? extends IMerlinObj> get(MerlinData md, IEgressOccupiable obj)
			{	List<IMerlinObj> objs = new ArrayList<>(obj.getOccupants().size() + obj.getWaypoints().size());
				objs.addAll(obj.getOccupants());
				objs.addAll(obj.getWaypoints());
				return objs;
			}
		});

		// A connector shows the exit icon when it is an exit and the door icon otherwise.
		register(IEgressConnector.class, FuncType.TV_GetIcon, new EntryPoint.Getter<IEgressConnector, Icon>()
		{
			@Override public Icon get(MerlinData md, IEgressConnector obj)
			{	return obj.isExit() ? EntryPointFactory.exitIcon : EntryPointFactory.doorIcon;
			}
		});

		registerIcon(EgressStair.class, stairsIcon);
		registerIcon(EgressCorridor.class, rampIcon);
		// First takes the generic IEgressComp checks from the entry point of the IEgressComp
		// interface itself, then runs connection checks only for enabled stairs and ramps. With
		// both ends unconnected two errors result: the not-connected one and the disconnected one.
		// With one end unconnected, only the disconnected one is added, plus the elevator error if
		// the other end is an elevator room.
		register(EgressCorridor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<EgressCorridor, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, EgressCorridor obj)
			{	Collection<SimError> errors = Collections.EMPTY_LIST;

				for(SimError error : EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(md, obj))
					errors = lazyAdd(errors, error);

				if(obj.isEnabled())
				{	IEgressOccupiable d_conn1 = obj.getDoor1().getRoom();
					IEgressOccupiable d_conn2 = obj.getDoor2().getRoom();

					if(d_conn1 == null && d_conn2 == null)
					{	errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
							String.format(Intl.intl("%s is not connected to any rooms."), obj.getName()),
							Intl.intl("Delete or adjust handles to connect to a room."), obj));
					}
					else if(d_conn1 instanceof ElevatorRoom || d_conn2 instanceof ElevatorRoom)
					{	errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE,
								Intl.intl("Stairs and ramps may not be connected to elevators."),
								Intl.intl("Remove this object or reconnect to a non-elevator room."), obj));
					}
					if(d_conn1 == null || d_conn2 == null)
					{	String msg = obj instanceof EgressStair ? Intl.intl("Disconnected Stairway") : Intl.intl("Disconnected Ramp");
						errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, Intl.intl("Modify geometry or add a landing."), obj));
					}
				}
				return errors;
			}
		});

		// The generic conflict checks come first and are kept even for disabled doors; the
		// connection checks below run only for enabled doors. A door with two rooms, or an exit
		// with at least one, is accepted unless a non-elevator door touches an elevator room. A
		// non-exit with only one room is critical.
		register(EgressDoor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<EgressDoor, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, EgressDoor obj)
			{	Collection<SimError> errors = Collections.EMPTY_SET;

				for(SimError error : EntryPointFactory.get(IEgressComp.class).tvEntryPoint.getErrors(md, obj))
				{	errors = lazyAdd(errors, error);
				}

				if(!obj.isEnabled()) return errors;

				String error = null;
				String fix = null;
				IEgressOccupiable room1 = obj.getRoom1();
				IEgressOccupiable room2 = obj.getRoom2();
				if(room1 == null && room2 == null)
				{	error = String.format(Intl.intl("%s is not connected to any elements."), obj.getName());
					fix   = Intl.intl("Delete door.");
				}
				else if(room1 != null && room2 != null || obj.isExit()) //interior doors connect two rooms, exits may connect one
				{	if(!(obj instanceof ElevatorDoor)
						   && (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom))
					{	error = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
						fix = Intl.intl("Remove this door or reconnect to a non-elevator room.");
					}
				}
				else
				{	error = String.format(Intl.intl("Non-exit, %s, is only connected to one room."), obj.getName());
					fix = Intl.intl("Delete or adjust handles to connect to another room.");
				}

				if(error != null)
				{	errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL, error, fix, obj));
				}

				// An exit's state variant may list several states. Any entry other than open or
				// closed counts as a one-way marking, and the first one found adds a single
				// warning.
				if(obj.isExit())
				{	List<DiscreteVariant.Entry<EgressConnectorState>> state = VariantUtil.getDiscreteValues(obj.getRawState(), true);

					for(DiscreteVariant.Entry<EgressConnectorState> entry : state)
					{	if(entry.val == EgressConnectorState.CONNECTOR_OPEN || entry.val == EgressConnectorState.CONNECTOR_CLOSED)
							continue;
						String error1 = Intl.intl("One-way markings on exits are ignored.");
						String fix1   = Intl.intl("Remove one-way marking on exit.");
						errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, error1, fix1, obj));
						break;
					}
				}

				return errors;
			}
		});

		register(Elevator.class, FuncType.GetCompositeRoot, (md, obj) -> md.elevators);
		register(Elevator.class, FuncType.GetNameGenerator, new ConstantGetter<Elevator, SequentialNameGen>(new SequentialNameGen("Elevator", 2)));
		register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<Elevator, Boolean>(true));
		// Combines the errors from the superclass's entry point with those of every child. It then
		// flags a missing discharge floor unless ENABLED is an explicit false (a missing or
		// non-Boolean value counts as enabled), and appends the double-deck warnings cached by
		// updateDoubleDeckElevatorWarnings.
		register(Elevator.class, FuncType.TV_GetErrors, new EntryPoint.Getter<Elevator, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, Elevator obj)
			{	EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
				List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
				for(IMerlinObj child : obj.getChildren())
				{	errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
				}

				Floor dischargeFloor = obj.getDischargeFloor();
				if(dischargeFloor == null)
				{	Object enabled = obj.getProperty(MerlinData.ENABLED);
					if(enabled instanceof Boolean && (Boolean) enabled || !(enabled instanceof Boolean))
					{	errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Elevator is not connected at its discharge floor."),
								Intl.intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."), obj));

					}
				}

				List<SimError> cachedErrors = doubleDeckElevatorWarnings.getOrDefault(obj,Collections.emptyList());
				errors.addAll(cachedErrors);
				return errors;
			}
		});

		register(ElevatorGroup.class, FuncType.GetCompositeRoot, (md, obj) -> md.elevators);
		// Elevator groups can always be deleted; this registration overrides any check inherited
		// from their superclass or interfaces.
		register(ElevatorGroup.class, FuncType.CheckDelete, (md, obj, delObjs) -> null);
		// Reports at most one moderate error. The first elevator with a discharge floor sets the
		// reference and elevators without one are skipped. The first elevator whose floor is a
		// different object adds the error and ends the loop.
		register(ElevatorGroup.class, FuncType.TV_GetErrors, new EntryPoint.Getter<ElevatorGroup, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, ElevatorGroup obj)
			{	EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
				List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
				for(IMerlinObj child : obj.getChildren())
				{	errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
				}

				Optional<Floor> dischargeFloor = Optional.empty();
				for(Elevator elevator : obj.flatten(Elevator.class))
				{	Floor floor = elevator.getDischargeFloor();
					if(floor == null) continue;
					if(!dischargeFloor.isPresent()) dischargeFloor = Optional.of(floor);
					else
					{	if(dischargeFloor.get() == floor) //compares by reference, not hashcode()/equals()
							continue;
						else
						{	errors.add(new SimError(SimError.Level.MODERATE,
							Intl.intl("Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior."),
							Intl.intl("Set all elevators in the group to the same discharge floor."), obj));
							break;
						}
					}
				}

				return errors;
			}
		});

		// An elevator room or door may only go with its elevator: the check passes when the parent
		// elevator is in the deletion set or all of its children are. A component whose parent is
		// not an Elevator is always refused.
		register(IElevatorComp.class, FuncType.CheckDelete, new EntryPoint.Action<IElevatorComp, Exception, Set<? extends IMerlinObj>>()
		{
			@Override public Exception perform(MerlinData md, IElevatorComp obj, Set<? extends IMerlinObj> delObjs)
			{	//Elevator rooms and doors may only be deleted together with their elevator
				Object parent = md.hierarchy.getParent(obj);
				if(parent instanceof Elevator)
				{	Elevator elevator = (Elevator)parent;
					if(delObjs.contains(elevator) || delObjs.containsAll(elevator.getChildren()))
						return null;
				}
				return new Exception(Intl.intl("Elevator rooms and doors cannot be individually deleted."));
			}
		});

		// The elevator's discharge level is shown bold; other levels use the font from
		// ElevatorRoom's superclass entry point.
		register(ElevatorRoom.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<ElevatorRoom, Font>()
		{
			@Override public Font get(MerlinData md, ElevatorRoom obj)
			{	Object parent = md.hierarchy.getParent(obj);
				if(parent instanceof Elevator && ((Elevator)parent).getDischargeRoom() == obj)
					return s_bold;
				return EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint.getBaseFont(md, obj);
			}
		});
		// Collects the floors reached through this level's doors; more than one is critical. When
		// at least one is found, it counts how many levels of the parent elevator share each
		// floor, and flags this level if its first connected floor is used by two or more levels.
		// For example, levels A and B on the same floor F each get the error.
		register(ElevatorRoom.class, FuncType.TV_GetErrors, new EntryPoint.Getter<ElevatorRoom, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, ElevatorRoom obj)
			{	EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
				List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md, obj));
				for(IMerlinObj child : obj.getChildren())
				{	errors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(md, child));
				}

				Set<Floor> connectedFloors = new LinkedIdentityHashSet<Floor>();
				for(ElevatorDoor door : obj.getElevatorDoors())
				{	Floor floor = ElevatorUtil.getFloor(md, obj, door);
					if(floor != null) connectedFloors.add(floor);
				}

				if(connectedFloors.size() > 1)
				{
					errors.add(new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("Elevator level is connected to %d floors.  It must only be connected to one."), connectedFloors.size())
						, Intl.intl("Move all rooms connected to the elevator level to the same floor."), obj));
				}

				if(connectedFloors.size() >= 1)
				{
					Elevator elev = (Elevator) obj.getParent();
					if(elev != null)
					{
						Map<Floor, Integer> floorUseCounts = new IdentityHashMap<>();
						for(ElevatorRoom level : elev.getMembers(ElevatorRoom.class))
						{
							Floor floor = ElevatorUtil.getFloor(md, level);
							if (floor == null) continue;

							Integer count = floorUseCounts.get(floor);
							if (count == null) floorUseCounts.put(floor, 1);
							else floorUseCounts.put(floor, ++count);
						}
						Integer count = floorUseCounts.get(connectedFloors.iterator().next());
						if(count != null && count > 1)
							errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Multiple elevator levels connected to one floor."), Intl.intl("This elevator level must be connected to its own floor."), obj));
					}
					else errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("This elevator is in an invalid state."), Intl.intl("elevatorRoom.getParent() is returning null."), obj));
				}

				return errors;
			}
		});

		// Adds a critical error when the door's two rooms are distinct elevator rooms. The
		// superclass list is copied before adding, so the collection that getter returned is left
		// unchanged.
		register(ElevatorDoor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<ElevatorDoor, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, ElevatorDoor obj)
			{	EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
				Collection<? extends SimError> errors = superep.tvEntryPoint.getErrors(md, obj);

				if(obj.getRoom1() instanceof ElevatorRoom && obj.getRoom2() != obj.getRoom1() &&
						obj.getRoom2() instanceof ElevatorRoom)
				{
					SimError error = new SimError(SimError.Level.CRITICAL, Intl.intl("Elevator doors can only be connected to one elevator."),
							Intl.intl("Delete one of the elevators."), obj);
					List<SimError> newErrors = new ArrayList<SimError>(errors);
					newErrors.add(error);
					errors = newErrors;
				}
				return errors;
			}
		});

		// A blockage is deleted by asking its room to remove it; getRoom's result is used
		// directly, so the blockage must have a room.
		register(EgressBlockage.class, FuncType.Delete, new Action<EgressBlockage, Boolean, Object>()
		{
			@Override
			public Boolean perform(MerlinData md, EgressBlockage obj, Object arg)
			{
				EgressRoom room = obj.getRoom();
				return room.removeBlockage(obj, true);
			}
		});

		register(ImportedGeom.class, FuncType.GetCompositeRoot, (md, obj) -> md.sceneGeom);
		register(ImportedGeom.class, FuncType.GetNameGenerator, new ConstantGetter<ImportedGeom, SequentialNameGen>(new SequentialNameGen("Imported", 2)));
		// Geometry reporting a positive getNumPrims(1) gets the 3D icon; any other geometry gets
		// the 2D icon.
		register(ImportedGeom.class, FuncType.TV_GetIcon, new EntryPoint.Getter<ImportedGeom, Icon>() {
			@Override public Icon get(MerlinData md, ImportedGeom obj)
			{	if (obj.getGeom().getNumPrims(1) > 0)
					return importedGeometry3DIcon;
				else return importedGeometry2DIcon;
			}
		});

		registerIcon(RasterImage.class, backgroundImageIcon);

		register(MeasurementRegionObj.class, FuncType.GetCompositeRoot, (md, obj) -> md.regions);
		register(MeasurementRegionObj.class, FuncType.GetNameGenerator, (md, obj) -> md.densityNameGen);
		registerIcon(MeasurementRegionObj.class, measurementRegionIcon);

		register(MeasurementRegions.class, FuncType.GetCompositeRoot, (md, obj) -> md.regions);
		register(MeasurementRegions.class, FuncType.GetNameGenerator, (md, obj) -> md.densityNameGen);
		registerIcon(MeasurementRegions.class, measurementRegionGroupIcon);

		register(OccSourceObj.class, FuncType.GetCompositeRoot, (md, obj) -> md.occSources);
		register(OccSourceObj.class, FuncType.GetNameGenerator, (md, obj) -> md.occSourceNameGen);
		registerIcon(OccSourceObj.class, occupantSourceIcon);
		register(OccSourceObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<OccSourceObj, Boolean>(Boolean.TRUE));
		// Checks each profile in the source's distribution against the assistance-without-vehicle
		// rule, then traces every profile and behavior combination. A source with 3 profiles and 2
		// behaviors therefore runs 6 assistance checks, memoized in assistWarnings. Cached
		// shortage, elevator-fit and exit-door warnings follow. An EGRESS_COMPONENT source whose
		// component property is null is critical.
		register(OccSourceObj.class, FuncType.TV_GetErrors, new EntryPoint.Getter<OccSourceObj, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, OccSourceObj obj)
			{	List<SimError> errors = new ArrayList<>();

				//check the profiles for errors
				Set<OccProfile> profs = ((IUrn<OccProfile>)obj.getProperty(OccSourceObj.PROP_PROFILE_DIST)).getWeights().keySet();
				Set<Behavior> behaviors = ((IUrn<Behavior>)obj.getProperty(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet();
				profs.forEach(prof -> getResolvedProfileErrors(obj, prof, errors, Intl.intl("Change profile or remove profile from occupant source.")));

				//check the behaviors for errors
				for(OccProfile profile : profs){
					for(Behavior behavior : behaviors){
						getAssistedEvacErrors(obj,profile,behavior,errors);
					}
				}
				List<SimError> notEnoughAssistErrors = notEnoughAssistingCached.getOrDefault(obj,Collections.emptyList());
				errors.addAll(notEnoughAssistErrors);
				List<SimError> vehicleElevErrors = vehicleNotFitInElevatorCache.getOrDefault(obj,Collections.emptyList());
				errors.addAll(vehicleElevErrors);

				List<SimError> exitDoorErrors = occSourceExitDoorWarnings.getOrDefault(obj,Collections.emptyList());
				errors.addAll(exitDoorErrors);

				//the component this occupant source was attached to has been deleted
				if(obj.getType() == OccSourceObj.OccSourceType.EGRESS_COMPONENT &&
						Objects.equals(obj.getProperty(OccSourceObj.PROP_COMPONENT), null)){
					SimError e = new SimError(SimError.Level.CRITICAL, Intl.intl("Component of this occupant source was deleted."),
							Intl.intl("Assign this occupant source to an existing component."), Collections.emptyList());
					errors.add(e);
				}

				return errors;
			}
		});
		register(OccSourceObj.OccSourceComp.class, FuncType.GetCompositeRoot, (md, obj) -> md.occSources);
		register(OccSourceObj.OccSourceComp.class, FuncType.GetNameGenerator, (md, obj) -> md.occSourceNameGen);
		registerIcon(OccSourceObj.OccSourceComp.class, occupantSourceGroupIcon);
		
		register(OccGroupObj.class, FuncType.GetCompositeRoot, (md, obj) -> md.occGroups);
		register(OccGroupObj.class, FuncType.GetNameGenerator, (md, obj) -> md.occGroupNameGen);
		registerIcon(OccGroupObj.class, occupantGroupIcon);
		register(OccGroupObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<OccGroupObj, Boolean>(Boolean.TRUE));
		register(OccGroupObj.class, FuncType.IsAutoDeleteGroup, new ConstantGetter<OccGroupObj, Boolean>(true));
		// Starts from the superclass entry point's errors, then adds membership, behavior and
		// leader checks from getOccGroupErrors.
		register(OccGroupObj.class, FuncType.TV_GetErrors, new EntryPoint.Getter<OccGroupObj, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, OccGroupObj obj)
			{	EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
				List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md,obj));
				getOccGroupErrors(obj,errors,md);
				return errors;
			}
		});
		register(OccGroupObj.OccGroupComp.class, FuncType.GetCompositeRoot, (md, obj) -> md.occGroups);
		register(OccGroupObj.OccGroupComp.class, FuncType.GetNameGenerator, (md, obj) -> md.occGroupNameGen);
		registerIcon(OccGroupObj.OccGroupComp.class, occupantGroupIcon);
		
		register(OccGroupTypeObj.class, FuncType.GetCompositeRoot, (md, obj) -> md.occGroupTypes);
		register(OccGroupTypeObj.class, FuncType.GetNameGenerator, (md, obj) -> md.occGroupTypeNameGen);
		registerIcon(OccGroupTypeObj.class, occupantGroupIcon);
		register(OccGroupTypeObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<OccGroupTypeObj, Boolean>(Boolean.TRUE));
		// Templates get only getOccGroupErrors, which skips the leader checks for OccGroupTypeObj
		// and adds the minimum-member checks.
		register(OccGroupTypeObj.class, FuncType.TV_GetErrors, new EntryPoint.Getter<OccGroupTypeObj, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, OccGroupTypeObj obj)
			{	Collection<SimError> errors = new ArrayList<>();
				getOccGroupErrors(obj,errors,md);
				return errors;
			}
		});
		registerIcon(OccGroupTypeObj.OccGroupTypeComp.class, occupantGroupIcon);

		// A proxy node auto-expands while it is selected.
		register(Proxy.class, FuncType.TV_GetForcedAutoexpand, new EntryPoint.Getter<Proxy<? extends ICompElement>, Boolean>()
		{
			@Override public Boolean get(MerlinData md, Proxy<? extends ICompElement> obj) { return md.selection.isSelected(obj); }
		});
		// A proxy shows its target's icon: it resolves the TV_GetIcon function for the target's
		// runtime class and calls it directly with the target.
		register(Proxy.class, FuncType.TV_GetIcon, new EntryPoint.Getter<Proxy<? extends ICompElement>, Icon>()
		{	@Override public Icon get(MerlinData md, Proxy<? extends ICompElement> proxy)
			{	ICompElement obj = proxy.getObj();
				return (Icon)((EntryPoint.Getter)EntryPointFactory.findFunc(obj.getClass(), FuncType.TV_GetIcon)).get(md, obj);
			}
		});
		// Adds the multiple-movement-group error that updateOccsInMultipleGroupsWarnings cached
		// for this proxy.
		register(Proxy.class, FuncType.TV_GetErrors, new EntryPoint.Getter<Proxy, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, Proxy obj)
			{	EntryPoint superep = EntryPointFactory.get(obj.getClass().getSuperclass());
				List<SimError> errors = new ArrayList<>(superep.tvEntryPoint.getErrors(md,obj));
				List<SimError> cachedErrors = occGroupWarnings.getOrDefault(obj,Collections.emptyList());
				errors.addAll(cachedErrors);
				return errors;
			}
		});

		register(Behavior.class, FuncType.GetCompositeRoot, (md, obj) -> md.behaviors);
		register(Behavior.class, FuncType.GetNameGenerator, new ConstantGetter<Behavior, SequentialNameGen>(new SequentialNameGen("Behavior", 2)));
		registerIcon(Behavior.class, behaviorIcon);
		// The same last-one-standing rule, applied to behaviors under md.behaviors.
		register(Behavior.class, FuncType.CheckDelete, new EntryPoint.Action<Behavior, Exception, Set<? extends IMerlinObj>>()
		{
			@Override public Exception perform(MerlinData md, Behavior obj, Set<? extends IMerlinObj> delObjs)
			{	if(deletingAllOfType(md, delObjs, Behavior.class, md.behaviors))
					return new Exception(Intl.intl("You must have at least one behavior defined at all times."));
				return null; //indicates success
			}
		});
		// A behavior whose initial delay is a constant zero and which holds no actions is flagged;
		// a delay that is not a ConstantCurve is never flagged here.
		register(Behavior.class, FuncType.TV_GetErrors, new EntryPoint.Getter<Behavior, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, Behavior obj)
			{
				List<SimError> errors = new ArrayList<>(EntryPointFactory.get(Behavior.class.getSuperclass()).tvEntryPoint.getErrors(md, obj));
				if(obj.getInitialDelay() instanceof ConstantCurve && ((ConstantCurve)(Object)obj.getInitialDelay()).getValue().getRawValue() == 0.0 && obj.flatten(IBehaviorAction.class).isEmpty())
				{
					String error = String.format(Intl.intl("Behavior, %s, does nothing. Occupants will be removed immediately during simulation."), obj.getName());
					String fix = Intl.intl("Set an initial delay or add actions for the occupants to perform.");
					errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
				}
				return errors;
			}
		});
	
		register(IBehaviorAction.class, FuncType.GetCompositeRoot, (md, obj) -> md.behaviors);
		register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter<IBehaviorAction, Boolean>(Boolean.TRUE));
		// Generic action errors, collected from a superclass entry point, plus the
		// terminal-position check from getBehaviorActionErrors.
		register(IBehaviorAction.class, FuncType.TV_GetErrors, new EntryPoint.Getter<IBehaviorAction, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, IBehaviorAction obj)
			{	List<SimError> errors = new ArrayList<>();
				forEachSuperclass(IBehaviorAction.class, superEP -> errors.addAll(superEP.tvEntryPoint.getErrors(md, obj)));
				getBehaviorActionErrors(md, obj, errors);
				return errors;
			}
		});

		registerIcon(Wait.class, waitIcon);
		registerIcon(WaitUntil.class, waitIcon);
		registerIcon(GotoWaypoint.class, gotoIcon);
		// Adds a critical error when the waypoint lies in no room, then runs the terminal-position
		// check.
		register(GotoWaypoint.class, FuncType.TV_GetErrors, new EntryPoint.Getter<GotoWaypoint, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, GotoWaypoint obj)
			{	List<SimError> errors = new ArrayList<>();
				forEachSuperclass(GotoExits.class, superEP ->
				{	errors.addAll(superEP.tvEntryPoint.getErrors(md, obj));
				});

				if(obj.getRoom() == null)
				{	errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Waypoint is not in a room."), Intl.intl("Move waypoint to a room."), obj));
				}

				getBehaviorActionErrors(md, obj, errors);

				return errors;
			}
		});

		registerIcon(GotoExits.class, exitIcon);
		// Any configured exit door that is not an exit makes the action critical; only one error
		// is added, however many such doors there are.
		register(GotoExits.class, FuncType.TV_GetErrors, new EntryPoint.Getter<GotoExits, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, GotoExits obj)
			{	List<SimError> errors = new ArrayList<>();
				forEachSuperclass(GotoExits.class, superEP ->
				{	errors.addAll(superEP.tvEntryPoint.getErrors(md, obj));
				});
				boolean invalidExits = false;
				for(EgressDoor door : obj.get(GotoExits.PROP_EXITS))
				{	if(!door.isExit())
					{	invalidExits = true;
						break;
					}
				}
				if(invalidExits)
				{	String error = String.format(Intl.intl("%s is set to exit out non-exit doors."), obj.getName());
					String fix   = Intl.intl("Edit exits.");
					errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
				}

				getBehaviorActionErrors(md, obj, errors);

				return errors;
			}
		});

		registerIcon(GotoElevators.class, elevatorIcon);
		// Terminal room goals show the refuge-room icon; others show the plain room icon.
		register(GotoRooms.class, FuncType.TV_GetIcon, new EntryPoint.Getter<GotoRooms, Icon>()
		{
			@Override public Icon get(MerlinData md, GotoRooms obj)
			{	return obj.isTerminal() ? refugeRoomIcon : roomIcon;
			}
		});
		// Critical when no rooms are listed and the filter does not allow any room.
		register(GotoRooms.class, FuncType.TV_GetErrors, new EntryPoint.Getter<GotoRooms, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, GotoRooms obj)
			{
				List<SimError> errors = new ArrayList<>();
				if(obj.getRooms().isEmpty() && !GotoRooms.getAnyAllowed(obj.getFilter()))
				{
					String error = String.format(Intl.intl("No rooms are selected."), obj.getName());
					String fix   = Intl.intl("Specify rooms to go to.");
					errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
				}
				getBehaviorActionErrors(md, obj, errors);
				return errors;
			}
		});
		
		registerIcon(AssistOccupants.class, assistIcon);
		registerIcon(WaitForAssistance.class, waitForAssistanceIcon);
		registerIcon(DetachAssistants.class, detachIcon);
		registerIcon(JoinOccGroup.class, joinGroupIcon);
		// Critical when no group is chosen, or when a LEAD_GROUP action targets a group that does
		// not require a leader.
		register(JoinOccGroup.class, FuncType.TV_GetErrors, new EntryPoint.Getter<JoinOccGroup, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, JoinOccGroup obj)
			{
				List<SimError> errors = new ArrayList<>();
				if(obj.getGroup() == null)
				{
				SimError error = new SimError(SimError.Level.CRITICAL, Intl.intl("No movement group is selected."),
						Intl.intl("Specify a movement group to join."), obj);
				errors.add(error);
				}
				else if(obj.type.equals(JoinOccGroup.Type.LEAD_GROUP) && !obj.getGroup().getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
				{
					SimError error = new SimError(SimError.Level.CRITICAL,
							Intl.intl("This action must be used with a movement group or a movement group template that follows a leader."),
							String.format(Intl.intl("Check the Follow Leader checkbox in the dialog for %s"), obj.getGroup().getName()), obj);
					errors.add(error);
				}
				getBehaviorActionErrors(md, obj, errors);
				return errors;
			}
		});
		registerIcon(ChangeBehavior.class, behaviorIcon);
		// Returns the list stored for this action in changeBehaviorWarnings itself, or an empty
		// list when the action has no entry.
		register(ChangeBehavior.class, FuncType.TV_GetErrors,  new EntryPoint.Getter<ChangeBehavior, Collection<? extends SimError>>()
		{
			@Override public Collection<? extends SimError> get(MerlinData md, ChangeBehavior obj)
			{
				List<SimError> errors = changeBehaviorWarnings.getOrDefault(obj,Collections.emptyList());
				return errors;
			}
		});

		registerIcon(ChangeProfile.class, occupantProfileIcon);
		// Each target profile is checked against the assistance-without-vehicle rule, with a fix
		// suited to profile changes.
		register(ChangeProfile.class, FuncType.TV_GetErrors,(md, obj) ->  {
			List<SimError> errors = new ArrayList<>();
			for(OccProfile prof:obj.getAllTargetProfiles()){
				getResolvedProfileErrors(obj, prof, errors, Intl.intl("Change profile or remove profile from target profiles list."));
			}
			return errors;
		});

		registerIcon(BehaviorRoot.class, behaviorIcon);

		// The material database is a tree root and has no parent.
		register(MaterialDB.class, FuncType.TV_GetParent, (md, obj) -> null);
		// A material is deleted by removing it from md.materials.
		register(Material.class, FuncType.Delete, new Action<Material, Boolean, Object>()
		{
			@Override
			public Boolean perform(MerlinData md, Material obj, Object arg)
			{
				MaterialDB db = md.materials;
				return db.remove(obj, true);
			}
		});
		// The icon is the first image guiUtil.getIcons produces for the material at 16 by 16 with
		// the NORMAL filter.
		register(Material.class, FuncType.TV_GetIcon, new EntryPoint.Getter<Material, Icon>()
		{
			@Override public Icon get(MerlinData md, Material obj) {
				return guiUtil.getIcons(obj, 16, 16, 0,
						new melvotra.gui.guiUtil.ImageFilter[]{melvotra.gui.guiUtil.ImageFilter.NORMAL})[0];
			}
		});

		register(JsonObj.class, FuncType.GetCompositeRoot, (md, obj) -> md.json);
		register(JsonObj.class, FuncType.GetNameGenerator, new ConstantGetter<JsonObj, SequentialNameGen>(new SequentialNameGen("JsonObj", 2)));

		register(ScriptObj.class, FuncType.GetCompositeRoot, (md, obj) -> md.customScripts);
		register(ScriptObj.class, FuncType.GetNameGenerator, (md, obj) -> md.customScriptNameGen);
		
		//STEP 3:  Create the EntryPoints for every registered class up front.
		
		for(Pair<Class<?>, FuncType> funcEntry : s_funcs.keySet())
		{	EntryPointFactory.get(funcEntry.v1);
		}
	}
	
	/**
	 * A later call for the same FuncType replaces the earlier default.
	 */
	private static void registerDefault(FuncType funcType, EntryPoint.Func<?> func)
	{	EntryPointFactory.s_defaults.put(funcType, func);
	}

	//Registers any decorator function.  The typed overloads below are preferred.
	private static <T extends Object> void register(Class<T> type, FuncType funcType, EntryPoint.Func<?> func)
	{	EntryPointFactory.s_funcs.put(new Pair<Class<?>, FuncType>(type, funcType), func);
	}
		
	//Registers a getter.
	private static <T, ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Getter<T, ReturnT> getter)
	{	register(type, funcType, (EntryPoint.Func<?>)getter);
	}

	//Registers an action, which takes an argument and returns a value.
	private static <T, ReturnT, ArgT> void register(Class<T> type, FuncType funcType, Action<T, ReturnT, ArgT> action)
	{	register(type, funcType, (EntryPoint.Func<?>)action);
	}
	
	//Registers a setter.
	private static <T, ArgT> void register(Class<T> type, FuncType funcType, Setter<T, ArgT> setter)
	{	register(type, funcType, (EntryPoint.Func<?>)setter);
	}

	/**
	 * An icon is constant per class, so a ConstantGetter suffices. A later registerIcon or
	 * register for the same class replaces it, because s_funcs keeps one function per (class,
	 * type) key.
	 */
	private static void registerIcon(Class<?> type, Icon icon)
	{	register(type, FuncType.TV_GetIcon, new ConstantGetter<Object, Icon>(icon));
	}

	/**
	 * Keys on the runtime class, so an instance of an unregistered subclass still gets an entry
	 * point assembled from its ancestors; obj must not be null.
	 */
	public static <T> EntryPoint<T> get(T obj)
	{	return get((Class<T>)obj.getClass());
	}
		
	/**
	 * Returns the EntryPoint for a given MerlinObj class, creating and caching
	 * it on first use.  Each decorator function is taken from the class itself
	 * or, if none is registered, from its nearest superclass or interface.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized <T> EntryPoint<T> get(Class<T> clazz)
	{	//fast cached path...
		// A cache hit returns the entry point built earlier, which does not reflect registrations
		// made after it was built.
		EntryPoint<T> ep = s_entryPoints.get(clazz);
		if(ep != null) return ep;
		
		//Get each function that handles this class or its nearest superclass/interface.
		Getter geterrors = (Getter)EntryPointFactory.findFunc(clazz, FuncType.TV_GetErrors);
		Getter getname = (Getter)findFunc(clazz, FuncType.TV_GetName);
		Setter setname = (Setter)findFunc(clazz, FuncType.TV_SetName);
		Getter canrename = (Getter)findFunc(clazz, FuncType.TV_CanRename);
		Getter geticon = (Getter)findFunc(clazz, FuncType.TV_GetIcon);
		Getter getbasefont = (Getter)findFunc(clazz, FuncType.TV_GetBaseFont);
		Getter getvisible = (Getter)findFunc(clazz, FuncType.TV_IsVisible);
		Getter isenabled = (Getter)findFunc(clazz, FuncType.TV_IsEnabled);
		Getter getforcedautoexpand = (Getter)findFunc(clazz, FuncType.TV_GetForcedAutoexpand);
		Getter isleaf = (Getter)findFunc(clazz, FuncType.TV_IsLeaf);
		Getter getchildren = (Getter)findFunc(clazz, FuncType.TV_GetChildren);
		Getter getparent = (Getter)findFunc(clazz, FuncType.TV_GetParent);
		
		// The twelve tree-view functions are resolved independently, so each may come from a
		// different ancestor type. For example, a class can take its name getter from INamed and
		// its icon from its own registration.
		TVEntryPoint<T> tvep = new TVEntryPoint<T>(geterrors, getname, setname, canrename,
			geticon, getbasefont, getvisible, isenabled, getforcedautoexpand, isleaf, getchildren, getparent);
        // The remaining eight slots cover deletion, model visibility, composite root and name
        // generation; each is resolved with the same search and defaults.
        ep = new EntryPoint<T>(clazz, tvep,
            (Action)findFunc(clazz, FuncType.CheckDelete),
            (Getter)findFunc(clazz, FuncType.GetOtherDeleteObjs),
            (Action)findFunc(clazz, FuncType.Delete),
            (Getter)findFunc(clazz, FuncType.IsAutoDeleteGroup),
            (Getter)findFunc(clazz, FuncType.IsVisible),
            (Setter)findFunc(clazz, FuncType.SetVisible),
            (Getter)findFunc(clazz, FuncType.GetCompositeRoot),
            (Getter)findFunc(clazz, FuncType.GetNameGenerator));
        
        // Caching under the requested class lets later lookups skip the search entirely.
        s_entryPoints.put(clazz, ep);
        
        return ep;
	}	
	
	/**
	 * Lets callers start from an immutable empty collection: when coll is empty it is replaced by
	 * a fresh ArrayDeque before adding, so the shared empty constant is never written to. Callers
	 * must keep the returned collection, because it may be a new object.
	 */
	private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err)
	{
		if (coll.isEmpty())
			coll = new ArrayDeque<SimError>();
		coll.add(err);
		return coll;
	}

	/**
	 * Finds the function registered for the class, else for its superclass chain,
	 * else for its interfaces; falls back to the registered default.
	 */
	private static <T extends IMerlinObj> Func<T> findFunc(Class<?> clazz, FuncType funcType)
	{	Func<T> func = findFuncHelper(clazz, funcType);
		// Step 1 registers a default for every FuncType, so the result is null only for a type
		// that has no default.
		return func != null ? func : (Func<T>)s_defaults.get(funcType);
	}
	
	/**
	 * Depth-first search: the exact class first, then the whole superclass chain (each level also
	 * trying its own interfaces), and only then this class's own interfaces in declaration order.
	 * So for C extends B implements I, where B implements J, J is tried before I. Returns null
	 * when nothing matches.
	 */
	private static <T extends IMerlinObj> Func<T> findFuncHelper(Class<?> clazz, FuncType funcType)
	{	if(clazz == null) return null;

		Func func = s_funcs.get(new Pair<Class<?>, FuncType>(clazz, funcType));
		if(func != null) return (Func<T>)func;
		
		func = findFuncHelper(clazz.getSuperclass(), funcType);
		if(func != null) return (Func<T>)func;
		
		for(Class<?> ifaceClass : clazz.getInterfaces())
		{	func = findFuncHelper(ifaceClass, funcType);
			if(func != null) return (Func<T>)func;
		}
		
		return null;
	}
	
	/**
	 * Returns all entrypoints created thus far.
	 */
	@SuppressWarnings("rawtypes")
	public static synchronized Collection<EntryPoint> getAll()
	{	return (Collection<EntryPoint>)(Collection<?>)EntryPointFactory.s_entryPoints.values();
	}

	//a SAM Class
	private static class ConstantGetter<T, ReturnT> implements Getter<T, ReturnT>
	{
		/**
		 * The same instance is returned for every object, so a mutable value such as a
		 * SequentialNameGen is shared by all objects that use this getter.
		 */
		private final ReturnT d_value;
		public ConstantGetter(ReturnT value) { d_value = value; }
		@Override
		public ReturnT get(MerlinData md, T obj) { return d_value; }
	}
	
	//a SAM Class
	private static class NullSetter<T, ArgT> implements Setter<T, ArgT>
	{
		/**
		 * Ignores the value, so setting visibility or a name on a class with no setter of its own
		 * has no effect.
		 */
		@Override
		public void set(MerlinData md, T obj, ArgT arg) { }
	}
	
	//a SAM Class
	private static class NullAction<T, ReturnT, ArgT> implements Action<T, ReturnT, ArgT>
	{
		/**
		 * Returns the fixed value whatever the arguments; the defaults use null for CheckDelete,
		 * meaning deletion is allowed, and false for Delete.
		 */
		private final ReturnT d_value;
		public NullAction(ReturnT defReturn) { d_value = defReturn; }
		@Override
		public ReturnT perform(MerlinData md, T obj, ArgT arg) { return d_value; }
	}

	/**
	 * Lazily creates the display managers for an object and caches them.
	 * @param <T>
	 */
	private static abstract class MVMgrConstructor<T> implements Action<T, Collection<? extends IMerlinDispMgr<?>>, ModelView>
	{
		/**
		 * Holds the managers from the first perform call; later calls return that same collection
		 * whatever md, obj and mv they pass.
		 */
		private Collection<? extends IMerlinDispMgr<?>> d_managers;
		@Override
		public Collection<? extends IMerlinDispMgr<?>> perform(MerlinData md, T obj, ModelView mv)
		{	if(d_managers != null) return d_managers;
			d_managers = create(md, obj, mv);
			return d_managers;
		}
		protected abstract Collection<? extends IMerlinDispMgr<?>> create(MerlinData md, T obj, ModelView mv);
	}
	
	///////////////////////////////////
	//Auxilliary Helper Functions
	//////////////////////////////////
	
	//Whether every object of the given type under root (or one of its ancestors) is about to be deleted.
	private static <T> boolean deletingAllOfType(MerlinData md, Set<? extends IMerlinObj> delObjs, Class<T> type, Composite<? super T> root)
	{	return root.flatten(type).stream().allMatch(obj ->
			{	Object mobj = obj;
				// Walks from the object up through md.hierarchy parents; reaching a member of
				// delObjs means the object is deleted along with it. Deleting a group that holds
				// both of two profiles makes both walks hit the group, so the result is true;
				// deleting only one profile leaves the other and gives false. With no objects of
				// the type under root, allMatch yields true.
				while(mobj != null)
				{	if(delObjs.contains(mobj)) return true;
					mobj = md.hierarchy.getParent(mobj);
				}
				return false;
			});
	}

	/**
	 * A summary error built by the Composite error getter. Its message is just the count as text
	 * and its fix is empty; errorCount lets a parent composite add the count rather than counting
	 * the summary as one error.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static class CompositeSimError extends SimError
	{
		public final int errorCount;
		public CompositeSimError(SimError.Level level, int errorCount, Collection<? extends IMerlinObj> causeObjs)
		{	super(level, Integer.toString(errorCount), "", causeObjs);
			this.errorCount = errorCount;
		}
	}

	//////////////////////////////////
	//Assisted Evac errors:

	private static boolean requiresAssistance(OccProfile prof){
		// The assistance property is read as an urn expected to hold exactly one value, which only
		// the assert checks; that value is the result.
		Set<Boolean> vals = ((IUrn<Boolean>)prof.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)).getWeights().keySet();
		assert vals.size() == 1;
		return vals.iterator().next();
	}

	private static boolean hasVehicle(OccProfile prof){
		// A null vehicle-shape property means the profile has no vehicle.
		return prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE) != null;
	}

	private static boolean requiresAssistanceWithNoVehicle(OccProfile prof){
		return !hasVehicle(prof) && requiresAssistance(prof);
	}

	/**
	 * Adds one critical error when the profile requires assistance but has no vehicle shape. For
	 * an EgressAgent the message says only vehicle-shaped occupants can be assisted; for other
	 * objects it names the profile. fixProfile supplies the caller's own fix text.
	 */
	private static void getResolvedProfileErrors(IMerlinObj obj, OccProfile profile, List<SimError> errors, String fixProfile) {
		if(requiresAssistanceWithNoVehicle(profile)){
			SimError error;
			if(obj instanceof EgressAgent){
				String errorStr = Intl.intl("Only occupants with vehicle shapes can receive assistance.");
				error = new SimError(SimError.Level.CRITICAL, errorStr, fixProfile, obj);
			}
			else{
				String errorStr = String.format(Intl.intl("Profile, \"%s\", requires assistance but has no vehicle shape."), profile.getName());
				error = new SimError(SimError.Level.CRITICAL, errorStr, fixProfile, obj);
			}
			errors.add(error);
		}
	}

	/**
	 * Thrown from inside the trace callback to abandon tracing when a behavior or profile change
	 * has more than one possible target, which this single-state trace does not follow.
	 */
	private static class CannotTraceException extends RuntimeException{}

	/**
	 * The assistance-related state tracked while tracing a behavior for a profile.
	 */
	private static class AssistState implements Cloneable {

		/**
		 * -1 if no vehicle shape is set, otherwise the number of positions for attaching occupants
		 */
		public int numVehicleAttachPoints = -1;

		public boolean requiresAssistance = false;
		/**
		 * Set by WaitForAssistance and cleared by DetachAssistants during a trace; update never
		 * touches it, so it carries over across profile changes.
		 */
		public boolean waitingForOrReceivingAssistance = false;

		public AssistState(OccProfile profile){
			update(profile);
		}

		/**
		 * Updates the state from the given profile.
		 *
		 * @param prof
		 */
		public void update(OccProfile prof){
			// Reads the count of attached-occupant positions on the vehicle shape: a shape with 2
			// positions gives 2, no shape gives -1, and a shape with an empty array gives 0, which
			// the trace reports separately.
			VehicleShape shape = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			numVehicleAttachPoints = shape == null ? -1: shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
			requiresAssistance = EntryPointFactory.requiresAssistance(prof);
		}

		@Override
		public int hashCode(){
			// Combines the same three fields that equals compares, so equal states hash alike and
			// assistWarnings finds the memo entry for any profile with the same attach count and
			// assistance flag.
			return 0xB3234A ^ Objects.hash(numVehicleAttachPoints,requiresAssistance,waitingForOrReceivingAssistance);
		}

		@Override
		public boolean equals(Object obj){
			if(obj == this) return true;
			if(!(obj instanceof AssistState)) return false;
			AssistState as = (AssistState) obj;
			return as.numVehicleAttachPoints == numVehicleAttachPoints
					&& as.requiresAssistance == requiresAssistance
					&& as.waitingForOrReceivingAssistance == waitingForOrReceivingAssistance;
		}

		@Override
		public AssistState clone() {
			// All fields are primitives, so Object.clone gives a fully independent copy; the trace
			// mutates the clone and never the state used as the memo key.
			try {
				return (AssistState)super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Memoized front end: traces the behavior once per (behavior, AssistState) key and stores
	 * error generators, then applies each generator to obj. The resulting errors therefore name
	 * obj and can word the message for sources or for agents. Two agents with different profiles
	 * but equal attach counts and assistance flags share one trace.
	 */
	private static void getAssistedEvacErrors(IMerlinObj obj, OccProfile profile, Behavior behavior, List<SimError> errors){
		// Cache errors
		Pair<Behavior,AssistState> key = new Pair<>(behavior,new AssistState(profile));
		List<Function<IMerlinObj,SimError>> gens = assistWarnings.computeIfAbsent(key,(p) -> {
			List<Function<IMerlinObj,SimError>> err = new ArrayList<>();
			getAssistedEvacErrors(p.v2,p.v1,err);
			return err;
		});
		// Regenerate specific errors
		for(Function<IMerlinObj,SimError> gen:gens){
			SimError err = gen.apply(obj);
			errors.add(err);
		}
	}

	/**
	 * Walks the behavior's action path with a working copy of the state and adds an error
	 * generator for each broken rule. The rules are: detaching without a preceding wait, a second
	 * wait while still waiting, waiting without a vehicle (-1) or with 0 attach positions, and
	 * moving to a destination while requiring assistance but not waiting. A change action with
	 * several targets aborts the trace, and the generators already added are kept.
	 */
	private static void getAssistedEvacErrors(AssistState initstate,Behavior behavior, List<Function<IMerlinObj,SimError>> errors){


		try {
			AssistState state = initstate.clone();
			behavior.tracePath(bnode -> {

				// This check runs before the single-target handling below, so iterator().next()
				// there only runs when there is exactly one target.
				if (bnode.action instanceof ChangeBehavior && ((ChangeBehavior) bnode.action).getAllTargetBehaviors().size() > 1
						|| bnode.action instanceof ChangeProfile && ((ChangeProfile) bnode.action).getAllTargetProfiles().size() > 1){
					throw new CannotTraceException();
				}

				if (bnode.action instanceof ChangeProfile) {
					ChangeProfile cp = (ChangeProfile) bnode.action;

					// A profile change with no targets leaves the state as it is.
					if(cp.getAllTargetProfiles().isEmpty()){
						return null;
					}

					OccProfile prof = cp.getAllTargetProfiles().iterator().next();
					// Only the vehicle and assistance fields change; an ongoing wait carries over
					// into the new profile.
					state.update(prof);
				} else if (bnode.action instanceof DetachAssistants) {
					if(!state.waitingForOrReceivingAssistance){
						String error = Intl.intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
						String fix = Intl.intl("Add a Wait for Assistance action before the Detach from Assistants action.");
						errors.add(e -> new SimError(SimError.Level.CRITICAL, error, fix, e));
					}
					// Reset even after reporting an error, so the rest of the trace continues from
					// a consistent not-waiting state.
					state.waitingForOrReceivingAssistance = false;
				} else if (bnode.action instanceof WaitForAssistance) {
					// Only one problem per wait is reported: an ongoing wait hides the vehicle
					// checks that follow.
					if (state.waitingForOrReceivingAssistance){
						String error = Intl.intl("Assistance doesn't end before another Wait for Assistance action starts.");
						String fix = Intl.intl("Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
						errors.add(e -> new SimError(SimError.Level.CRITICAL, error, fix, e));
					}
					else if(state.numVehicleAttachPoints == -1){
						String err = Intl.intl("Occupants must have a polygon shape when they request assistance.");
						String fix = Intl.intl("Change shape to a polygon before requesting assistance or do not " +
								"request assistance in the occupant's behavior.");
						errors.add(e -> new SimError(SimError.Level.CRITICAL, err, fix, e));
					}
					else if(state.numVehicleAttachPoints == 0){
						// The generator picks its wording from the object it is applied to, so one
						// memoized trace serves both sources and individual occupants.
						errors.add(e -> {
							boolean generatedOccs = e instanceof OccSourceObj;
							String err;
							if(generatedOccs) {
								err = Intl.intl("Generated occupants do not have any positions defined for attached occupants.");
							} else {
								err = Intl.intl("Occupant vehicle does not have any positions defined for attached occupants.");
							}
							String fix = Intl.intl("In vehicle shape, define attached occupant positions.");
							return new SimError(SimError.Level.MODERATE, err, fix, e);
						});
					}
					// Set after the checks, so a second WaitForAssistance sees the first one still
					// active.
					state.waitingForOrReceivingAssistance = true;
				} else if (bnode.action instanceof IDestinationAction) {
					// For example, a profile that requires assistance, with a behavior that
					// reaches a destination action before any Wait for Assistance, gets this
					// warning; putting the wait first clears it.
					if (state.requiresAssistance && !state.waitingForOrReceivingAssistance){
						errors.add(e -> {
							boolean generatedOccs = e instanceof OccSourceObj;
							String err;
							String fix;
							if(generatedOccs){
								err = Intl.intl("Generated occupants require assistance to move but do not request assistance through their behavior.");
								fix  = Intl.intl("Change behavior or change profile so occupants do not require assistance.");
							} else {
								err = Intl.intl("Occupant requires assistance to move but does not request assistance through its behavior.");
								fix  = Intl.intl("Change behavior or change profile so occupant does not require assistance.");
							}
							return new SimError(SimError.Level.MODERATE, err, fix, e);
						});
					}
				}
				return null;
			});
		} catch (CannotTraceException ignore) {

		}
	}

	/**
	 * Recomputes the cached model warnings whenever the objects they depend on change.
	 */
	private static class CachedWarningsUpdator implements IEventObserver
	{
		/**
		 * Rebuilds vehicleNotFitInElevatorCache from scratch for agents with a vehicle shape and
		 * for occupant sources whose profiles have one. errorCache computes results once per
		 * (vehicle shape, behavior) pair. msgCache builds message lists once per result list and
		 * is keyed by the identity of the list errorCache returned.
		 */
		private void updateFitElevator()
		{
			vehicleNotFitInElevatorCache.clear();

			MerlinData md = MerlinApp.getApp().getData();
			Collection<Elevator> elevators = md.elevators.flatten(Elevator.class);
			// With no elevators the cache stays empty, since the clear above has already run.
			if(elevators.isEmpty()) return;

			List<EgressAgent> vehicles = md.agents.flatten(EgressAgent.class).stream().filter(a -> a.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE) != null).collect(Collectors.toList());

			HashMap<Pair<VehicleShape, Behavior>,List<Pair<Integer,Integer>>> errorCache = new HashMap<>();
			Map<List<Pair<Integer,Integer>>, List<SimError>> msgCache
					= new IdentityHashMap<>();

			// For each GotoElevators action that no candidate elevator can take, records the
			// action's 1-based position among all the behavior's actions and the load required.
			// The vehicle body's polygon area divided by the area of a circle of radius 0.24 gives
			// an occupant equivalent: an area of 0.9 gives 0.9 / 0.181 ≈ 4.97, rounded to 5.
			Function<Pair<VehicleShape, Behavior>, List<Pair<Integer,Integer>>> getError = p -> {
				Collection<GotoElevators> goToElevators = ((Behavior) p.v2).flatten(GotoElevators.class);
				Collection<IBehaviorAction> allActions = ((Behavior) p.v2).flatten(IBehaviorAction.class);

				if (goToElevators.isEmpty()) return Collections.emptyList();

				//Number of occupants the vehicle's area corresponds to
				Point3d[] points = ((VehicleShape) p.v1).getBodyPoints();
				double area = Util3D.simplePolygonArea(Arrays.asList(points));
				double occArea =  Math.PI * Math.pow(0.24, 2);
				int correspondingOccCount = (int)Math.round(area / occArea);

				// Fit results per elevator, valid only while the helper count is unchanged; that
				// is why wait and detach actions clear it.
				Map<Elevator,Boolean> checked = new HashMap<>();

				int actionID = 1;
				int currentHelperCount = 0;
				List<Pair<Integer, Integer>> errorActionIDs = new ArrayList<>();

				for(IBehaviorAction action : allActions) {
					if(action instanceof WaitForAssistance) {
						// Each WaitForAssistance adds all attach positions to the helper count,
						// and the count keeps growing until a DetachAssistants resets it: two
						// waits in a row with 2 positions give 4.
						currentHelperCount += ((VehicleShape) p.v1).getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
						checked.clear();
					}
					else if(action instanceof DetachAssistants){
						currentHelperCount = 0;
						checked.clear();
					}
					else if(action instanceof GotoElevators) {
						GotoElevators gte = (GotoElevators) action;
						boolean isError = true;
						Set<Elevator> els = gte.getElevators();
						// An action that names no elevators may use any elevator in the model.
						if(els.isEmpty()) els = new HashSet<>(elevators);
						if(els.isEmpty()) isError = false; //suppress error if no elevators defined

						for(Elevator el: els){

							// If we have assistants, we have to consider them in nominal load
							int chc = currentHelperCount;
							// An elevator fits when the occupant equivalent plus helpers is at
							// most its nominal load as a plain number: with 5 equivalents and 2
							// helpers, a load of 7 fits and 6 does not. chc copies the mutable
							// count so the lambda can capture it.
							boolean fit = checked.computeIfAbsent(el, elev -> {
								double load = elev.getNominalLoad().get(Unit.ONE);
								return correspondingOccCount + chc <= load;
							});
							// The action is in error only if no candidate fits; the first elevator
							// that fits stops the search.
							isError &= !fit;
							if(fit) break;
						}
						// The pair holds the action's position and the minimum load needed, for
						// example (3, 7).
						if(isError) errorActionIDs.add(new Pair<>(actionID, correspondingOccCount+currentHelperCount));
					}
					// Every action is counted, not only GotoElevators, so the IDs match positions
					// in the full action list.
					actionID++;
				}

				return errorActionIDs;
			};

			// Builds one moderate message per failing action, naming the action number and the
			// load it needs.
			Function<List<Pair<Integer, Integer>>, List<SimError>> getAgentErrorMsg = errorActionIDs -> {
					List<SimError> errors = new ArrayList<>(errorActionIDs.size());
					for(Pair<Integer, Integer> action : errorActionIDs) {
						Integer actionID = action.v1;
						Integer minLoad = action.v2;
						String cause = String.format(Intl.intl("Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal load required is %2$d."), actionID, minLoad);
						String fix = String.format(Intl.intl("Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."), actionID, minLoad);
						errors.add(new SimError(SimError.Level.MODERATE, cause, fix));
					}
					return errors;
			};

			// Source variant of the messages: names the profile and behavior that produce the
			// oversized occupants and lists both as causes.
			TriFunction<List<Pair<Integer, Integer>>, OccProfile,Behavior, List<SimError>> getOccSourceErrorMsg = (errorActionIDs, prof,behavior) -> {
				List<SimError> errors = new ArrayList<>(errorActionIDs.size());
				for(Pair<Integer, Integer> action : errorActionIDs) {
					Integer actionID = action.v1;
					Integer minLoad = action.v2;
					String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."),
							prof.getName(), behavior.getName(), actionID, minLoad);
					String fix = String.format(Intl.intl("Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."), actionID, minLoad);
					errors.add(new SimError(SimError.Level.MODERATE, cause, fix, prof,behavior));
				}
				return errors;
			};

			// Agents that share a vehicle shape and behavior reuse one result, and identical
			// result lists reuse one message list.
			for(EgressAgent a : vehicles){
				VehicleShape vs = (VehicleShape) a.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE);
				Behavior b = a.getBehavior();

				List<Pair<Integer, Integer>> errorActions = errorCache.computeIfAbsent(new Pair<>(vs,b), getError);
				if(errorActions.isEmpty()) continue;
				List<SimError> errorMsg = msgCache.computeIfAbsent(errorActions,getAgentErrorMsg);

				vehicleNotFitInElevatorCache.put(a,errorMsg);
			}

			// Both caches are cleared before the sources, because source messages name the profile
			// and behavior and so differ from the agent messages built from the same results.
			errorCache.clear();
			msgCache.clear();
			for(OccSourceObj source : md.occSources.flatten(OccSourceObj.class)){
				List<SimError> errors = new ArrayList<>();
				for(OccProfile prof : ((IUrn<OccProfile>)source.getProperty(OccSourceObj.PROP_PROFILE_DIST)).getWeights().keySet()){
					VehicleShape vs = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
					if(vs == null) continue;
					for(Behavior b :((IUrn<Behavior>)source.getProperty(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet()) {
						List<Pair<Integer, Integer>> errorActions = errorCache.computeIfAbsent(new Pair<>(vs, b), getError);
						if(errorActions.isEmpty()) continue;
						List<SimError> errorMsg = msgCache.get(errorActions);
						if(errorMsg == null) {
							errorMsg = getOccSourceErrorMsg.apply(errorActions, prof, b);
							msgCache.put(errorActions, errorMsg);
						}
						errors.addAll(errorMsg);
					}
				}
				// Sources with no failing combination get no entry.
				if(errors.isEmpty()) continue;
				vehicleNotFitInElevatorCache.put(source,errors);
			}
		}

		/**
		 * For each enabled source attached to an exit door, flags each behavior in its
		 * distribution whose first action is GotoExits and either allows any exit or lists this
		 * door, so that such occupants leave through the door they appear at.
		 */
		private void updateOccSourceExitDoorWarnings(){

			MerlinData md = MerlinApp.getApp().getData();
			occSourceExitDoorWarnings.clear();

			for (OccSourceObj occSource : md.occSources.flatten(OccSourceObj.class)){
				if(!occSource.isEnabled())
					continue;
				IEgressComp comp = occSource.getComponent();
				if(comp == null || !(comp instanceof EgressDoor))
				 	continue;
				 if(!((EgressDoor)comp).isExit()) continue;

				List<SimError> errors = new ArrayList<>();

				for(Behavior b : ((IUrn<Behavior>)occSource.getProperty(OccSourceObj.PROP_BEHAVIOR_DIST)).getWeights().keySet()){
					Collection<IBehaviorAction> goals = b.flatten(IBehaviorAction.class);
					// Only the first action of the flattened list matters; a behavior with no
					// actions is skipped.
					IBehaviorAction firstGoal = goals.isEmpty() ? null : goals.iterator().next();
					if(firstGoal == null) continue;
					if(!(firstGoal instanceof GotoExits)) continue;
					GotoExits gotoExits = (GotoExits) firstGoal;
					if(!gotoExits.isGotoAny() && !((Set<?>)gotoExits.getProperty(GotoExits.PROP_EXITS)).contains(comp)) continue;

					String cause = String.format(Intl.intl("Occupants generated with behavior:\"%s\" will immediately exit through the door to which this occupant source is attached."),
							b.getName());
					String fix = String.format(Intl.intl("Change the first action in behavior:\"%s\" ."), b.getName());
					errors.add(new SimError(SimError.Level.MODERATE, cause, fix, occSource,b,comp));
				}
				if (errors.isEmpty()) continue;
				occSourceExitDoorWarnings.put(occSource, errors);
			}
		}

		/**
		 * Rebuilds warnings for enabled double-deck elevators, where ENABLED counts as on unless
		 * it is an explicit false. Levels are taken in getDeepMembers order, and the discharge
		 * level's index splits them into those below and those above the lower and upper discharge
		 * pair. Example: 6 levels with discharge at index 2 give 2 below and 6 - 2 - 2 = 2 above,
		 * both even, so the checks pass; discharge at index 1 gives 1 below, which is odd and
		 * critical.
		 */
		private static void updateDoubleDeckElevatorWarnings(){
			MerlinData md = MerlinApp.getApp().getData();
			doubleDeckElevatorWarnings.clear();

			for(Elevator elevator : md.elevators.getDeepMembers(Elevator.class)){
				Object enabledObj = elevator.getProperty(MerlinData.ENABLED);
				boolean enabled = enabledObj instanceof Boolean && (boolean) enabledObj || !(enabledObj instanceof Boolean);
				if(!enabled || !elevator.isDoubleDeck()) continue;

				List<SimError> errors = new ArrayList<>();
				ElevatorRoom dischargeRoom = elevator.getDischargeRoom();
				//Get the elevator levels
				List<ElevatorRoom> rooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));

				//Find index of discharge level
				int index = 0;
				// Finds the discharge level's position by identity in the level list.
				for(ElevatorRoom room : rooms){
					if(dischargeRoom == room) break;
					index++;
				}
				//The discharge level must be one of the levels
				assert (index < rooms.size());

				int beforeDischarge = index;
				int afterDischarge = (rooms.size() - index - 2); //-2 for the lower and upper discharge levels

				boolean incorrectNumberOfLevels = false;
				if(rooms.size() < 4) {
					errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain at least 4 levels."),
							Intl.intl("Connect the double-deck elevator to additional levels."), elevator));
					incorrectNumberOfLevels = true;
				}
				if(beforeDischarge % 2 != 0){
					errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain an even number of levels under the discharge level."),
					Intl.intl("Make sure the double-deck elevator contains even number of levels under the discharge level."), elevator));
					incorrectNumberOfLevels = true;
				}
				if(afterDischarge < 0){
					errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain at least one level above the discharge level."),
							Intl.intl("Make sure the double-deck elevator contains at least one level above the discharge level."), elevator));
					incorrectNumberOfLevels = true;
				}
				else if (afterDischarge % 2 != 0){
					errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain an even number of levels above the upper discharge level."),
							Intl.intl("Make sure the double-deck elevator contains even number of levels above the upper discharge level."), elevator));
					incorrectNumberOfLevels = true;
				}

				// The height checks run only when the level counts are valid. Both sides are then
				// even, so the total of 2 plus two even numbers is even, stepping by two always
				// finds a partner at i + 1, and index + 1 exists.
				if (!incorrectNumberOfLevels) {
					double dischargeBottomHeight = dischargeRoom.getBounds().getMinZ();
					double dischargeTopHeight = rooms.get(index + 1).getBounds().getMinZ();
					// The reference gap is the height between the lower and upper discharge
					// levels. Each pair (0,1), (2,3) and so on must have the same gap within
					// 0.000001, and the first mismatch adds one error.
					double dischargeTopToBottom = dischargeTopHeight - dischargeBottomHeight;
					for (int i = 0; i < rooms.size(); i = i + 2) {
						ElevatorRoom er1 = rooms.get(i);
						ElevatorRoom er2 = rooms.get(i + 1);
						double er1Height = er1.getBounds().getMinZ();
						double er2Height = er2.getBounds().getMinZ();
						double distanceTopToBottom = er2Height - er1Height;

						if (!theUtil.eq(distanceTopToBottom, dischargeTopToBottom, 0.000001)) {
							errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."),
									Intl.intl("Change height of floors to match the requirement."), elevator));
							break;
						}
					}
					// The upper discharge level must have a connected floor, mirroring the
					// lower-discharge check in the Elevator error getter.
					if(elevator.getConnectedFloor(rooms.get(index + 1)) == null){
						errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Elevator is not connected at its upper discharge floor."),
								Intl.intl("Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."), elevator));

					}
				}
				if(!errors.isEmpty()){
					doubleDeckElevatorWarnings.put(elevator, errors);
				}
			}
		}

		/**
		 * Estimates, per vehicle shape and behavior, how many attach positions may stay unfilled
		 * at each Wait for Assistance. It first counts occupants per behavior: 1 per placed agent
		 * plus the rounded expected number from each source. It then sorts assistance into rounds:
		 * the k-th AssistOccupants action of every behavior adds that behavior's occupant count to
		 * its team in round k.
		 */
		private static void updateNotEnoughAssistingAgentsTeams(){
			MerlinData md = MerlinApp.getApp().getData();
			Map<Integer,Map<AssistedEvacTeam,int[]>> rounds = new HashMap<>();
			Function<Integer,Map<AssistedEvacTeam,int[]>> newBehaviorRound =
					i -> new IdentityHashMap<>();
			Function<AssistedEvacTeam, int[]> newTeamCount = t -> new int[]{0};
			Map<Behavior, int[]> usedBehaviors = new LinkedIdentityHashMap<>();
			Function<Behavior,int[]> newCount = b -> new int[]{0};

			for(EgressAgent agent: md.agents.flatten(EgressAgent.class)){
				int[] count = usedBehaviors.computeIfAbsent(agent.getBehavior(),newCount);
				count[0]++;
			}

			// The expected number of occupants a source produces is the area under its flow-rate
			// curve, converted to per-second, from 0 to the maximum run time in seconds; a
			// constant 0.5 per second over 600 seconds gives 300.
			ToDoubleFunction<OccSourceObj> getTotNumOccs = os -> {
				IFunction1d flowRate = os.get(OccSourceObj.PROP_FLOW_RATE);
				inferno.data2.value.IFunction1d iFlowRate = InfernoUtil.convert(flowRate, SI.SECOND, Unit.ONE.divide(SI.SECOND));
				return iFlowRate.getAUC(0, md.simParams.runTimeMax.get(SI.SECOND));
			};

			for(OccSourceObj os: md.occSources.flatten(OccSourceObj.class)){
				double totNumOccs = getTotNumOccs.applyAsDouble(os);
				if(totNumOccs == 0) continue;
				IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
				for(Map.Entry<Behavior,Double> entry : behaviors.getWeights().entrySet()){
					// Each behavior gets its rounded share of the source's occupants: a weight of
					// 0.2 of 300 gives 60.
					int numBehaviorOccs = (int) Math.round((entry.getValue() * totNumOccs));
					int[] count = usedBehaviors.computeIfAbsent(entry.getKey(),newCount);
					count[0]+=numBehaviorOccs;
				}
			}

			for(Map.Entry<Behavior,int[]> entry : usedBehaviors.entrySet()){
				Behavior behavior = entry.getKey();
				int numOccsUsing = entry.getValue()[0];
				// Occurrence in each round
				int roundix = 0;
				// roundix restarts at 0 for each behavior, so the first assist actions of
				// different behaviors all land in round 0.
				for(AssistOccupants ao : behavior.flatten(AssistOccupants.class)){
					AssistedEvacTeam team = ao.get(AssistOccupants.TEAM);
					Map<AssistedEvacTeam,int[]> round = rounds.computeIfAbsent(roundix,newBehaviorRound);
					round.computeIfAbsent(team, newTeamCount)[0]+=numOccsUsing;
					roundix++;
				}
			}

			int[] noCount = new int[]{0};
			// For each WaitForAssistance, each round starts with the shape's attach positions and
			// subtracts the assistants of the requested teams, or of all teams in that round when
			// none are requested. A round that fills every position means no shortage; otherwise
			// the worst remainder across rounds is reported. Example: with 4 positions, round 0
			// giving team A 3 assistants and round 1 giving it 1, the remainders are 1 and 3, so
			// the shortage is 3.
			Function<Pair<VehicleShape,Behavior>,List<int[]>> getOccHelpersNeeded = pair -> {
				VehicleShape shape = pair.v1;
				Behavior behavior = pair.v2;
				List<int[]> errors = Collections.emptyList();
				// goalIx is the 0-based position among all actions; the messages add 1.
				int goalIx = 0;
				for(IBehaviorAction action : behavior.flatten(IBehaviorAction.class)){
					// Does the occupant request help?
					if(! (action instanceof WaitForAssistance)){
						goalIx++;
						continue;
					}
					WaitForAssistance wfa = (WaitForAssistance)action;
					// Worst case maximum
					int maxHelpersRemaining = 0;
					if(!rounds.isEmpty()) {
						Set<AssistedEvacTeam> requestedTeams = wfa.get(WaitForAssistance.TEAMS);
						// Iterate through all possible assistance team behaviors
						roundLoop:
						for (Map<AssistedEvacTeam, int[]> teamAssists : rounds.values()) {
							int helpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
							// If team not specified, it is all teams
							Set<AssistedEvacTeam> teams = requestedTeams.isEmpty() ? teamAssists.keySet() : requestedTeams;
							for (AssistedEvacTeam team : teams) {
								int nassists = teamAssists.getOrDefault(team, noCount)[0];
								helpersRemaining -= nassists;
								if (helpersRemaining <= 0) {
									// This round provides enough helpers, so none are missing
									maxHelpersRemaining = 0;
									break roundLoop;
								}
							}
							// Among all possible occurrences, get the maximum possible helper shortage
							maxHelpersRemaining = Math.max(maxHelpersRemaining, helpersRemaining);
						}
					} else {
						// No behavior assists anyone, so every attach position stays unfilled
						maxHelpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
					}
					if(maxHelpersRemaining > 0){
						if(errors.isEmpty()){
							errors = new ArrayList<>(1);
						}
						errors.add(new int[]{goalIx,maxHelpersRemaining});
					}
					goalIx++;
				}
				return errors;
			};
			notEnoughAssistingCached.clear();
			Map<Pair<VehicleShape,Behavior>,List<int[]>> occHelpersNeeded = new HashMap<>();

			// Placed agents get messages naming the behavior and action number; results are shared
			// per (shape, behavior) in occHelpersNeeded, which the source loop below also reuses.
			for(EgressAgent agent: md.agents.flatten(EgressAgent.class)){
				VehicleShape shape = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
				// VehicleShape.NONE is null, so occupants without a vehicle shape are skipped.
				if(shape == VehicleShape.NONE) continue;
				Behavior behavior = agent.getBehavior();
				List<int[]> nNeeded = occHelpersNeeded.computeIfAbsent(new Pair<>(shape,behavior),getOccHelpersNeeded);
				if(nNeeded.isEmpty()) continue;
				List<SimError> errors = new ArrayList<>(nNeeded.size());
				for(int[] error : nNeeded){
					String cause = String.format(Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."), behavior.getName(), error[0] + 1);
					String fix = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), error[1]);
					errors.add(new SimError(SimError.Level.MODERATE, cause, fix, agent));
				}
				notEnoughAssistingCached.put(agent,errors);
			}
			for(OccSourceObj os : md.occSources.flatten(OccSourceObj.class)){
				double totNumOccs = getTotNumOccs.applyAsDouble(os);
				if(totNumOccs == 0) continue;

				Map<Behavior,Double> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
				Map<OccProfile,Double> profiles = os.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
				ArrayList<SimError> errors = new ArrayList<>();
				for(Map.Entry<OccProfile,Double> pentry : profiles.entrySet()){
					VehicleShape shape = pentry.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
					if(shape == VehicleShape.NONE) continue;
					OccProfile profile = pentry.getKey();
					for(Map.Entry<Behavior,Double> bentry : behaviors.entrySet()) {
						// Occupants expected for this profile and behavior combination: 300
						// occupants with weights 0.5 and 0.2 give 30, and a combination that
						// rounds to 0 is skipped.
						int noccs = (int) Math.round(totNumOccs * pentry.getValue() * bentry.getValue());
						if (noccs == 0) continue;
						Behavior behavior = bentry.getKey();
						List<int[]> nNeeded = occHelpersNeeded.computeIfAbsent(new Pair<>(shape, behavior), getOccHelpersNeeded);
						if (nNeeded.isEmpty()) continue;
						for (int[] error : nNeeded) {
							String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", might not be assisted by enough occupants in behavior action %3$d."),
									profile.getName(), behavior.getName(), error[0] + 1);
							String fix = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), error[1]);
							errors.add(new SimError(SimError.Level.MODERATE, cause, fix, os, behavior, profile));
						}
					}
				}
				if(errors.isEmpty()) continue;
				errors.trimToSize();
				notEnoughAssistingCached.put(os,errors);
			}
		}

		/**
		 * Recomputes only the caches whose inputs changed in this batch of events. A type counts
		 * as modified when its record is modified and the changes are not solely selection
		 * changes, so selecting objects triggers nothing. assistWarnings is cleared together with
		 * the shortage update, so the next error query retraces behaviors against current
		 * profiles.
		 */
		@Override
		public void update(Events events)
		{
			Predicate<Class<?>> isModified = type -> {
				IEventRecord<?> rec = events.getEvents(type);
				return rec.isModified() && (!rec.areChangesOnly() ||
						!rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED));
			};

			if(	   isModified.test(OccProfile.class)
					|| isModified.test(EgressAgent.class)
					|| isModified.test(OccSourceObj.class)
					|| isModified.test(Behavior.class)
					|| isModified.test(VehicleShape.class)
					)
			{
				updateNotEnoughAssistingAgentsTeams();
				assistWarnings.clear();
			}
			if(
					isModified.test(OccProfile.class)
					   || isModified.test(EgressAgent.class)
					   || isModified.test(OccSourceObj.class)
					   || isModified.test(Behavior.class)
					   || isModified.test(VehicleShape.class)
					   || isModified.test(Elevator.class)
			)
				updateFitElevator();

			if(isModified.test(OccSourceObj.class) || isModified.test(Behavior.class) || isModified.test(EgressDoor.class))
			{
				updateOccSourceExitDoorWarnings();
			}
			if(isModified.test(Elevator.class))
				updateDoubleDeckElevatorWarnings();
			if(isModified.test(OccGroupObj.class))
				updateOccsInMultipleGroupsWarnings();
		}

		/**
		 * Maps each occupant to the movement groups and proxies through which it is an enabled
		 * member, with ENABLED an explicit true, keeping first-seen order. Every occupant in more
		 * than one group gets a critical error on each of its proxies, listing the group names
		 * separated by commas.
		 */
		private void updateOccsInMultipleGroupsWarnings()
		{
			MerlinData md = MerlinApp.getApp().getData();
			occGroupWarnings.clear();

			//Collect the movement groups (and their proxies) each occupant is an enabled member of.
			Map<EgressAgent,List<OccGroupObj>> groupMap = new LinkedIdentityHashMap<>();
			Map<EgressAgent,List<Proxy<? extends ICompElement>>> proxyMap = new LinkedIdentityHashMap<>();
			for (OccGroupObj group : md.occGroups.flatten(OccGroupObj.class))
			{
				for (Proxy<? extends ICompElement> proxy: group.flatten(Proxy.class))
				{
					Object enabled = proxy.getProperty(MerlinData.ENABLED);
					if(enabled instanceof Boolean && (boolean)enabled) {
						ICompElement obj = proxy.getObj();
						//it may be a kind of ICompElement that's not an agent
						if (!(obj instanceof EgressAgent)) {
							continue;
						}
						EgressAgent a = (EgressAgent) obj;
						groupMap.compute(a, (key, val) -> {
							if (val == null) {
								val = new ArrayList<>();
							}
							val.add(group);
							return val;
						});
						proxyMap.compute(a, (key, val) -> {
							if (val == null) {
								val = new ArrayList<>();
							}
							val.add(proxy);
							return val;
						});
					}
				}
			}
			//An occupant may only be a member of one movement group.
			for(EgressAgent a: groupMap.keySet())
			{
				List<OccGroupObj> groups = groupMap.get(a);
				List<Proxy<? extends ICompElement>> proxies = proxyMap.get(a);
				assert (groups != null);
				if (groups.size() > 1) {
					String error = String.format(Intl.intl("Occupants can only participate in a single movement group."
							+ " Occupant %s is a member of following movement groups: "), a.getName());
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < groups.size(); ++i) {
						OccGroupObj group = groups.get(i);
						sb.append(group.getName());
						if (i < groups.size() - 1)
							sb.append(", ");
					}
					error += sb.toString() + ".";
					String fix = String.format(Intl.intl("Make sure occupant %s is a member of at most one movement group."), a.getName());
					for (Proxy<? extends ICompElement> proxy: proxies)
						occGroupWarnings.put(proxy, Collections.singletonList(new SimError(SimError.Level.CRITICAL, error, fix, proxy)));
				}
			}
		}
	}

	/**
	 * Registers the camera tour icon; the static initializer calls it while registering camera
	 * types.
	 */
	static void registerCameraTour(){
		registerIcon(CameraTour.class, cameraTourIcon);
	}

	/**
	 * The group checks run only when the group's ENABLED property is an explicit true; a missing
	 * value counts as disabled here. Members are read through proxies, skipping proxies without a
	 * Boolean ENABLED and targets that are not occupants. A disabled member is an error only when
	 * it is the required leader of a non-template group. The first enabled member sets the
	 * behavior, and the first mismatch adds one error.
	 */
	private static void getOccGroupErrors(OccGroupObj group, Collection<SimError> errors,MerlinData md)
	{
		final String disabledLeaderErrorMsg = Intl.intl("Movement group leader is disabled.");
		final String disabledLeaderFix = Intl.intl("Enable the movement group leader.");
		boolean multipleBehaviors = false;
		Object groupEnabledObj = group.getProperty(MerlinData.ENABLED);
		boolean groupEnabled = groupEnabledObj instanceof Boolean && (boolean) groupEnabledObj;
		if(groupEnabled){
			Behavior b = null;
			for (Proxy p : group.flatten(Proxy.class)) {
				Object enabled = p.getProperty(MerlinData.ENABLED);
				if(!(enabled instanceof Boolean)) continue;
				ICompElement obj = p.getObj();
				//it may be a kind of ICompElement that's not an agent
				if(!(obj instanceof EgressAgent)) continue;
				EgressAgent a = (EgressAgent)obj;
				if(!(boolean) enabled) {
					//a disabled member is only an error if it is the required leader
					if(!(group instanceof OccGroupTypeObj)
							&& group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)
							&& group.getProperty(OccGroupObj.PROP_GROUP_LEADER) == a)
					{
						errors.add(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
					}
					continue;
				}
				if (b == null) b = a.getBehavior();
				else if(!multipleBehaviors && a.getBehavior() != b) {
					String errorMsg = Intl.intl("Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior.");
					String fix = Intl.intl("Change the behavior of selected occupants.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
					multipleBehaviors = true;
				}
			}
			if (b != null) {
				// Any ChangeBehavior with more than one possible target anywhere in the shared
				// behavior is critical and reported once; the message names the behavior that
				// directly contains that action.
				Collection<ChangeBehavior> changeBehaviorActions = b.deepFlatten(ChangeBehavior.class);
				for (ChangeBehavior changeBehavior : changeBehaviorActions) {
					if (changeBehavior.getAllTargetBehaviors().size() > 1) {
						String errorMsg = String.format(Intl.intl("Occupants in the movement group have behavior change with multiple options in " +
								"behavior %s. Only a single-option behavior change is allowed for movement group members."), ((Behavior) md.hierarchy.getParent(changeBehavior)).getName());
						String fix = Intl.intl("Change the behavior of movement group members.");
						errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
						break;
					}
				}
			}
			//A group leader does not apply to templates
			if(!(group instanceof OccGroupTypeObj)
					&& group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)) {
				EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
				if (leader == null) {
					String errorMsg = Intl.intl("Movement group leader is not set.");
					String fix = Intl.intl("Set the movement group leader to one of the movement group members.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
				} else if (!leader.isEnabled())
					errors.add(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
			}
		}
		//If it's an occ group type
		if(group instanceof OccGroupTypeObj){
			OccGroupTypeObj groupType = (OccGroupTypeObj)group;
			//Check profile-based error
			if(groupType.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)){
				Map<OccProfile,OccGroupTypeObj.GroupCreationDataObj> profData =
						groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
				double minTotal = 0;
				for(OccProfile prof : profData.keySet()){
					minTotal += profData.get(prof).prefNumberOfMembers.getMin().get(Unit.ONE);
					//early exit
					if(minTotal >= 1) break;
				}
				if(minTotal < 1){
					String errorMsg = OccGroupsPanel.MIN_WARNING;
					String fix = Intl.intl("Review movement group creation parameters.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
				}
			}
			else{
				double min = groupType.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS).getMin().get(Unit.ONE);
				if(min < 1){
					String errorMsg = OccGroupsPanel.MIN_WARNING;
					String fix = Intl.intl("Review group creation parameters.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
				}
			}
		}
	}

	/**
	 * A terminal action must be the last member of its parent behavior: with three members, a
	 * terminal action at index 1 is critical while one at index 2 passes. Actions whose parent is
	 * null are not checked.
	 */
	private static void getBehaviorActionErrors(MerlinData md, IBehaviorAction obj, List<SimError> errors){
		if(obj.isTerminal()){
			Behavior behavior = (Behavior) md.hierarchy.getParent(obj);

			if(behavior == null) return;

			int tindex = behavior.indexOf(obj);

			if(tindex != (behavior.getMembers().size() - 1)){
				String error = String.format(Intl.intl("%s must be last in the behavior list."), obj.getName());
				String fix   = String.format(Intl.intl("Delete %s or drag it until it is the last action in the behavior list."), obj.getName());
				errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
			}
		}
	}

	private static void forEachSuperclass(Class<?> clazz, Consumer<EntryPoint> consumer)
	{	EntryPoint<?> superEP = EntryPointFactory.get(GotoExits.class.getSuperclass());
		consumer.accept(superEP);
	}
}
