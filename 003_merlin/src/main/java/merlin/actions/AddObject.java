/*
 * Inserts objects into a composite at a given index as one undoable insert. The result of
 * performing the insert against the selection is recorded as the undo entry. The varargs form only
 * wraps its arguments in a list.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class AddObject {
  public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, int ix, @SuppressWarnings("unchecked") T... objs) {
    add(md, parent, ix, Arrays.asList(objs));
  }

  public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, 
      int ix, Collection<T> objs) {
    Undo.InsertOp<T> op = new Undo.InsertOp<>(parent, objs, ix);
    Undo.insertEntry(md, op.perform(md.selection));
  }
  
}
