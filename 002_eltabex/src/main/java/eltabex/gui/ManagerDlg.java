/*
 * Generic dialog for editing the objects of one manager. `init` binds the manager, the item
 * editor, an optional manager editor and the buttons, then fills `RecordList` from `getModelColl`.
 * Selection changes reach `valueChanged`, which offers to save unsaved edits before loading the
 * newly selected object. `d_edix` holds the row loaded in the editor and must be kept equal to it
 * by every path. Adding and deleting run as undoable tasks on the model's task manager and then
 * refresh the list. OK and Apply commit, while Escape and the close box go through `closePressed`,
 * which asks about unsaved edits.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.JFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.util.NamedSorter;
import melvotra.gui.DlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.InvisibleSplitPane;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Task;

/**
 * Edits the objects of a manager (meshes, HVAC components, scenarios, ...): a
 * list of the objects with action buttons on the left, the editor of the
 * selected object on the right. Unsaved edits are offered for saving before
 * the selection changes or the dialog closes.
 */
public class ManagerDlg<T extends INamed, MgrT extends Composite<T>> extends guiDialog
        implements ListSelectionListener, Observer, DlgListener {
    private static final long serialVersionUID = -1405632683364017337L;

    private final guiPanel d_actPanel;
    private final guiPanel d_edPanel;
    private final RecordList d_recs;

    private MgrT d_mgr;
    private IEditor<T> d_editor;
    private IEditor<MgrT> d_mgrEditor;
    private Consumer<T> d_selHandler;
    /** the list index of the object loaded in the editor, -1 for none */
    protected int d_edix = -1;

    /**
     * @param hasApply  whether the dialog has an Apply button beside OK and Close
     */
    public ManagerDlg(JFrame owner, String title, boolean hasApply) {
        // The dialog always has OK and Cancel buttons; Apply is added only when `hasApply` is
        // true.
        super(owner, title, hasApply ? OK | APPLY | CANCEL : OK | CANCEL);
        d_recs = new RecordList();
        d_recs.addListener(this);
        addDlgListener(this);

        CloseListener closeLis = new CloseListener();
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // The dialog's existing Escape binding is replaced with `CloseListener`, so Escape goes
        // through the unsaved-edits check instead of cancelling at once.
        getRootPane().unregisterKeyboardAction(ks);
        getRootPane().registerKeyboardAction(closeLis, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The close box no longer hides the dialog itself, and the inherited cancel listener is
        // removed, so only `CloseListener` reacts to closing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        removeWindowListener(d_cancelListener);
        addWindowListener(closeLis);

        Container content = getDialogPane();
        content.setLayout(new BorderLayout());
        guiPanel left = new guiPanel(new GridBagLayout());
        d_actPanel = new guiPanel(new GridBagLayout());
        d_edPanel = new guiPanel(new BorderLayout());
        GridBagUtil.add(left, d_recs, 0, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.BOTH, 1.0, 1.0);
        GridBagUtil.add(left, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 0.0);
        InvisibleSplitPane split = new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, d_edPanel);
        split.setDividerSize(12);
        content.add(split, BorderLayout.CENTER);
        setResizable(true);
    }

    /** @return the list of the manager's objects */
    public RecordList getList() { return d_recs; }

    /** Sets what runs when the selection in the list changes (with the new selection, or null). */
    public void setSelectionHandler(Consumer<T> handler) { d_selHandler = handler; }

    /** @return the object selected in the list, or null */
    public T getSelectedInList() {
        int ix = d_recs.getSelectedIx();
        return ix < 0 ? null : d_recs.getItem(ix);
    }

    /** @return the objects listed, in list order; by default all of the manager's objects, sorted by name */
    protected Collection<? extends T> getModelColl(MgrT manager) {
        // The manager's flattened objects are copied and sorted by name.
        List<T> objs = new ArrayList<>(manager.flatten());
        objs.sort(new NamedSorter());
        return objs;
    }

    public void init(MgrT mgr, IEditor<T> editor, Action[] actions, T initSel) {
        init(mgr, editor, null, actions, initSel);
    }

    /**
     * Binds the dialog to a manager.
     * @param mgrEditor  an editor of the manager's own properties shown above the list, or null
     * @param actions    the buttons under the list, in order
     * @param initSel    the object selected first, or null
     */
    public void init(MgrT mgr, IEditor<T> editor, IEditor<MgrT> mgrEditor, Action[] actions, T initSel) {
        d_mgr = mgr;
        d_editor = editor;
        d_mgrEditor = mgrEditor;

        // The panels are emptied first so that `init` can be called again for another manager.
        d_edPanel.removeAll();
        d_edPanel.add(editor.getEditorPanel(), BorderLayout.CENTER);
        if (mgrEditor != null) {
            mgrEditor.init(mgr);
            getDialogPane().add(mgrEditor.getEditorPanel(), BorderLayout.NORTH);
        }
        d_actPanel.removeAll();
        for (int m = 0; m < actions.length; ++m)
            GridBagUtil.add(d_actPanel, new JButton(actions[m]), 0, m, 1, 1, m == 0 ? 0 : 6, 0, 0, 0,
                    GridBagConstraints.HORIZONTAL, 1.0, 0.0);

        // `d_edix` is reset before the refill so that the first selection counts as a change and
        // loads the editor.
        d_edix = -1;
        d_recs.updateModelView(mgr);
        // A given `initSel` that is not in the list selects nothing.
        if (initSel != null)
            d_recs.select(initSel);
        else if (d_recs.getNumItems() > 0)
            d_recs.select(0);
        else
            editor.init(null);
        pack();
    }

    /** Reloads the editor from the object (after it was changed elsewhere, e.g. renamed). */
    public void initItem(T rec) {
        // The editor is reloaded only when `rec` is the object currently in it.
        if (d_edix > -1 && d_recs.getItem(d_edix) == rec)
            d_editor.init(rec);
    }

    /**
     * Offers to save the editor's changes before an action that changes the list.
     * @return false when the user cancels or the changes do not validate
     */
    public boolean preSave() {
        // With no editor, no loaded row or no modifications, there is nothing to ask about.
        if (d_editor == null || d_edix < 0 || !d_editor.isModified())
            return true;
        switch (showConfirm()) {
        case JOptionPane.YES_OPTION:
            return handleYes();
        case JOptionPane.NO_OPTION:
            // "No" discards the edits by reloading the editor from the unchanged object.
            d_editor.init(d_recs.getItem(d_edix));
            return true;
        default:
            // Cancel or dismissing the prompt aborts the caller's action.
            return false;
        }
    }

    /** Adds a new object to the manager (undoably) and selects it. */
    protected void addNew(T obj, String undoName) {
        PyroMod domain = d_mgr.getDomain();
        // The add runs through the task manager so it can be undone. Selecting the new object
        // afterwards fires `valueChanged`, which loads it into the editor.
        domain.getTaskManager().exec(new AddTask<T>(d_mgr, obj), undoName);
        d_recs.updateModelView(d_mgr);
        d_recs.select(obj);
    }

    /** @return the manager the dialog is bound to, or null before init */
    protected MgrT getManager() { return d_mgr; }

    /**
     * Deletes the selected object from the model (undoably, its users first given a replacement as
     * Edit > Delete does) and selects its neighbour.
     */
    public void deleteCurrentItem() {
        int ix = d_recs.getSelectedIx();
        if (ix < 0)
            return;
        T obj = d_recs.getItem(ix);
        PyroMod domain = d_mgr.getDomain();
        Task task = Actions.getDeleteTask(domain, Collections.singletonList(obj));
        // A null task leaves both the model and the list unchanged.
        if (task == null)
            return;
        domain.getTaskManager().exec(task, Intl.intl("Delete"));
        // `d_edix` is reset because the deleted object is gone; the next selection then loads
        // without a save prompt for it.
        d_edix = -1;
        d_recs.updateModelView(d_mgr);
        if (d_recs.getNumItems() > 0)
            d_recs.select(Math.min(ix, d_recs.getNumItems() - 1));
        else
            d_editor.init(null);
    }

    private int showConfirm() {
        // Callers reach this only with a valid `d_edix`, since the prompt names the loaded object.
        String msg = String.format(Intl.intl("Save changes to %s?"), d_recs.getItem(d_edix).getName());
        // The default confirm dialog offers Yes, No and Cancel.
        return JOptionPane.showConfirmDialog(this, msg);
    }

    private boolean handleYes() {
        // When validation fails, the edited row is selected again and false tells the caller to
        // abort.
        if (!d_editor.getEditorPanel().validateData(true, true)) {
            d_recs.select(d_edix);
            return false;
        }
        d_editor.commit(d_recs.getItem(d_edix));
        d_recs.repaint();
        return true;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events in mid-adjustment and those caused by `updateModelView` clearing the list are
        // ignored.
        if (e.getValueIsAdjusting() || d_recs.d_suppressNotify)
            return;
        int ix = d_recs.getSelectedIx();
        // A selection that is already loaded is a no-op; this also ends the event fired when a
        // cancel reselects `d_edix`.
        if (ix == d_edix)
            return;
        // The bound check guards against a list that has shrunk since the row was loaded.
        if (d_edix > -1 && d_edix < d_recs.getNumItems() && d_editor.isModified()) {
            switch (showConfirm()) {
            case JOptionPane.YES_OPTION:
                // If validation failed, `handleYes` has already reselected the old row, so
                // `d_edix` stays unchanged.
                if (!handleYes())
                    return;
                break;
            case JOptionPane.NO_OPTION:
                break;
            default:
                // Cancel restores the previous row. The event this fires returns early because the
                // index equals `d_edix`.
                d_recs.select(d_edix);
                return;
            }
        }
        // `d_edix` is updated before the editor loads, so calls made during loading see the new
        // row.
        d_edix = ix;
        d_editor.init(ix > -1 ? d_recs.getItem(ix) : null);
        if (d_selHandler != null)
            d_selHandler.accept(getSelectedInList());
    }

    /** Follows changes of the editor's fields: nothing to do beyond what the editor tracks. */
    @Override
    public void update(Observable o, Object arg) {
        // Repainting shows names changed through the editor.
        d_recs.repaint();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // A missing editor, or no loaded row, counts as valid.
        return (d_editor == null || d_edix < 0 || d_editor.getEditorPanel().validateData(showWarn, allowModify))
                && (d_mgrEditor == null || d_mgrEditor.getEditorPanel().validateData(showWarn, allowModify));
    }

    @Override
    public void okPressed() {
        // OK commits exactly as Apply does.
        applyPressed();
    }

    @Override
    public void applyPressed() {
        // The item editor and the manager editor are committed separately, each only when
        // modified.
        if (d_edix > -1 && d_editor.isModified()) {
            d_editor.commit(d_recs.getItem(d_edix));
            d_recs.repaint();
        }
        if (d_mgrEditor != null && d_mgrEditor.isModified())
            d_mgrEditor.commit(d_mgr);
    }

    /**
     * Cancel commits nothing, and closing is handled through `CloseListener` and `closePressed`.
     */
    @Override
    public void cancelPressed() { }

    @Override
    public void helpPressed() { }

    @Override
    public void resetPressed() { }

    @Override
    public void closePressed() {
        // Closing asks about unsaved edits just as changing the selection does.
        if (d_edix > -1 && d_editor.isModified()) {
            switch (showConfirm()) {
            case JOptionPane.YES_OPTION:
                // When validation fails, the dialog stays open.
                if (handleYes())
                    setVisible(false);
                break;
            case JOptionPane.NO_OPTION:
                d_editor.init(d_recs.getItem(d_edix));
                setVisible(false);
                break;
            default:
                // Cancel keeps the dialog open with the edits intact.
                break;
            }
        } else {
            setVisible(false);
        }
    }

    private class CloseListener extends WindowAdapter implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) { close(); }

        @Override
        public void windowClosing(WindowEvent e) { close(); }

        private void close() {
            // Escape and the close box both end here: the status is set and a button press with
            // the same code is fired, instead of hiding the dialog directly.
            d_status = 16;
            fireButtonPressed(16);
        }
    }

    /** The list of the manager's objects, in the order getModelColl gives. */
    public class RecordList extends guiPanel {
        private static final long serialVersionUID = 4032209311296530017L;

        /**
         * The model holds the objects themselves; the renderer turns them into names.
         */
        private final DefaultListModel<T> d_model = new DefaultListModel<>();
        private final JList<T> d_list = new JList<>(d_model);
        /** set while updateModelView refills the list, so the selection it clears does not reach the editor */
        private boolean d_suppressNotify;

        public RecordList() {
            super(new BorderLayout());
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_list.setCellRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Null values render as an empty row; any other value must be an `INamed`.
                    setText(value == null ? "" : ((INamed) value).getName());
                    return this;
                }
            });
            JScrollPane scroll = new JScrollPane(d_list);
            scroll.setPreferredSize(new Dimension(180, 300));
            add(scroll, BorderLayout.CENTER);
        }

        public void addListener(ListSelectionListener l) { d_list.addListSelectionListener(l); }

        public int getSelectedIx() { return d_list.getSelectedIndex(); }

        public T getItem(int ix) { return d_model.getElementAt(ix); }

        public int getNumItems() { return d_model.getSize(); }

        public void select(int ix) {
            // Selecting by index fires `valueChanged` through the list listener.
            d_list.setSelectedIndex(ix);
            d_list.ensureIndexIsVisible(ix);
        }

        public void select(T obj) {
            // An object not in the list is ignored.
            int ix = d_model.indexOf(obj);
            if (ix > -1)
                select(ix);
        }

        /** Refills the list from the manager, keeping the selected object selected. */
        public void updateModelView(MgrT mgr) {
            // The selected object is captured before the clear below drops the selection.
            T sel = getSelectedInList();
            List<T> objs = new ArrayList<>(getModelColl(mgr));
            // The flag stays true only while the model is cleared and refilled, so `valueChanged`
            // ignores the events that this refill fires.
            d_suppressNotify = true;
            d_model.clear();
            for (T obj : objs)
                d_model.addElement(obj);
            d_suppressNotify = false;
            // Reselecting fires `valueChanged` normally; it loads the editor only if the object's
            // row differs from `d_edix`. An object no longer present leaves the list without a
            // selection.
            if (sel != null)
                select(sel);
        }
    }

    /** Deletes the object selected in the list. */
    public class DeleteAction extends guiAction {
        private static final long serialVersionUID = -4410553883117917493L;

        public DeleteAction() {
            super(Intl.intl("Delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only a Yes answer deletes; the prompt names the selected object.
            int opt = JOptionPane.showConfirmDialog(ManagerDlg.this,
                    String.format(Intl.intl("Delete %s?"), getSelectedInList().getName()),
                    Intl.intl("Delete"), JOptionPane.YES_NO_OPTION);
            if (opt == JOptionPane.YES_OPTION)
                deleteCurrentItem();
        }
    }
}
