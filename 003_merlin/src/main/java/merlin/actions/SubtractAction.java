/*
 * Cuts rooms out of the rooms they touch and, unless told otherwise, splits the results into
 * separate rooms. getReplaceMap finds, for each given room, the rooms near its bounds and builds a
 * map from each room to be modified to the rooms to subtract from it. performSubtract then walks
 * that map, subtracting, recording undo, separating pieces and deleting rooms left with no area.
 * The public subtract overloads tie the two together, pausing data updates around the work and
 * opening an Undo group unless a file is being loaded. The int options are bit flags read through
 * BitOptions.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import melvotra.util.BitOptions;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;

public class SubtractAction
  {
  /**
   * Flags are distinct powers of two meant to be OR-ed together, e.g. 1|2 = 3 both keeps the given
   * rooms from cutting each other and skips separation.
   */
  public static final int OPT_EXCLUDE_SUBTRACT_COMPONENTS = 1;  // Don't subtract the given components from each other
  public static final int OPT_NO_SEPARATE_ROOMS           = 2;  // Don't separate rooms into subrooms after subtraction
  /**
   * When set, neither the Undo group nor the per-room restore entries are created.
   */
  public static final int OPT_FILE_LOAD                   = 4;  // File is being loaded.  
                                                                //  o Don't add undo

  /**
   * Subtract each component in comps from all touching components.  Any room this has
   * been subtracted from will be appropriately divided.
   * Note: This does not do a readlock on all the components
   *       it's subtracting from... whenever that's important it
   *       should be done upstream.
   * 
   * <p>Note: This does not clean segments after subtraction succeedes
   *    
   * <p>Note: The results of this action may not be unique.  This only
   *          subtracts the components in comps from those they intersect.  One
   *          should run the reverse of this action before using the 
   *          result to insure thing are order independent. 
   */
  public static void subtract(MerlinApp app,
                              MerlinData md,
                              int options,
                              Consumer<? super EgressRoom> toClean,
                              EgressRoom... subComps)
    {
    subtract(app, md, options, toClean, Arrays.asList(subComps));
    }

  public static void subtract(MerlinApp app,
                              MerlinData md,
                              int options,
                              Consumer<? super EgressRoom> toClean,
                              BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect,
                              EgressRoom... subComps)
    {
    subtract(app, md, options, toClean, toSelect, Arrays.asList(subComps));
    }

  public static void subtract(MerlinApp app,
                              MerlinData md,
                              int options,
                              Consumer<? super EgressRoom> toClean,
                              Collection<EgressRoom> subComps)
    {
    // A no-op selection callback lets callers that don't care about selection reuse the full
    // overload.
    subtract(app, md, options, toClean, (keyRoom, childRoom)->{}, subComps);
    }

  public static void subtract(MerlinApp app,
                              MerlinData md,
                              int options,
                              Consumer<? super EgressRoom> toClean,
                              BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect,
                              Collection<EgressRoom> subComps)
    {
    BitOptions opts = new BitOptions(options);

    Map<EgressRoom, List<EgressRoom>> subMap = getReplaceMap(app, md, opts, subComps);

    // Returning before pauseUpdates means an empty map neither pauses updates nor opens an empty
    // Undo group.
    if(subMap.isEmpty())
      {
      return;  // Nothing to subtract
      }

    md.pauseUpdates();
    if(!opts.get(OPT_FILE_LOAD))
      {
      Undo.begin(Intl.intl("Subtract"));
      }

    performSubtract(subComps, subMap, opts, md, toClean, toSelect);

    if(!opts.get(OPT_FILE_LOAD))
      {
      Undo.end(md);
      }
    md.resumeUpdates();
    }

  //--------------------------------------------------------------------------//

  /** Get a map of which rooms need to be altered in
   *  order to subtract the subcomps.  This does not
   *  need to be run before subtract.
   */
  public static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app,
                                                                MerlinData md,
                                                                int opts,
                                                                Collection<EgressRoom> subComps)
    {
    return getReplaceMap(app, md, new BitOptions(opts), subComps);
    }

  private static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app,
                                                                 MerlinData md,
                                                                 BitOptions opts,
                                                                 Collection<EgressRoom> subComps)
    {
    // Without the exclusion flag, this empty set rules nothing out, so every nearby room other
    // than subComp itself becomes a candidate.
    Set<EgressRoom> exclusionsSet = Collections.emptySet();
    if(opts.get(OPT_EXCLUDE_SUBTRACT_COMPONENTS))
      {
      // A Set passed by the caller is used directly for membership tests; any other collection is
      // copied into a set first.
      exclusionsSet = (subComps instanceof Set<?>) ?
              (Set<EgressRoom>)subComps
              : new IdentityHashSet<>(subComps);
      }

    Map<EgressRoom, List<EgressRoom>> subMap = new LinkedIdentityHashMap<>();
    for(EgressRoom subComp : subComps)
      {
      Collection<EgressRoom> potSubtractors = findNearComponents(md, subComp, exclusionsSet);
      for(EgressRoom potSubtractor : potSubtractors)
        {
        // Normally the neighbour is modified by subtracting subComp; when the neighbour forbids
        // modification the roles swap. Example: given room A with editable neighbour B and locked
        // neighbour C, the map becomes B→[A] and A→[C].
        EgressRoom keep = subComp;
        EgressRoom replace = potSubtractor;
        if(!potSubtractor.getModificationsAllowed())
          {
          keep = potSubtractor;
          replace = subComp;
          }
        // A room touching several given rooms collects them all in one list, so it gets one
        // restore point and one separation after all its cuts.
        List<EgressRoom> potSubComps = subMap.get(replace);
        if (potSubComps == null)
          {
          potSubComps = new ArrayList<>();
          subMap.put(replace, potSubComps);
          }

        potSubComps.add(keep);
        }
      }
    return subMap;
    }

  //--------------------------------------------------------------------------//

  private static void performSubtract(Collection<EgressRoom> subComps,
                                      Map<EgressRoom, List<EgressRoom>> subMap,
                                      BitOptions opts,
                                      MerlinData md,
                                      Consumer<? super EgressRoom> toClean,
                                      BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect)
    {
    for(Map.Entry<EgressRoom, List<EgressRoom>> entry: subMap.entrySet())
      {
      EgressRoom potSubtractor = entry.getKey();

      //...Just incase subMap isn't respecting modification permissions.
      if(!potSubtractor.getModificationsAllowed())
        { continue; }

      // The restore object is taken before the first cut, so one undo entry returns the room to
      // its state before every subtraction in this entry.
      Object momento = potSubtractor.getRestoreObj();
      boolean subtracted = false;
      for(EgressRoom subtract : entry.getValue())
        {
        // |= rather than || makes every subtraction run even after one succeeds; subtracted ends
        // true if any of them changed the room.
        subtracted |= potSubtractor.sub(subtract);
        }

      if(subtracted)
        {
        if(!opts.get(OPT_FILE_LOAD))
          {
          // Only rooms that actually changed get a restore entry, and only outside file loading.
          Undo.insertUndoEntry_restore(md, potSubtractor, momento, false);
          }

        if(!opts.get(OPT_NO_SEPARATE_ROOMS))
          {
          // Separation works on the room after all its cuts and passes toClean and toSelect
          // through for any rooms it produces.
          SeparateGeom.separate(md,
                                Collections.singleton(potSubtractor),
                                toClean,
                                toSelect);
          }
        
        // A room left with zero area is deleted rather than cleaned; any other changed room is
        // handed to toClean for later tidying by the caller.
        if(potSubtractor.getRoomArea() == 0)
          {
          Delete.deleteAll(md, Collections.singleton(potSubtractor));
          }
        else
          {
          toClean.accept(potSubtractor);
          }
        }
      }
    }

  //--------------------------------------------------------------------------//

  private static List<EgressRoom> findNearComponents(MerlinData md,
                                                     IEgressComp comp,
                                                     Set<EgressRoom> exclusions)
   {
   // Candidates are chosen by bounding-box test alone, so a listed room may lie near comp without
   // its geometry overlapping; the later sub call reports whether anything changed.
   ITest<AABox> test = (ITest<AABox>)new AABoxTest(comp.getBounds(), 1e-6);

   final List<EgressRoom> nearComps = new ArrayList<>();
   IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
     {
     @Override public void mark(IDisplayableGeomSrc src, Containment ctmt)
       {
       // Only rooms are collected, and comp itself and excluded rooms are dropped, so a room is
       // never paired with itself.
       if((src instanceof EgressRoom) &&
          (src != comp) &&
          !(exclusions.contains(src)))
         {
         nearComps.add((EgressRoom)src);
         }
       }
     };

   md.geomLocation.getLocator().find(test, result, 3);

   return nearComps;
   }
  }
