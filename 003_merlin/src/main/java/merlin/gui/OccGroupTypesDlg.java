package merlin.gui;

import java.util.Observer;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.IEditor;
import melvotra.gui.guiPanel;

/**
 * A dialog for editing movement group templates.
 */
public class OccGroupTypesDlg extends ManagerDlg<OccGroupTypeObj, ManagerDlg.IManager<OccGroupTypeObj>> {
    /**
     * This is null until init runs. updateActions checks it so the delete action stays disabled
     * before then.
     */
    private EditObjects.CompositeManager d_mgr;
    private WrapperEditor d_editor;

    /**
     * Creates a new instance
     * @param owner the owner frame
     * @param uSys the unit system to use in the editor
     */
    public OccGroupTypesDlg(JFrame owner, UnitSystem uSys) {
        super(owner, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class);

        // The panel is wrapped so it can serve as the IEditor the manager dialog expects.
        d_editor = new WrapperEditor(new OccGroupsPanel(owner, true));

        final String newMsg = Intl.intl("New Movement Group Template");
        // The order matters, because updateActions reaches the delete action by index 2.
        d_actions = new Action[] {
            newAction(new NewActionListener<>(
                new NewObject<>(OccGroupTypeObj.class,
                    md -> md.occGroupTypes, md -> md.occGroupTypeNameGen,
                    (mgr, obj) -> {
                        // When a new template is created, a separate dialog opens modally on the
                        // application's main frame, data and unit system. It selects the new
                        // object.
                        OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                        dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                        dlg.doModal();
                    },
                    newMsg, OccGroupTypeObj.PROP_NAME, OccGroupTypeObj.OccGroupTypeComp.class,
                    md -> new OccGroupTypeObj()))),
            new RenameAction(OccGroupTypeObj.PROP_NAME, newMsg, md -> md.occGroupTypes),
            new DeleteAction()
        };

        // This runs once in the constructor, before init sets the manager, so delete starts out
        // disabled.
        updateActions();
    }

    /**
     * Wrapper to link the functions for the Composite manager
     */
    private static class WrapperEditor implements IEditor<OccGroupTypeObj> {
        private final OccGroupsPanel occGroupsPanel;

        /**
         * Constructor
         * @param occGroupsPanel the panel to wrap
         */
        public WrapperEditor(OccGroupsPanel occGroupsPanel) {
            this.occGroupsPanel = occGroupsPanel;
        }

        /**
         * Delegates to the wrapped panel
         */
        public void init(OccGroupTypeObj dataObj) {
            occGroupsPanel.init(dataObj);
        }

        /**
         * Delegates to the wrapped panel
         */
        public boolean isModified() {
            return occGroupsPanel.isModified();
        }

        /**
         * Delegates to the wrapped panel
         */
        public OccGroupTypeObj commit(OccGroupTypeObj dataObj) {
            return (OccGroupTypeObj)occGroupsPanel.commit(dataObj);
        }

        /**
         * Delegates to the wrapped panel
         */
        public guiPanel getEditorPanel() {
            return occGroupsPanel.getEditorPanel();
        }

        /**
         * @see OccGroupsPanel#addObserver(Observer)
         */
        public void addObserver(Observer o) {
            occGroupsPanel.addObserver(o);
        }

        /**
         * @see OccGroupsPanel#removeObserver(Observer)
         */
        public void removeObserver(Observer o) {
            occGroupsPanel.removeObserver(o);
        }

        /**
         * Sets the editor panel and its subcomponents enabled/disabled
         * @param b the enable/disable status
         */
        public void setEnabled(boolean b) {
            occGroupsPanel.setEnabled(b);
        }
    }

    /**
     * Initializes the OccGroupTypesDlg
     * @param md the data being operated on
     * @param mgr the manager for the items
     * @param init the initial selection
     */
    public void init(MerlinData md, final EditObjects.CompositeManager<?> mgr, OccGroupTypeObj init) {
        d_mgr = mgr;

        // The manager must be stored before the superclass init, since updateActions reads it.
        super.init(md, d_mgr, d_editor, d_actions);
        updateActions();

        // A null initial object leaves the list selection at the superclass default.
        if (init != null) {
            getList().select(init);
        }
    }

    /**
     * Updates the action buttons
     */
    public void updateActions() {
        // The editor is enabled only while some list item is selected.
        d_editor.setEnabled(getList().getSelectedIx() > -1);
        super.updateActions();
        // This runs after the superclass update, so it overrides whatever state the superclass
        // gave the delete action.
        d_actions[2].setEnabled(
            d_mgr != null &&
            getList().getSelectedIx() > -1 &&
            getList().getNumItems() >= 1);
    }
}
