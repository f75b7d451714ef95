/*
 * Edits the script text of one ScriptObj in a text area with JavaScript syntax highlighting. init
 * loads the object's script and clears the modified flag, every later insert, removal or attribute
 * change in the document sets the flag, and commit writes the text back to the object inside an
 * undoable write operation run through UIHook, then clears the flag. The panel keeps its own
 * modified flag next to the superclass flag, and isModified reports true when either is set. When
 * init receives null the panel is disabled and the text is left as it was.
 */
package merlin.gui.scripting;

import java.awt.BorderLayout;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import melvotra.gui.IEditor;
import melvotra.gui.guiPanel;

public class ScriptEditorPanel extends guiPanel implements IEditor<ScriptObj> {

    private final RSyntaxTextArea d_textArea = new RSyntaxTextArea(20,80);
    private boolean d_modified;

    /**
     * Creates a ScriptEditorPanel.
     */
    public ScriptEditorPanel() {
        d_textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
        d_textArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                changed(e);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                changed(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed(e);
            }

            // All three document callbacks end here, so any edit at all marks the panel modified.
            private void changed(DocumentEvent e) {
                setModified(true);
            }
        });
        d_textArea.setEnabled(false);
        RTextScrollPane scrollPane = new RTextScrollPane(d_textArea);
        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public void setModified(boolean modified) {
        // Both flags are set together so that a reset through this method clears the superclass
        // state as well.
        super.setModified(modified);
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
    public ScriptObj preview(ScriptObj previewObj) {
        // No preview transformation: the object passed in is returned as it is.
        return previewObj;
    }

    @Override
    public void init(ScriptObj dataObj) {
        if (dataObj == null) {
            setEnabled(false);
        } else {
            setEnabled(true);
            d_textArea.setText(dataObj.getScript());
            // Clearing has to come after setText, because setText fires the document listener,
            // which sets the flag back to true.
            setModified(false);
        }
    }

    @Override
    public ScriptObj commit(final ScriptObj dataObj) {
        if (dataObj != null) {

            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    // The undo group opened here is closed in the finally block, so the restore
                    // entry and the new script text form one undo step even if setScript throws.
                    Undo.begin(Intl.intl("Edit JSON Object"));
                    md.beginWrite();
                    try {

                        /* Insert the undo entry */
                        Undo.insertUndoEntry_restore(md, dataObj);

                        /* Change the string */
                        dataObj.setScript(d_textArea.getText());
                    } finally {
                        Undo.end(MerlinApp.getApp().getData());
                        md.endWrite();
                    }
                }
            };
            UIHook.run(this, "JsonPnl.commit", op, 2);

        }
        // The flag is cleared even when dataObj is null, and the same object is returned that was
        // passed in.
        setModified(false);
        return dataObj;
    }
}
