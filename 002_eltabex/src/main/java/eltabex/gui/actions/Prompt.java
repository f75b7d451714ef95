package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTextArea;

import eltabex.Intl;
import melvotra.gui.guiDialog;

/**
 * The question a pre-run check asks when it finds problems: the check's text,
 * with OK (select the objects found) and Cancel, which a check may rename (e.g.
 * "Ignore").
 */
public class Prompt extends guiDialog {
    private static final long serialVersionUID = 1856427701213286309L;

    public Prompt(Window owner, String instructions) {
        // The dialog always has exactly OK and Cancel. Checks can relabel them but not add others.
        super(owner, Intl.intl("Model Check"), OK | CANCEL);
        JTextArea text = new JTextArea(instructions);
        text.setEditable(false);
        // The text is read-only and transparent, so it shows as a message rather than as an input
        // field.
        text.setOpaque(false);
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getDialogPane().setLayout(new BorderLayout());
        getDialogPane().add(text, BorderLayout.CENTER);
    }

    /** Relabels the button of the given flag (e.g. CANCEL as "Ignore"). */
    public void overrideButtonDesc(int buttonFlag, String desc) {
        JButton btn = getButton(buttonFlag);
        // A flag with no button in this dialog is ignored instead of failing.
        if (btn != null)
            btn.setText(desc);
    }
}
