/*
 * Shows a small hover next to an attached component, displaying the label of the current choice
 * for the current value type (the key). A typed TAB in that component switches to editing and
 * replays the key into the choice's field. Inside the field, TAB cycles to the next choice, Enter
 * commits after validation and Escape cancels. Every state change goes through set(key, index,
 * editing), which rebuilds the window's contents. Listeners hear about valid edits while typing
 * (committed false) and about commits (committed true).
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Implements a value 'editor' that appears as a 'hover' next to a field
 * that is currently considered 'in focus'. It displays as a label with the
 * contents of the text field. When the user presses the TAB key it will
 * cycle through a collection of 'editable' values associated with the
 * field, overlaying a text editor.
 */
public class ValueEditor extends HoverWindow implements Validateable {
    /**
     * Pairs a description with an editable field and a label that shows the field's formatted text
     * while not editing; setValue and setChoice look a choice up by id, not position, and the
     * two-argument constructor gives id 0, so when ids repeat getChoice finds only the first.
     */
    public static class Choice {
        public final int id;
        public final String desc;
        public final guiFormattedFld field;
        public final guiLabel lbl;

        public Choice(String desc, guiFormattedFld field) {
            this(0, desc, field);
        }

        public Choice(int id, String desc, guiFormattedFld field) {
            this.id = id;
            this.desc = desc;
            this.field = field;
            lbl = new guiLabel();
        }
    }

    public interface IListener {
        /**
         * Called when the value editor data has changed.
         *
         * @param source    The editor that changed.
         * @param committed True if the value was committed when editing ended,
         *                  false for a change made while still editing.
         */
        abstract void valueEditorChanged(ValueEditor source, boolean committed);
    }

    /**
     * Only a typed TAB starts editing, and only when a choice is current. The field has no focus
     * yet when beginEditing returns, so a one-shot focus listener waits for it, then on a later
     * event-queue turn clears the field and redispatches the same key event to it; the listener
     * removes itself so later focus gains don't clear the field again.
     */
    private final KeyAdapter d_activateKeyListener = new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent ke) {
            final Choice choice = getCurrentChoice();
            if ((choice != null) && (ke.getKeyChar() == '\t')) {
                beginEditing();
                choice.field.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                choice.field.setText("");
                                choice.field.dispatchEvent(ke);
                            }
                        });
                        choice.field.removeFocusListener(this);
                    }
                });
            }
        }
    };

    /**
     * Registered on every choice field by addChoice. Each handled key is consumed so the field
     * does not also act on it: Escape leaves editing without committing, TAB moves to the next
     * choice keeping the editing state, and Enter commits, staying in editing if validation fails.
     */
    private final KeyAdapter d_editorKeyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    e.consume();
                    endEditing(false);
                    break;

                case KeyEvent.VK_TAB:
                    e.consume();
                    nextChoice();
                    break;

                case KeyEvent.VK_ENTER:
                    e.consume();
                    endEditing(true);
                    break;
            }
        }
    };

    /**
     * Choices grouped by value-type key, each list in the order added; d_currKey selects a list
     * and d_currChoice is an index into it.
     */
    private final Map<String, List<Choice>> d_values;
    private String d_currKey;
    /**
     * Integer.MAX_VALUE is out of range for any list, so it means no choice: isChoosing is false
     * and getCurrentChoice returns null.
     */
    private int d_currChoice = Integer.MAX_VALUE;
    private boolean d_editing;
    private final Set<IListener> d_listeners;

    /**
     * Uses the nearest Window ancestor of parent as owner, which is null if parent is not yet
     * inside a window.
     */
    public ValueEditor(Component parent) {
        this((Window)SwingUtilities.getAncestorOfClass(Window.class, parent), parent);
    }

    public ValueEditor(Window window, Component parent) {
        super(window, parent);
        d_currKey = null;
        d_values = new HashMap<>();
        d_editing = false;
        d_listeners = new LinkedHashSet<>();

    }

    /**
     * Removing first moves an already registered listener to the end of the LinkedHashSet, so each
     * listener is called once, in the order of its latest add.
     */
    public void addListener(IListener listener) {
        d_listeners.remove(listener);
        d_listeners.add(listener);
    }

    public void removeListener(IListener listener) {
        d_listeners.remove(listener);
    }

    /**
     * Appends on every call, even for a choice already listed. The field commits on each valid
     * edit so value changes fire while typing, and focus traversal is off so TAB reaches the key
     * listener instead of moving focus.
     */
    public void addChoice(String valueKey, final Choice choice) {
        List<Choice> choices = d_values.get(valueKey);
        if (choices == null) {
            choices = new ArrayList<>();
            d_values.put(valueKey, choices);
        }
        choices.add(choice);
        choice.field.addKeyListener(d_editorKeyListener);
        choice.field.addValueChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Forwards only changes from the field of the choice being edited in a visible
                // editor, and only while it validates without warnings or modification.
                if (!isVisible() || !isChoosing() || !isEditing()) {
                    return;
                }
                Choice c = getCurrentChoice();
                if (c != choice) {
                    return;
                }

                if (!validateData(false, false)) {
                    return;
                }

                // Iterating a copy lets a listener add or remove listeners during notification
                // without a ConcurrentModificationException.
                for (IListener listener : new ArrayList<>(d_listeners)) {
                    listener.valueEditorChanged(ValueEditor.this, false);
                }
            }
        });
        choice.field.setCommitOnValidEdit(true);
        choice.field.setFocusTraversalKeysEnabled(false);
    }

    /**
     * Re-applies the stored key, index and editing state so the hover comes back as it was.
     */
    @Override
    public void attach() {
        super.attach();
        getAttachedComponent().addKeyListener(d_activateKeyListener);
        set(d_currKey, d_currChoice, d_editing);
    }

    @Override
    public void detach() {
        // Clears the key and choice, so after a later attach nothing shows until setValueType or
        // setChoice selects something.
        getAttachedComponent().removeKeyListener(d_activateKeyListener);
        set(null, Integer.MAX_VALUE, false);
        super.detach();
    }

    public <T> void setValue(T val) {
        setValue(val, getCurrentChoice());
    }

    /**
     * The id is searched only in the current key's list; an unknown id does nothing. With
     * showChoice the hover switches to that choice first.
     */
    public <T> void setValue(T val, int choiceId, boolean showChoice) {
        Choice c = getChoice(choiceId).v2;
        if (c != null) {
            if (showChoice) {
                setChoice(choiceId);
            }
            setValue(val, c);
        }
    }

    /**
     * If the target is the current choice its editing is ended without commit, so the hover shows
     * the label, which then copies the field's text as formatted after setValue.
     */
    protected <T> void setValue(T val, final Choice choice) {
        if (choice != null) {
            if (choice == getCurrentChoice()) {
                endEditing(false);
            }

            choice.field.setValue(val);
            choice.lbl.setText(choice.field.getText());

            if (choice == getCurrentChoice()) {
                pack();
            }
        }
    }

    //------------------------------------------------------------------------
    //! Return the data, if any, associated with the current choice.
    public <T> T getValue() {
        // Unchecked cast: a caller expecting the wrong type gets a ClassCastException at its own
        // assignment.
        if (isChoosing()) {
            guiFormattedFld field = d_values.get(d_currKey).get(d_currChoice).field;
            return (T)field.getValue();
        }
        return null;
    }

    //------------------------------------------------------------------------
    //! Implementation of super's method.
    @Override
    protected void setCursorLocation(Point p) {
        super.setCursorLocation(p);
        // A visible hover with no current choice is hidden when the cursor moves.
        if (isVisible() && !isChoosing()) {
            setVisible(false);
        }
    }

    /**
     * False for a null or unknown key and for any out-of-range index, which covers both the
     * MAX_VALUE sentinel and the -1 that getChoice returns.
     */
    public boolean isChoosing() {
        return (d_currKey != null) && d_values.containsKey(d_currKey)
                && (d_currChoice >= 0) && (d_currChoice < d_values.get(d_currKey).size());
    }

    public Choice getCurrentChoice() {
        if (!isChoosing()) {
            return null;
        }
        return d_values.get(d_currKey).get(d_currChoice);
    }

    public int getCurrentChoiceId() {
        Choice c = getCurrentChoice();
        if (c == null) {
            return -1;
        }
        return c.id;
    }

    /**
     * A different key always starts at index 0 and keeps the editing state; the same key is a
     * no-op, keeping the current choice. A key with no choices hides the window.
     */
    public void setValueType(String key) {
        if (theUtil.equal(key, d_currKey)) {
            return;
        }

        set(key, 0, d_editing);
    }

    public String getCurrentValueType() {
        return d_currKey;
    }

    public void clear() {
        set(null, Integer.MAX_VALUE, false);
    }

    /**
     * Wraps around: with three choices, index 2 goes to 0.
     */
    public void nextChoice() {
        if (!d_values.containsKey(d_currKey)) {
            return;
        }

        List<Choice> choices = d_values.get(d_currKey);
        int nextChoice = (d_currChoice + 1) % choices.size();
        set(d_currKey, nextChoice, d_editing);
    }

    /**
     * Returns the position and choice of the first match in the current key's list, or (-1, null),
     * and -1 passed to set hides the window.
     */
    protected Pair<Integer, Choice> getChoice(int id) {
        List<Choice> choices = d_values.get(d_currKey);
        if (choices == null) {
            return new Pair<>(-1, null);
        }
        for (int m = 0; m < choices.size(); m++) {
            if (choices.get(m).id == id) {
                return new Pair<>(m, choices.get(m));
            }
        }
        return new Pair<>(-1, null);
    }

    public void setChoice(int choiceId) {
        set(d_currKey, getChoice(choiceId).v1, d_editing);
    }

    /**
     * Skips the rebuild only when nothing changes and the window is already visible. The new state
     * is stored before anything else so getCurrentChoice reflects it.
     */
    protected void set(String key, final int choiceIx, final boolean edit) {
        if (theUtil.equal(d_currKey, key) && (choiceIx == d_currChoice)
                && isVisible() && (edit == d_editing)) {
            return;
        }

        d_currKey = key;
        d_currChoice = choiceIx;
        d_editing = edit;

        final Choice choice = getCurrentChoice();
        if (choice == null) {
            setVisible(false);
            return;
        }

        // Focus returns to the attached component with traversal keys off so a TAB there reaches
        // d_activateKeyListener.
        getAttachedComponent().requestFocus();
        getAttachedComponent().setFocusTraversalKeysEnabled(false);

        getContentPane().removeAll();

        // The height is the taller of field and label in both modes, so switching between them
        // does not change the hover's height.
        guiPanel panel = new guiPanel() {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = new Dimension(super.getPreferredSize());
                d.height = Math.max(choice.field.getPreferredSize().height,
                        choice.lbl.getPreferredSize().height);
                return d;
            }
        };

        panel.setOpaque(false);
        GridBagHelper gb = new GridBagHelper(panel);

        // Editing shows the field, otherwise the label, under the bold localized "%s:"
        // description.
        Component showComp = d_editing ? choice.field : choice.lbl;
        String desc = "<html><b>" + String.format(Intl.intl("%s:"), choice.desc) + "</b></html>";
        gb.addRow(desc, showComp);
        getContentPane().add(panel, BorderLayout.CENTER);

        pack();
        setVisible(false);

        // In label mode the window cannot take focus, so keystrokes stay with the attached
        // component. While editing it can, so the field receives them.
        if (!d_editing) {
            setFocusableWindowState(false);
            setVisible(true, false);
        } else {
            setFocusableWindowState(true);
            setVisible(true, true);
        }
    }

    //------------------------------------------------------------------------
    //! Enter the editing state of the current choice.
    public void beginEditing() {
        set(d_currKey, d_currChoice, true);
    }

    //------------------------------------------------------------------------
    //! Leave the editing state of the currently active field.
    public void endEditing(boolean commit) {
        // Commit validates with warnings and modification allowed. On failure editing stays open
        // and no listener is called. Listeners hear committed true only after the hover is back to
        // its label.
        if (!isVisible() || !isChoosing() || !isEditing()) {
            return;
        }

        if (commit && !validateData(true, true)) {
            return;
        }

        set(d_currKey, d_currChoice, false);

        if (commit) {
            for (IListener listener : new ArrayList<>(d_listeners)) {
                listener.valueEditorChanged(this, true);
            }
        }
    }

    //------------------------------------------------------------------------
    //! Implementation of {@link Validateable#validateData(boolean, boolean)}.
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Anything not being edited counts as valid; otherwise the current field decides.
        if (!isVisible() || !isChoosing() || !isEditing()) {
            return true;
        }

        Choice choice = getCurrentChoice();
        if (!choice.field.validateData(showWarn, allowModify)) {
            return false;
        }

        return true;
    }

    public boolean isEditing() {
        return d_editing;
    }

    public String getStatusMessage() {
        String msg;
        if (isChoosing()) {
            List<Choice> choices = d_values.get(d_currKey);
            Choice choice = choices.get(d_currChoice);
            // The next choice equals the current one only when the list has one choice, so the
            // TAB-again hint appears only when there are alternatives. The escaped brackets show
            // literally around the message.
            Choice nextChoice = choices.get((d_currChoice + 1) % choices.size());
            if (choice != nextChoice) {
                msg = String.format(Intl.intl("Press TAB to begin entering <i>%s</i>. Press TAB again for alternatives"),
                        choice.desc);
            } else {
                msg = String.format(Intl.intl("Press TAB to begin entering <i>%s</i>"), choice.desc);
            }
            msg = "<html>&lt;" + msg + "&gt;</html>";
        } else {
            msg = "";
        }
        return msg;
    }

}
