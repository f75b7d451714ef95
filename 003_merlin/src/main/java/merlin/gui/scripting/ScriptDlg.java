package merlin.gui.scripting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptGroup;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.NewActionListener;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.IEditor;

/**
 * Manages the list of custom scripts
 *
 */
public class ScriptDlg extends ManagerDlg<ScriptObj,ManagerDlg.IManager<ScriptObj>> {

    /** Editor */
    private final IEditor<ScriptObj> d_editor = new ScriptEditorPanel();
    /**
     * Indexes 0 and 1 are the new and rename actions that updateActions toggles, so their order in
     * the array must not change.
     */
    private final Action[] d_actions;
    /**
     * Stays null until init runs, which keeps the new and rename actions disabled.
     */
    private IManager<ScriptObj> d_mgr;

    /**
     * Creates a script dialog with the specified owner
     * and unit system.
     *
     * @param owner
     * @param uSys
     */
    public ScriptDlg(JFrame owner, UnitSystem uSys) {
        super(owner,Intl.intl("Edit Custom Scripts"),ScriptObj.class);
        String newMsg = "New Custom Script";
        
        // Each new script opens in a fresh modal ScriptDlg built from the application's main
        // frame, data and unit system.
        d_actions = new Action[]
        {
            super.newAction(new NewActionListener<ScriptObj>(
                            new NewObject<ScriptObj>(
                                ScriptObj.class,
                                md->{ return md.customScripts; },
                                md->{ return md.customScriptNameGen; },
                                (mgr, obj) -> {
                                    ScriptDlg dlg=new ScriptDlg(MerlinApp.getApp().getMainFrame(),MerlinApp.getApp().getUnitSystem());
                                    dlg.init(MerlinApp.getApp().getData(),mgr,obj);
                                    dlg.doModal();
                                },
                                newMsg,
                                ScriptObj.PROP_NAME,
                                ScriptGroup.class,
                                (MerlinData md)->{ return new ScriptObj(); }
                                )
                            )
                ),
            new RenameAction(ScriptObj.PROP_NAME,newMsg,md->{ return md.customScripts; }),
            new ManagerDlg.DeleteAction(),
        };
        // d_mgr is still null at this point, so this call disables both the new and rename
        // actions.
        updateActions();
    }

    @Override
    protected boolean validateEditor(IEditor<ScriptObj> editor, boolean showWarn, boolean allowModify) {
        /* Validate the editor */
        boolean modified=d_editor.isModified();
        // The modified flag is read before the superclass validates, because that validation may
        // save and clear it.
        if (!super.validateEditor(editor, showWarn, allowModify)) {
            return false;
        }
        if (modified) {
            
            // Only the selected script is checked, and only when the editor was modified; an empty
            // selection yields null and passes.
            int ix=getList().getSelectedIx();
            ScriptObj prof=(ScriptObj)getList().getItem(ix);
            if (prof != null) {
                if (!validateScript(prof, showWarn, allowModify)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Hook for checking a script's content; this class accepts every script.
     */
    protected boolean validateScript(ScriptObj prof, boolean showWarn, boolean allowModify) {
        return true;
    }

    @Override
    public void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        // Rename needs a manager and a selected row; a selected index of -1 means no selection.
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }

    /**
     * Validates and saves the editor and initializes this dialog
     * with the specified <code>MerlinData</code>,
     * <code>IManager</code>, and <code>ScriptObj</code>
     *
     * @param md
     * @param mgr
     * @param init
     */
    public void init(MerlinData md, IManager<ScriptObj> mgr, ScriptObj init) {
        // Assigned before super.init and updateActions so both see the manager and enable the
        // actions.
        d_mgr = mgr;
        
        /* Fill the list with existing custom scripts */
        super.init(md, d_mgr, d_editor, d_actions);
        updateActions();
        if (init != null) {
            // Preselects the given script, for example the one just created by the new action.
            getList().select(init);
        }
    }

    /**
     * Action which creates a new custom script.
     */
    private class NewAction extends AbstractAction {

        public NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Pending edits are saved first; a failed save cancels the creation.
            if (!preSave()) {
                return;
            }

            // A one-element array lets the anonymous operation hand back the created script.
            final ScriptObj[] newScript = new ScriptObj[1];
            AMerlinOp op = new AMerlinOp() {

                @Override
                public void run(MerlinApp app, MerlinData md) {
                    // The insert runs under the model's write lock, and the finally block releases
                    // it even if the insert throws.
                    md.beginWrite();
                    try {
                        newScript[0] = addScript(md, null);
                    } finally {
                        md.endWrite();
                    }
                }
            };
            UIHook.run(UIHook.getComponent(e), "ScriptDlg.NewAction", op, 2);
            // This assumes UIHook.run has already executed the operation by the time it returns.
            assert(newScript[0] != null);

            /* Update the model */
            getList().updateModelView(d_mgr);

            /* Select the new script */
            getList().select(newScript[0]);

            /* No longer dirty */
            d_editor.getEditorPanel().setModified(false);
            // Refreshes the rename enablement, since the selection has changed.
            updateActions();
        }
    }

    /**
     * Adds a new custom script to the specified merlin model.
     * 
     * @param md model to add the new custom script to
     * @param name the name of the new custom script
     * @return the new custom script that was created
     */
    public static ScriptObj addScript(MerlinData md, String name) {


        // Groups construction and insertion into one undo step; the finally block always closes
        // it.
        Undo.begin(Intl.intl("New Custom Script"));
        ScriptObj scriptNew;
        try {
            /* Construct the new script */
            scriptNew = new ScriptObj();
            // The name may be null, as the new action passes null.
            scriptNew.setName(name);


            /**
             * Add the new script
             */
            AddObject.add(md, md.customScripts, md.customScripts.getMembers().size(), new ScriptObj[]{scriptNew});
        } finally {
            Undo.end(md);
        }
        return scriptNew;
    }

}
