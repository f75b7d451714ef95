/*
 * Builds a tabbed dialog for editing keyboard shortcuts, with one table per tab listing action IDs
 * and their key strokes, all read from and written back through an ICustomKeyUIHelper. Each table
 * panel fills itself from the helper's current bindings, and clicking a key-stroke cell opens a
 * small modal dialog that captures the next key press with its held modifiers. The list of panels
 * is shared by reset, load, validation and save. Validation checks every tab together so that no
 * key stroke is bound twice, and saving merges every tab's rows into one map for the helper.
 */
package melvotra.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.util.Pair;

/**
 * Dialog for editing custom keyboard shortcuts (custom key-accelerators). The <code>helper</code>
 * is used as an abstraction to reduce coupling with the actual key-value store. Each tab shows the
 * actions returned for it by {@link ICustomKeyUIHelper#getTabStrings()}.
 */
public class CustomKeyAcceleratorDlg extends guiDialog {

    private static final long serialVersionUID = 1L;
    private final JTabbedPane d_tabbedPane;
    /**
     * Holds the same panels, in the same order, as the tabbed pane, so validateData can select the
     * tab of the panel it is checking.
     */
    private final List<AcceleratorTablePanel> d_tabs;
    private final ICustomKeyUIHelper d_actionMapHelper;

    public CustomKeyAcceleratorDlg(JFrame parent, ICustomKeyUIHelper helper) {
        super(parent, Intl.intl("Keyboard Shortcuts"), 9);
        d_actionMapHelper = helper;

        d_tabbedPane = new JTabbedPane();
        d_tabs = new ArrayList<>();
        // Adds the panel to d_tabs and to the tabbed pane in one step so the two never fall out of
        // step.
        BiConsumer<String, AcceleratorTablePanel> addTab = (label, panel) -> {
            d_tabs.add(panel);
            panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            d_tabbedPane.add(label, panel);
        };
        // Each pair gives a tab label (v1) and the action IDs for that tab (v2); each panel loads
        // its rows as soon as it is constructed.
        for (Pair<String, Collection<String>> pnlInfo : d_actionMapHelper.getTabStrings()) {
            addTab.accept(pnlInfo.v1, new AcceleratorTablePanel(parent, helper, pnlInfo.v2));
        }

        guiPanel dlgPanel = getDialogPane();
        dlgPanel.add(d_tabbedPane, BorderLayout.CENTER);
        JButton resetButton = new JButton(Intl.intl("Reset All"));
        resetButton.addActionListener(e -> resetToDefaults());
        // roll the dialog's button panel into the south-panel
        getContentPane().remove(getButtonPanel());
        guiPanel southPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(southPnl, resetButton, 0, 0, 1, 1, 
                6, 12, 0, 12, 0, 0.0, 0.0);
        GridBagUtil.add(southPnl, Box.createGlue(), 1, 0, 1, 1, 
                0, 0, 0, 0, 2, 1.0, 0.0);
        GridBagUtil.add(southPnl, getButtonPanel(), 2, 0, 1, 1, 
                0, 12, 0, 0, 0, 0.0, 0.0);
        getContentPane().add(southPnl, BorderLayout.SOUTH);
    }

    /**
     * Writes each action's default key stroke into every tab's table; nothing reaches the helper
     * until saveData runs.
     */
    private void resetToDefaults() {
        for (AcceleratorTablePanel pnl : d_tabs) {
            pnl.resetValues();
        }
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) return false;

        // One set spans all tabs, so a key stroke used on two different tabs also counts as a
        // duplicate.
        Set<KeyStroke> usedKeyStrokes = new HashSet<>();
        for (AcceleratorTablePanel pnl : d_tabs) {
            Map<String, KeyStroke> mapping = pnl.getKeyStrokes();
            for (Map.Entry<String, KeyStroke> kvPair : mapping.entrySet()) {
                // Unbound (null) entries are skipped, so any number of actions may have no
                // shortcut.
                if (kvPair.getValue() == null) continue;
                // Set.add returns false when the key stroke is already present. Because each panel
                // returns a HashMap, which of the two clashing actions gets flagged depends on map
                // iteration order.
                boolean isUnique = usedKeyStrokes.add(kvPair.getValue());
                if (!isUnique) {
                    // Shows the offending tab before flagging the cell, then stops at the first
                    // duplicate found.
                    d_tabbedPane.setSelectedComponent(pnl);
                    pnl.invalidateCell(kvPair.getKey(), showWarn, allowModify);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Panels are merged in tab order, so if an action ID appears on more than one tab, the value
     * from the later tab wins. Null values for unbound actions are included in the map passed to
     * the helper.
     */
    public void saveData() {
        Map<String, KeyStroke> keyStrokes = new HashMap<>();
        for (AcceleratorTablePanel pnl : d_tabs) {
            keyStrokes.putAll(pnl.getKeyStrokes());
        }
        d_actionMapHelper.saveToActionMap(keyStrokes);
    }

    /**
     * Reloads every tab from the helper, discarding unsaved table edits.
     */
    public void loadData() {
        for (AcceleratorTablePanel pnl : d_tabs) {
            pnl.load();
        }
    }

    private static class AcceleratorTablePanel extends guiPanel {

        private static final long serialVersionUID = 1L;
        private static final int COLUMN_FUNCTION_NAME = 0;
        private static final int COLUMN_KEYSTROKE = 1;

        private final guiTableEditor d_editor;
        private final guiTable d_table;
        /**
         * Action IDs shown on this tab; the rows are filled in this collection's iteration order.
         */
        private final Collection<String> d_actionKeys;
        private final JFrame d_parent;
        private final ICustomKeyUIHelper d_actionMapAbstractor;

        public AcceleratorTablePanel(JFrame parent, ICustomKeyUIHelper helper, Collection<String> actionKeys) {
            super(new GridBagLayout());
            d_actionKeys = actionKeys;
            d_parent = parent;
            d_actionMapAbstractor = helper;
            String[] headers = {Intl.intl("Action"), Intl.intl("Key Press")};
            Class<?>[] colClasses = {String.class, KeyStroke.class};
            d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, colClasses,
                    16), 0);
            d_table = d_editor.getTable();
            // With both columns marked non-editable, key strokes in this class are changed through
            // handleCellChangeEvent and resetValues, which write with setValueAt.
            d_table.setColumnEditable(0, false);
            d_table.setColumnEditable(1, false);
            // Single selection on both the row and column models lets getSelectedRow and
            // getSelectedColumn name exactly one cell in handleCellChangeEvent.
            d_table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            load();

            // The first column stores the action ID, while its renderer and editor display the
            // helper's human-readable name for that ID.
            d_table.getColumnModel().getColumn(COLUMN_FUNCTION_NAME).setCellEditor(
                    new ActionNameCellEditor(d_actionMapAbstractor));
            d_table.getColumnModel().getColumn(COLUMN_FUNCTION_NAME).setCellRenderer(
                    new ActionNameCellRenderer(d_actionMapAbstractor));
            d_table.getColumnModel().getColumn(COLUMN_KEYSTROKE).setCellEditor(
                    new KeystrokeTableCellEditor());
            d_table.getColumnModel().getColumn(COLUMN_KEYSTROKE).setCellRenderer(
                    new KeystrokeTableCellRenderer());
            d_table.autoSizeColumns(300);
            // Every click on the table goes to handleCellChangeEvent, which ignores clicks outside
            // the key-stroke column.
            d_table.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    handleCellChangeEvent();
                }

                @Override public void mouseEntered(MouseEvent e) {}
                @Override public void mouseExited(MouseEvent e) {}
                @Override public void mousePressed(MouseEvent e) {}
                @Override public void mouseReleased(MouseEvent e) {}
            });

            GridBagUtil.add(this, d_editor, 0, 0, 2, 1, 0, 0,
                    0, 0, 1, 1.0, 1.0, 17);
        }

        /**
         * Void any changes to the table; reload everything from the underlying action map
         */
        private void load() {
            d_table.clearRows();
            // Row index and action index advance together, so row i holds the i-th ID from
            // d_actionKeys with its current binding from the helper.
            int row = 0;
            for (String actionKey : d_actionKeys) {
                KeyStroke ks = d_actionMapAbstractor.getKeyStrokeForID(actionKey);
                d_table.getModel().setValueAt(actionKey, row, COLUMN_FUNCTION_NAME);
                d_table.getModel().setValueAt(ks, row, COLUMN_KEYSTROKE);
                row++;
            }
        }

        /**
         * Looks up the default by the action ID stored in column 0 of each row; a null default
         * leaves that action unbound.
         */
        public void resetValues() {
            for (int i = 0; i < d_table.getModel().getRowCount(); i++) {
                String actionIdKey = (String) d_table.getValueAt(i, COLUMN_FUNCTION_NAME);
                KeyStroke defKS = d_actionMapAbstractor.getDefaultKeyStrokeForID(actionIdKey);
                d_table.setValueAt(defKS, i, COLUMN_KEYSTROKE);
            }
        }

        /**
         * Maps action ID to the key stroke in its row, including null for unbound rows; if one ID
         * appears on two rows, only the later row's value is kept.
         */
        private Map<String, KeyStroke> getKeyStrokes() {
            Map<String, KeyStroke> results = new HashMap<>();
            for (int i = 0; i < d_table.getModel().getRowCount(); i++) {
                String actionIdKey = (String) d_table.getValueAt(i, COLUMN_FUNCTION_NAME);
                KeyStroke ks = (KeyStroke) d_table.getValueAt(i, COLUMN_KEYSTROKE);
                results.put(actionIdKey, ks);
            }
            return results;
        }

        /**
         * Flags the key-stroke cell of the given action as a duplicate key binding.
         * @param actionId ID of the action whose key binding is invalid
         * @param showWarn passed on to the table's cell validation
         * @param allowModify passed on to the table's cell validation
         */
        public void invalidateCell(String actionId, boolean showWarn, boolean allowModify) {
            // Every row whose ID matches is flagged with the same duplicate-binding message.
            for (int i = 0; i < d_table.getRowCount(); i++) {
                if (actionId.equals(d_table.getValueAt(i, COLUMN_FUNCTION_NAME))) {
                    d_table.flagInvalidCell(i, COLUMN_KEYSTROKE, showWarn, allowModify,
                            Intl.intl("Multiple actions cannot be assigned the same key binding."));
                }
            }
        }

        private void handleCellChangeEvent() {
            // Row and column are read before the modal dialog opens, so the result is written back
            // to the cell that was clicked.
            final int col = d_table.getSelectedColumn();
            final int row = d_table.getSelectedRow();
            if (col != COLUMN_KEYSTROKE) return;
            KeyInputDialog dlg = new KeyInputDialog(d_parent);
            final int dlgStatus = dlg.doModal();
            // Status 1 is what the key listener passes to endModal after a non-modifier key, so
            // the captured key stroke replaces the cell value.
            if (dlgStatus == 1) {
                KeyStroke newKS = dlg.getKeyStroke();
                d_table.setValueAt(newKS, row, col);
            } else if (dlgStatus == 4) {
                final String actionStr = (String) d_table.getValueAt(row, COLUMN_FUNCTION_NAME);
                KeyStroke defaultKS = d_actionMapAbstractor.getDefaultKeyStrokeForID(actionStr);
                d_table.setValueAt(defaultKS, row, col);
            } else if (dlgStatus == KeyInputDialog.CLEAR) {
                // A null cell shows as an empty string and is skipped by the duplicate check in
                // validateData.
                d_table.setValueAt(null, row, col);
            }
        }

        private static class ActionNameCellEditor extends DefaultCellEditor implements TableCellEditor {

            private static final long serialVersionUID = 1L;
            private final ICustomKeyUIHelper d_actionMapHelper;
            /**
             * ID of the row being edited; it is returned unchanged, so text typed into the field
             * never alters the stored ID.
             */
            private String d_actionKey;

            public ActionNameCellEditor(ICustomKeyUIHelper helper) {
                super(new JTextField());
                d_actionMapHelper = helper;
            }

            @Override
            public Component getTableCellEditorComponent(JTable table,
                    Object value, boolean isSelected, int row, int column) {
                d_actionKey = (String) value;
                final JTextField c = ((JTextField) getComponent());
                // The field shows the readable action name, but getCellEditorValue returns the ID
                // remembered above.
                c.setText(d_actionMapHelper.getActionNameForID(d_actionKey));
                return c;
            }

            @Override
            public Object getCellEditorValue() {
                return d_actionKey;
            }

        }

        private static class ActionNameCellRenderer extends DefaultTableCellRenderer {
            private static final long serialVersionUID = 1L;
            private final ICustomKeyUIHelper d_actionHelper;

            public ActionNameCellRenderer(ICustomKeyUIHelper helper) {
                d_actionHelper = helper;
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                final String actionId = (String) value;
                // Replaces the text set by the superclass, which is the raw ID, with the helper's
                // readable name; the component's colours and selection state still come from the
                // superclass.
                setText(d_actionHelper.getActionNameForID(actionId));
                return comp;
            }
        }

        private static class KeystrokeTableCellRenderer extends DefaultTableCellRenderer {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                final KeyStroke ks = (KeyStroke) value;
                // Displays the key stroke in the format produced by renderKeyStroke, which yields
                // an empty cell for null.
                setText(CustomKeyAcceleratorDlg.renderKeyStroke(ks));
                return comp;
            }

        }

        private static class KeystrokeTableCellEditor extends DefaultCellEditor implements TableCellEditor {

            private static final long serialVersionUID = 1L;
            /**
             * Holds the value the editor started with; getCellEditorValue returns it, so this
             * editor never changes the cell.
             */
            private KeyStroke d_ks;

            public KeystrokeTableCellEditor() {
                super(new JTextField());
            }

            @Override
            public Component getTableCellEditorComponent(JTable table,
                    Object value, boolean isSelected, int row, int column) {
                d_ks = (KeyStroke) value;
                final JTextField c = ((JTextField) getComponent());
                c.setText(CustomKeyAcceleratorDlg.renderKeyStroke(d_ks));
                return c;
            }

            @Override
            public Object getCellEditorValue() {
                return d_ks;
            }
        }
    }

    private static class KeyInputDialog extends guiDialog {

        private static final long serialVersionUID = 1L;
        /**
         * Key code of the captured non-modifier key; -1 means no key has been captured yet, and
         * getKeyStroke then returns null.
         */
        private int charCode;
        /**
         * Key codes of the modifier keys currently held down; press adds a code and release
         * removes it.
         */
        private final Set<Integer> modifiers;
        /**
         * Integer.MIN_VALUE serves as the Clear button's endModal status; the assert below checks
         * that no existing button already uses this value.
         */
        public static final int CLEAR = Integer.MIN_VALUE;

        public KeyInputDialog(Window owner) {
            super(owner, Intl.intl("Keyboard Shortcut"), 8);
            this.charCode = -1;
            this.modifiers = new HashSet<>();

            guiPanel dlgPanel = getDialogPane();
            dlgPanel.setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(dlgPanel);
            gbh.addRow(Intl.intl("Awaiting input... "));
            gbh.finalizeRows();

            // add two extra buttons, "Reset" and "Clear"
            assert super.getButton(KeyInputDialog.CLEAR) == null;
            final JButton resetButton = new JButton(Intl.intl("Reset"));
            resetButton.addActionListener(e -> endModal(4));
            addButton(resetButton);
            final JButton clearButton = new JButton(Intl.intl("Clear"));
            clearButton.addActionListener(e -> endModal(KeyInputDialog.CLEAR));
            addButton(clearButton);

            // Removing and re-adding the button returned for code 8 moves it to the end of the
            // button panel, after Reset and Clear.
            JButton cancelButton = getButton(8);
            getButtonPanel().remove(cancelButton);
            getButtonPanel().add(cancelButton);

            KeyListener theListener = new KeyListener() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Escape ends the dialog with status 8 even if modifiers are held, so Escape
                    // itself can never be captured as a shortcut.
                    if (e.getExtendedKeyCode() == KeyEvent.VK_ESCAPE) {
                        endModal(8);
                        return;
                    }
                    if (isModifier(e.getExtendedKeyCode())) {
                        modifiers.add(e.getExtendedKeyCode());
                    } else {
                        // The first non-modifier key ends the dialog. For example, pressing Ctrl,
                        // then Shift, then S leaves modifiers as {VK_CONTROL, VK_SHIFT} and
                        // charCode as VK_S.
                        charCode = e.getExtendedKeyCode();
                        if (charCode != -1) {
                            endModal(1);
                        }
                    }
                }
                @Override
                public void keyReleased(KeyEvent e) {
                    int keyCode = e.getExtendedKeyCode();
                    // Releasing a modifier before the main key drops it; for example, pressing and
                    // releasing Ctrl and then pressing S captures plain S.
                    if (modifiers.contains(keyCode))
                        modifiers.remove(keyCode);
                }
                @Override public void keyTyped(KeyEvent e) {}

                private boolean isModifier(int keyCode) {
                    if (keyCode == KeyEvent.VK_ALT
                     || keyCode == KeyEvent.VK_CONTROL
                     || keyCode == KeyEvent.VK_SHIFT
                     || keyCode == KeyEvent.VK_META
                     || keyCode == KeyEvent.VK_ALT_GRAPH) {
                        return true;
                    }
                    return false;
                }
            };

            // The listener is attached to these three buttons, so key presses are captured while
            // one of them has keyboard focus.
            resetButton.addKeyListener(theListener);
            clearButton.addKeyListener(theListener);
            cancelButton.addKeyListener(theListener);
        }

        /**
         * ORs together the mask for each held modifier. For the Ctrl+Shift+S example this gives
         * CTRL_DOWN_MASK | SHIFT_DOWN_MASK combined with VK_S.
         */
        public KeyStroke getKeyStroke() {
            if (charCode == -1) {
                return null;
            }

            int mods = 0;
            for(int mod : modifiers) {
                mods |= getMaskForModifierKeyCode(mod);
            }
            KeyStroke ks = KeyStroke.getKeyStroke(charCode, mods);
            return ks;
        }

        /**
         * The modifiers set only ever holds codes that pass isModifier, and all five of those have
         * a case here, so getKeyStroke never receives the -1 default.
         */
        private static int getMaskForModifierKeyCode(int keycode) {
            switch(keycode) {
                case KeyEvent.VK_ALT: return InputEvent.ALT_DOWN_MASK;
                case KeyEvent.VK_CONTROL: return InputEvent.CTRL_DOWN_MASK;
                case KeyEvent.VK_META: return InputEvent.META_DOWN_MASK;
                case KeyEvent.VK_ALT_GRAPH: return InputEvent.ALT_GRAPH_DOWN_MASK;
                case KeyEvent.VK_SHIFT: return InputEvent.SHIFT_DOWN_MASK;
                default: return -1;
            }
        }
    }

    public interface ICustomKeyUIHelper {

        /**
         * Current binding for an action ID; load places it in the key-stroke column, and null
         * means unbound.
         */
        public KeyStroke getKeyStrokeForID(String actionId);

        /**
         * Default binding, used by Reset All and by the Reset button of the key-input dialog.
         */
        public KeyStroke getDefaultKeyStrokeForID(String actionId);

        /**
         * Readable label for an action ID, used by both the renderer and the editor of the first
         * column.
         */
        public String getActionNameForID(String actionId);

        /**
         * Receives the merged map from saveData, keyed by action ID, with null values for actions
         * that have no binding.
         */
        public void saveToActionMap(Map<String, KeyStroke> keyStrokes);

        /**
         * @return pairs of tab label and the action IDs shown on that tab
         */
        public Collection<Pair<String, Collection<String>>> getTabStrings();
    }

    /**
     * Returns "" for null. Otherwise the modifier text has '+' replaced by spaces and is
     * lower-cased and trimmed, then the upper-cased key text is appended. For example, if
     * getKeyModifiersText yields "Ctrl+Shift" and getKeyText yields "S", the result is "ctrl shift
     * S".
     */
    public static String renderKeyStroke(KeyStroke ks) {
        if (ks == null) return "";
        final int mods = ks.getModifiers();
        final StringBuilder sb = new StringBuilder();

        final String modsText = KeyEvent.getKeyModifiersText(mods).replace('+', ' ').toLowerCase().trim();
        // With no modifiers the result is just the key text, with no leading space.
        if (!modsText.isEmpty()) {
            sb.append(modsText);
            sb.append(" ");
        }
        sb.append(KeyEvent.getKeyText(ks.getKeyCode()).toUpperCase());
        return sb.toString();
    }
}
