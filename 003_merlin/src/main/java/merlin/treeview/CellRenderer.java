/*
 * Renders tree nodes from the default look with empty text, then lets guiUtil.decorateCellRenderer
 * style the value. d_lastObj keeps the value from the latest call only when decoration returns
 * true, otherwise null.
 */
package merlin.treeview;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

public class CellRenderer extends DefaultTreeCellRenderer
{
   private final MerlinData d_data;
   private IMerlinObj d_lastObj = null;

   public CellRenderer(MerlinData data)
   {
      d_data = data;
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
   {
      // Passing an empty string keeps the default renderer from showing value.toString.
      Component c = super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
      d_lastObj = null;
      if (guiUtil.decorateCellRenderer(d_data, value, this, sel, hasFocus)) {
         d_lastObj = (IMerlinObj) value;
      }
      return c;
   }
}
