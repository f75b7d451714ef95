/*
 * Undoable removal that remembers each object's parent and index, so undo can put it back in its
 * former slot. run records positions on first use, then removes each object through its parent's
 * tree-view entry point. undo groups the records by old parent, rebuilds each parent's member list
 * with the removed objects reinserted at their recorded indexes, adds them back and applies that
 * order.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;
import melvotra.util.LinkedIdentityHashMap;

public class DeletePreserveTask extends AUndoableTask {
   /**
    * Holds one record per object, in the order given; oldParent stays null until the first run.
    */
   private final List<MoveRecord> d_src;

   public DeletePreserveTask( IPyroObject... objs )
   {
      this( Arrays.asList( objs ) );
   }

   public DeletePreserveTask( Collection<? extends IPyroObject> objs )
   {
      d_src = new ArrayList<>( objs.size() );
      for( IPyroObject obj : objs )
         d_src.add( new MoveRecord( obj ) );
   }

   protected List<MoveRecord> getRecords()
   {
      return d_src;
   }

   @Override
   public void undo()
   {
      // reorganize contents
      Map<IPyroObject, List<MoveRecord>> parentMap = new LinkedIdentityHashMap<>();
      for( int m = d_src.size(); --m >= 0; ) {
         MoveRecord rec = d_src.get( m );

         List<MoveRecord> oldParentObjs = parentMap.get( rec.oldParent );
         if( oldParentObjs == null ) {
            oldParentObjs = new ArrayList<>();
            parentMap.put( rec.oldParent, oldParentObjs );
         }
         oldParentObjs.add( rec );
      }
      for( Map.Entry<IPyroObject, List<MoveRecord>> entry : parentMap.entrySet() ) {
         IPyroObject group = entry.getKey();
         List<MoveRecord> moveRecs = entry.getValue();
         // Sorting by recorded index lets a single pass merge the records into the current
         // members. With original members A, B, C, D and B (index 1) and D (index 3) removed,
         // walking the current list A, C yields A, B, C, D.
         Collections.sort( moveRecs );
         List<IPyroObject> newList = new ArrayList<>( group.getMembers().size() + moveRecs.size() );
         List<IPyroObject> newObjs = new ArrayList<>( moveRecs.size() );

         Iterator<? extends IPyroObject> memberIt = group.getMembers().iterator();
         int ix = 0;
         for( MoveRecord rec : moveRecs ) {
            // Each restored object also takes a slot, so ix counts positions in the rebuilt list,
            // not in the current members.
            for( ; ix < rec.oldPos; ++ix ) newList.add( memberIt.next() );
            newList.add( rec.moveObj );
            newObjs.add( rec.moveObj );
            ++ix;
         }

         while( memberIt.hasNext() )
            newList.add( memberIt.next() );

         TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep( group );
         // The objects are added before the full order is applied, because the list passed to
         // reorder includes them.
         ep.addAll( group, newObjs );
         ep.reorder( group, newList );
      }
   }

   @Override
   public void run()
   {
      // remove objects from their current location
      recordPositions();

      for( MoveRecord pair : d_src ) {
         TVEntryPoints.ep( pair.oldParent ).remove( pair.oldParent, pair.moveObj );
      }
   }

   protected void recordPositions()
   {
      // only record on the first run
      if( d_src.isEmpty() || d_src.get( 0 ).oldParent != null ) return;

      Map<IPyroObject, Integer> usedParents = new LinkedIdentityHashMap<>();
      Map<IPyroObject, MoveRecord> moveObjs = new IdentityHashMap<>();

      for( int m = 0; m < d_src.size(); ++m ) {
         MoveRecord mr = d_src.get( m );
         mr.oldParent = mr.moveObj.getParent();

         // Counting moved children per parent lets the scan below stop as soon as all of that
         // parent's moved children have been found.
         Integer count = usedParents.get( mr.oldParent );
         if( count == null ) count = 1;
         else count += 1;
         usedParents.put( mr.oldParent, count );
         moveObjs.put( mr.moveObj, mr );
      }
      for( Map.Entry<IPyroObject, Integer> entry : usedParents.entrySet() ) {
         int count = 0;
         int ix = 0;
         Iterator<? extends IPyroObject> it = entry.getKey().getMembers().iterator();
         for( ; it.hasNext() && count < entry.getValue(); ++ix ) {
            IPyroObject member = it.next();
            MoveRecord mr = moveObjs.get( member );
            if( mr != null ) {
               // ix is the index among all current members, moved or not, which matches how undo
               // counts slots.
               mr.oldPos = ix;
               ++count;
            }
         }
      }
   }

   protected static class MoveRecord implements Comparable<MoveRecord> {
      public final IPyroObject moveObj;
      public IPyroObject oldParent;
      public int oldPos;

      public MoveRecord( IPyroObject moveObj )
      {
         this.moveObj = moveObj;
         oldParent = null;
         oldPos = -1;
      }

      @Override
      public int compareTo( MoveRecord o )
      {
         return oldPos - o.oldPos;
      }
   }
}
