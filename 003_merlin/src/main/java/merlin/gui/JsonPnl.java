/*
 * Edits one JSON object as raw text in a scrollable text area. Any document edit marks the panel
 * modified. init loads the object's text and clears the flag. commit writes the text back inside
 * an undo step under a data write lock and clears the flag.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.JsonObj;
import merlin.data.MerlinData;

import melvotra.gui.IEditor;
import melvotra.gui.guiPanel;

public class JsonPnl extends guiPanel implements IEditor<JsonObj> {
   private final JTextArea d_textArea = new JTextArea();
   private boolean d_modified;

   public JsonPnl() {
      d_textArea.getDocument().addDocumentListener(new DocumentListener() {
         public void removeUpdate(DocumentEvent e) {
            changed(e);
         }

         public void insertUpdate(DocumentEvent e) {
            changed(e);
         }

         public void changedUpdate(DocumentEvent e) {
            changed(e);
         }

         private void changed(DocumentEvent e) {
            setModified(true);
         }
      });

      JScrollPane sp = new JScrollPane(d_textArea);
      sp.setPreferredSize(new Dimension(300, 200));
      add(sp, BorderLayout.CENTER);
   }

   @Override
   public void setModified(boolean modified) {
      super.setModified(modified);
      // Stored here as well as in the superclass, and isModified returns true if either is set.
      d_modified = modified;
   }

   @Override
   public boolean isModified() {
      return d_modified || super.isModified();
   }

   @Override
   public guiPanel getEditorPanel() {
      return this;
   }

   @Override
   public JsonObj preview(JsonObj previewObj) {
      return previewObj;
   }

   @Override
   public void init(JsonObj dataObj) {
      // A null object only disables the panel, and the previous text and modified flag are kept.
      if (dataObj == null) {
         setEnabled(false);
      } else {
         setEnabled(true);
         d_textArea.setText(dataObj.getJson());
         // Must come after setText, because setText fires the document listener, which marks the
         // panel modified.
         setModified(false);
      }
   }

   @Override
   public JsonObj commit(final JsonObj dataObj) {
      if (dataObj != null) {
         AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
               Undo.begin(Intl.intl("Edit JSON Object"));
               md.beginWrite();
               try {
                  // Records the object's state before the new text is set, so undoing the step
                  // brings back the previous JSON.
                  Undo.insertUndoEntry_restore(md, dataObj);
                  dataObj.setJson(d_textArea.getText());
               } finally {
                  Undo.end(MerlinApp.getApp().getData());
                  md.endWrite();
               }
            }
         };

         UIHook.run(this, JsonPnl.class.getSimpleName()+".commit", op, 2);
      }
      // The flag is cleared even when dataObj is null and nothing is written.
      setModified(false);
      return dataObj;
   }
}
