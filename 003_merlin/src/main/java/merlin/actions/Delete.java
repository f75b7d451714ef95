/*
 * Implements the delete command: it expands the user's selection into the full set of objects to
 * remove, asks for confirmation, gathers replacements for references that surviving objects hold
 * to the doomed ones, and then applies everything in one undo group. uiDelete drives the flow in
 * two phases. Expansion, checks and every dialog run under the data read lock. Reference clearing,
 * PropReplacement.perform, deleteAll and re-adding rebuilt elevator rooms run afterwards under the
 * write lock. Each get...Repl helper scans one kind of reference, prompts at most once, and
 * appends PropReplacement objects; cancelling any prompt throws CancelledException, which ends the
 * command before the write phase begins.
 */
package merlin.actions;

import melvotra.util.CancelledException;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.gui.ProfilesPanel;
import merlin.gui.VehicleShapesPanel;
import merlin.gui.guiUtil;
import merlin.util.Dependencies;
import merlin.util.EgressDoorListCellRenderer;
import merlin.util.EgressDoorNameComparator;
import merlin.util.MerlinUtil;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

public class Delete extends AMerlinOp implements IEventObserver
{
  public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Delete16.gif");
  /**
   * The hook wraps a single Delete instance created when the class loads; that instance registers
   * itself as a selection observer in its constructor, so its enabled state follows the selection.
   */
  public static final UIHook UI_HOOK =
      new UIHook(new Delete(),
                 Intl.intl("&Delete...,D,Delete selected objects"),
                 ICON);

  static
  {
    // Both Delete and Backspace trigger the action; the second key is stored under its own key
    // name next to the standard accelerator.
    UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
  }

  public Delete()
  {
    // Registers for selection changes on any object type, then calls update once so the initial
    // enabled state matches the current selection before any event arrives.
    SelectionObserver.add(this, Object.class);
    update(null);
  }

  /**
   * The command is enabled whenever anything at all is selected; per-object refusals are only
   * checked later by removeNonDelObjs.
   */
  private boolean canDelete(MerlinData md)
  {
    return !md.selection.isEmpty();
  }

  /**
   * The events argument is ignored and the state is recomputed from the application's current
   * data, which is why the constructor can pass null here.
   */
  public void update(Events events)
  {
    MerlinData md = MerlinApp.getApp().getData();
    setEnabled(canDelete(md));
  }


  public void run(MerlinApp app, MerlinData md)
  {
    Collection<? extends IMerlinObj> explicitSelObjs;
    // The selection is read under a short read lock that is released before uiDelete, because
    // uiDelete takes its own read lock and later the write lock.
    md.beginRead();
    try
    {
      explicitSelObjs = md.selection.getSelected(IMerlinObj.class);
    }
    finally
    {
      md.endRead();
    }
    uiDelete(app, md, explicitSelObjs);
  }

  /**
   * The order of the read-phase steps matters: related objects are added first, selected top-level
   * containers are swapped for their children, objects that refuse deletion are dropped, and only
   * then are proxies and auto-delete groups worked out, so each later step sees the settled
   * candidate set. Every early return in the read phase leaves the data unchanged.
   */
  public static void uiDelete(MerlinApp app, MerlinData md,
                              Collection<? extends IMerlinObj> explicitSelectedObjs)
  {
    // These defaults only satisfy definite assignment; any path that reaches the write phase has
    // already set them through the confirmation, replacement and elevator steps.
    List<PropReplacement> replacements = Collections.emptyList();
    // Rooms and doors rebuilt from deleted elevators' discharge rooms; they are added back only
    // after the elevators are gone.
    List<IEgressComp> addObjs = new ArrayList<IEgressComp>();
    boolean undoable = true;
    md.beginRead();
    Set<IMerlinObj> selObjs;
    try
    {
      // Working set starts as a copy of the explicit selection; every following step grows or
      // shrinks it in place.
      selObjs = new LinkedIdentityHashSet<IMerlinObj>(explicitSelectedObjs);

      // Entry points of the explicitly chosen objects may add dependents that must be deleted
      // along with them.
      getOtherDeletes(md, explicitSelectedObjs, selObjs);

      flattenRoots(md, selObjs);

      try
      {
        // If every candidate refuses deletion, the first refusal's message is shown and the
        // command ends; when only some refuse, they are dropped without a message.
        removeNonDelObjs(md, selObjs);
      }
      catch (Exception e)
      {
        guiDialog.showInvalidEntryMessage(app.getActiveFrame(), e.getLocalizedMessage());
        return;
      }

      calcAutoDeleteProxies(md, selObjs);

      calcAutoDeletes(md, selObjs);

      int selCount = selObjs.size();

      // Nothing left to delete after the refusals, so no dialog is shown.
      if (selCount == 0) return;

      // The count shown to the user adds each remaining object's direct child count from the
      // hierarchy. Example: one room with two children counts as 3 objects.
      for (Object sel : selObjs)
        selCount += md.hierarchy.getNumChildren(sel);

      int selGroupCount = 0;
      // Composite groups are reported as groups, so each one is taken off the object count.
      // Example: a single selected Composite with 4 children gives selCount 1 + 4 - 1 = 4 objects
      // and 1 group.
      for (Object obj : selObjs)
        if (obj instanceof Composite)
        {
          --selCount;
          ++selGroupCount;
        }

      // Worked out before the prompt so the message can warn that the delete involves permanent
      // materials and cannot be undone.
      undoable = isDelUndoable(md, selObjs);
      String selGroupStr = (selGroupCount == 1) ? Intl.intl("1 group") :
                           String.format(Intl.intl("%d groups"), selGroupCount);
      String msg =
          (selCount == 1) ? String.format(Intl.intl("Are you sure you want to remove 1 object (%s)?"),
                                          selGroupStr) :
          String.format(Intl.intl("Are you sure you want to remove %1$d objects (%2$s)?"),
                        selCount, selGroupStr);
      if (!undoable) msg += "<br>" + Intl.intl("<b>NOTE:</b> This operation cannot be undone.");

      // Wrapped in html so the br and bold tags in the message render in the Swing dialog.
      msg = "<html>" + msg + "</html>";

      int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg,
                                                 Intl.intl("Remove?"),
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE);
      // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this accepts Yes; No or closing
      // the dialog ends the command.
      if (option != JOptionPane.OK_OPTION) return;
      try
      {
        // Runs the reference-replacement dialogs in turn; cancelling any of them throws
        // CancelledException and the whole delete is abandoned with no changes made.
        replacements = getReplacements(selObjs, app, md);
      }
      catch (CancelledException e)
      {
        return;
      }
      // Asked only when at least one elevator is being deleted. Yes queues rebuilt rooms and doors
      // for every deleted elevator, No continues without them, and Cancel or closing ends the
      // command.
      if (!MerlinUtil.filter(selObjs, Elevator.class).isEmpty())
      {
        option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                               Intl.intl("Would you like to restore the rooms used to create the elevators?"),
                                               Intl.intl("Restore Original Rooms?"),
                                               JOptionPane.YES_NO_CANCEL_OPTION);
        if (option == JOptionPane.YES_OPTION)
          for (Elevator elevator : MerlinUtil.filter(selObjs, Elevator.class))
            convertElevatorDischargeComps(elevator, addObjs);
        else if (option != JOptionPane.NO_OPTION) return;
      }
    }
    finally
    {
      // Releases the read lock on every exit, including the early returns above.
      md.endRead();
    }

    md.beginWrite();
    try
    {
      // Every edit below lands in one undo group named Delete, closed by Undo.end before the write
      // lock is released.
      Undo.begin(Intl.intl("Delete"));
      // When permanent materials are involved, a chain-break entry is recorded first in the group.
      if (!undoable) Undo.insertEntry_breakChain(md);
      // Before anything is deleted, references kept elsewhere are cleared: deleted agents leave
      // assisted evacuation teams, deleted components leave profile references, deleted proxies
      // leave group leader references, and deleted group templates leave occupant sources.
      IFilteredCollection<EgressAgent> agentsToDel = MerlinUtil.filter(selObjs, EgressAgent.class);
      if (!agentsToDel.isEmpty())
        AssistedEvacTeam.removeAgentsFromAssistedEvacTeams(agentsToDel, true);


      // The set is typed as IMerlinObj, so this filter passes every candidate to the profile
      // reference cleanup.
      IFilteredCollection<IMerlinObj> compsToDel = MerlinUtil.filter(selObjs, IMerlinObj.class);
      if (!compsToDel.isEmpty())
        OccProfile.removeCompsFromProfReferences(md, compsToDel);

      IFilteredCollection<Proxy> proxiesToDel = MerlinUtil.filter(selObjs, Proxy.class);
      if (!proxiesToDel.isEmpty())
        OccGroupObj.removeAgentsFromGroupLeaderReferences(md, proxiesToDel);

      IFilteredCollection<OccGroupTypeObj> groupTemplatesToDel =
          MerlinUtil.filter(selObjs, OccGroupTypeObj.class);
      if (!groupTemplatesToDel.isEmpty())
        OccSourceObj.removeOccGroupTemplatesReferences(md, groupTemplatesToDel);

      // Explicitly chosen objects that flattenRoots or removeNonDelObjs took out of selObjs would
      // otherwise stay selected, because deleteAll only deselects the final set.
      restoreSelection(md, explicitSelectedObjs);
      // Replacements run before deleteAll, while the doomed objects still exist, so referencing
      // objects are re-pointed or, for PropRemove entries, deleted in the same undo group.
      for (PropReplacement repl : replacements)
        repl.perform(md);
      deleteAll(md, selObjs);
      // Rebuilt elevator rooms and doors are added only after the elevators have been removed.
      NewCompUtil.addEgressComps(md, true, addObjs);
      Undo.end(md);
    }
    finally
    {
      md.endWrite();
    }

    // Once no occupant remains anywhere, the occupant name generator is reset; this happens after
    // the write lock has been released.
    if (md.agents.getDeepMembers().isEmpty())
        md.occNameGen.reset();
  }

  /**
   * Flattens the candidates down to their ICompElement contents and adds every proxy registered
   * for any of them, so proxies that point at deleted content are deleted too. A null proxy set
   * from the registry means the object has no proxies.
   */
  private static void calcAutoDeleteProxies(MerlinData md, Set<IMerlinObj> selObjs)
  {
    // add all proxies that reference any of the selected objects
    Collection<ICompElement> flattenedObjs =
        MerlinUtil.flatten(selObjs, ICompElement.class);

    Set<Proxy<? extends ICompElement>> proxies = new LinkedHashSet<Proxy<? extends ICompElement>>();
    for (ICompElement obj : flattenedObjs)
    {
      Set<Proxy<? extends ICompElement>> objProxies = md.proxies.getProxies(obj);
      if (objProxies != null) proxies.addAll(objProxies);
    }
    // Proxies are added after removeNonDelObjs has run, so they are never passed to checkDelete.
    selObjs.addAll(proxies);
  }

  /**
   * Builds a plain EgressRoom from the discharge room's name and model, plus one EgressDoor per
   * elevator door with the same name, rooms and geometry. The new objects are only queued in
   * comps; uiDelete adds them through NewCompUtil.addEgressComps after the deletion.
   */
  private static void convertElevatorDischargeComps(Elevator elevator, List<IEgressComp> comps)
  {
    ElevatorRoom er = elevator.getDischargeRoom();
    comps.add(new EgressRoom(er.getName(), er.getModel(), 0));
    for (ElevatorDoor ed : er.getElevatorDoors())
      comps.add(new EgressDoor(ed.getName(), false, ed.getRoom1(), ed.getRoom2(), ed.getDoorGeom()));
  }

  /**
   * Entry points write straight into selObjs; the loop walks the explicit collection rather than
   * selObjs, so objects they add are not expanded a second time.
   */
  private static void getOtherDeletes(MerlinData md,
                                      Collection<? extends IMerlinObj> explicitSelectedObjs,
                                      Set<IMerlinObj> selObjs)
  {
    for (IMerlinObj obj : explicitSelectedObjs)
    {
      EntryPointFactory.get(obj).getOtherDeleteObjs(md, selObjs, obj);
    }
  }

  /**
   * Only direct children of the data root are checked, and a selected one is swapped for all of
   * its children, so deleting a top-level container targets its contents rather than the
   * container.
   */
  private static void flattenRoots(MerlinData md, Set<IMerlinObj> selObjs)
  {
    // selected top-level objects are replaced by their children
    for (IMerlinObj child : md.getChildren())
      if (selObjs.contains(child))
      {
        // Removal comes before adding the children so the container is no longer a candidate when
        // its contents are added.
        selObjs.remove(child);
        selObjs.addAll(child.getChildren());
      }
  }

  /**
   * Asks each object's entry point to approve deletion against the whole candidate set; any
   * exception marks the object as refused. Only when every candidate is refused is the first
   * exception rethrown; otherwise the refusals are dropped without any message.
   */
  private static void removeNonDelObjs(MerlinData md, Set<IMerlinObj> objs) throws Exception
  {
    Exception firstExp = null;

    List<IMerlinObj> nonDels = new ArrayList<IMerlinObj>();
    // Refused objects are collected in nonDels and removed after the loop, so the set is not
    // modified while it is being iterated.
    for (IMerlinObj obj : objs)
      try
      {
        EntryPointFactory.get(obj).checkDelete(md, obj, objs);
      }
      catch (Exception e)
      {
        if (firstExp == null) firstExp = e;
        nonDels.add(obj);
      }
    objs.removeAll(nonDels);

    if (firstExp != null)
    {
      if (objs.isEmpty()) throw firstExp;
    }
  }

  /**
   * Climbs the hierarchy one level per pass. Each pass replaces a group's children with the group
   * when it is an auto-delete group that is already a candidate or whose children are all
   * candidates. Example: with auto-delete group G holding only a and b, {a, b} becomes {G}; if G's
   * parent P is also an auto-delete group and G is its only child, the next pass turns {G} into
   * {P}. The loop stops once a pass finds no auto-delete parents.
   */
  private static void calcAutoDeletes(MerlinData md, Set<IMerlinObj> objs)
  {
    Set<IMerlinObj> autoDeleteGroups = getAutoDeleteGroups(md, objs);
    while (!autoDeleteGroups.isEmpty())
    {
      for (IMerlinObj group : autoDeleteGroups)
        // if the group itself or all of its children are to be deleted,
        // delete the group in place of its children
        if (objs.contains(group) || objs.containsAll(group.getChildren()))
        {
          objs.removeAll(group.getChildren());
          objs.add(group);
        }


      // The next pass looks at the parents of this pass's groups, whether or not they were swapped
      // in.
      autoDeleteGroups = getAutoDeleteGroups(md, autoDeleteGroups);
    }
  }

  /**
   * Collects the distinct parents of the given objects whose entry point marks them as auto-delete
   * groups; the parent from the hierarchy is cast to IMerlinObj and handed straight to
   * EntryPointFactory.
   */
  private static Set<IMerlinObj> getAutoDeleteGroups(MerlinData md, Set<IMerlinObj> objs)
  {
    Set<IMerlinObj> autoDeleteParents = new LinkedIdentityHashSet<IMerlinObj>();
    for (IMerlinObj obj : objs)
    {
      IMerlinObj parent = (IMerlinObj)md.hierarchy.getParent(obj);
      if (EntryPointFactory.get(parent).isAutoDeleteGroup(md, parent))
        autoDeleteParents.add(parent);
    }

    return autoDeleteParents;
  }

  /**
   * Same expansion as getOtherDeletes but into a new set, so the input is left untouched, and
   * objects with no entry point are skipped.
   */
  public static Set<IMerlinObj> collectObjs(MerlinData md, Set<? extends IMerlinObj> explicit)
  {
    Set<IMerlinObj> allRelated = new LinkedIdentityHashSet<IMerlinObj>(explicit);

    for (IMerlinObj obj : explicit)
    {
      EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
      if (ep == null)
        continue;
      ep.getOtherDeleteObjs(md, allRelated, obj);
    }
    return allRelated;
  }

  /**
   * Undo stays possible unless some Material among the objects, including those found inside
   * groups by flatten, is one the material library marks as permanent.
   */
  private static boolean isDelUndoable(MerlinData md,
                                       Collection<? extends IMerlinObj> objs)
  {
    return !MerlinUtil.flatten(objs, Material.class)
        .stream()
        .anyMatch(mat -> md.materials.isPermanent(mat));
  }

//////////////////////////////

  public static void deleteAll(MerlinData md, Set<? extends IMerlinObj> objs)
  {
    // Deselects first, with restore entries for selected restorable objects, so undo also brings
    // back the selection state. Both callers in this file run this under the write lock inside an
    // open undo group.
    restoreSelection(md, objs);
    // Doors of every deleted room get one restore entry, capturing their current state before any
    // room is removed.
    Set<IEgressConnector> doors = new LinkedIdentityHashSet<IEgressConnector>();
    for (IMerlinObj obj : objs)
    {
      if (obj instanceof EgressRoom)
      {
        Collection<? extends IEgressConnector> connections = ((EgressRoom)obj).getDoors();
        for (IEgressConnector door : connections)
        {
          doors.add(door);
        }
      }
    }

    if (!doors.isEmpty())
    {
      Undo.insertUndoEntry_restore(md, doors);
    }


    // Floors whose working geometry group lies inside the deleted set, while the floor itself does
    // not, switch to the floor as their working group before anything is deleted.
    List<Floor> delWorkingGroups = getDeletingWorkingGroups(md, objs);
    for (Floor floor : delWorkingGroups)
      SetWorkingGroup.setWorkingGroup(md, floor, floor);

    // Each object gets the undo entry that matches how it is removed, then its entry point deletes
    // it; objects with no entry point are skipped entirely, undo entry included.
    for (IMerlinObj obj : objs)
    {
      EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
      if (ep == null) continue;
      // A blockage is covered by restoring its room rather than by an entry for the blockage
      // itself.
      if (obj instanceof EgressBlockage)
      {
          Undo.insertUndoEntry_restore(md, ((EgressBlockage)obj).getRoom());
      }
      else if (obj instanceof IBehaviorAction)
      {
        Undo.insertUndoEntry_insert(md, obj);
      }
      else if(obj instanceof EgressRoom ||
              obj instanceof EgressCorridor ||
              obj instanceof EgressDoor)
      {
        if (obj instanceof EgressRoom || obj instanceof EgressCorridor)
        {
          //get all behavior actions
          //if there's a "Goto room" targeting obj, restore + remove obj from the target list
          Set<IMerlinObj> referencing = new LinkedIdentityHashSet<IMerlinObj>();
          // Finds GotoRooms actions whose room targets include this exact room or corridor; only
          // this object is taken out of their target sets, other targets stay.
          Dependencies.getObjReferences(md, Dependencies.Type.TYPE_ROOM.flag, o -> o.equals(obj),
              (o, target) ->
          {
            if (o instanceof GotoRooms)
              referencing.add(o);
          });

          for (IMerlinObj o : referencing)
          {
            assert o instanceof GotoRooms;
            GotoRooms gtr = (GotoRooms)o;
            // Edits a fresh set built from the current targets and installs it through setRooms,
            // after a restore entry for the action has been recorded.
            Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<IEgressOccupiable>(gtr.getRooms());
            if (rooms.remove(obj))
            {
              Undo.insertUndoEntry_restore(md, gtr);
              gtr.setRooms(rooms);
            }
          }
        }

        // Doors are searched as door references, rooms and corridors as room references.
        int type = (obj instanceof EgressDoor)
            ? Dependencies.Type.TYPE_DOOR.flag : Dependencies.Type.TYPE_ROOM.flag;

        //add any referencing occ sources to the restore list
        Set<IMerlinObj> referencingSources = new LinkedIdentityHashSet<IMerlinObj>();
        Dependencies.getObjReferences(md, type, o -> o.equals(obj), (o, target) ->
        {
          if (o instanceof OccSourceObj)
            referencingSources.add(o);
        });

        // Occupant sources still attached to this object are detached, each with a restore entry
        // recorded first so undo reattaches them.
        for (IMerlinObj o : referencingSources)
        { //if obj is set as target of occ source, clear it
          assert o instanceof OccSourceObj;
          OccSourceObj source = (OccSourceObj)o;
          if (obj.equals(source.getProperty(OccSourceObj.PROP_COMPONENT)))
          {
            Undo.insertUndoEntry_restore(md, source);
            source.setProperty(OccSourceObj.PROP_COMPONENT, null);
          }
        }
        Undo.insertUndoEntry_add(md, obj);
      }
      else if (obj instanceof Proxy)
      {
        // A proxy is also removed from the proxy registry, whose state is recorded for restore
        // before the removal.
        Undo.insertUndoEntry_restore(md, md.proxies);
        md.proxies.remove((Proxy<?>)obj);
        Undo.insertUndoEntry_add(md, obj);
      }
      else
        Undo.insertUndoEntry_add(md, obj);

      // The entry point deletes the object only after all of its undo entries are in place.
      ep.delete(md, obj);
    }
  }

  private static void restoreSelection(MerlinData md, Collection<? extends IMerlinObj> objs)
  {
    // Only objects that are currently selected are touched; restorable ones get a restore entry
    // before being deselected.
    IFilteredCollection<? extends IMerlinObj> selectedObjs = theUtil.filter(objs, o -> md.selection.isSelected(o));
    for (IMerlinObj obj : selectedObjs)
    {
      if (obj instanceof IRestorable)
        Undo.insertUndoEntry_restore(md, (IRestorable)obj);
      md.selection.deselect(obj);
    }
  }

  /**
   * Example: deleting group G that is floor F's working geometry group, without deleting F, lists
   * F; deleting F itself, or a container of F, skips it because the floor goes anyway. Both tests
   * look through ancestors with selSetContains.
   */
  private static List<Floor> getDeletingWorkingGroups(MerlinData md, Set<? extends IMerlinObj> objs)
  {
    List<Floor> delActiveGroups = new ArrayList<Floor>();
    for (Floor floor : md.floors.getMembers(Floor.class))
      if (!selSetContains(md, objs, floor) && selSetContains(md, objs, floor.getWorkingGeomGroup()))
        delActiveGroups.add(floor);
    return delActiveGroups;
  }

  private static boolean selSetContains(MerlinData md,
                                        Set<? extends IMerlinObj> selSet,
                                        Object o)
  {
    // Walks from o up through its parents until null; true as soon as o or any ancestor is in the
    // set, and false for a null object.
    for (; o != null; o = md.hierarchy.getParent(o))
      if (selSet.contains(o)) return true;
    return false;
  }

  /**
   * Counts elements that are instances of type, subclasses included.
   */
  private static int countTypes(Collection<?> objs, Class<?> type)
  {
    int count = 0;
    for (Object obj : objs)
      if (type.isInstance(obj))
        ++count;
    return count;
  }

  /**
   * Recursive form of the ancestor test: an object counts as selected when it or any ancestor is
   * in selObjs, so contents of a deleted group are treated as deleted too. Null, reached above the
   * top of the hierarchy, ends the recursion with false.
   */
  private static boolean isSelected(final MerlinData md,
                                    final Set<IMerlinObj> selObjs,
                                    final Object o)
  {
    if (o == null) return false;
    return selObjs.contains(o) || isSelected(md, selObjs, md.hierarchy.getParent(o));
  }

  public static List<PropReplacement> getReplacements(final Set<IMerlinObj> selObjs,
                                                      MerlinApp app,
                                                      MerlinData md) throws CancelledException
  {
    // Checks run in a fixed order, each possibly showing one modal dialog, and their replacements
    // are returned in that order. The first cancelled dialog throws CancelledException and
    // discards everything gathered so far.
    List<PropReplacement> replacements = new ArrayList<PropReplacement>();

    // Uses the ancestry test rather than plain set membership, so objects inside deleted
    // containers count as deleted in every check below.
    final Predicate<Object> isSelected = o -> isSelected(md, selObjs, o);

    getProfileRepl(isSelected, app, md, replacements);
    getVehicleShapeRepl(isSelected, app, md, replacements);
    getBehaviorRepl(isSelected, app, md, replacements);
    getExitRepl(isSelected, app, md, replacements);
    getElevatorRepl(isSelected, app, md, replacements);
    getRoomRepl(isSelected, app, md, replacements);
    getDoorRepl(isSelected, app, md, replacements);
    getAgentRepl(isSelected, app, md, replacements);
    getAETeamRepl(isSelected, app, md, replacements);
    getOccGroupRepl(isSelected, app, md, replacements);

    return replacements;
  }

  private static Set<IMerlinObj> flatten(Set<IMerlinObj> objs, Class<? extends IMerlinObj>...types)
  {
      // TODO this isn't really doing anything here
    return objs;
  }

  private static void getProfileRepl(Predicate<? super IMerlinObj> isSelected,
                                     MerlinApp app, MerlinData md,
                                     List<PropReplacement> replacements) throws CancelledException
  {
    //Check the following for profiles:
    //Egress Agents' parent profiles
    //Occ Sources' profile distributions
    //Occ Group Types' profiles
    //Change Profile actions within behaviors' profile distributions
    //
    //if deleted profile is being used, prompt user to supply a
    //different profile in such cases
    Set<OccProfile> conflictingProfAgents = new LinkedIdentityHashSet<OccProfile>();
    // Scans four kinds of holders inside surviving objects. One dialog picks a single replacement
    // profile used for agents, occupant sources and ChangeProfile actions; group types are never
    // prompted for and simply drop the deleted profile from their profile data.
    Set<OccProfile> conflictingProfiles = new IdentityHashSet<OccProfile>();
    Set<OccProfile> conflictingProfOccSources = new LinkedIdentityHashSet<OccProfile>();
    Set<OccProfile> conflictingProfOccGroupTypes = new LinkedIdentityHashSet<OccProfile>();
    Set<OccProfile> conflictingProfChangeProfileActions = new LinkedIdentityHashSet<OccProfile>();

    List<EgressAgent> agentsToUpdate = new ArrayList<EgressAgent>();
    for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
    {
      if (isSelected.test(agent)) continue;
      // For agents the conflict is with the parent of the agent's own profile; the agent's profile
      // is recorded because its parent property is what gets replaced.
      OccProfile prof = agent.getProfile();
      if (isSelected.test(prof.getProfParent()))
      {
        conflictingProfiles.add(prof.getProfParent());
        conflictingProfAgents.add(prof);
        agentsToUpdate.add(agent);
      }
    }

    Set<OccSourceObj> occSourcesToUpdate = new LinkedHashSet<OccSourceObj>();
    for (OccSourceObj occSource : md.occSources.getDeepMembers(OccSourceObj.class))
    {
      if (isSelected.test(occSource)) continue;
      // Only the keys of the weight map matter here; the weights themselves are carried over later
      // by DistributionUpdatePropReplacement.
      Set<OccProfile> profiles = occSource.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet();
      for (Object o : profiles)
      {
        OccProfile prof = (OccProfile)o;
        if (isSelected.test(prof))
        {
          conflictingProfiles.add(prof);
          conflictingProfOccSources.add(prof);
          occSourcesToUpdate.add(occSource);
        }
      }
    }

    // Group-type conflicts are kept apart because they need no replacement, so they do not count
    // towards showing the dialog.
    Set<OccGroupTypeObj> occGroupTypesToUpdate = new LinkedHashSet<OccGroupTypeObj>();
    for (OccGroupTypeObj occGroupType : md.occGroupTypes.getDeepMembers(OccGroupTypeObj.class))
    {
      if (isSelected.test(occGroupType)) continue;
      Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profData =
          occGroupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
      for (OccProfile prof : profData.keySet())
      {
        if (isSelected.test(prof))
        {
          conflictingProfOccGroupTypes.add(prof);
          occGroupTypesToUpdate.add(occGroupType);
        }
      }
    }

    Set<ChangeProfile> changeProfileActionsToUpdate = new LinkedHashSet<ChangeProfile>();
    for (Behavior behavior : md.behaviors.flatten(Behavior.class))
    {
      if (isSelected.test(behavior)) continue;
      for (ChangeProfile action : behavior.flatten(ChangeProfile.class))
      {
        for (Object o : action.getAllTargetProfiles())
        {
          OccProfile prof = (OccProfile)o;
          if (isSelected.test(prof))
          {
            conflictingProfiles.add(prof);
            conflictingProfChangeProfileActions.add(prof);
            changeProfileActionsToUpdate.add(action);
          }
        }
      }
    }

    OccProfile replacementProf = null;
    // The dialog appears only when an agent, occupant source or ChangeProfile action holds a
    // deleted profile.
    if (!conflictingProfAgents.isEmpty()
        || !conflictingProfOccSources.isEmpty()
        || !conflictingProfChangeProfileActions.isEmpty())
    {
      // Choices are all profiles minus those being deleted, including profiles inside deleted
      // containers, sorted by name.
      Set<OccProfile> availProfs = new LinkedIdentityHashSet<OccProfile>(md.profiles.getDeepMembers(OccProfile.class));

      //omit previously selected profiles from the list
      availProfs.removeIf(isSelected);

      List<OccProfile> profs = new ArrayList<OccProfile>(availProfs);
      Collections.sort(profs, new OccProfileNameComparator());
      // With no profile left to choose, the user is told and the whole delete is cancelled.
      if (profs.size() == 0)
      {
        JOptionPane.showMessageDialog(app.getActiveFrame(),
                                      Intl.intl("Some occupants are using the selected profiles and are unable to select new ones.\nEither change their profiles manually or create a new profile and try again."),
                                      Intl.intl("Profile in Use"), JOptionPane.ERROR_MESSAGE);
        throw CancelledException.INSTANCE;
      }

      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Profile in Use"), 9);
      dlg.getDialogPane().setLayout(new GridBagLayout());
      // Names the profile when exactly one is in conflict and otherwise shows the count.
      guiLabel probDesc = new guiLabel((conflictingProfiles.size() == 1)
                                       ? String.format(Intl.intl("Selected profile, %s, is in use."),
                                                       conflictingProfiles.iterator().next().getName())
                                       : String.format(Intl.intl("%1$d selected behaviors are in use."),
                                                       conflictingProfiles.size()));
      guiLabel exitLbl = new guiLabel(Intl.intl("Replace with:"));
      guiComboBox<OccProfile> profiles = new guiComboBox<OccProfile>(profs);
      profiles.setRenderer(new OccProfileListCellRenderer());

      GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), profiles, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                      GridBagConstraints.WEST);
      // Any result other than 1 from doModal is treated as cancel.
      if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
      replacementProf = (OccProfile)profiles.getSelectedItem();
    }

    if (replacementProf != null)
    {
      // Each conflicting agent profile gets the replacement as its parent; the ProfilesPanel op is
      // inserted into undo after that change, and the listed agents then refresh their properties.
      if (!conflictingProfAgents.isEmpty())
        replacements.add(new AgentsUpdatePropReplacement(OccProfile.PROP_PROF_PARENT,
                                                         conflictingProfAgents, replacementProf,
                                                         agentsToUpdate,
                                                         new ProfilesPanel.Op(replacementProf,
                                                                              replacementProf.getRestoreObj(),
                                                                              md.selection.isSelected(replacementProf),
                                                                              agentsToUpdate)));
      // Occupant source distributions are rebuilt with the deleted profiles' weights moved onto
      // the replacement.
      if (!conflictingProfOccSources.isEmpty())
      {
        List<IUrn<?>> replacementOccSourceProfiles =
            DistributionUpdatePropReplacement.getReplacements(conflictingProfOccSources,
                                                              replacementProf,
                                                              occSourcesToUpdate,
                                                              OccSourceObj.PROP_PROFILE_DIST);
        DistributionUpdatePropReplacement occSourceReplacement =
            new DistributionUpdatePropReplacement(occSourcesToUpdate,
                                                  replacementOccSourceProfiles,
                                                  OccSourceObj.PROP_PROFILE_DIST);
        replacements.add(occSourceReplacement);
      }
      // ChangeProfile actions get the same weight transfer on their own profile distribution
      // property.
      if (!conflictingProfChangeProfileActions.isEmpty())
      {
        List<IUrn<?>> replacementChangeProfileActionsProfiles =
            DistributionUpdatePropReplacement.getReplacements(conflictingProfChangeProfileActions,
                                                              replacementProf,
                                                              changeProfileActionsToUpdate,
                                                              ChangeProfile.PROP_PROFILE_DIST);
        DistributionUpdatePropReplacement changeProfileActionReplacement = new
            DistributionUpdatePropReplacement(changeProfileActionsToUpdate,
                                              replacementChangeProfileActionsProfiles,
                                              ChangeProfile.PROP_PROFILE_DIST);
        replacements.add(changeProfileActionReplacement);
      }
    }

    // Runs even when no replacement profile was chosen, because group types only drop entries.
    if (!conflictingProfOccGroupTypes.isEmpty())
    {
      List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> replacementOccGroupTypesProfiles =
          OccGroupTypesUpdatePropReplacement.getReplacements(conflictingProfOccGroupTypes,
                                                             occGroupTypesToUpdate);
      OccGroupTypesUpdatePropReplacement occGroupTypesReplacement =
          new OccGroupTypesUpdatePropReplacement(occGroupTypesToUpdate,
                                                 replacementOccGroupTypesProfiles);
      replacements.add(occGroupTypesReplacement);
    }
  }

  private static void getVehicleShapeRepl(Predicate<? super IMerlinObj> isSelected,
                                          MerlinApp app, MerlinData md,
                                          List<PropReplacement> replacements) throws CancelledException
  {
    // Finds profiles whose vehicle shape is being deleted. An agent's profile counts only when it
    // has a parent and defines the shape locally; every agent using a deleted shape is listed for
    // a refresh either way. Root profiles with a deleted shape count directly. One chosen shape is
    // then written to the shape property of every conflicting profile.
    Set<OccProfile> conflictingProfAgents = new LinkedIdentityHashSet<OccProfile>();
    Set<VehicleShape> conflictingVehicleShapes = new IdentityHashSet<VehicleShape>();

    List<EgressAgent> agentsToUpdate = new ArrayList<EgressAgent>();
    for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
    {
      if (isSelected.test(agent)) continue;
      VehicleShape vs = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
      if (isSelected.test(vs))
      {
        if (agent.getProfile().getProfParent() != null
            && agent.getProfile().isDefinedLocally(OccProfile.PROP_VEHICLE_SHAPE))
        {

          conflictingVehicleShapes.add(vs);
          conflictingProfAgents.add(agent.getProfile());
        }
        agentsToUpdate.add(agent);

      }
    }
    for (OccProfile profile : md.profiles.getDeepMembers(OccProfile.class))
    {
      if (isSelected.test(profile)) continue;
      // Only root profiles are checked here; profiles with a parent are reached through the agents
      // loop above.
      if (profile.getProfParent() != null)
        continue;
      VehicleShape vs = profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
      if (isSelected.test(vs))
      {
        conflictingVehicleShapes.add(vs);
        conflictingProfAgents.add(profile);
      }
    }

    VehicleShape replacementVS = null;
    OccProfile.OccShape replacementShape = null;
    // The prompt shows only when some profile must change; listed agents are refreshed only in
    // that case, since the replacement is created inside this branch.
    if (!conflictingProfAgents.isEmpty())
    {
      MerlinComboBox.MerlinComboBoxWithEmptyOption<VehicleShape> vehicleShapesComboBox =
          new MerlinComboBox.MerlinComboBoxWithEmptyOption<>(md, VehicleShape.class, Intl.intl("Default cylinder"));

      // Remove selected items from Vehicle Shapes comboBox
      // individually instead of using a filter in MerlinComboBox
      // constructor so that the default cylinder is always included.
      final List<VehicleShape> toRemove = vehicleShapesComboBox
          .getAllItems()
          .stream()
          .filter(isSelected)
          .collect(Collectors.toList());

      toRemove.forEach(o -> vehicleShapesComboBox.removeItem(o));

      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Vehicle Shape in Use"), 9);
      dlg.getDialogPane().setLayout(new GridBagLayout());
      guiLabel probDesc = new guiLabel(String.format(Intl.intl("%1$d selected vehicle shapes are being referenced by some occupants or profiles."),
                                                     conflictingVehicleShapes.size()));
      guiLabel exitLbl = new guiLabel(Intl.intl("Reassign conflicted occupants and profiles to:"));

      GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), vehicleShapesComboBox, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                      GridBagConstraints.WEST);
      if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
      // The replacement pairs the chosen vehicle shape with the default diameter, geometric
      // diameter, height and minimum squeeze factor from the profile property defaults, so any
      // locally set size values are replaced too.
      replacementVS = (VehicleShape)vehicleShapesComboBox.getSelectedItem();
      replacementShape = new OccProfile.OccShape(replacementVS,
                                                 (ICurve)OccProfile.PROP_DIAMETER.defVal,
                                                 (UnitDouble)OccProfile.PROP_GEOM_DIAMETER.defVal,
                                                 (ICurve)OccProfile.PROP_HEIGHT.defVal,
                                                 (Double)OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
    }

    if (replacementShape != null)
    {
      // The new shape's restore object is taken here and handed to the VehicleShapesPanel op that
      // AgentsUpdatePropReplacement inserts into undo.
      Object replacementObj = replacementShape.getRestoreObj();
      replacements.add(new AgentsUpdatePropReplacement(OccProfile.PROP_SHAPE,
                                                       conflictingProfAgents, replacementShape,
                                                       agentsToUpdate,
                                                       new VehicleShapesPanel.Op(replacementShape, replacementObj,
                                                                                 md.selection.isSelected(replacementShape),
                                                                                 agentsToUpdate)));
    }
  }

  private static void getBehaviorRepl(Predicate<? super IMerlinObj> isSelected,
                                      MerlinApp app, MerlinData md,
                                      List<PropReplacement> replacements) throws CancelledException
  {
    //Check the following for behaviors:
    //Egress Agents' behavior
    //Occ Sources' Behavior distributions
    //Change Behavior actions within behaviors' behavior distributions
    //
    //if deleted behavior is being used, prompt user to supply a
    //different behavior in such cases

    Set<EgressAgent> conflictingBehaviorAgents = new LinkedIdentityHashSet<EgressAgent>();
    // Same pattern as profiles: agents get the chosen behavior directly through a plain
    // PropReplacement, while occupant sources and ChangeBehavior actions have their behavior
    // distributions rebuilt with weights moved onto it.
    Set<Behavior> conflictingBehaviors = new IdentityHashSet<Behavior>();
    Set<Behavior> conflictingBehaviorsOccSources = new LinkedIdentityHashSet<Behavior>();
    Set<Behavior> conflictingBehaviorsChangeBehaviorActions = new LinkedIdentityHashSet<Behavior>();

    for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
    {
      if (isSelected.test(agent))
        continue;
      Behavior behavior = agent.getBehavior();
      if (isSelected.test(behavior))
      {
        conflictingBehaviors.add(behavior);
        conflictingBehaviorAgents.add(agent);
      }
    }

    Set<OccSourceObj> occSourcesToUpdate = new LinkedHashSet<OccSourceObj>();
    for (OccSourceObj occSource : md.occSources.getDeepMembers(OccSourceObj.class))
    {
      if (isSelected.test(occSource)) continue;
      Set<Behavior> behaviors = occSource.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet();
      for (Object o : behaviors)
      {
        Behavior beh = (Behavior)o;
        if (isSelected.test(beh))
        {
          conflictingBehaviors.add(beh);
          conflictingBehaviorsOccSources.add(beh);
          occSourcesToUpdate.add(occSource);
        }
      }
    }

    Set<ChangeBehavior> changeBehaviorActionsToUpdate = new LinkedHashSet<ChangeBehavior>();
    for (Behavior behavior : md.behaviors.flatten(Behavior.class))
    {
      if (isSelected.test(behavior)) continue;
      // An action is visited once per deleted target, but the sets keep each action and each
      // behavior only once.
      for (ChangeBehavior action : behavior.flatten(ChangeBehavior.class))
        for (Behavior beh : action.getAllTargetBehaviors())
          if (isSelected.test(beh))
          {
            conflictingBehaviors.add(beh);
            conflictingBehaviorsChangeBehaviorActions.add(beh);
            changeBehaviorActionsToUpdate.add(action);
          }
    }

    Behavior replacementBehavior = null;
    if (!conflictingBehaviorAgents.isEmpty() ||
        !conflictingBehaviorsOccSources.isEmpty() ||
        !conflictingBehaviorsChangeBehaviorActions.isEmpty())
    {
      // The filter given to the combo box is true for behaviors that are not being deleted,
      // including those outside deleted containers.
      Predicate<? super IMerlinObj> exclude = isSelected.negate();
      MerlinComboBox<Behavior> behaviorCB = new MerlinComboBox<>(md, Behavior.class, exclude);


      // No behavior left to choose, so the user is told and the delete is cancelled.
      if (behaviorCB.getModel().getSize() <= 0)
      {
        JOptionPane.showMessageDialog(app.getActiveFrame(),
                                      Intl.intl("Some occupants are using the selected behaviors and are unable to select new ones.\nEither change their profiles manually or create a new profile and try again."),
                                      Intl.intl("Profile in Use"), JOptionPane.ERROR_MESSAGE);
        throw CancelledException.INSTANCE;
      }

      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Behavior in Use"), 9);
      dlg.getDialogPane().setLayout(new GridBagLayout());
      guiLabel probDesc = new guiLabel((conflictingBehaviors.size() == 1) ?
                                       String.format(Intl.intl("Selected behavior, %s, is in use."),
                                                     conflictingBehaviors.iterator().next().getName()) :
                                       String.format(Intl.intl("%1$d selected behaviors are in use."),
                                                     conflictingBehaviors.size()));
      guiLabel exitLbl = new guiLabel(Intl.intl("Replace with:"));

      GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), behaviorCB, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                      GridBagConstraints.WEST);
      if (dlg.doModal() != 1)
        throw CancelledException.INSTANCE;
      replacementBehavior = (Behavior)behaviorCB.getSelectedItem();
    }

    if (replacementBehavior != null)
    {
      if (!conflictingBehaviorAgents.isEmpty())
        replacements.add(new PropReplacement(EgressAgent.BEHAVIOR, conflictingBehaviorAgents, replacementBehavior));
      if (!conflictingBehaviorsOccSources.isEmpty())
      {
        List<IUrn<?>> replacementOccSourceBehaviors =
            DistributionUpdatePropReplacement.getReplacements(conflictingBehaviorsOccSources,
                                                              replacementBehavior,
                                                              occSourcesToUpdate,
                                                              OccSourceObj.PROP_BEHAVIOR_DIST);
        DistributionUpdatePropReplacement occSourceReplacement = new DistributionUpdatePropReplacement(occSourcesToUpdate,
                                                                                                       replacementOccSourceBehaviors,
                                                                                                       OccSourceObj.PROP_BEHAVIOR_DIST);
        replacements.add(occSourceReplacement);
      }
      if (!conflictingBehaviorsChangeBehaviorActions.isEmpty())
      {
        List<IUrn<?>> replacementChangeBehaviorActionsBehaviors =
            DistributionUpdatePropReplacement.getReplacements(conflictingBehaviorsChangeBehaviorActions,
                                                              replacementBehavior,
                                                              changeBehaviorActionsToUpdate,
                                                              ChangeBehavior.PROP_BEHAVIOR_DIST);
        DistributionUpdatePropReplacement changeBehaviorActionReplacement = new DistributionUpdatePropReplacement(changeBehaviorActionsToUpdate,
                                                                                                                   replacementChangeBehaviorActionsBehaviors,
                                                                                                                   ChangeBehavior.PROP_BEHAVIOR_DIST);
        replacements.add(changeBehaviorActionReplacement);
      }
    }
  }

  private static void getExitRepl(Predicate<? super IMerlinObj> isSelected,
                                  MerlinApp app,
                                  MerlinData md,
                                  List<PropReplacement> replacements) throws CancelledException
  {
    Set<GotoExits> conflictingExitBehaviors = new LinkedIdentityHashSet<GotoExits>();
    Set<EgressDoor> conflictingExits = new IdentityHashSet<EgressDoor>();
    // Finds surviving GotoExits behaviors whose exit list holds a deleted door. The user picks one
    // surviving door or the leading null entry; each such behavior then loses every deleted door
    // and gains the chosen one, or nothing when null is picked. A null choice here does not delete
    // the behaviors.
    for (GotoExits behavior : md.behaviors.flatten(GotoExits.class))
    {
      if (isSelected.test(behavior)) continue;
      for (EgressDoor exit : behavior.get(GotoExits.PROP_EXITS))
        if (isSelected.test(exit))
        {
          conflictingExits.add(exit);
          conflictingExitBehaviors.add(behavior);
        }
    }

    EgressDoor replacementExit = null;
    if (!conflictingExitBehaviors.isEmpty())
    {
      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Door in Use"), 9);
      dlg.getDialogPane().setLayout(new GridBagLayout());
      guiLabel probDesc = new guiLabel(String.format(Intl.intl("%1$d selected doors are being referenced by a total of %2$d behaviors."),
                                                     conflictingExits.size(), conflictingExitBehaviors.size()));
      guiLabel exitLbl = new guiLabel(Intl.intl("Re-route conflicted behaviors to:"));

      // Doors come from all floors, excluding any that are being deleted.
      Set<EgressDoor> availDoors = new LinkedIdentityHashSet<EgressDoor>(md.floors.flatten(EgressDoor.class,
                                                                                           isSelected.negate()));
      List<EgressDoor> doors = new ArrayList<EgressDoor>(availDoors.size() + 1);
      // The leading null entry lets the user choose no replacement door.
      doors.add(null);
      doors.addAll(availDoors);
      Collections.sort(doors, new EgressDoorNameComparator());
      guiComboBox<EgressDoor> exits = new guiComboBox<EgressDoor>(doors);
      exits.setRenderer(new EgressDoorListCellRenderer());
      GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(dlg.getDialogPane(), exits, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                      GridBagConstraints.WEST);
      if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
      replacementExit = (EgressDoor)exits.getSelectedItem();
    }

    // Added even when null was picked, so the deleted doors are still taken out of each behavior's
    // exit set.
    if (!conflictingExitBehaviors.isEmpty())
      replacements.add(getSetReplacement(GotoExits.PROP_EXITS,
                                         conflictingExitBehaviors,
                                         conflictingExits,
                                         replacementExit));
  }


  private static void getElevatorRepl(Predicate<? super IMerlinObj> isSelected,
                                      MerlinApp app,
                                      MerlinData md,
                                      List<PropReplacement> replacements) throws CancelledException
  {
    // find behaviors with elevators that are to be removed
    Set<GotoElevators> conflictingElevatorGotos = new LinkedIdentityHashSet<GotoElevators>();
    Set<Elevator> conflictingElevators = new IdentityHashSet<Elevator>();
    // Same approach as exits, for GotoElevators actions and their elevator lists.
    for (GotoElevators ge : md.behaviors.getDeepMembers(GotoElevators.class))
    {
      if (isSelected.test(ge)) continue;
      for (Elevator elevator : ge.getElevators())
        if (isSelected.test(elevator))
        {
          conflictingElevators.add(elevator);
          conflictingElevatorGotos.add(ge);
        }
    }

    // if conflicts exist, prompt for things to replace them
    Elevator replacementElevator = null;
    if (!conflictingElevatorGotos.isEmpty())
    {
      // prompt for replacements for conflicts above
      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Elevator in Use"), 9);
      dlg.getDialogPane().setLayout(new GridBagLayout());
      Predicate<? super Elevator> exclude = isSelected.negate();
      // The anonymous subclass puts null first in the items, shown as [None]; choosing it removes
      // the deleted elevators from each action without adding another.
      MerlinComboBox<Elevator> behaviorCB = new MerlinComboBox<Elevator>(md, Elevator.class, exclude)
      {
        @Override
        protected List<Elevator> getItems(MerlinData md)
        {
          List<Elevator> items = super.getItems(md);
          items.add(0, null);
          return items;
        }
      };
      behaviorCB.setNullName(Intl.intl("[None]"));

      String msg = String.format(Intl.intl("%1$d selected elevators are being referenced by a total of %2$d behaviors."),
                                 conflictingElevators.size(), conflictingElevatorGotos.size());
      GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
      gb.addRow(msg, 0);
      gb.addRow(Intl.intl("Re-route conflicted behaviors to:"), behaviorCB);
      gb.finalizeRows();
      if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
      replacementElevator = (Elevator)behaviorCB.getSelectedItem();
    }

    // Added whatever was chosen, so the deleted elevators always leave every conflicting action's
    // elevator set.
    if (!conflictingElevatorGotos.isEmpty())
      replacements.add(getSetReplacement(GotoElevators.PROP_ELEVATORS,
                                         conflictingElevatorGotos,
                                         conflictingElevators,
                                         replacementElevator));
  }

  /**
   * Only checks anything when the combo box is on the null entry: the supplier then says how many
   * referencing objects would be deleted. Zero needs no confirmation, otherwise the user must
   * press OK. Example: with [None] chosen and 2 conflicting occupant sources, the user is asked to
   * confirm deleting 2 objects, which getReplacement later turns into a PropRemove.
   */
  private static <T> boolean validateDeleteReferencing(guiComboBox<T> cb, IntSupplier getDeleteCount)
  {
    if (cb.getSelectedItem() != null) return true;

    int deleteCount = getDeleteCount.getAsInt();
    if (deleteCount == 0) return true;

    int reply = JOptionPane.showConfirmDialog(guiUtil.getWindow(cb),
                                              String.format(Intl.intl("This action will delete %d referencing objects."), deleteCount),
                                              Intl.intl("Delete Referencing Objects?"),
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.WARNING_MESSAGE);
    return (reply == JOptionPane.OK_OPTION);
  }

  private static void getRoomRepl(Predicate<? super IMerlinObj> isSelected,
                                  MerlinApp app,
                                  MerlinData md,
                                  List<PropReplacement> replacements) throws CancelledException
  {
    // find objects referencing rooms that are to be removed
    Set<IMerlinObj> referencing = new LinkedIdentityHashSet<IMerlinObj>();
    Set<IEgressOccupiable> referenced = new IdentityHashSet<IEgressOccupiable>();

    // Reports every reference whose target passes isSelected, so only references to occupiables
    // being deleted are collected, together with the referenced targets.
    Dependencies.getObjReferences(md, IEgressOccupiable.class, isSelected, (src, target) ->
    {
      referencing.add(src);
      referenced.add(target);
    });

    // Referrers that are themselves being deleted need no replacement; referenced is not pruned,
    // so it still holds every deleted occupiable found.
    referencing.removeIf(isSelected);

    // Only GotoRooms and occupant source referrers get replacements; other referrers still count
    // in the message.
    Collection<GotoRooms> conflictingRoomGotos = new LinkedIdentityHashSet<GotoRooms>(theUtil.filter(referencing, GotoRooms.class));
    Set<OccSourceObj> conflictingOccSources = new LinkedIdentityHashSet<OccSourceObj>(theUtil.filter(referencing, OccSourceObj.class));

    // if conflicts exist, prompt for things to replace them
    IEgressOccupiable replacementRoom = null;
    if (!referencing.isEmpty())
    {
      // prompt for replacements for conflicts above
      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Room in Use"), 9);
      dlg.getDialogPane().setLayout(new GridBagLayout());

      // Starts from an always-true filter and ANDs in each restriction, so the chosen room must
      // satisfy the filter of every conflicting GotoRooms action at once.
      Predicate<IEgressOccupiable> replacementFilter = Predicates.alwaysTrue();
      replacementFilter = replacementFilter.and(isSelected.negate());

      for (GotoRooms gr : conflictingRoomGotos)
        replacementFilter = Predicates.and(replacementFilter, gr.getFilter());

      // When occupant sources are involved, choices are also limited by
      // OccSourceObj.occsAllowedFilter.
      if (!conflictingOccSources.isEmpty())
        replacementFilter = Predicates.and(replacementFilter, OccSourceObj.occsAllowedFilter());

      MerlinComboBox<IEgressOccupiable> replacementCB = new MerlinComboBox<IEgressOccupiable>(md, IEgressOccupiable.class,
                                                                                              replacementFilter)
      {
        @Override
        protected List<IEgressOccupiable> getItems(MerlinData md)
        {
          List<IEgressOccupiable> items = super.getItems(md);
          items.add(0, null);
          return items;
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
          // After the base validation, a [None] choice with conflicting occupant sources needs
          // confirmation, since those sources will be deleted.
          if (!super.validateData(showWarn, allowModify))
            return false;

          // confirm that referencing objects will be deleted
          return validateDeleteReferencing(this, () -> conflictingOccSources.size());
        }
      };
      replacementCB.setNullName(Intl.intl("[None]"));

      String msg = String.format(Intl.intl("%1$d selected rooms are being referenced by %2$d objects."),
                                 referenced.size(), referencing.size());
      GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
      gb.addRow(msg, 0);
      gb.addRow(Intl.intl("Re-route conflicted behaviors and reattach conflicted occupant sources to:"),
                replacementCB);
      gb.finalizeRows();
      if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
      replacementRoom = (IEgressOccupiable)replacementCB.getSelectedItem();
    }

    // Each conflicting action loses all found deleted occupiables and gains the replacement, if
    // any.
    if (!conflictingRoomGotos.isEmpty())
      replacements.add(getSetReplacement(GotoRooms.PROP_ROOMS,
                                         conflictingRoomGotos,
                                         referenced,
                                         replacementRoom));
    // A null replacement makes getReplacement return a PropRemove, which clears the component and
    // then deletes these sources.
    if (!conflictingOccSources.isEmpty())
      replacements.add(getOccSourceCompReplacement(conflictingOccSources, replacementRoom));
  }

  private static void getDoorRepl(Predicate<? super IMerlinObj> isSelected,
                                  MerlinApp app,
                                  MerlinData md,
                                  List<PropReplacement> replacements) throws CancelledException
  {
    // Finds surviving occupant sources attached to a deleted door and lets the user reattach them
    // to another door, or choose [None], which deletes those sources after confirmation.
    Set<OccSourceObj> conflictingOccSources = new LinkedIdentityHashSet<OccSourceObj>();
    Set<EgressDoor> conflictingDoors = new IdentityHashSet<EgressDoor>();
    for (OccSourceObj occSource : md.occSources.getDeepMembers(OccSourceObj.class))
    {
      if (isSelected.test(occSource)) continue;
      // Only the source's component property is checked here; sources attached to rooms are
      // handled by getRoomRepl.
      IEgressComp c = occSource.get(OccSourceObj.PROP_COMPONENT);
      if (c != null
          && c instanceof EgressDoor
          && isSelected.test(c))
      {
        conflictingDoors.add((EgressDoor)c);
        conflictingOccSources.add(occSource);
      }
    }

    EgressDoor replacementDoor = null;
    if (!conflictingOccSources.isEmpty())
    {
      guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Door in Use"), 9);
      dlg.getDialogPane().setLayout(new GridBagLayout());
      MerlinComboBox<EgressDoor> replacementCB = new MerlinComboBox<EgressDoor>(md, EgressDoor.class, isSelected.negate())
      {
        @Override
        protected List<EgressDoor> getItems(MerlinData md)
        {
          List<EgressDoor> items = super.getItems(md);
          items.add(0, null);
          return items;
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
          if (!super.validateData(showWarn, allowModify))
            return false;

          // confirm that referencing objects will be deleted
          return Delete.validateDeleteReferencing(this, conflictingOccSources::size);
        }
      };
      replacementCB.setNullName(Intl.intl("[None]"));
      String msg = String.format(Intl.intl("%1$d selected doors are being referenced by a total of %2$d occupant sources."),
                                 conflictingDoors.size(), conflictingOccSources.size());
      GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
      gb.addRow(msg, 0);
      gb.addRow(Intl.intl("Attach conflicted occupant sources to:"), replacementCB);
      gb.finalizeRows();
      if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
      replacementDoor = (EgressDoor)replacementCB.getSelectedItem();
    }

    // As with rooms, a null choice turns this into a PropRemove of the conflicting sources.
    if (!conflictingOccSources.isEmpty())
      replacements.add(getOccSourceCompReplacement(conflictingOccSources, replacementDoor));
  }

  private static void getAgentRepl(Predicate<? super IMerlinObj> isSelected,
                                   MerlinApp app,
                                   MerlinData md,
                                   List<PropReplacement> replacements) throws CancelledException
  {
    // Handles references to deleted occupants; only AssistedEvacTeam referrers are updated. Each
    // team's assist order loses every deleted occupant, and a chosen replacement not already in
    // the order takes the slot of the first deleted one. Example: order [a, x, b, y] with x and y
    // deleted and replacement r gives [a, r, b]; with r already present or [None] chosen it gives
    // [a, b].
    Set<IMerlinObj> referencing = new LinkedIdentityHashSet<IMerlinObj>();
    Set<EgressAgent> referenced = new IdentityHashSet<EgressAgent>();
    Dependencies.getObjReferences(md, EgressAgent.class, isSelected, (src, target) ->
    {
      referencing.add(src);
      referenced.add(target);
    });
    referencing.removeIf(isSelected);
    // No surviving object references a deleted occupant, so no dialog is shown.
    if (referencing.isEmpty()) return;
    guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Occupants in Use"), 9);
    dlg.getDialogPane().setLayout(new GridBagLayout());
    MerlinComboBox<EgressAgent> replacementCB = new MerlinComboBox<EgressAgent>(md, EgressAgent.class, isSelected.negate())
    {
      @Override
      protected List<EgressAgent> getItems(MerlinData md)
      {
        List<EgressAgent> items = super.getItems(md);
        items.add(0, null);
        return items;
      }
    };
    replacementCB.setNullName(Intl.intl("[None]"));
    String msg = String.format(Intl.intl("%1$d selected occupants are being referenced by a total of %2$d objects."),
                               referenced.size(), referencing.size());
    GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
    gb.addRow(msg, 0);
    gb.addRow(Intl.intl("Replace conflicted occupants with:"), replacementCB);
    gb.finalizeRows();
    if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
    EgressAgent replacement = (EgressAgent)replacementCB.getSelectedItem();

    //for each referencing team, remove the deleted occupants from the assist order,
    //putting the replacement (if any) in place of the first one
    Collection<AssistedEvacTeam> teams =  theUtil.filter(referencing, AssistedEvacTeam.class);

    if (!teams.isEmpty())
    {
      // One list per team, in the same order as teams, because PropReplacement pairs values with
      // objects by position.
      List<List<EgressAgent>> oreplacements = new ArrayList<List<EgressAgent>>(referencing.size());
      for (AssistedEvacTeam referencingObj : teams)
      {
        List<EgressAgent> newVals =
            new ArrayList<EgressAgent>(referencingObj.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER));

        if (replacement != null && !newVals.contains(replacement))
        {//user chose a replacement
          for (int m = 0; m < newVals.size(); m++)
          {
            EgressAgent agent = newVals.get(m);
            if (referenced.contains(agent))
            {
              newVals.set(m,replacement);
              break;
            }
          }
        }
        // Runs after the substitution, so the replacement placed in the first deleted slot
        // survives while the other deleted entries go.
        newVals.removeIf(referenced::contains);
        oreplacements.add(newVals);
      }
      replacements.add(new PropReplacement(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, teams, oreplacements));

    }
  }

  private static void getAETeamRepl(Predicate<? super IMerlinObj> isSelected,
                                    MerlinApp app,
                                    MerlinData md,
                                    List<PropReplacement> replacements) throws CancelledException
  {
    // References to deleted assisted evacuation teams: AssistOccupants actions get their single
    // team property replaced, or are deleted when [None] is chosen; WaitForAssistance actions lose
    // the deleted teams from their team set and gain the replacement, if any.
    Set<IMerlinObj> referencing = new LinkedIdentityHashSet<IMerlinObj>();
    Set<AssistedEvacTeam> referenced = new IdentityHashSet<AssistedEvacTeam>();
    Dependencies.getObjReferences(md, AssistedEvacTeam.class, isSelected, (src, target) ->
    {
      referencing.add(src);
      referenced.add(target);
    });
    referencing.removeIf(isSelected);
    if (referencing.isEmpty()) return;
    guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Assisted Evac Teams in Use"), 9);
    dlg.getDialogPane().setLayout(new GridBagLayout());
    MerlinComboBox<AssistedEvacTeam> replacementCB = new MerlinComboBox<AssistedEvacTeam>(md, AssistedEvacTeam.class, isSelected.negate())
    {
      @Override
      protected List<AssistedEvacTeam> getItems(MerlinData md)
      {
        List<AssistedEvacTeam> items = super.getItems(md);
        items.add(0, null);
        return items;
      }

      @Override
      public boolean validateData(boolean showWarn, boolean allowModify)
      {
        if (!super.validateData(showWarn, allowModify))
          return false;

        // confirm that referencing objects will be deleted
        return validateDeleteReferencing(this, () -> theUtil.filter(referencing, AssistOccupants.class).size());
      }
    };
    replacementCB.setNullName(Intl.intl("[None]"));
    String msg = String.format(Intl.intl("%1$d selected teams are being referenced by a total of %2$d objects."),
                               referenced.size(), referencing.size());
    GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
    gb.addRow(msg, 0);
    gb.addRow(Intl.intl("Replace conflicted teams with:"), replacementCB);
    gb.finalizeRows();
    if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
    AssistedEvacTeam replacement = (AssistedEvacTeam)replacementCB.getSelectedItem();

    // The three-argument getReplacement yields a PropRemove when replacement is null.
    Collection<AssistOccupants> assist = theUtil.filter(referencing, AssistOccupants.class);
    if (!assist.isEmpty())
      replacements.add(getReplacement(AssistOccupants.TEAM,
                                      assist,
                                      replacement));

    Collection<WaitForAssistance> getAssists = theUtil.filter(referencing, WaitForAssistance.class);
    if (!getAssists.isEmpty())
      replacements.add(getSetReplacement(WaitForAssistance.TEAMS,
                                         getAssists,
                                         referenced,
                                         replacement));

  }

  private static void getOccGroupRepl(Predicate<? super IMerlinObj> isSelected,
                                    MerlinApp app,
                                    MerlinData md,
                                    List<PropReplacement> replacements) throws CancelledException
  {
    // References to deleted occupant groups: JoinOccGroup actions get the chosen group, or null,
    // through a plain PropReplacement that does not delete them.
    Set<IMerlinObj> referencing = new LinkedIdentityHashSet<IMerlinObj>();
    Set<OccGroupObj> referenced = new IdentityHashSet<OccGroupObj>();
    Dependencies.getObjReferences(md, OccGroupObj.class, isSelected, (src, target) ->
    {
      referencing.add(src);
      referenced.add(target);
    });
    referencing.removeIf(isSelected);
    if (referencing.isEmpty()) return;
    guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Groups in Use"), 9);
    dlg.getDialogPane().setLayout(new GridBagLayout());
    MerlinComboBox<OccGroupObj> replacementCB = new MerlinComboBox<OccGroupObj>(md, OccGroupObj.class, isSelected.negate())
    {
      @Override
      protected List<OccGroupObj> getItems(MerlinData md)
      {
        List<OccGroupObj> items = super.getItems(md);
        items.add(0, null);
        return items;
      }

      @Override
      public boolean validateData(boolean showWarn, boolean allowModify)
      {
        if (!super.validateData(showWarn, allowModify))
          return false;

        // confirm that referencing objects will be deleted
        return validateDeleteReferencing(this, () -> theUtil.filter(referencing, OccGroupObj.class).size());
      }
    };
    replacementCB.setNullName(Intl.intl("[None]"));
    String msg = String.format(Intl.intl("%1$d selected groups are being referenced by a total of %2$d objects."),
                               referenced.size(), referencing.size());
    GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
    gb.addRow(msg, 0);
    gb.addRow(Intl.intl("Replace conflicted teams with:"), replacementCB);
    gb.finalizeRows();
    if (dlg.doModal() != 1) throw CancelledException.INSTANCE;
    OccGroupObj replacement = (OccGroupObj)replacementCB.getSelectedItem();

    Collection<JoinOccGroup> joinOccGroups = theUtil.filter(referencing, JoinOccGroup.class);
    if (!joinOccGroups.isEmpty())
      replacements.add(new PropReplacement(JoinOccGroup.PROP_GROUP, joinOccGroups, replacement));


  }

  //////////////////////////////

  private static <ObjT extends ICompElement, InnerT> PropReplacement getReplacement(IPropertySet.Prop<? extends Collection<InnerT>> prop,
                                                                                    Collection<ObjT> referencing,
                                                                                    Collection<? extends InnerT> referenced,
                                                                                    InnerT replacement)
  {
    // Typed wrapper that passes the collection-valued property straight on to getSetReplacement.
    return getSetReplacement(prop, referencing, referenced, replacement);
  }

  private static <ObjT extends ICompElement, InnerT> PropReplacement getSetReplacement(Object prop,
                                                                                       Collection<ObjT> referencing,
                                                                                       Collection<? extends InnerT> referenced,
                                                                                       InnerT replacement)
  {
    // For each referrer, builds a new set from its current property value minus every referenced
    // object, plus the replacement when non-null. Result sets that compare equal are shared
    // through the cache, so referrers ending with the same contents get one instance. Example: two
    // actions both holding {d1, d2}, with d1 deleted and replacement r, each get the same {d2, r}
    // set.
    List<Set<InnerT>> replacements = new ArrayList<Set<InnerT>>(referencing.size());
    Map<Set<InnerT>, Set<InnerT>> cache = new HashMap<Set<InnerT>, Set<InnerT>>();
    for (ObjT referencingObj : referencing)
    {
      // The unchecked cast assumes the property holds a collection of InnerT.
      Set<InnerT> newVals = new LinkedIdentityHashSet<InnerT>((Collection<? extends InnerT>)referencingObj.getProperty(prop));
      newVals.removeAll(referenced);
      if (replacement != null) newVals.add(replacement);
      Set<InnerT> existing = cache.putIfAbsent(newVals, newVals);
      replacements.add((existing == null) ? newVals : existing);
    }
    return new PropReplacement(prop, referencing, replacements);
  }

  //////////////////////////////

  public static class PropReplacement
  {
    public final Object propKey;
    /**
     * Objects whose property is set; their iteration order pairs each one with the replacement at
     * the same index.
     */
    public final Collection<? extends ICompElement> objs;
    /**
     * One value per object, in objs order; equal values may be one shared instance.
     */
    public final List<?> replacements; // for the most part, replacements can be shared

    public PropReplacement(Object propKey,
                           Collection<? extends ICompElement> objs,
                           Object singleReplacement)
    { this(propKey, objs, fill(singleReplacement, objs.size())); }

    public PropReplacement(Object propKey,
                           Collection<? extends ICompElement> objs,
                           List<?> replacements)
    {
      this.propKey = propKey;
      this.objs = objs;
      this.replacements = replacements;
    }

    /**
     * Example: fill(r, 3) gives [r, r, r]; a count of 0 gives an empty list.
     */
    private static List<?> fill(Object obj, int count)
    {
      List<Object> list = new ArrayList<Object>(count);
      for (int m = 0; m < count; ++m) list.add(obj);
      return list;
    }

    public void perform(MerlinData md)
    {
      // Records the property's current values on all objects as one undo entry before anything
      // changes.
      Undo.insertUndoEntry_propRestore(md, objs, propKey);

      int ix = 0;
      // Assigns by position; replacements needs at least as many entries as objs has elements, or
      // get throws.
      for (ICompElement obj : objs)
        obj.setProperty(propKey, replacements.get(ix++));
    }
  }

//////////////////////////////

  public static class AgentsUpdatePropReplacement extends PropReplacement
  {
    /**
     * Agents refreshed after the change; they need not be the objects whose property is set, which
     * may be profiles.
     */
    private List<EgressAgent> agentsToUpdate;
    /**
     * Extra undo operation inserted right after the property change.
     */
    private Undo.RestoreOp op;
    public AgentsUpdatePropReplacement(Object propKey,
                                       Collection<? extends ICompElement> objs,
                                       Object replacement,
                                       List<EgressAgent> agentsToUpdate,
                                       Undo.RestoreOp op)
    {
      super(propKey, objs, replacement);
      this.agentsToUpdate = agentsToUpdate;
      this.op = op;
    }

    public void perform(MerlinData md)
    {
      // The base change and its undo entry come first, then the extra op, then updateProps runs on
      // each listed agent.
      super.perform(md);
      Undo.insertEntry(md, op);
      for (EgressAgent agent : agentsToUpdate)
        agent.updateProps();
    }
  }

//////////////////////////////

  private static PropReplacement getOccSourceCompReplacement(Set<OccSourceObj> conflictingOccSources,
                                                             IEgressComp replacement)

  {
    // The component property gets the replacement component, or the sources are deleted when it is
    // null.
    return getReplacement(OccSourceObj.PROP_COMPONENT,
                          conflictingOccSources,
                          replacement);
  }

  private static <SrcT extends ICompElement, PropT> PropReplacement getReplacement(IPropertySet.Prop<PropT> prop,
                                                                                   Collection<SrcT> referencing,
                                                                                   PropT replacement)
  {
    // Reuses the collection when it is already a Set and otherwise copies it into one, since
    // PropRemove keeps a Set for deleteAll.
    Set<SrcT> refSet = (referencing instanceof Set)
                       ? (Set<SrcT>)referencing
                       : new LinkedIdentityHashSet<SrcT>(referencing);
    // A null replacement yields a PropRemove that clears the property and then deletes the
    // referrers; otherwise every referrer gets the same value.
    return (replacement == null)
           ? new PropRemove<SrcT, PropT>(prop, refSet)
           : new PropReplacement(prop, refSet, replacement);
  }

  public static class PropRemove<ObjT extends ICompElement, PropT> extends PropReplacement
  {
    /**
     * Same collection as the base objs field, kept here with its Set type for deleteAll.
     */
    private final Set<ObjT> objs;

    public PropRemove(IPropertySet.Prop<PropT> prop, Set<ObjT> objs)
    {
      // The cast to Object selects the single-value constructor, so every object's property is set
      // to null.
      super(prop, objs, (Object)null);
      this.objs = objs;
    }

    @Override
    public void perform(MerlinData md)
    {
      // The property is cleared first with its own undo entry, then the referrers are deleted
      // through deleteAll, which records theirs.
      super.perform(md);
      Delete.deleteAll(md, objs);
    }
  }

  public static class DistributionUpdatePropReplacement extends PropReplacement
  {
    public DistributionUpdatePropReplacement(Set<? extends ICompElement> objsToUpdate, List<IUrn<?>> replacements, Object property)
    {
      // Pairs each object with a rebuilt urn by position, in the order of objsToUpdate.
      super(property, objsToUpdate, replacements);
    }

    /**
     *
     * @param conflicts objects that are to be replaced by another
     * @param replacementObj object used to replace upon conflict
     * @param objsToUpdate Objects to be updated containing a distribution
     * @param property the property that is to be updated
     * @param <T> distribution object type
     * @return a list of IUrns containing the replacement distribution information
     */
    public static <T> List<IUrn<?>> getReplacements(Set<T> conflicts, T replacementObj,
                                                    Set<? extends ICompElement> objsToUpdate,
                                                    Object property)
    {
      // Builds one urn per object: each original value keeps its weight unless it is a conflict,
      // in which case the weight moves to the replacement, and weights landing on the same value
      // are summed. Example: weights {A: 2.0, B: 1.0, C: 1.0} with A and B deleted give {C: 4.0}
      // when C is the replacement, or {D: 3.0, C: 1.0} when D is.
      List<IUrn<?>> replacements = new ArrayList<IUrn<?>>();
      for (ICompElement objToUpdate : objsToUpdate)
      {
        // Get the map of values that are the distribution
        Map<T, ?> originalWeights = ((IUrn<T>)objToUpdate.getProperty(property)).getWeights();
        Map<T, Double> newWeights = new HashMap<T, Double>();

        // Find out which values conflict and need to be replaced
        Set<T> originalObjs = originalWeights.keySet();
        for (T obj : originalObjs)
        {
          // The cast to Double assumes the urn's weights are Double values.
          addObj(obj, replacementObj, newWeights, conflicts.contains(obj), (Double)originalWeights.get(obj));
        }
        // UrnUtil.newUrn builds the replacement distribution from the merged weights.
        replacements.add(UrnUtil.newUrn(newWeights));
      }
      return replacements;
    }

    private static <T> void addObj(T obj, T replacementObj,
                            Map<T, Double> newWeights,
                            boolean replace,
                            Double weight)
    {
      // Conflicting values are swapped for the replacement; an existing entry for the same value
      // has the weight added to it instead of overwritten.
      T newObj = (replace) ? replacementObj : obj;
      if (!newWeights.containsKey(newObj))
      {
        newWeights.put(newObj, weight );
      }
      else
      {
        double oldWeight = newWeights.get(newObj);
        newWeights.put(newObj, oldWeight + weight);
      }
    }
  }

  /**
   * Occupant group type replacement class. Needed because its properties map
   * occupant profiles. When an occupant profile is to be deleted, it is
   * not included anymore.
   */
  public static class OccGroupTypesUpdatePropReplacement extends PropReplacement
  {
    public OccGroupTypesUpdatePropReplacement(Set<OccGroupTypeObj> occGroupTypesToUpdate,
                                              List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> replacements)
    {
      // Pairs each group type with its rebuilt profile map by position, in the order of the set.
      super(OccGroupTypeObj.PROP_PROFILE_DATA, occGroupTypesToUpdate, replacements);
    }

    public static List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> getReplacements(
        Set<OccProfile> conflictingProfiles,
        Set<OccGroupTypeObj> occGroupTypesToUpdate)
    {
      // Copies each group type's profile map without the conflicting profiles, keeping the
      // remaining entries in their original order through LinkedHashMap; the creation data objects
      // themselves are reused rather than copied.
      List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> replacements =
          new ArrayList<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>>();
      for (OccGroupTypeObj occGroupType : occGroupTypesToUpdate)
      {
        Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> originalMap =
            occGroupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
        Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> newMap =
            new LinkedHashMap<OccProfile, OccGroupTypeObj.GroupCreationDataObj>();
        for (OccProfile prof : originalMap.keySet())
        {
          if (!conflictingProfiles.contains(prof))
          {
            newMap.put(prof, originalMap.get(prof));
          }
        }
        replacements.add(newMap);
      }
      return replacements;
    }
  }
}
