/*
 * Gives a manager dialog for JSON objects with New and Delete actions and a JsonPnl editor. init
 * must be called with a manager before the actions are enabled. New adds a new object through an
 * undoable write operation run by a UI hook, then refreshes the list and selects the new object.
 * Validation adds a JSON check step, run only when the editor was modified, on top of the base
 * validation.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.IEditor;

public class JsonDlg extends ManagerDlg<JsonObj, ManagerDlg.IManager<JsonObj>> {
   private final IEditor<JsonObj> d_editor = new JsonPnl();
   private final Action[] d_actions = new Action[] {new NewAction(), new DeleteAction()};
   /**
    * Stays null until init, and while it is null both actions are disabled.
    */
   private IManager<JsonObj> d_mgr;

   public JsonDlg(JFrame owner, UnitSystem uSys) {
      super(owner, Intl.intl("Edit JSON Objects"), JsonObj.class);
      updateActions();
   }

   @Override
   protected boolean validateEditor(IEditor<JsonObj> editor, boolean showWarn, boolean allowModify) {
      // Read before the base validation runs, so the JSON check depends on the editor's state on
      // entry.
      boolean modified = d_editor.isModified();

      if (!super.validateEditor(editor, showWarn, allowModify)) {
         return false;
      }

      if (modified) {
         int ix = getList().getSelectedIx();
         JsonObj prof = getList().getItem(ix);
         if (prof != null) {
            if (!validateJson(prof, showWarn, allowModify)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Accepts everything here; subclasses may override it to reject content.
    */
   protected boolean validateJson(JsonObj prof, boolean showWarn, boolean allowModify) {
      return true;
   }

   @Override
   public void updateActions() {
      // Index 0 is New, enabled once a manager is set; index 1 is Delete, which also needs a
      // selected row.
      d_actions[0].setEnabled(d_mgr != null);
      d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
   }

   public void init(MerlinData md, IManager<JsonObj> mgr, JsonObj init) {
      d_mgr = mgr;
      super.init(md, d_mgr, d_editor, d_actions);
      updateActions();
      if (init != null) {
         getList().select(init);
      }
   }

   private class NewAction extends AbstractAction {
      public NewAction() {
         super(Intl.intl("New..."));
      }

      public void actionPerformed(ActionEvent e) {
         // Stops if the pending edits could not be saved first.
         if (!preSave()) return;

         // A one-element array lets the anonymous operation hand back the object it creates.
         final JsonObj[] newProf = new JsonObj[1];
         AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
               md.beginWrite();
               try {
                  newProf[0] = addJson(md, null);
               } finally {
                  md.endWrite();
               }
            }
         };

         UIHook.run(UIHook.getComponent(e), JsonDlg.class.getSimpleName()+".NewAction", op, 2);
         assert(newProf[0] != null);
         getList().updateModelView(d_mgr);
         getList().select(newProf[0]);

         // The editor is marked unmodified, so selecting the new object does not count as an
         // unsaved edit.
         d_editor.getEditorPanel().setModified(false);
         updateActions();
      }
   }

   /**
    * Clones baseProf, or creates an empty object if it is null, and appends it at the end of
    * md.json. The Undo begin and end pair turns the add into one undo step, closed even if the add
    * throws.
    */
   public static JsonObj addJson(MerlinData md, JsonObj baseProf) {
      Undo.begin(Intl.intl("New JSON Object"));
      JsonObj profNew;

      try {
         profNew = (baseProf != null) ? baseProf.clone() : new JsonObj();
         AddObject.add(md, md.json, md.json.getMembers().size(), new JsonObj[]{profNew});
      } finally {
         Undo.end(md);
      }
      return profNew;
   }
}
