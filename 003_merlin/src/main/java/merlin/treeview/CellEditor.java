/*
 * Edits a tree node by showing the name from the object's entry point rather than its string form,
 * and sets the editing icon from guiUtil.decorateIcons. Every lookup into the data runs under its
 * read lock. Editing is allowed only when exactly one node is selected and its entry point allows
 * renaming.
 */
package merlin.treeview;

import java.awt.Component;
import java.util.Collection;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;

public class CellEditor extends DefaultTreeCellEditor implements TreeCellEditor
{
   private final MerlinData d_data;

   public CellEditor(MerlinData md, TreeView tree, CellRenderer ren)
   {
      super(tree, ren);
      d_data = md;
   }

   @Override
   public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
   {
      // The read lock is taken before any access to the data and released in finally, so an
      // exception from an entry point cannot leave it held.
      d_data.beginRead();
      try {
         IMerlinObj obj = (IMerlinObj) value;
         @SuppressWarnings("unchecked")
         TVEntryPoint<Object> ep = (TVEntryPoint<Object>) Util.getEP(value);
         // A value with no entry point gets an empty name and keeps the default editing icon.
         String name = "";
         if (ep != null) {
            name = ep.getName(d_data, obj);
         }
         Component c = super.getTreeCellEditorComponent(tree, name, isSelected, expanded, leaf, row);

         if (ep != null) {
            boolean vis = ep.isVisible(d_data, obj);
            // Icon 0 is used for visible objects and icon 1 for hidden ones, both from the array
            // that decorateIcons returns.
            int iconix = (vis) ? 0 : 1;

            Collection<? extends SimError> errors = ep.getErrors(d_data, obj);
            Icon[] icons = guiUtil.decorateIcons(d_data, ep, c, obj, errors);
            this.editingIcon = icons[iconix];
         }

         return c;
      }
      finally {
         d_data.endRead();
      }
   }

   @Override
   public boolean isCellEditable(EventObject evt)
   {
      TreeView t = (TreeView) tree;
      // Checked before taking the lock, so an empty or multiple selection returns without touching
      // the data; getSelectionPath below relies on there being exactly one selection.
      if (t.getSelectionCount() != 1) {
         return false;
      }
      d_data.beginRead();
      try {
         IMerlinObj sel = (IMerlinObj) t.getSelectionPath().getLastPathComponent();
         @SuppressWarnings("unchecked")
         TVEntryPoint<Object> ep = (TVEntryPoint<Object>) Util.getEP(sel);

         return super.isCellEditable(evt) && ep != null && ep.canRename(d_data, sel);
      }
      finally {
         d_data.endRead();
      }
   }
}
