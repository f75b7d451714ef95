package merlin.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.Intl;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.guiTextField;

/**
 * Edits a value through a popup dialog; the inline control only displays the value and opens the
 * dialog.
 */
public class PopupValEditor<T> extends AValEditor<T>
    implements IValEditor<T>
{
    /**
     * HTML shows one clickable button; BUTTON shows a read-only text field beside an Edit button.
     */
    public enum Mode
    {
        HTML,
        BUTTON
    }
    
    /**
     * Controls not used by the chosen mode stay null, so every use branches on the mode.
     */
    private final Mode d_mode;
    private final Supplier<? extends IValEditor<T>> d_editor;
    private final String d_desc;
    private final Function<T,String> d_formatter;
    
    private final guiTextField d_fldText;
    private final JButton d_editButton;
    private final HTMLBtn d_htmlBtn;

    public PopupValEditor(
        Mode mode,
        Class<T> type,
        String desc,
        Supplier<? extends IValEditor<T>> popupEditor,
        Function<T,String> formatter)
    {
        super(type);
        d_mode = mode;
        d_formatter = formatter;
        d_editor = popupEditor;
        d_desc = desc;
        
        // Common ActionListener for editor buttons
        ActionListener editAction = e -> {
            // Defers the dialog so the click's event handling finishes before the modal loop
            // starts.
            SwingUtilities.invokeLater(() -> editValue());
        };
        
        // What I do depends on the mode
        if (mode == Mode.HTML)
        {
            d_fldText = null;
            d_editButton = null;
            d_htmlBtn = new HTMLBtn("");
            d_htmlBtn.addActionListener(editAction);
        }
        else
        {
            d_htmlBtn = null;

            d_fldText = new guiTextField();
            // Editable only via button
            d_fldText.setEditable(false);
            // Increase width area to fill
            Dimension szFld = d_fldText.getPreferredSize();
            // Widens the field to fill the row, e.g. a preferred width of 100 becomes 250.
            d_fldText.setPreferredSize(new Dimension(
                (int)(szFld.width * 2.5), szFld.height));

            d_editButton = new JButton(Intl.intl("Edit..."));
            d_editButton.addActionListener(editAction);
        }
        
        // Call common helper
        GridBagHelper gb = new GridBagHelper(this);
        // All fields are assigned above because add reads them.
        add(gb);
        gb.finalizeRows();
    }

    @Override
    public void add(GridBagHelper gb)
    {
        // Add according to mode
        if (d_mode == Mode.HTML)
            gb.add(d_htmlBtn, 1.0);
        else
            gb.add(d_fldText, 1.0, d_editButton);
    }

    @Override
    public T saveValue()
    {
        // The stored value is the only source, since the visible controls cannot be edited
        // directly.
        return getValue();
    }

    /**
     * The formatter must return a non-null string; an empty string clears the tooltip.
     */
    @Override
    public void loadValue(T value)
    {
        // Format the value according to mode
        String text = d_formatter.apply(value);
        
        // Update the visuals
        switch (d_mode)
        {
            case HTML :
                d_htmlBtn.setText(text);
                // Add tooltip if not empty
                String tt = text.isEmpty() ? null :
                    "<html>" + text + "</html>";
                // Wrapping the text in html tags makes the tooltip render markup, as the button
                // does.
                d_htmlBtn.setToolTipText(tt);
                break;
            
            case BUTTON :
                d_fldText.setText(text);
                // Shows the start of long text rather than its end.
                d_fldText.setCaretPosition(0);
                // Add tooltip if not empty
                tt = text.isEmpty() ? null : text;
                d_fldText.setToolTipText(tt);
                break;
        }
    }
    /**
     * Pops up a dialog for editing the value.
     * @return true if the user selected OK and any edit was committed.
     */
    public boolean editValue()
    {
        // Create our peeps
        Component comp = (d_htmlBtn != null) ? d_htmlBtn : d_fldText;
        // The parent is null when the control is not yet inside a window.
        Window parent = SwingUtilities.getWindowAncestor(comp);
        // Asks the supplier each time the dialog opens, seeded with the current value.
        IValEditor<T> editor = d_editor.get();
        editor.setValue(getValue());
        EditValDlg<T> dlg = new EditValDlg<>(parent, d_desc, editor);
        
        // Did the user make an edit?
        if (dlg.doModal() == 1)
        {
            // Grab the results once more and store
            T newVal = editor.getValue();
            setValue(newVal);
            return true;
        }
        // The value is left unchanged when the dialog is not confirmed.
        return false;
    }
}
