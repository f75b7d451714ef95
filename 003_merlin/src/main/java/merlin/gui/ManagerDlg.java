/*
 * Runs a dialog that lists the items of a manager on the left and edits the selected one in a
 * pluggable editor on the right, with an optional editor for the manager itself across the top. A
 * derived class must call init to supply the data, manager, editors and actions before the dialog
 * is used. Selection changes from RecordList reach valueChanged, which compares the new index with
 * d_edix, asks whether to save pending edits, and then commits through handleYes or reloads
 * through handleNo. Actions for delete, library, new and rename run preSave first and then refresh
 * the list from the manager; data events for added objects also refresh and select them.
 */
package merlin.gui;

import java.awt.BorderLayout;
import melvotra.gui.InvisibleSplitPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import melvotra.gui.DlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * Base dialog that handles edits of a list of items
 */

public class ManagerDlg
       <T extends ICompElement,
        MgrT extends ManagerDlg.IManager<T>>
        extends guiDialog
        implements ListSelectionListener,
                   DlgListener,
                   Observer,
                   ActionListener,
                   IEventObserver
{
    /**
     * Source of the items shown in the dialog.
     */

    public interface IManager<T>
    {
        /**
         * Number of items; the dialog treats indices 0 to size()-1 as valid for the edited
         * position.
         */
        public int size();
        /**
         * Text shown for an item, both in the list rows and in the save prompt.
         */
        public String describe(T template);
        /**
         * Items in display order; the default getModelColl fills the list from this.
         */
        public Collection<T> getSorted();
    }

    /**
     * Private implementation.
     */

    private final JFrame               d_owner;
    /**
     * Holds the manager editor's panel at the top of the dialog; it is refilled in init.
     */
    private final guiPanel             d_mgrEdPanel;
    /**
     * Holds one button for each action under the list; init clears and refills it.
     */
    private final guiPanel             d_actPanel;
    /**
     * Right side of the split pane; holds the item editor's panel.
     */
    private final guiPanel             d_edPanel;
    private final ListCellRenderer<?> d_ren;
    /**
     * Action property key for key strokes bound to the list
     * (further strokes use KEY1, KEY2, ...).
     */

    public static final String KEY = "KEY";




    /**
     * Set by init; null until then, which updateActions treats as a disabled state.
     */
    private MgrT     d_mgr;
    private ManagerDlg<T, MgrT>.RecordList  d_recs;

    /**
     * Receives the item at d_edix through init and writes it back through commit; it is observed
     * so list rows repaint when it changes.
     */
    private IEditor<T> d_editor;
    private IEditor<MgrT> d_mgrEditor;

    private MerlinData  d_md;

    /**
     * Index of the item loaded in d_editor, or -1 when none is loaded; valueChanged compares it
     * with the new selection to skip reloading the same item.
     */
    protected int       d_edix;
    /**
     * Used to pick this type's records out of data events and passed to the name prompt in
     * RenameAction.
     */
    private Class<T> d_clazz;

    /**
     * action list
     */

    protected Action [] d_actions;

    /**
     *
     * @param owner Frame
     */

    protected ManagerDlg(JFrame owner, String title, Class<T> clazz)
    {
        // Registers for application data events so update(Events) can react to newly added objects
        // of type T.
        super(owner, title, 11);
        d_clazz = clazz;
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        d_owner = owner;

        d_mgr = null;
        d_editor = null;
        d_mgrEditor = null;
        d_md = null;

        d_ren = new ManagedListCellRen();

        d_recs = new RecordList();

        //
        // listen for stuff
        //

        d_recs.addListener(this);

        // -1 means no item is loaded yet.
        d_edix = -1;


        //
        // listen for stuff
        //

        addDlgListener(this);



        // One listener serves both the Escape key and the window close button, so both report the
        // same status through fireButtonPressed.
        CloseListener closeLis = new CloseListener();

        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // Escape may already be bound on the root pane, so it is unbound before being rebound to
        // the close listener.
        getRootPane().unregisterKeyboardAction(ks);
        getRootPane().registerKeyboardAction(closeLis, ks,
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);

        // With DO_NOTHING_ON_CLOSE and the default cancel listener removed, closing the window
        // only runs CloseListener and does not hide the dialog directly.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        removeWindowListener(d_cancelListener);
        addWindowListener(closeLis);



        /*
         * construct the dialog
         */

        Container content = getDialogPane();

        content.setLayout(new BorderLayout());

        d_mgrEdPanel = new guiPanel(new GridBagLayout());

        guiPanel panel = new guiPanel(new GridBagLayout());
        d_edPanel = new guiPanel(new GridBagLayout());



        d_actPanel = new guiPanel(new GridBagLayout());

        GridBagUtil.add(d_actPanel, Box.createGlue(),
                        0,100,1,1,0,0,0,0,0,1.0,1.0);

        GridBagUtil.add(panel, d_recs,
                        0,0,1,1,0,0,12,0,1,1.0,1.0);

        GridBagUtil.add(panel, d_actPanel,
                        0,1,1,1,0,0,0,0,1,1.0,0.0);

        // List and action buttons form the left side, the item editor the right side.
        InvisibleSplitPane splitPane =
            new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                   true,
                                   panel,
                                   d_edPanel);
        splitPane.setDividerSize(12);

        content.add(d_mgrEdPanel, BorderLayout.NORTH);
        content.add(splitPane, BorderLayout.CENTER);

        setResizable(true);

    }

    /**
     * Get the MerlinData.
     * @return MerlinData
     */

    public MerlinData getMerlinData() { return d_md; }

    /**
     * Sets status 16 and fires it, the same path CloseListener.close takes.
     */
    public void actionPerformed(ActionEvent evt) {
        d_status = 16;
        fireButtonPressed(16);
    }

    /**
     * Get the list.
     * @return The list.
     */

    public RecordList getList() { return d_recs; }

    /**
     * Runs before actions that change the list; returns false when the user cancels the prompt or
     * validation blocks the save, and the caller must then stop. Unmodified edits pass straight
     * through.
     */
    protected final boolean preSave()
    {
        // Precondition: init has set d_editor and d_edix is a valid index whenever the editor
        // reports a change, since showConfirm and the reload read the item there.
        if (d_editor.isModified()) {
            int opt = showConfirm();

            if (opt == JOptionPane.NO_OPTION) {
                //
                // discard the edits by reloading the current item
                //

                d_editor.init(getList().getItem(d_edix));
            } else if (opt == JOptionPane.YES_OPTION) {
                // Validates and commits; on failure handleYes has already put the selection back
                // on the edited item.
                boolean res = handleYes();
                if (!res) return false;
            } else {
                return false;
            }
        }


        return true;
    }


    /**
     * ListSelectionListener notification.
     * @param e The event.
     */

    public void valueChanged(ListSelectionEvent e)
    {
        //
        //Ignore extra messages.
        //

        if (e.getValueIsAdjusting()) return;
        try {
            // Read from the list rather than the event, because RecordList also fires its own
            // synthesized events.
            int ix = getList().getSelectedIx();


            //
            // don't reinitialize if element selected is the current
            // element
            //

            if (d_edix == ix) return;




            // Only prompts when the old index still fits the manager's size; after a removal
            // d_edix can point past the end and the prompt is skipped.
            if (-1 < d_edix && d_edix < d_mgr.size() && d_editor.isModified()) {

                switch (showConfirm()) {
                case JOptionPane.YES_OPTION:
                    // On invalid data the selection goes back to the old item and the new one is
                    // not loaded, so the user stays on the item that failed.
                    boolean res = handleYes();
                    if (!res) {
                        handleCancel();
                        return;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    break;
                default:
                    handleCancel();
                    return;
                }
                // Runs after YES or NO: the new item is loaded; on NO the unsaved edits are
                // dropped because the editor is reinitialized.
                handleNo(ix);


                d_edix = ix;
            } else if (ix > -1) {
                d_edix = ix;
                handleNo(ix);
            } else {
                d_edix = ix;
                d_editor.init((T) null);
            }
        } finally {
            // In finally so action enablement follows the selection even on the early returns.
            updateActions();
        }
    }



    /**
     * Hook for subclasses; the default asks the editor panel to validate with the given warning
     * and modify flags.
     */
    protected boolean validateEditor(IEditor<T> editor,
                                     boolean showWarn,
                                     boolean allowModify)
    {
        return editor.getEditorPanel().validateData(showWarn, allowModify);
    }

    /**
     * Validate and commit the edited item.
     */

    protected boolean handleYes()
    {
        // Fetched before validation; on failure the list selection is moved back to d_edix so the
        // visible selection matches the editor.
        T edObj = getList().getItem(d_edix);

        // if data are invalid, selection will be blocked
        if (!validateEditor(d_editor, true, true)) {
            d_recs.select(d_edix);
            return false;
        }



        // The editor writes its values into the item that was being edited, not the newly selected
        // one.
        commit(edObj);
        return true;
    }
    /**
     * Loads the item at ix into the editor, or null when ix is -1; d_edix is updated first so the
     * renderer and later prompts use the new index.
     */
    protected void handleNo(int ix)
    {
        d_edix = ix;

        T edItem;

        if (d_edix > -1) {
            edItem = getList().getItem(d_edix);
        } else {
            edItem = null;
        }

        d_editor.init(edItem);
    }

    /**
     * Restores the list selection to the item still in the editor; the resulting event stops at
     * the d_edix == ix check in valueChanged.
     */
    protected void handleCancel()
    {
        d_recs.select(d_edix);
    }

    /**
     * Precondition: d_edix is a valid index. The result is one of JOptionPane's YES, NO, CANCEL or
     * CLOSED options; callers treat anything but YES or NO as cancel.
     */
    public int showConfirm()
    {
        T edObj = getList().getItem(d_edix);
        String msg = Intl.intl("Save changes to: ") +
            d_mgr.describe(edObj) +
            Intl.intl("?");

        return JOptionPane.showConfirmDialog(ManagerDlg.this, msg);
    }


    /**
     * OK commits the same way Apply does.
     */
    public void okPressed() { applyPressed(); }

    public void resetPressed() { }
    public void helpPressed() { }

    public void cancelPressed() { }


    /**
     * Hides the dialog only when there are no pending edits, when the user discards them, or when
     * a YES save passes validation; a failed validation or a cancel keeps it open.
     */
    public void closePressed()
    {
        if (d_editor.isModified()) {

            switch (showConfirm()) {
            case JOptionPane.YES_OPTION:
                if (handleYes()) {
                    // Reloads the committed item so the editor shows it in its saved form.
                    handleNo(d_edix);
                    setVisible(false);
                } else {
                    handleCancel();
                }
                break;
            case JOptionPane.NO_OPTION:
                // Reloading the current item discards the unsaved edits before hiding.
                handleNo(d_edix);
                setVisible(false);
                break;
            default:
                handleCancel();
                return;
            }

        } else {
            setVisible(false);
        }
    }


    /**
     * Brackets the editor commit between pauseUpdates and resumeUpdates on the data; each pause is
     * paired with a resume.
     */
    private void commit(T edObj)
    {
        d_md.pauseUpdates();

        d_editor.commit(edObj);

        d_md.resumeUpdates();
    }

    /**
     * Commits the item at the current list selection, not d_edix, and then the manager editor if
     * it has changes, all inside one pauseUpdates and resumeUpdates pair.
     */
    public void applyPressed()
    {
        d_md.pauseUpdates();

        if (d_editor.isModified()) {

            //
            // save the most recent changes
            //

            int ix = getList().getSelectedIx();

            T edObj = getList().getItem(ix);

            d_editor.commit(edObj);

            // Repaints so the row shows the committed description.
            getList().repaint();
        }

        if (d_mgrEditor != null && d_mgrEditor.isModified()) {
            d_mgrEditor.commit(d_mgr);
        }
        d_md.resumeUpdates();
    }

    /**
     * Both editors must pass; the manager editor is skipped when there is none.
     */
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return (validateEditor(d_editor, showWarn, allowModify) &&
                (d_mgrEditor == null ||
                 d_mgrEditor.getEditorPanel().validateData(showWarn, allowModify)));
    }

    //
    // called by derived classes to initialize data
    //

    protected void init(MerlinData md,
                        MgrT mgr,
                        IEditor<T> ed,
                        Action [] actions)
    {
        // Same as the full init, with no manager editor.
        init(md, mgr, ed, null, actions);
    }

    /**
     * Can be called again to swap in new data; the old editor stops being observed before it is
     * replaced. Precondition: ed and actions are non-null.
     */
    protected void init(MerlinData md,
                        MgrT mgr,
                        IEditor<T> ed,
                        IEditor<MgrT> mgrEditor,
                        Action [] actions)
    {
        d_md = md;

        if (d_editor != null) d_editor.removeObserver(this);

        d_mgr = mgr;
        d_editor = ed;
        d_mgrEditor = mgrEditor;
        d_actions = actions;



        // Refilling the model can change the selection and notify valueChanged while d_edix still
        // holds its old value.
        d_recs.setModel(mgr, d_ren);

        if (d_mgrEditor != null) {
            //
            // if the model defines a mgrEditor, populate it
            //

            d_mgrEditor.init(d_mgr);

        }

        //
        // revert back to fresh init state
        //

        d_edix = -1;

        //
        // if the list is non empty then select the first item
        //

        if (d_mgr.size() > 0) {
            // RecordList.select fires a notification even when index 0 was already selected, so
            // the editor is always loaded here for a non-empty list.
            d_recs.select(0);
        }


        //
        // create the action buttons
        //

        d_actPanel.removeAll();

        // One button per action, stacked in array order.
        for (int i = 0; i < actions.length; i++) {

            //
            // bind every key stroke of the action (KEY, KEY1, KEY2, ...)
            //

            for (int ix = 0; ; ++ix) {
                // Strokes are read under KEY, KEY1, KEY2 and so on; the loop stops at the first
                // missing key, so the numbered keys must have no gaps.
                String key = ix == 0 ? KEY : KEY + ix;
                KeyStroke k = (KeyStroke) actions[i].getValue(key);
                if (k == null) break;

                d_recs.d_list.getActionMap().put("released", actions[i]);
                d_recs.d_list.getInputMap().put(k, "released");
            }

            JButton actBtn = new JButton(actions[i]);

            // Every button but the last gets 6 as its bottom value; the last gets 0.
            int bottom = (i == actions.length - 1) ? 0 : 6;

            GridBagUtil.add(d_actPanel, actBtn,
                            0,i,1,1,0,0,bottom,0,2,1.0,0.0);
        }


        d_mgrEdPanel.removeAll();

        if (d_mgrEditor != null) {
            GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(),
                            0,0,1,1,0,0,12,0,
                            1,1.0,1.0,
                            18);
        }

        d_edPanel.removeAll();

        GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(),
                        0,0,1,1,0,0,0,0,
                        1,1.0,1.0,
                        18);




        // Added after the new editor is in place, so its changes repaint the list through
        // update(Observable, Object).
        d_editor.addObserver(this);

        // Sizes the dialog to the newly added panels.
        pack();
    }

    /**
     * Called by the observed editor; a repaint lets the renderer switch the edited row between
     * italic and plain as the modified state changes.
     */
    public void update(Observable observable, Object arg)
    {
        //
        // repaint so the list reflects changes in the editor
        //

        d_recs.repaint();
    }



    /**
     * List panel
     */

    public class RecordList extends guiPanel
                            implements ListSelectionListener
    {
        /**
         * Wraps a single-selection JList; its selection events are sent on to the listeners in
         * d_listeners.
         */
        private final JList<Object> d_list;
        private final JScrollPane d_jsp;
        private final List<ListSelectionListener> d_listeners;
        /**
         * True while updateModelView clears and refills the model, so the selection changes this
         * causes do not reach listeners or trigger save prompts.
         */
        private boolean d_suppressNotify;

        /**
         * Constructor
         */

        public RecordList()
        {
            d_list = new JList<Object>();
            d_list.addListSelectionListener(this);
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            d_jsp = new JScrollPane(d_list);
            d_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            // Scroll bar always visible and a fixed preferred size, so the list width does not
            // change with its contents.
            d_jsp.setPreferredSize(new Dimension(120, 180));

            setLayout(new BorderLayout());

            add(d_jsp, BorderLayout.CENTER);

            d_suppressNotify = false;
            d_listeners = new ArrayList<ListSelectionListener>();
        }

        /**
         * Get the selected index.
         * @return The selected index.
         */

        public int getSelectedIx() { return d_list.getSelectedIndex(); }


        /**
         * Get the item at the index.
         * @param ix The index.
         * @return The item at the index.
         */

        @SuppressWarnings("unchecked")
        public T getItem(int ix) { return (T) d_list.getModel().getElementAt(ix); }

        /**
         * Select a record by index.
         * @param ix The index.
         */

        public void select(int ix)
        {
            // JList notifies only when the selection actually changes, so valueChanged below sends
            // a non-adjusting event every time; duplicates are absorbed by the d_edix check in the
            // dialog.
            d_list.setSelectedIndex(ix);
            valueChanged();
        }

        /**
         * Select an object.
         * @param obj The obj.
         */

        public void select(T obj)
        {
            // Scrolls the list to obj; the notification is sent even if obj is not found and the
            // selection stays as it was.
            d_list.setSelectedValue(obj, true);
            valueChanged();
        }

        /**
         * Set the model.
         * @param mgr The manager object.
         * @param ren The list cell renderer.
         */

        @SuppressWarnings("unchecked")
        public void setModel(MgrT mgr,
                             ListCellRenderer<?> ren)
        {
            // Each refill starts on a new DefaultListModel, which updateModelView casts to.
            d_list.setCellRenderer((ListCellRenderer<? super Object>)ren);
            d_list.setModel(new DefaultListModel<Object>());
            updateModelView(mgr);
        }

        /**
         * Refill the list from the manager, keeping selection and scroll position.
         * @param mgr The manager object.
         */

        public void updateModelView(MgrT mgr)
        {
            // The selected object and scroll position are kept so they can be restored after
            // refilling.
            DefaultListModel<Object> model = (DefaultListModel<Object>) d_list.getModel();
            Object selected = d_list.getSelectedValue();

            int scrIx = d_jsp.getVerticalScrollBar().getValue();

            d_suppressNotify = true;

            model.clear();

                for (T obj : getModelColl(mgr)) {
                    model.addElement(obj);
                }

            d_suppressNotify = false;

            // Clamps the old scroll value to the new maximum so a shorter list does not get an
            // out-of-range value.
            int newScrIx =  Math.min(scrIx, d_jsp.getVerticalScrollBar().getMaximum());

            d_jsp.getVerticalScrollBar().setValue(newScrIx);

            // Runs after notifications are enabled again, so listeners see the restored selection.
            // Example: with B selected in [A, B, C], a refill to [A, C] loses B, so index 0 (A) is
            // selected; on an empty list JList ignores index 0 and nothing is selected.
            if (model.contains(selected)) {
                d_list.setSelectedValue(selected, false);
            } else {
                d_list.setSelectedIndex(0);
            }
        }

        /**
         * Add a list selection listener.
         * @param listener The listener to add.
         */

        public void addListener(ListSelectionListener listener)
        {
            d_listeners.add(listener);
        }

        /**
         * Remove a list selection listener.
         * @param obj The object to remove.
         */

        public void removeListener(Object obj) { d_listeners.remove(obj); }

        /**
         * Fire a value change.
         */

        private void valueChanged()
        {
            // Builds an event covering only the current index, with isAdjusting false so the
            // dialog's valueChanged does not drop it.
            int newIx = d_list.getSelectedIndex();
            ListSelectionEvent evt = new ListSelectionEvent(this,
                                                            newIx,
                                                            newIx,
                                                            false);
            valueChanged(evt);
        }


        public void valueChanged(ListSelectionEvent e)
        {
            // Receives both JList events and the synthesized ones, and drops both while a refill
            // is in progress.
            if (d_suppressNotify) return;

            for (Iterator<ListSelectionListener> i = d_listeners.iterator(); i.hasNext(); ) {
                i.next().valueChanged(e);
            }
        }

        /**
         * Get the number of items in the list.
         * @return The number of items.
         */

        public int getNumItems() { return d_list.getModel().getSize(); }
    }

    /**
     * Get the objects to display in the manager; derived classes may
     * override this.
     */

    protected Collection<? extends T> getModelColl(MgrT manager)
    {
        // Default contents are the manager's sorted items.
        return manager.getSorted();
    }
    /**
     * List cell renderer.
     */

    private class ManagedListCellRen extends DefaultListCellRenderer
    {

        /**
         * Italic marks the row being edited while the editor has unsaved changes; all other rows
         * are plain.
         */
        private Font d_italic, d_plain;
        public ManagedListCellRen()
        {
            d_italic = new Font("SansSerif", Font.ITALIC, 11);
            d_plain = new Font("SansSerif", Font.PLAIN, 11);
        }


        @SuppressWarnings("unchecked")
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // The item's description is passed to the default renderer in place of the item, so
            // the label shows describe(value).
            Component c = super.getListCellRendererComponent(list,
                                                             d_mgr.describe((T) value),
                                                             index,
                                                             isSelected,
                                                             cellHasFocus);
            if (index == d_edix && d_editor.isModified()) {
                c.setFont(d_italic);
            } else {
                c.setFont(d_plain);
            }

            return c;
        }


    }

    private class CloseListener extends WindowAdapter
                                implements ActionListener
    {
        public CloseListener() { }

        public void actionPerformed(ActionEvent e)
        {
            close();
        }

        public void windowClosing(WindowEvent e)
        {
            close();
        }

        private void close()
        {
            // Status 16 is the same value actionPerformed of the dialog uses.
            d_status = 16;
            fireButtonPressed(16);
        }
    }

    /**
     * Delete action
     */

    protected class DeleteAction extends guiAction
    {
        /**
         * Constructor
         */

        public DeleteAction()
        {
            super(Intl.intl("Delete..."));

            // Both strokes fire on key release; Backspace is stored under KEY + 1, i.e. "KEY1",
            // which init's binding loop reads after KEY.
            KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
            putValue(KEY, k);
            k = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true);
            putValue(KEY+1, k);
        }

        public void actionPerformed(ActionEvent evt)
        {
            // Index and item are captured now, before the delete runs, and the UI step below uses
            // them to choose the next selection.
            int ix = getList().getSelectedIx();

            final T sm = getList().getItem(ix);



            AMerlinOp op = new AMerlinOp() {
                public void run(MerlinApp app, MerlinData md) {


                    // Deletes through the shared delete operation as a single-element list.
                    Delete.uiDelete(MerlinApp.getApp(),
                                    ManagerDlg.this.getMerlinData(),
                                    Arrays.asList(new ICompElement[]{sm}));

                    md.ui(() -> {
                        // The UI step reads the data under beginRead, released in finally even if
                        // a refresh throws.
                        d_md.beginRead();

                        try {
                            // A null parent means the delete took effect; otherwise the list is
                            // left as it is.
                            if (d_md.hierarchy.getParent(sm) == null) {
                                // Cleared first so the selection changes below do not ask to save
                                // the deleted item.
                                d_editor.getEditorPanel().setModified(false);
                                getList().updateModelView(d_mgr);

                                int newIx;

                                // Selects the previous item, or the first one if the deleted item
                                // was first and items remain. Example: deleting index 3 selects 2;
                                // deleting index 0 of five selects 0; deleting the only item gives
                                // -1, which clears the selection and the editor.
                                if (ix - 1 < 0 && d_mgr.size() > 0) {
                                    newIx = 0;
                                } else {
                                    newIx = ix - 1;
                                }

                                getList().select(newIx);

                                // When newIx equals ix (only when index 0 was deleted), d_edix
                                // already equals newIx, so valueChanged skips loading and the
                                // editor is reinitialized here with the item now at index 0.
                                if (newIx == ix &&
                                    getList().getNumItems() > 0) {
                                    d_editor.init(getList().getItem(newIx));
                                }
                            }
                        } finally {
                            d_md.endRead();
                        }
                    });
                }
            };
            // Runs the operation through UIHook with this dialog and the given label.
            UIHook.run(ManagerDlg.this, "ManagerDlg.DeleteAction.actionPerformed", op, 0);







        }
    }

    protected class LibraryAction extends guiAction
    {
        private static final long serialVersionUID = -5364133990644521647L;

        public LibraryAction()
        {
            super(Intl.intl("Add From Library") + "...");
        }

        public void actionPerformed(ActionEvent e)
        {
            // Pending edits are resolved first; a cancel or failed validation stops the action.
            if (!preSave()) {
                return;
            }

            // The callback refreshes the list while the library dialog is open, and the list is
            // refreshed once more after it closes.
            LibraryDlg dlg = new LibraryDlg(d_owner,
                                            getMerlinData(),
                                            () -> { getList().updateModelView(d_mgr); });

            dlg.doModal();

            getList().updateModelView(d_mgr);
        }
    }

    public Action newAction(ActionListener listener)
    {
        return new NewAction(listener);
    }

    public class NewAction extends AbstractAction
    {
        private final ActionListener d_listener;

        public NewAction(ActionListener listener) {
            super(Intl.intl("New..."));
            d_listener = listener;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The listener is only called after pending edits are saved or discarded.
            if (!preSave()) {
                return;
            }
            d_listener.actionPerformed(e);
        }
    }

    /**
     * Rename action
     */

    protected class RenameAction extends AbstractAction
    {
        /**
         * Property holding the object's name; read for the suggested name and passed to the
         * prompt.
         */
        private Object d_propName;
        private String d_newMsg;
        /**
         * Maps the data to the composite that is passed to the name prompt.
         */
        private Function<MerlinData, Composite<? super T>> d_getRoot;

        /**
         * Constructor
         * @param propName
         * @param newMsg
         * @param getRoot
         */

        public RenameAction(Object propName,
                            String newMsg,
                            Function<MerlinData, Composite<? super T>> getRoot)
        {
            super(Intl.intl("Rename..."));
            d_propName = propName;
            d_newMsg = newMsg;
            d_getRoot = getRoot;
        }

        public void actionPerformed(ActionEvent e)
        {

            if (!preSave()) {
                return;
            }

            // After preSave the selection is assumed to point at a valid item.
            int selIx = getList().getSelectedIx();
            final T obj = getList().getItem(selIx);



            MerlinData md = getMerlinData();
            String suggName = (String) obj.getProperty(d_propName);
            String objName = NewObject.promptForName(MerlinApp.getApp().getActiveFrame(),
                                                     md, suggName,
                                                     d_getRoot.apply(md),
                                                     d_clazz,
                                                     d_newMsg,
                                                     d_propName);

            // A null result or an unchanged name leaves the object untouched.
            if (objName == null || objName.equals(suggName)) {
                //
                // cancelled or nothing to do
                //
                return;
            }



            merlin.actions.RenameAction.rename(md,
                                Arrays.asList(new ICompElement[]{obj}),
                                objName);

            // Reloads the renamed object so the editor shows its new name; the refresh below keeps
            // it selected by object even if the sort order moves it.
            d_editor.init(obj);


            getList().updateModelView(d_mgr);
        }
    }

    /**
     * Only events for type T are used. When objects were added, the list is refreshed, the first
     * object the added set's iterator returns is selected, and the editor's modified flag is
     * cleared.
     */
    public void update(Events events)
    {
        IEventRecord<T> pevents = events.getEvents(d_clazz);

        Set<T> addedObjs = pevents.getAddedObjs();

        if (!addedObjs.isEmpty()) {
            getList().updateModelView(d_mgr);
            getList().select(addedObjs.iterator().next());
            d_editor.getEditorPanel().setModified(false);
        }
    }

    /**
     * Update the actions.
     */

    public void updateActions()
    {
        // Expects at least three actions. Index 0 is enabled once a manager is set, index 1 also
        // needs a selected row, and index 2 additionally needs more than one item in the list.
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 && getList().getNumItems() > 1);
    }


};
