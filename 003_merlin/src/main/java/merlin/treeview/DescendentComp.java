package merlin.treeview;

import java.util.Comparator;

import javax.swing.tree.TreePath;

/**
 * Orders tree paths by ancestry: a descendant sorts after its ancestor when forward, before when
 * not. Unrelated paths are ordered by depth, shallower first when forward, deeper first when not,
 * and paths of one depth by hash code, so that a sorted set keeps each of them.
 */
public class DescendentComp implements Comparator<TreePath>
{
   private final boolean d_forward;

   public DescendentComp()
   {
      this(true);
   }

   public DescendentComp(boolean forward)
   {
      d_forward = forward;
   }

   @Override
   public int compare(TreePath o1, TreePath o2)
   {
      if (o1.equals(o2)) {
         return 0;
      }

      int pos = (d_forward) ? 1 : -1;
      if (o2.isDescendant(o1)) {
         return pos;
      }
      else {
         int c = Integer.compare(o1.getPathCount(), o2.getPathCount());
         return pos * ((c != 0) ? c : Integer.compare(o1.hashCode(), o2.hashCode()));
      }
   }
}
