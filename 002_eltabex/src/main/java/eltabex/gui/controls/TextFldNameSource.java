package eltabex.gui.controls;

import java.util.stream.Stream;

import javax.swing.text.JTextComponent;

import eltabex.domain.INamed;

/**
 * Names the objects a control acts on by the name being typed in a dialog's
 * ID field, so that the control description follows a rename not yet saved;
 * with the field empty the objects' own names are used.
 */
public class TextFldNameSource implements ControlSelPnl.INameSource {
    private final JTextComponent d_field;

    public TextFldNameSource(JTextComponent field) {
        d_field = field;
    }

    @Override
    public Stream<String> apply(Stream<? extends INamed> objs) {
        // Trimmed, so a field holding only spaces counts as empty.
        String typed = d_field.getText().trim();
        // Every object gets the same typed name. The stream keeps one entry per object.
        return objs.map(obj -> typed.isEmpty() ? obj.getName() : typed);
    }
}
