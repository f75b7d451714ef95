/*
 * Lets the user pick a material from a database and edit it, with a split pane that has the
 * materials on the left and an editor on the right. The left side shows the materials either as a
 * list or as a flow of toggle buttons. The editor works on a clone of the chosen material and
 * repaints previews from that clone as fields change; committing merges the clone's attributes
 * into the stored material inside a write operation that first inserts an undo entry. Selection
 * changes from either view go through one item listener, which offers to save unsaved edits before
 * calling setChoice. The dialog also observes the application's event stream, so materials that
 * are added, removed or changed refresh the list and the selection.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.util.Dependencies;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.gui.DlgListener;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IListenerStripper;
import melvotra.gui.ImageBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * A dialog that serves as its own DlgListener and as an IEventObserver of the application data.
 * Every route that changes the chosen material goes through setChoice, which keeps the remove
 * button, the visible view's selection and the editor consistent with d_choice.
 */
public class MaterialDlg extends guiDialog implements IEventObserver, DlgListener {

    /**
     * Read once from a system property through theUtil.testSystemProp. When it is set, the editor
     * adds a button that opens AdvancedMaterialsDlg for the extra channels.
     */
    public static final boolean ADVANCED_MATERIALS = theUtil.testSystemProp("ADVANCED_MATERIALS");
    /**
     * Preference key that holds LIST_OPTION or ICONS_OPTION. IconsPanel reads it when it is built,
     * to pick the starting view, and writes it back on every view switch, so the choice persists.
     */
    public static final String MATERIAL_DLG_VIEW = "MaterialDlg.View";
    public static final String LIST_OPTION = "list option";
    public static final String ICONS_OPTION = "icons option";
    /**
     * The list the views display, kept sorted by sortMaterials. It may hold a single null entry
     * standing for "no material"; the sort places that entry first, where ListPanel.updateSel
     * looks for it.
     */
    private List<Material> d_materials;  // listed materials
    /**
     * The material whose edits the editor panel holds; null means nothing is chosen. It is written
     * only through setChoice, so the remove button and the views follow it.
     */
    private Material d_choice;  // chosen material
    /**
     * The database that gets listed and that New and Import add to. Removal goes through
     * Delete.uiDelete on the application data instead.
     */
    private final MaterialDB d_texDB;
    private final EditorPnl d_editor;
    private final IconsPanel d_iconsPanel;
    private final JButton d_removeBtn;
    private final JButton d_removeUnusedBtn;

    /**
     * includeNull adds a "no material" entry to the list, and init is the material selected at
     * start, which may be null. The list is filled before setChoice(init) runs, so the views can
     * find init and select it.
     */
    public MaterialDlg(JFrame parent, MaterialDB texDB,
            Material init, boolean includeNull) {
        // The number passed to guiDialog here is not interpreted by this class; it is only handed
        // on.
        super(parent, Intl.intl("Materials"), 11);
        super.setResizable(true);
        this.d_choice = null;
        this.d_texDB = texDB;
        this.d_editor = new EditorPnl();
        this.d_removeBtn = new JButton(new RemoveAction());
        this.d_removeUnusedBtn = new JButton(new RemoveUnusedAction());
        JButton importBtn = new JButton(new ImportAction());
        JButton newBtn = new JButton(new NewAction());
        // The editor is passed as the change-tracking panel, so both views can observe its
        // modified state and mark the selected entry in italics.
        this.d_iconsPanel = new IconsPanel(this.d_editor);
        // The first row below gives the icons panel all extra space, so it grows with the dialog
        // while the four buttons stay at their natural height.
        this.d_iconsPanel.setPreferredSize(new Dimension(200, 400));
        guiPanel leftPanel = new guiPanel();
        GridBagHelper gb = new GridBagHelper(leftPanel);
        gb.addRow(new Object[]{d_iconsPanel, new int[]{0, 1}, new double[]{1.0, 1.0}});
        gb.addFilledRow(newBtn);
        gb.addFilledRow(importBtn);
        gb.addFilledRow(this.d_removeBtn);
        gb.addFilledRow(this.d_removeUnusedBtn);
        // The split pane puts the material views on the left and the editor on the right.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, this.d_editor);
        Container content = super.getDialogPane();
        content.setLayout(new GridBagLayout());
        GridBagUtil.add(content, splitPane, 0, 0, 3, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1, 1);
        // Registering the dialog as its own listener routes its button events to okPressed,
        // applyPressed, closePressed and the others below.
        this.addDlgListener(this);
        CloseListener closeLis = new CloseListener();
        // The root pane's existing Escape binding is removed and replaced, so Escape reaches
        // CloseListener and goes through the same unsaved-edits handling as the window's close
        // box.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().unregisterKeyboardAction(ks);
        getRootPane().registerKeyboardAction(closeLis, ks,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The default close is disabled and the superclass cancel listener is detached, so closing
        // the window reaches only CloseListener; otherwise the window could close without the save
        // prompt.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        removeWindowListener(super.d_cancelListener);
        addWindowListener(closeLis);
        // Subscribes to the data's events; update(Events) below keeps d_materials and d_choice in
        // step with materials that are added, removed or changed.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        // This listener is added to both views through IconsPanel, so a selection in whichever
        // view is visible lands here.
        this.d_iconsPanel.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events matter. Deselection of the old item is ignored because the
                // newly selected item arrives in its own event.
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                Material newMat = (Material) e.getItem();
                // Choosing the material that is already chosen does nothing, so the editor is not
                // re-initialized and unsaved edits are kept.
                if (newMat == d_choice) {
                    return;
                }
                // With no current material or no pending edits, the switch happens at once.
                // Otherwise the user is asked whether to save the current material first.
                if (d_choice != null && d_editor.isModified()) {
                    switch (showConfirm()) {
                        case JOptionPane.YES_OPTION: {
                            // Yes saves only when the edited data validates. On failure the view
                            // is put back on the current material and the switch is dropped.
                            boolean isValid = handleYes();
                            if (!isValid) {
                                // setChoice re-selects the current material in the view and
                                // re-initializes the editor from it.
                                MaterialDlg.this.setChoice(d_choice);
                                return;
                            }
                            break;
                        }
                        // No drops the edits; setChoice(newMat) below reloads the editor from the
                        // new material.
                        case JOptionPane.NO_OPTION:
                            break;
                        // Cancel, or closing the prompt, keeps the current material and re-selects
                        // it in the view, which has already moved to the new item.
                        default:
                            MaterialDlg.this.setChoice(d_choice);
                            return;
                    }
                    MaterialDlg.this.setChoice(newMat);
                } else {
                    MaterialDlg.this.setChoice(newMat);
                }
            }
        });
        // The list must be filled before setChoice, or the views would have nothing in which to
        // select init.
        this.updateMaterialsList(includeNull);
        this.setChoice(init);
    }

    /**
     * Resolves pending edits before an action changes the database, and returns false when that
     * action should stop. Yes commits if the data is valid, No reloads the editor from the stored
     * material, and Cancel or a closed prompt aborts. With no pending edits it returns true at
     * once.
     */
    protected final boolean preSave() {
        if (this.d_editor.isModified()) {
            int opt = this.showConfirm();
            if (opt == JOptionPane.NO_OPTION) {
                this.d_editor.init(d_choice);
            } else if (opt == JOptionPane.YES_OPTION) {
                if (!handleYes()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks whether to save the chosen material, naming it, and returns JOptionPane's YES, NO or
     * CANCEL option or CLOSED_OPTION. It reads d_choice's name, so callers use it only while the
     * editor reports modified data for a chosen material.
     */
    public int showConfirm() {
        Material edObj = d_choice;
        String msg = String.format(Intl.intl("Save changes to: %s?"),
                edObj.getName());
        return JOptionPane.showConfirmDialog(this, msg);
    }

    /**
     * Validates with both flags set, whereas the preview refresh in EditorPnl.update validates
     * with both flags cleared. When validation fails, setChoice reloads the editor from the stored
     * material and false is returned. Otherwise the edits are committed to d_choice as a real,
     * non-preview write.
     */
    protected boolean handleYes() {
        if (!this.d_editor.validateData(true, true)) {
            this.setChoice(d_choice);
            return false;
        } else {
            this.d_editor.commit(d_choice, false);
        }
        return true;
    }

    /**
     * Handles both Escape (as an ActionListener) and the window's close box (as a WindowAdapter)
     * with one close routine.
     */
    private class CloseListener extends WindowAdapter implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            close();
        }

        public void windowClosing(WindowEvent e) {
            close();
        }

        /**
         * Sets the dialog status and fires the same code through the dialog's button-event
         * mechanism, so closing is handled like a dialog button instead of by the detached default
         * cancel listener.
         */
        private void close() {
            d_status = 16;
            fireButtonPressed(16);
        }
    }

    @Override
    public void okPressed() {
        // OK behaves like Apply; this method does not hide the dialog itself.
        this.applyPressed();
    }

    @Override
    public void applyPressed() {
        // Commits only when the editor holds changes. The icons panel is repainted so that the
        // italic "modified" marker is redrawn.
        if (this.d_editor.isModified()) {
            this.d_editor.commit(d_choice, false);
            this.d_iconsPanel.repaint();
        }
    }

    @Override
    public void cancelPressed() {
    }

    @Override
    public void helpPressed() {
    }

    @Override
    public void resetPressed() {
    }

    /**
     * Closing with pending edits asks first. Yes closes only if the save validated, No discards
     * the edits and closes, and Cancel stays open. Each branch calls setChoice so that the view
     * and editor show the stored state of the current material again.
     */
    @Override
    public void closePressed() {
        if (this.d_editor.isModified()) {
            switch (this.showConfirm()) {
                case JOptionPane.YES_OPTION:
                    if (handleYes()) {
                        this.setChoice(d_choice);
                        setVisible(false);
                    } else {
                        this.setChoice(d_choice);
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    this.setChoice(d_choice);
                    setVisible(false);
                    break;
                default:
                    this.setChoice(d_choice);
                    break;
            }
        } else {
            setVisible(false);
        }
    }

    /**
     * Returns the material chosen when the dialog was closed or last changed. It may be null when
     * nothing is chosen or the "no material" entry was picked.
     */
    public Material getSelectedEntry() {
        return this.d_choice;
    }

    /**
     * Stores the choice first, then updates the UI from it. The view's selection change is made
     * with its listeners stripped, so it does not loop back into the item listener, and
     * editor.init clears the modified flag.
     */
    private void setChoice(Material choice) {
        this.d_choice = choice;

        // update UI
        this.d_removeBtn.setEnabled(this.d_choice != null);
        this.d_iconsPanel.setSelectedItem(choice);
        this.d_editor.init(choice);
    }

    /**
     * Holds the two views in a card layout with one radio button per view above the cards. Only
     * the visible view is fed the material list, so a view switch pushes the stored list into the
     * new view and carries the selection across.
     */
    private static class IconsPanel extends guiPanel implements ItemSelectable {

        private final CardLayout d_cards;
        private final guiPanel d_cardPanel;
        /**
         * Built as a fixed two-element list: the list view first, so it is the default when no
         * preference matches, then the icon view.
         */
        private final List<View> d_views;
        private View d_currView;
        /**
         * The last list given to update; kept so a view that becomes visible can be filled without
         * asking the dialog again.
         */
        private List<Material> d_materials;  // listed materials

        /**
         * Couples a view with its radio button and with the preference string that also serves as
         * its card name.
         */
        private class View {

            public final guiRadioButton btn;
            public final IconView iv;
            public final String pref;

            public View(String desc, IconView iv, String pref) {
                this.btn = new guiRadioButton(desc);
                this.iv = iv;
                this.pref = pref;
            }
        }

        public IconsPanel(guiPanel changeTrackPnl) {
            // Starts empty so that the view switches during construction can call update before
            // the dialog supplies real materials.
            this.d_materials = Collections.EMPTY_LIST;
            this.d_views = Arrays.asList(
                    new View(Intl.intl("List"),
                            new ListPanel(changeTrackPnl), LIST_OPTION),
                    new View(Intl.intl("Icons"),
                            new FlowPanel(changeTrackPnl), ICONS_OPTION));
            this.d_cards = new CardLayout(0, 0);
            this.d_cardPanel = new guiPanel(d_cards);
            super.setLayout(new GridBagLayout());
            ButtonGroup bg = new ButtonGroup();
            int col = 0;
            for (View view : d_views) {
                bg.add(view.btn);
                // Each button's listener captures its own View, so selecting a button shows
                // exactly that view.
                final View v = view;
                view.btn.addItemListener(new ItemListener() {

                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            selectedPanel(v);
                        }
                    }
                });
                JComponent comp = view.iv.getPanel();
                d_cardPanel.add(comp, view.pref);
                d_cards.addLayoutComponent(comp, view.pref);
                // Radio buttons go into columns 0 and 1 of row 0, and the card panel spans both
                // columns in row 1.
                GridBagUtil.add(this, view.btn, col++, 0, 1, 1, 6, 6, 0, 0, 0, 0, 0);
            }
            GridBagUtil.add(this, d_cardPanel, 0, 1, 2, 1, 12,
                    6, 6, 6, 1, 1.0, 1.0);
            // d_currView must be set before the preference loop. Selecting a radio button there
            // fires selectedPanel, which reads the current view's selection before switching.
            this.d_currView = d_views.get(0);
            String viewPref = Application.getApp().getPreference(
                    MATERIAL_DLG_VIEW);
            // If the stored preference matches a view, selecting its button switches to it through
            // the listener. If nothing matches, no button is selected and the list view stays
            // current.
            for (View view : this.d_views) {
                if (view.pref.equals(viewPref)) {
                    view.btn.setSelected(true);
                    break;
                }
            }
            // Runs the switch once more for the current view, so the card is shown and the
            // preference written even when the loop selected nothing.
            selectedPanel(this.d_currView);
        }

        /**
         * Adds the listener to every view, not only the visible one, so selections keep arriving
         * after a view switch.
         */
        public void addItemListener(ItemListener l) {
            for (View view : d_views) {
                view.iv.addItemListener(l);
            }
        }

        public void removeItemListener(ItemListener l) {
            for (View view : d_views) {
                view.iv.removeItemListener(l);
            }
        }

        /**
         * Returns the visible view's selection as a single-element array whose element may be
         * null.
         */
        public Object[] getSelectedObjects() {
            return this.d_currView.iv.getSelectedObjects();
        }

        /**
         * Captures the old view's selected material before switching; with no view yet it falls
         * back to a null selection. The new view is then refilled from d_materials, given the same
         * selection, shown, and recorded as the preference.
         */
        private void selectedPanel(View view) {
            Object[] sel = this.d_currView != null ? this.d_currView.iv.getSelectedObjects()
                    : new Object[]{null};
            this.d_currView = view;
            this.update(this.d_materials);
            this.setSelectedItem((Material) sel[0]);
            this.d_cards.show(d_cardPanel, this.d_currView.pref);
            Application.getApp().setPreference(MATERIAL_DLG_VIEW, this.d_currView.pref);
        }

        /**
         * Saves the list and passes it only to the visible view; the hidden view catches up in
         * selectedPanel.
         */
        public void update(List<Material> materials) {
            this.d_materials = materials;
            this.d_currView.iv.update(this.d_materials);
        }

        /**
         * Forwards to the visible view, whose updateSel selects without notifying the dialog's
         * listener.
         */
        public void setSelectedItem(Material mat) {
            this.d_currView.iv.updateSel(mat);
        }
    }

    /**
     * List view. A JList in a grid-bag panel, scrolled by the component that getPanel returns.
     */
    private static class ListPanel extends guiPanel implements IconView {

        private final guiPanel d_changeTrackPnl;
        private final JList<Object> d_selList;

        public ListPanel(guiPanel changeTrackPnl) {
            super(new GridBagLayout());
            this.d_changeTrackPnl = changeTrackPnl;
            // Each change notification from the editor repaints the list, so the renderer can
            // switch the selected cell to or from italics.
            this.d_changeTrackPnl.getComm().addObserver(new Observer() {
                public void update(Observable o, Object arg) {
                    repaint();
                }
            });
            this.d_selList = new JList<Object>();
        }

        /**
         * Returns a single-element array holding the selected value, which may be null.
         */
        public Object[] getSelectedObjects() {
            return new Object[]{d_selList.getSelectedValue()};
        }

        /**
         * Makes a new scroll pane on each call. IconsPanel calls it once per view while building
         * its cards.
         */
        public JComponent getPanel() {
            return new JScrollPane(this);
        }

        /**
         * Wraps the item listener in a SelListener, so list selection changes arrive as ItemEvents
         * carrying the selected material.
         */
        public void addItemListener(ItemListener listener) {
            this.d_selList.addListSelectionListener(new SelListener(listener));
        }

        /**
         * Finds the wrapper by the identity of the listener it holds and removes only the first
         * match.
         */
        public void removeItemListener(ItemListener listener) {
            for (ListSelectionListener llistener : d_selList.getListSelectionListeners()) {
                if (llistener instanceof SelListener
                        && ((SelListener) llistener).ilistener == listener) {
                    d_selList.removeListSelectionListener(llistener);
                    break;
                }
            }
        }

        /**
         * Listeners are stripped while the data is replaced, so filling the list does not reach
         * the dialog as a user selection. The list is taken out and put back with its mode,
         * renderer and constraints, and then the listeners are restored.
         */
        public void update(List<Material> materials) {
            IListenerStripper listeners = guiUtil.stripListeners(d_selList);
            this.remove(d_selList);
            this.d_selList.setListData(new Vector<Material>(materials));
            d_selList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_selList.setCellRenderer(new MaterialListCellRenderer());
            GridBagUtil.add(this, d_selList, 0, 0, 1, 1, 0, 0, 0, 0,
                    GridBagConstraints.BOTH, 1.0, 1.0,
                    GridBagConstraints.WEST);
            listeners.restore();
        }

        /**
         * Programmatic selection with listeners stripped. A null choice selects index 0 only when
         * that entry is the null "no material" item, which the sort places first. Any other choice
         * goes to setSelectedValue, which also scrolls to it.
         */
        public void updateSel(Material choice) {
            IListenerStripper listeners = guiUtil.stripListeners(d_selList);
            if (choice == null && d_selList.getModel().getSize() > 0
                    && d_selList.getModel().getElementAt(0) == null) {  // make sure the null option is in the list
                d_selList.setSelectedIndex(0);
            } else {
                d_selList.setSelectedValue(choice, true);
            }
            listeners.restore();
        }

        /**
         * Turns each list selection change into an ItemEvent whose source is this panel and whose
         * item is the current selected value. Every change, including one that leaves the value
         * null, is reported as SELECTED.
         */
        private class SelListener implements ListSelectionListener {

            public final ItemListener ilistener;

            public SelListener(ItemListener listener) {
                this.ilistener = listener;
            }

            public void valueChanged(ListSelectionEvent e) {
                Material mat = (Material) d_selList.getSelectedValue();
                ItemEvent evt = new ItemEvent(ListPanel.this,
                        ItemEvent.ITEM_STATE_CHANGED,
                        mat, ItemEvent.SELECTED);
                ilistener.itemStateChanged(evt);
            }
        }

        private class MaterialListCellRenderer extends DefaultListCellRenderer {

            public MaterialListCellRenderer() {
            }

            /**
             * Draws the null entry as bold "<No Material>" and any other entry by its name. The
             * selected cell turns italic while the editor reports unsaved edits. Icons are fetched
             * at 32 by 32 in normal and disabled forms: index 0 is the normal icon and index 1 the
             * disabled one.
             */
            public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Material mat = (Material) value;
                Font font = getFont();
                String text;
                if (mat == null) {
                    font = font.deriveFont(Font.BOLD);
                    text = Intl.intl("<No Material>");
                } else {
                    text = mat.getName();
                }
                if (d_changeTrackPnl.isModified() && isSelected) {
                    font = font.deriveFont(Font.ITALIC);
                }
                Icon[] icon = guiUtil.getIcons((Material) value, 32, 32,
                        0, new melvotra.gui.guiUtil.ImageFilter[]{melvotra.gui.guiUtil.ImageFilter.NORMAL,
                            melvotra.gui.guiUtil.ImageFilter.DISABLED});
                setIcon(icon[0]);
                setDisabledIcon(icon[1]);
                setFont(font);
                setText(text);
                return this;
            }
        }
    }

    /**
     * Creates a viewer component for materials that displays the materials as
     * flow of buttons. Allows the user to select a single material.
     */
    private static class FlowPanel extends guiPanel implements IconView, ItemListener {

        /**
         * The editor panel whose modified state is tracked; its change notifications run
         * updateModified.
         */
        private final guiPanel d_changeTrackPnl;
        /**
         * The dialog's item listeners, which are called directly from itemStateChanged, because
         * the buttons report to this panel and not to the dialog.
         */
        private final List<ItemListener> d_listeners;

        public FlowPanel(guiPanel changeTrackPnl) {
            super(new FlowLayout(FlowLayout.LEFT));
            this.d_changeTrackPnl = changeTrackPnl;
            this.d_changeTrackPnl.getComm().addObserver(new Observer() {
                public void update(Observable o, Object arg) {
                    updateModified();
                }
            });
            // Uses the look and feel's list background, so this view looks like the list view.
            this.setBackground(UIManager.getDefaults().getColor("List.background"));
            this.d_listeners = new ArrayList<>();
        }

        /**
         * Only the selected button shows the italic modified style, and only while the editor
         * holds unsaved changes; every other button is reset to plain.
         */
        private void updateModified() {
            for (MaterialButton btn : getButtons()) {
                btn.setModified(btn.isSelected() && d_changeTrackPnl.isModified());
            }
        }

        /**
         * Returns the selected button's material, or null when no button is selected, in a
         * single-element array.
         */
        public Object[] getSelectedObjects() {
            MaterialButton tb = getSelectedButton().v1;
            return tb != null ? new Object[]{tb.d_ti} : new Object[]{null};
        }

        public void addItemListener(ItemListener listener) {
            d_listeners.add(listener);
        }

        public void removeItemListener(ItemListener listener) {
            d_listeners.remove(listener);
        }

        /**
         * FlowLayout reports a single-row preferred size, so this scroll pane recomputes the
         * panel's preferred size on every resize, which makes the buttons wrap into rows within
         * the visible width. The horizontal scrollbar is disabled for the same reason.
         */
        public JComponent getPanel() {
            JScrollPane comp = new JScrollPane(this) {

                public void setBounds(int x, int y, int width, int height) {
                    super.setBounds(x, y, width, height);
                    // Every button is taken to be as large as the first component's preferred
                    // size; with no components both sizes stay 0.
                    int numButtons = FlowPanel.this.getButtons().size();
                    int hGap = ((FlowLayout) FlowPanel.this.getLayout()).getHgap();
                    int vGap = ((FlowLayout) FlowPanel.this.getLayout()).getVgap();

                    // figure out how many rows/columns we will be displaying
                    int flowPanelMaxWidth = width;
                    int buttonWidth = 0;
                    int buttonHeight = 0;
                    if (FlowPanel.this.getComponentCount() != 0) {
                        Component c = FlowPanel.this.getComponent(0);
                        Dimension d = c.getPreferredSize();
                        buttonWidth = (int) d.getWidth();
                        buttonHeight = (int) d.getHeight();
                    }
                    // Columns are the buttons that fit with a gap before each and one after the
                    // last. Example: width 300, gap 5, buttons 60 wide gives (300 - 5) / 65 = 4
                    // columns. At least one column is always used.
                    int cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
                    if (cols < 1) {
                        cols = 1;
                    }
                    // Rows round up. Example: 10 buttons in 4 columns gives 10 / 4 = 2, and 2 * 4
                    // != 10, so 3 rows, and with 60-pixel buttons a height of 3 * 60 + 4 * 5 =
                    // 200.
                    int rows = numButtons / cols;
                    if (rows * cols != numButtons) {
                        rows++;
                    }
                    int flowPanelHeight = (rows * buttonHeight) + (rows + 1) * vGap;
                    // When that height exceeds the viewport, a vertical scrollbar will appear, so
                    // the columns are recomputed from the width minus the scrollbar's preferred
                    // width. Example: 300 minus 15 gives (285 - 5) / 65 = 4 columns, so the count
                    // does not change here.
                    if (flowPanelHeight > height) {
                        // leave room for the vertical scrollbar
                        flowPanelMaxWidth = width - getVerticalScrollBar().getPreferredSize().width;
                        cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
                        if (cols < 1) {
                            cols = 1;
                        }
                        rows = numButtons / cols;
                        if (rows * cols != numButtons) {
                            rows++;
                        }
                        flowPanelHeight = (rows * buttonHeight) + (rows + 1) * vGap;
                    }
                    // The width matches the columns exactly (4 * 60 + 5 * 5 = 265 in the example),
                    // so FlowLayout wraps after the same number of buttons as computed.
                    int flowPanelWidth = cols * buttonWidth + (cols + 1) * hGap;
                    FlowPanel.this.setPreferredSize(new Dimension(flowPanelWidth, flowPanelHeight));
                }
            };
            comp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            return comp;
        }

        /**
         * Rebuilds all buttons from the list, including a button for the null entry. A new
         * ButtonGroup makes them mutually exclusive, and each reports to this panel, which relays
         * to the dialog's listeners.
         */
        public void update(List<Material> materials) {
            this.removeAll();
            ButtonGroup bg = new ButtonGroup();
            for (Material mat : materials) {
                MaterialButton button = new MaterialButton(mat);
                button.addItemListener(this);
                this.add(button);
                bg.add(button);
            }
        }

        /**
         * Selects the first button whose material matches according to theUtil.equal, with that
         * button's listeners stripped so no event reaches the dialog, then scrolls it into view.
         * If no button matches, the selection is left as it is.
         */
        public void updateSel(Material choice) {
            for (MaterialButton tb : getButtons()) {
                if (theUtil.equal(tb.d_ti, choice)) {
                    IListenerStripper listeners = guiUtil.stripListeners(tb);
                    tb.setSelected(true);
                    listeners.restore();
                    Rectangle bounds = tb.getBounds();
                    this.scrollRectToVisible(bounds);
                    break;
                }
            }
        }

        /**
         * Relays only SELECTED events, replacing the button item with its material and the source
         * with this panel, so listeners see the same kind of event as from the list view.
         */
        public void itemStateChanged(ItemEvent e) {
            // check to see if it is a selection event
            if (e.getStateChange() == ItemEvent.SELECTED) {
                MaterialButton tb = (MaterialButton) e.getItem();
                Object item = tb != null ? tb.d_ti : null;
                ItemEvent evt = new ItemEvent(this,
                        e.getID(),
                        item,
                        e.getStateChange());
                for (ItemListener listener : d_listeners) {
                    listener.itemStateChanged(evt);
                }
            }
        }

        /**
         * Returns the first selected button and its index among the buttons, or null and -1 when
         * none is selected.
         */
        private Pair<MaterialButton, Integer> getSelectedButton() {
            int ix = 0;
            for (MaterialButton btn : getButtons()) {
                if (btn.isSelected()) {
                    return new Pair<>(btn, ix);
                }
                ix++;
            }
            return new Pair<>(null, -1);
        }

        /**
         * Collects the MaterialButtons in component order, skipping any other child.
         */
        private List<MaterialButton> getButtons() {
            List<MaterialButton> buttons = new ArrayList<>();
            for (int m = 0; m < this.getComponentCount(); m++) {
                Component c = FlowPanel.this.getComponent(m);
                if (c instanceof MaterialButton) {
                    MaterialButton tb = (MaterialButton) c;
                    buttons.add(tb);
                }
            }
            return buttons;
        }

        /**
         * A toggle button bound to one material (held in d_ti, which may be null) and set up as a
         * 32 by 32 icon button by guiUtil.initButton.
         */
        private static class MaterialButton extends JToggleButton {

            private final Material d_ti;

            public MaterialButton(Material ti) {
                d_ti = ti;
                guiUtil.initButton(this, ti, 32, 32);
            }

            /**
             * Derives the font with ITALIC or PLAIN, so the marker can be turned on and off
             * repeatedly without building up style changes.
             */
            public void setModified(boolean modified) {
                if (modified) {
                    setFont(getFont().deriveFont(Font.ITALIC));
                } else {
                    setFont(getFont().deriveFont(Font.PLAIN));
                }
            }
        }
    }

    /**
     * Pins the minimum size to the preferred size, because GridBagLayout falls back to minimum
     * sizes when space is short and would otherwise squeeze these fields.
     */
    private static <T extends JComponent> T cinit(T comp) {
        comp.setMinimumSize(comp.getPreferredSize());
        return comp;
    }

    /**
     * Material editor. The chosen material is cloned into d_previewObj; every change notification
     * validates silently and writes the fields into the clone for the previews. commit(entry,
     * false) later merges the clone's attributes into the stored material. Diffuse and opacity
     * rows appear in this panel, and the other six channel rows are placed in
     * AdvancedMaterialsDlg.
     */
    private static class EditorPnl extends guiPanel implements Observer {

        private final guiLabel d_title;
        private final JButton d_advMatBtn;
        private final ValueField<UnitDouble> d_wid;
        private final ValueField<UnitDouble> d_ht;
        /**
         * Both previews show the diffuse channel of the clone.
         */
        private final ImagePanel d_preview = new ImagePanel(MatChannel.DIFFUSE);
        private final TiledPanel d_tiled;
        private final ColorChannelProps diffuseProps;
        private final ValueChannelProps opacityProps;
        private final ColorChannelProps emissiveProps;
        private final TextureChannelProps normalProps;
        private final ColorChannelProps specularProps;
        private final ValueChannelProps shininessProps;
        private final ValueChannelProps metallicProps;
        private final ValueChannelProps roughnessProps;
        /**
         * Clone of the chosen material that receives edits, the preview refreshes and the advanced
         * dialog's saves; null when nothing is chosen.
         */
        private Material d_previewObj;  // modified preview

        public EditorPnl() {
            this.d_preview.setPreferredSize(new Dimension(400, 300));
            d_tiled = new TiledPanel(MatChannel.DIFFUSE);
            d_tiled.setPreferredSize(new Dimension(400, 300));
            this.d_title = new guiLabel();
            this.d_title.setFont(new Font("Sans Serif", Font.BOLD, 11));
            guiLabel widLbl = new guiLabel(Intl.intl("Texture Width:"));
            this.d_wid = MaterialDlg.<ValueField<UnitDouble>>cinit(
                    MerlinValueFields.udFld(0));
            guiLabel htLbl = new guiLabel(Intl.intl("Texture Height:"));
            this.d_ht = MaterialDlg.<ValueField<UnitDouble>>cinit(
                    MerlinValueFields.udFld(0));
            d_advMatBtn = new JButton("Advanced Materials...");
            // The advanced dialog is given the clone, not the stored material, so its saves stay
            // local until the main editor commits and merges all attributes.
            this.d_advMatBtn.addActionListener(e -> {
                Component component = (Component) e.getSource();
                Window parent = SwingUtilities.getWindowAncestor(component);
                AdvancedMaterialsDlg dlg = new AdvancedMaterialsDlg(parent, d_previewObj);
                dlg.doModal();
            });
            // The third argument sets extend, which gives the channel's rows an extra weight when
            // laid out. Opacity, metallic and roughness accept 0 to 1 with both ends included, and
            // shininess accepts any value from 0 upward.
            this.diffuseProps = new ColorChannelProps(MatChannel.DIFFUSE, Intl.intl("Diffuse/Albedo"), false);
            this.opacityProps = new ValueChannelProps(MatChannel.OPACITY, Intl.intl("Opacity"), false,
                    10, 1.0, DoubleVR.between(0.0, 1.0, true, true), Unit.ONE);
            this.emissiveProps = new ColorChannelProps(MatChannel.EMISSIVE, Intl.intl("Emissive"), true);
            this.normalProps = new TextureChannelProps(MatChannel.NORMAL, Intl.intl("Normal"), true);
            this.specularProps = new ColorChannelProps(MatChannel.SPECULAR, Intl.intl("Specular"), true);
            this.shininessProps = new ValueChannelProps(MatChannel.SHININESS, Intl.intl("Shininess"), true,
                    11, 0.0, DoubleVR.above(0.0, true), Unit.ONE);
            this.metallicProps = new ValueChannelProps(MatChannel.METALLIC, Intl.intl("Metallic"), true,
                    10, 0.0, DoubleVR.between(0.0, 1.0, true, true), Unit.ONE);
            this.roughnessProps = new ValueChannelProps(MatChannel.ROUGHNESS, Intl.intl("Roughness"), true,
                    10, 1.0, DoubleVR.between(0.0, 1.0, true, true), Unit.ONE);
            JTabbedPane jtp = new JTabbedPane();
            jtp.setTabPlacement(JTabbedPane.BOTTOM);
            jtp.add(Intl.intl("Image"), this.d_preview);
            jtp.add(Intl.intl("Tiled"), this.d_tiled);
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(new Object[]{Intl.intl("Name:"), d_title, 0});
            gb.addRow(new Object[]{widLbl, d_wid, 0});
            gb.addRow(new Object[]{htLbl, d_ht, 0});
            this.diffuseProps.add(gb);
            this.opacityProps.add(gb);
            // The advanced button is placed only when ADVANCED_MATERIALS is set; without it the
            // six advanced channel rows are never shown.
            if (MaterialDlg.ADVANCED_MATERIALS) {
                gb.addRow(new Object[]{d_advMatBtn, 0, GridBagHelper.Anchor.RIGHT});
            }
            gb.addFilledRow(new TitleSeparator(Intl.intl("Preview")));
            gb.addIdentRow(new Object[]{jtp, new double[]{1.0, 1.0}, new int[]{0, 0}});
            gb.finalizeRows();
            // The panel observes its own change notifications, so each edit runs update below and
            // refreshes the previews.
            this.d_comm.addObserver(this);
        }

        /**
         * Returns true when the button already holds an image. Otherwise it opens the image
         * chooser through ImageBtnListener.INSTANCE. A false result makes the callers switch their
         * radio back to the non-image option.
         */
        private boolean chooseImage(ImageBtn imgBtn) {
            if (imgBtn.getImage() != null) {
                return true;
            }
            return ImageBtnListener.INSTANCE.chooseNewImage(imgBtn);
        }

        /**
         * Refreshes only with a loaded material and data that passes the silent validation, so a
         * half-typed invalid value leaves the preview as it was.
         */
        public void update(Observable o, Object arg) {
            // update preview when modified
            if (this.d_previewObj != null && this.validateData(false, false)) {
                this.commit(d_previewObj, true);
                this.d_preview.repaint();
                this.d_tiled.repaint();
            }
        }

        /**
         * Edits go to a clone, so the stored material changes only on commit. The panel is enabled
         * only for MatAttrs attributes, because every save casts to MatAttrs. For a non-null
         * entry, the title is set by diffuseProps.load.
         */
        public void init(Material entry) {
            this.d_previewObj = entry != null ? entry.clone() : null;

            this.setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);

            diffuseProps.load(entry);
            opacityProps.load(entry);
            if (entry == null) {
                this.d_title.setText("no material");
                this.d_wid.setValue(new UnitDouble(0, SI.METER));
                this.d_ht.setValue(new UnitDouble(0, SI.METER));
            } else {
                this.d_wid.setValue(entry.getWidth());
                this.d_ht.setValue(entry.getHeight());
            }
            this.d_preview.setMaterial(d_previewObj);
            this.d_tiled.setMaterial(d_previewObj);
            // Cleared last, so any modified flag raised while the fields were reloaded does not
            // count; a freshly loaded material starts unmodified.
            this.setModified(false);
        }

        /**
         * With preview set, the fields are written into the given material immediately. Otherwise
         * an operation is run through UIHook that takes the write lock, inserts an undo entry,
         * merges all attributes of the clone into the stored material, notifies objects that
         * reference it, and updates its file.
         */
        public void commit(Material entry, final boolean preview) {
            if (preview) {
                this.apply(entry);
                return;
            }
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    md.beginWrite();
                    Undo.insertEntry_breakChain(md);
                    try {
                        MatAttrs attrs = (MatAttrs) entry.getAttributes();
                        attrs = attrs.mergeWith(d_previewObj.getAttributes(), IMatAttrs.ALL);
                        entry.setAttributes(attrs);
                        updateReferencing(md, entry);
                        md.materials.updateFile(entry);
                    } catch (Exception exp) {
                        // The operation may run off the event dispatch thread, so the error dialog
                        // is posted to it instead of being shown directly.
                        SwingUtilities.invokeLater(new Runnable() { // show the error on the event dispatch thread

                            public void run() {
                                guiUtil.showError(EditorPnl.this, Intl.intl("Error"),
                                        Intl.intl("Error saving material to file."), exp);
                            }
                        });
                    }
                    md.endWrite();
                }
            };
            UIHook.run(this, Intl.intl("Edit Material"), op, 2);
        }

        /**
         * Collects, by identity and without duplicates, every object whose references include this
         * exact material, then sends each an empty change event so that it picks up the new
         * attributes.
         */
        private void updateReferencing(MerlinData md, Material entry) {
            Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
            Dependencies.getObjReferences(md, o -> (o == entry),
                    (r, e) -> {
                        referencing.add(r);  // get obj referencing
                    });
            // update all objs referencing this material
            for (IMerlinObj ref : referencing) {
                ref.changedEvt(new Object[0]);
            }
        }

        /**
         * Writes only the diffuse and opacity rows; the advanced rows are written by
         * AdvancedMaterialsDlg.save.
         */
        private void apply(Material entry) {
            diffuseProps.save(entry);
            opacityProps.save(entry);
        }

        /**
         * One channel edited as either a solid color or a texture image, picked with two radio
         * buttons. load fills the controls from a material and save writes them back into a
         * MatAttrs.
         */
        public class ColorChannelProps {

            public final MatChannel channel;
            public final String name;
            public final boolean extend;
            public final ColorButton colorBtn;
            public final ImageBtn texButton;
            private final guiRadioButton colorRB;
            private final guiRadioButton imgRB;

            public ColorChannelProps(MatChannel channel, String name, boolean extend) {
                colorBtn = MaterialDlg.<ColorButton>cinit(new ColorButton(1));
                texButton = MaterialDlg.<ImageBtn>cinit(new ImageBtn());
                colorRB = new guiRadioButton(Intl.intl("Color:"));
                imgRB = new guiRadioButton(Intl.intl("Texture Image:"));
                this.channel = channel;
                this.name = name;
                this.extend = extend;
                // Picking the image option with no image opens the chooser; if that is cancelled,
                // the color option is selected again.
                this.imgRB.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        if (!chooseImage(texButton)) {
                            colorRB.setSelected(true);
                        }
                    }
                });
                new guiButtonGroup(new AbstractButton[]{this.colorRB, this.imgRB});
                // Any change to the color or the image marks the editor modified, which triggers
                // the preview refresh and the views' italic marker.
                this.colorBtn.addObserver(new Observer() {

                    public void update(Observable o, Object arg) {
                        setModified(true);
                    }
                });
                this.texButton.addActionListener(ImageBtnListener.INSTANCE);
                this.texButton.addObserver(new IObserver() {
                    public void update(IObservable source, Object arg) {
                        setModified(true);
                    }
                }, false);
                LinkStatus.link(colorRB, new Component[]{colorBtn});
                LinkStatus.link(imgRB, new Component[]{texButton});
            }

            /**
             * A null entry resets the row to white with no image. Otherwise the color is always
             * loaded, and the radio reflects whether the channel has a texture; this row also sets
             * the editor's title to the material name.
             */
            public void load(Material entry) {
                EditorPnl.this.setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);
                if (entry == null) {
                    this.colorBtn.setSelected(true);
                    this.colorBtn.setColor(Color.WHITE);
                    this.texButton.setImage(null);
                } else {
                    if (channel != null) {
                        String name = entry.getName();
                        EditorPnl.this.d_title.setText(name);
                        IMatAttrs attrs = entry.getAttributes();
                        Texture diffTex = attrs.getTexture(channel);
                        Color color = attrs.getColor(channel);
                        this.colorBtn.setColor(color);
                        if (diffTex == null) {
                            this.colorRB.setSelected(true);
                            this.texButton.setImage(null);
                        } else {
                            this.imgRB.setSelected(true);
                            this.texButton.setImage(diffTex.image);
                        }
                    }
                }
            }

            /**
             * An image is stored only when the image option is picked and the button holds one;
             * otherwise the channel's texture is cleared. A new texture keeps the old texture's UV
             * set, or uses "uvset" when there was none. The color is saved in either case.
             */
            public void save(Material entry) {
                MatAttrs attrs = (MatAttrs) entry.getAttributes();
                Texture oldTex = attrs.getTexture(channel);
                Texture tex = null;
                if (this.imgRB.isSelected() && this.texButton.getImage() != null) {
                    String uvSet = (oldTex != null ? oldTex.uvSet : "uvset");
                    tex = Texture.repeated(this.texButton.getImage(), uvSet);
                }
                Color color = this.colorBtn.getColor();
                // Alpha is forced to 255, so the color channel is always opaque; transparency is
                // held by the separate opacity channel.
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
                if (channel != null) {
                    attrs = attrs.applyTexture(channel, tex);
                    attrs = attrs.applyColor(channel, color);
                }
                entry.setAttributes(attrs);
            }

            /**
             * Adds a titled separator and two indented rows. The extend form passes an extra 1.0
             * weight to each row.
             */
            public void add(GridBagHelper gbh) {
                gbh.addFilledRow(new TitleSeparator(Intl.intl(name)));
                gbh.indent();
                if (this.extend) {
                    gbh.addRow(new Object[]{colorRB, colorBtn, 0, 1.0});
                    gbh.addRow(new Object[]{imgRB, texButton, 0, 1.0});
                } else {
                    gbh.addRow(new Object[]{colorRB, colorBtn, 0});
                    gbh.addRow(new Object[]{imgRB, texButton, 0});
                }
                gbh.unindent();
            }
        }

        /**
         * One channel edited as either a number or a texture image. The number lives in a field
         * with a range and a unit, and is stored in the attributes in the native unit.
         */
        public class ValueChannelProps {

            public final MatChannel channel;
            public final String name;
            public final boolean extend;
            public final ImageBtn texButton;
            public final ValueField<UnitDouble> valueFld;
            private final UnitDouble d_defValue;
            private final Unit d_nativeUnit;
            private final guiRadioButton imgRB;
            private final guiRadioButton valueRB;

            public ValueChannelProps(MatChannel channel, String name, boolean extend, int unitType, double defVal,
                    DoubleVR range, Unit nativeUnit) {
                texButton = MaterialDlg.<ImageBtn>cinit(new ImageBtn());
                imgRB = new guiRadioButton(Intl.intl("Texture Image:"));
                valueRB = new guiRadioButton(Intl.intl("Value:"));
                this.channel = channel;
                this.name = name;
                this.extend = extend;

                valueFld = MaterialDlg.<ValueField<UnitDouble>>cinit(MerlinValueFields.udFld(defVal, range, nativeUnit, unitType));
                d_nativeUnit = nativeUnit;
                // The default goes back into the field for a null material, and also when the
                // channel uses a texture instead of a value.
                this.d_defValue = new UnitDouble(defVal, nativeUnit);
                this.imgRB.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        if (!chooseImage(texButton)) {
                            valueRB.setSelected(true);
                        }
                    }
                });
                new guiButtonGroup(new AbstractButton[]{this.valueRB, this.imgRB});
                // Action events from the value field mark the editor modified.
                this.valueFld.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        setModified(true);
                    }
                });
                this.texButton.addActionListener(ImageBtnListener.INSTANCE);
                this.texButton.addObserver(new IObserver() {
                    public void update(IObservable source, Object arg) {
                        setModified(true);
                    }
                }, false);
                LinkStatus.link(valueRB, new Component[]{valueFld});
                LinkStatus.link(imgRB, new Component[]{texButton});
                // Gives the value field the image button's width, so both controls in the row line
                // up.
                this.valueFld.setPreferredSize(new Dimension(texButton.getPreferredSize().width,
                        valueFld.getPreferredSize().height));
            }

            /**
             * When a texture is present, the image option is selected and the field shows the
             * default. Otherwise the stored value is shown, read as a number in the native unit.
             */
            public void load(Material entry) {
                EditorPnl.this.setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);
                if (entry == null) {
                    this.valueFld.setValue(d_defValue);
                    this.texButton.setImage(null);
                } else {
                    if (channel != null) {
                        IMatAttrs attrs = entry.getAttributes();
                        Texture diffTex = attrs.getTexture(channel);
                        double value = attrs.getValue(channel);
                        if (diffTex == null) {
                            this.valueRB.setSelected(true);
                            this.valueFld.setValue(new UnitDouble(value, d_nativeUnit));
                            this.texButton.setImage(null);
                        } else {
                            this.imgRB.setSelected(true);
                            this.valueFld.setValue(d_defValue);
                            this.texButton.setImage(diffTex.image);
                        }
                    }
                }
            }

            public void save(Material entry) {
                MatAttrs attrs = (MatAttrs) entry.getAttributes();
                Texture oldTex = attrs.getTexture(channel);
                Texture tex = null;
                if (this.imgRB.isSelected() && this.texButton.getImage() != null) {
                    String uvSet = (oldTex != null ? oldTex.uvSet : "uvset");
                    tex = Texture.repeated(this.texButton.getImage(), uvSet);
                }
                // The field's value is converted to the native unit before it is stored. Example:
                // with the native unit Unit.ONE, a value of 0.5 is stored as 0.5.
                UnitDouble value = (UnitDouble) this.valueFld.getValue();
                if (channel != null) {
                    attrs = attrs.applyTexture(channel, tex);
                    attrs = attrs.applyValue(channel, value.getValue(d_nativeUnit));
                }
                entry.setAttributes(attrs);
            }

            public void add(GridBagHelper gbh) {
                gbh.addFilledRow(new TitleSeparator(Intl.intl(name)));
                gbh.indent();
                if (this.extend) {
                    gbh.addRow(new Object[]{valueRB, valueFld, 0, 1.0});
                    gbh.addRow(new Object[]{imgRB, texButton, 0, 1.0});
                } else {
                    gbh.addRow(new Object[]{valueRB, valueFld, 0});
                    gbh.addRow(new Object[]{imgRB, texButton, 0});
                }
                gbh.unindent();
            }
        }

        /**
         * A channel that is either absent or a texture image, with no color or value; the normal
         * channel uses it.
         */
        public class TextureChannelProps {

            public final MatChannel channel;
            public final String name;
            public final boolean extend;
            public final ImageBtn texButton;
            private final guiRadioButton noneRB;
            private final guiRadioButton imgRB;

            public TextureChannelProps(MatChannel channel, String name, boolean extend) {
                texButton = MaterialDlg.<ImageBtn>cinit(new ImageBtn());
                noneRB = new guiRadioButton(Intl.intl("None"));
                imgRB = new guiRadioButton(Intl.intl("Texture Image:"));
                this.channel = channel;
                this.name = name;
                this.extend = extend;
                this.imgRB.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        if (!chooseImage(texButton)) {
                            noneRB.setSelected(true);
                        }
                    }
                });
                new guiButtonGroup(new AbstractButton[]{this.noneRB, this.imgRB});
                this.texButton.addActionListener(ImageBtnListener.INSTANCE);
                this.texButton.addObserver(new IObserver() {
                    public void update(IObservable source, Object arg) {
                        setModified(true);
                    }
                }, false);
                LinkStatus.link(imgRB, new Component[]{texButton});
            }

            /**
             * A null material or a channel without a texture selects None; otherwise the image
             * option and the texture's image are loaded.
             */
            public void load(Material entry) {
                EditorPnl.this.setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);
                if (entry == null) {
                    this.noneRB.setSelected(true);
                    this.texButton.setImage(null);
                } else {
                    IMatAttrs attrs = entry.getAttributes();
                    Texture diffTex = attrs.getTexture(channel);
                    if (diffTex == null) {
                        this.texButton.setImage(null);
                        this.noneRB.setSelected(true);
                    } else {
                        this.imgRB.setSelected(true);
                        this.texButton.setImage(diffTex.image);
                    }
                }
            }

            public void save(Material entry) {
                MatAttrs attrs = (MatAttrs) entry.getAttributes();
                Texture oldTex = attrs.getTexture(channel);
                Texture tex = null;
                // As in the other channel rows, an image is saved only when the image option is
                // selected and the button holds one.
                if (this.imgRB.isSelected() && this.texButton.getImage() != null) {
                    String uvSet = (oldTex != null ? oldTex.uvSet : "uvset");
                    tex = Texture.repeated(this.texButton.getImage(), uvSet);
                }
                if (channel != null) {
                    attrs = attrs.applyTexture(channel, tex);
                }
                entry.setAttributes(attrs);
            }

            /**
             * The None row has no control beside its radio button.
             */
            public void add(GridBagHelper gbh) {
                gbh.addFilledRow(new TitleSeparator(Intl.intl(name)));
                gbh.indent();
                if (this.extend) {
                    gbh.addRow(new Object[]{noneRB, 0, 1.0});
                    gbh.addRow(new Object[]{imgRB, texButton, 0, 1.0});
                } else {
                    gbh.addRow(new Object[]{noneRB, 0});
                    gbh.addRow(new Object[]{imgRB, texButton, 0});
                }
                gbh.unindent();
            }
        }

        /**
         * Dialog for the emissive, normal, specular, shininess, metallic and roughness rows. It
         * reuses the editor's row objects, so their components move into this dialog's panels, and
         * it loads from and saves into the material it is given, the editor's clone.
         */
        public class AdvancedMaterialsDlg extends guiDialog implements DlgListener {

            private final guiComboBox<String> combo;
            private final CardLayout cardLayout;
            private final guiPanel cardPanel;
            private Material entry;

            public AdvancedMaterialsDlg(Window parent, Material entry) {
                super(parent, Intl.intl("Advanced Materials"), 11);
                this.entry = entry;
                this.addDlgListener(this);

                guiPanel panel = new guiPanel();
                GridBagHelper gb = new GridBagHelper(panel);
                emissiveProps.add(gb);
                normalProps.add(gb);

                String[] options = new String[]{Intl.intl("Specular"), Intl.intl("Metallic")};
                // Dereferences the given material, so the dialog must be opened with one; the
                // editor's button passes d_previewObj.
                IMatAttrs attrs = entry.getAttributes();
                IMatAttrs.Workflow workflow = attrs.getWorkflow();
                this.combo = new guiComboBox<>(options);
                // The initial index is set before the item listener is added, so it does not reach
                // the listener while cardLayout is still unassigned. A workflow other than these
                // two leaves the combo at its default.
                switch (workflow) {
                    case SPECULAR:
                        this.combo.setSelectedIndex(0);
                        break;
                    case METALLIC:
                        this.combo.setSelectedIndex(1);
                        break;
                }

                gb.addRow(new Object[]{Intl.intl("Workflow:"), this.combo, 1.0});
                // Switching the combo shows the matching card and writes the workflow into the
                // material immediately, without waiting for Apply. The translated option strings
                // also serve as card names, so the two must stay equal.
                this.combo.addItemListener(new ItemListener() {

                    public void itemStateChanged(ItemEvent e) {
                        if (((String) combo.getSelectedItem()).equals(Intl.intl("Specular"))) {
                            cardLayout.show(cardPanel, Intl.intl("Specular"));
                            MatAttrs attrs = (MatAttrs) entry.getAttributes();
                            attrs = attrs.applyWorkflow(IMatAttrs.Workflow.SPECULAR);
                            entry.setAttributes(attrs);
                        } else {
                            cardLayout.show(cardPanel, Intl.intl("Metallic"));
                            MatAttrs attrs = (MatAttrs) entry.getAttributes();
                            attrs = attrs.applyWorkflow(IMatAttrs.Workflow.METALLIC);
                            entry.setAttributes(attrs);
                        }
                    }
                });

                // Specular and shininess go on one card, metallic and roughness on the other, and
                // only the card for the selected workflow is visible.
                cardLayout = new CardLayout();
                guiPanel specularCard = new guiPanel(new GridBagLayout());
                guiPanel metallicCard = new guiPanel(new GridBagLayout());
                cardPanel = new guiPanel(cardLayout);
                cardPanel.add(specularCard, Intl.intl("Specular"));
                cardPanel.add(metallicCard, Intl.intl("Metallic"));

                GridBagHelper g1 = new GridBagHelper(specularCard);
                GridBagHelper g2 = new GridBagHelper(metallicCard);
                g1.indent();
                g2.indent();

                specularProps.add(g1);
                shininessProps.add(g1);
                metallicProps.add(g2);
                roughnessProps.add(g2);

                Container content = super.getDialogPane();
                content.setLayout(new GridBagLayout());
                GridBagUtil.add(content, panel, 0, 0, 3, 1, 0, 0, 0, 0,
                        GridBagConstraints.HORIZONTAL, 1.0, 1.0);
                GridBagUtil.add(content, cardPanel, 0, 1, 3, 1, 0, 0, 0, 0,
                        GridBagConstraints.HORIZONTAL, 1.0, 1.0);
                load();
            }

            /**
             * Loads all six rows from the material. Each row also toggles the outer editor panel's
             * enabled state.
             */
            private void load() {
                setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);
                emissiveProps.load(entry);
                normalProps.load(entry);
                specularProps.load(entry);
                shininessProps.load(entry);
                metallicProps.load(entry);
                roughnessProps.load(entry);
            }

            /**
             * Writes all six rows into the material. Since that material is the editor's clone, a
             * later commit from the main dialog carries these values to the stored material.
             */
            private void save() {
                emissiveProps.save(entry);
                normalProps.save(entry);
                specularProps.save(entry);
                shininessProps.save(entry);
                metallicProps.save(entry);
                roughnessProps.save(entry);
            }

            @Override
            public void applyPressed() {
                save();
            }

            @Override
            public void okPressed() {
                applyPressed();
            }

            @Override
            public void resetPressed() {
            }

            @Override
            public void cancelPressed() {
            }

            @Override
            public void closePressed() {
            }

            @Override
            public void helpPressed() {
            }
        }
    }

    protected void showException(Exception e, String msg) {
        guiUtil.showError(this, Intl.intl("Error"), msg, e);
    }

    /**
     * Preview of one channel: the texture image scaled down to fit, or else a 128 by 128 swatch of
     * the channel's color.
     */
    private static class ImagePanel extends guiPanel {

        private Material d_choice;
        private final MatChannel d_channel;

        public ImagePanel(MatChannel channel) {
            this.d_channel = channel;
        }

        public void setMaterial(Material mat) {
            d_choice = mat;
            this.repaint();
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            // Only the width and height of the bounds are used, to centre the "No Material" text.
            Rectangle visrect = getBounds();
            if (d_choice == null) {
                FontMetrics fm = g2d.getFontMetrics();
                String str = Intl.intl("No Material");
                Rectangle2D bnds = fm.getStringBounds(str, g2d);
                int x = visrect.width / 2 - (int) (bnds.getWidth() / 2.0);
                int y = visrect.height / 2 - (int) (bnds.getHeight() / 2.0);
                g2d.setColor(Color.BLACK);
                g2d.drawString(str, x, y);
            } else if (d_choice.getAttributes().getTexture(d_channel) != null) {
                Texture tex = d_choice.getAttributes().getTexture(d_channel);
                BufferedImage img = guiUtil.getBufferedImage(tex.image);
                // Nothing is drawn when the texture's image cannot be turned into a BufferedImage.
                if (img == null) {
                    return;
                }
                int wid = img.getWidth();
                int ht = img.getHeight();
                // Scales down only, never up, keeping the aspect ratio, and centres the result.
                // Example: an 800 by 600 image in a 400 by 300 panel gives a scale of 0.5 and
                // offset 0,0; a 200 by 100 image gives a scale of 1 and offset 100,100.
                double sx = Math.min(1.0, ((double) this.getWidth()) / wid);
                double sy = Math.min(1.0, ((double) this.getHeight()) / ht);
                double scale = Math.min(sx, sy);
                double swid = scale * wid;
                double sht = scale * ht;
                double tx = Math.max(0, (this.getWidth() - swid) / 2f);
                double ty = Math.max(0, (this.getHeight() - sht) / 2f);
                AffineTransform xform = new AffineTransform();
                xform.translate(tx, ty);
                xform.scale(scale, scale);
                g2d.drawImage(img, xform, this);
            } else {
                Color color = d_choice.getAttributes().getColor(d_channel);
                double wid = 128.0;
                double ht = 128.0;
                double centerx = this.getWidth() * 0.5;
                double centery = this.getHeight() * 0.5;
                g2d.setColor(color);
                g2d.fillRect((int) Math.round(centerx - wid * 0.5),
                        (int) Math.round(centery - ht * 0.5),
                        (int) wid, (int) ht);
            }
        }
    }

    /**
     * Tiled preview of one channel: repeats the texture image from the top-left corner, or else
     * fills the panel with the channel's color.
     */
    private static class TiledPanel extends guiPanel {

        private final MatChannel d_channel;
        private Material d_choice;

        public TiledPanel(MatChannel channel) {
            this.d_channel = channel;
        }

        public void setMaterial(Material choice) {
            this.d_choice = choice;
            this.repaint();
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            Rectangle visrect = getBounds();
            if (d_choice == null) {
                FontMetrics fm = g2d.getFontMetrics();
                String str = Intl.intl("No Material");
                Rectangle2D bnds = fm.getStringBounds(str, g2d);
                int x = visrect.width / 2 - (int) (bnds.getWidth() / 2.0);
                int y = visrect.height / 2 - (int) (bnds.getHeight() / 2.0);
                g2d.setColor(Color.BLACK);
                g2d.drawString(str, x, y);
            } else if (d_choice.getAttributes().getTexture(d_channel) != null) {
                Texture tex = d_choice.getAttributes().getTexture(d_channel);
                BufferedImage img = guiUtil.getBufferedImage(tex.image);
                if (img == null) {
                    return;
                }
                int wid = img.getWidth();
                int ht = img.getHeight();
                // Tile counts round up, so the last partial tile still covers the edge. Example: a
                // 450-wide panel with a 200-wide image gives (450 + 199) / 200 = 3 columns.
                int tx = (visrect.width + wid - 1) / wid;
                int ty = (visrect.height + ht - 1) / ht;
                for (int i = 0; i < tx; i++) {
                    for (int j = 0; j < ty; j++) {
                        g2d.drawImage(img, null, i * wid, j * ht);
                    }
                }
            } else {
                Color color = d_choice.getAttributes().getColor(d_channel);
                g2d.setColor(color);
                g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
        }
    }

    private class NewAction extends guiAction {

        public NewAction() {
            super(Intl.intl("New") + "...");
        }

        /**
         * preSave runs first, so pending edits are saved or dropped before the database changes.
         * The name is asked inside the operation; cancelling returns before the write lock is
         * taken, and an empty name becomes "untitled". Exceptions are gathered and the first is
         * shown once UIHook.run returns.
         */
        public void actionPerformed(ActionEvent e) {
            if (!preSave()) {
                return;
            }
            final List<Exception> exceptions = new ArrayList<>();
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    String name = JOptionPane.showInputDialog("Enter material name: ");
                    if (name == null) {
                        return;
                    }
                    md.beginWrite();
                    Undo.insertEntry_breakChain(md);
                    try {
                        if (name.equals("")) {
                            name = "untitled";
                        }
                        // The material starts with MatAttrs' default attributes. It is added to
                        // the database and then imported with importToDB. d_materials is not
                        // touched here; update(Events) adds materials reported as added.
                        IMatAttrs matAttrs = new MatAttrs();    // default material
                        Material newMat = new Material(name, matAttrs);
                        d_texDB.add(newMat);
                        d_texDB.importToDB(newMat);
                    } catch (Exception ioe) {
                        exceptions.add(ioe);
                    }
                    md.endWrite();
                }
            };
            UIHook.run(UIHook.getComponent(e), Intl.intl("Create New Materials"), op, 2);
            if (!exceptions.isEmpty()) {
                showException(exceptions.get(0), Intl.intl("Error creating material."));
            }
        }
    }

    private class ImportAction extends guiAction {

        public ImportAction() {
            super(Intl.intl("Import") + "...");
        }

        /**
         * Lets the user pick several files with the database's filters, starting from the
         * preferred open directory. Each file becomes a material named by the first part that
         * FilenameManager.splitFilename returns for its name. A white color and the image as a
         * repeated diffuse texture on the "uvset" UV set are passed to MatAttrs along with 1.0.
         */
        public void actionPerformed(ActionEvent e) {
            if (!preSave()) {
                return;
            }

            guiFileChooser chooser = guiUtil.getChooser(
                    MerlinPrefs.OPEN_DIR_PREF, Optional.empty(), d_texDB.getFileFilters());
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showOpenDialog(MaterialDlg.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            final File[] texfiles = chooser.getSelectedFiles();
            final List<Material> newMaterials = new ArrayList<>(texfiles.length);
            final List<Exception> exceptions = new ArrayList<>();
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    md.beginWrite();
                    Undo.insertEntry_breakChain(md);
                    // One try covers the whole loop, so an exception stops the files that follow,
                    // while materials already added stay in the database.
                    try {
                        for (File texFile : texfiles) {
                            IImage img = ImageManager.getImage(texFile.getAbsolutePath(), 3, 0);
                            String name = FilenameManager.splitFilename(texFile.getName())[0];
                            // perform import action
                            Texture diffTex = Texture.repeated(img, "uvset");
                            IMatAttrs matAttrs = new MatAttrs(Color.WHITE, diffTex, 1.0);
                            Material newMat = new Material(name, matAttrs);
                            d_texDB.add(newMat);
                            d_texDB.importToDB(newMat);
                            // save in list
                            newMaterials.add(newMat);
                        }
                    } catch (Exception ioe) {
                        exceptions.add(ioe);
                    }
                    md.endWrite();
                }
            };
            UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, 2);
            if (!exceptions.isEmpty()) {
                showException(exceptions.get(0), Intl.intl("Error importing material."));
            }
        }
    }

    private class RemoveUnusedAction extends guiAction {

        public RemoveUnusedAction() {
            super(Intl.intl("Remove Unused") + "...");
            this.putValue(SHORT_DESCRIPTION, Intl.intl("Removes unused materials unless stored in the global database."));
        }

        /**
         * Finds materials that no object uses and that the database reports as local, reading
         * under the read lock. If there are none, a warning is shown; otherwise they go to
         * Delete.uiDelete after the lock is released.
         */
        public void actionPerformed(ActionEvent e) {
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(final MerlinApp app, final MerlinData md) {
                    List<Material> unused = new ArrayList<>();
                    md.beginRead();
                    try {
                        Set<Material> inuse = md.getMaterialsInUse();
                        Predicate<Material> filter = Filters.<Material>reject(inuse).and(
                                mat -> md.materials.isLocal(mat));
                        unused = new ArrayList<>(md.materials.flatten(Material.class, filter));
                    } finally {
                        md.endRead();
                    }
                    if (unused.isEmpty()) {
                        JOptionPane.showMessageDialog(app.getActiveFrame(),
                                Intl.intl("All unused materials are stored in the global database and will not be deleted."),
                                Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    Delete.uiDelete(app, md, unused);
                }
            };
            UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
        }
    }

    private class RemoveAction extends guiAction {

        public RemoveAction() {
            super(Intl.intl("Remove") + "...");
        }

        /**
         * Does nothing without a chosen material. The operation reads d_choice when it runs and
         * passes that single material to Delete.uiDelete.
         */
        public void actionPerformed(ActionEvent e) {
            if (d_choice == null) {
                return;
            }
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(final MerlinApp app, final MerlinData md) {
                    Material toRemove = d_choice;
                    Delete.uiDelete(app, md, Arrays.asList(toRemove));
                }
            };
            UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
        }
    }

    /**
     * Rebuilds the list from everything in the database, adds the null entry on request, sorts,
     * and gives the result to the icons panel. It does not change the selection; the constructor
     * calls setChoice afterwards.
     */
    protected void updateMaterialsList(boolean includeNull) {
        this.d_materials = new ArrayList<>(d_texDB.flatten(Material.class));
        if (includeNull) {
            d_materials.add(null);
        }
        this.sortMaterials();
        this.d_iconsPanel.update(d_materials);
    }

    /**
     * Puts null first and orders the rest by name, ignoring case. Example: "brick", null,
     * "Aluminium" sorts to null, "Aluminium", "brick". The null-first order is what
     * ListPanel.updateSel relies on.
     */
    private void sortMaterials() {
        Collections.sort(this.d_materials, new Comparator<Material>() {
            public int compare(Material o1, Material o2) {
                if (o1 == o2) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Updates the dialog from material events. Added materials are appended, and the first one
     * added becomes the selection when nothing is chosen; removing the chosen material clears the
     * choice. The list is re-sorted only when something was added, because removal keeps the
     * order.
     */
    public void update(Events events) {
        IEventRecord<Material> mevts = events.getEvents(Material.class);
        boolean sort = false;
        boolean updatePnl = false;
        Material newSel = d_choice;   // get new entry to select.
        for (Material mat : mevts.getAddedObjs()) {
            if (newSel == null) {
                newSel = mat;
            }
            this.d_materials.add(mat);
            updatePnl = true;
            sort = true;
        }
        for (Material mat : mevts.getRemovedObjs()) {
            if (mat.equals(d_choice)) {
                newSel = null;
            }
            this.d_materials.remove(mat);
            updatePnl = true;
        }
        if (sort) {
            sortMaterials();
        }
        if (updatePnl) {
            this.d_iconsPanel.update(d_materials);
            this.repaint();
        }
        // Called only when the material list or the chosen material changed (as by a commit or an
        // undo), so unrelated events keep the unsaved edits.
        if (updatePnl || mevts.isChanged(d_choice)) {
            this.setChoice(newSel);
        }
    }

    /**
     * A material view inside IconsPanel: update replaces the materials shown, updateSel selects
     * one without notifying listeners, and getPanel supplies the component placed in the card
     * layout.
     */
    private interface IconView extends ItemSelectable {

        public void update(List<Material> materials);

        public void updateSel(Material choice);

        public JComponent getPanel();
    }
}
