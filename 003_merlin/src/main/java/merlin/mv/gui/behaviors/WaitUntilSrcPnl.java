package merlin.mv.gui.behaviors;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.guiUtil;
import merlin.gui.value.AValEditor;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;

/**
 * A label that describes the source of a wait time (IWaitUntilSrc), which can
 * be clicked on to edit the source.
 */
public class WaitUntilSrcPnl extends AValEditor<IWaitUntilSrc> {

    private final String d_name;
    private final JEditorPane d_editor;

    /**
     * Creates a new label to describe and edit a wait time source.
     *
     * @param name the title of the dialog used to edit the source.
     */
    public WaitUntilSrcPnl(String name) {
        super(IWaitUntilSrc.class);
        d_name = name;

        // Shown as an HTML link; clicking it opens the editor dialog, but only while this
        // component is enabled.
        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener((e) -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED
                    && d_editor.isEnabled()) {
                editWaitSrc();
            }
        });

        GridBagHelper gbh = new GridBagHelper(this, false);
        gbh.addRow(d_editor);
        gbh.finalizeRows();

        // Fills in the label text from the initial value so it is never blank.
        loadValue(getValue());
    }

    @Override
    public void add(GridBagHelper gb) {
        // Not implemented.
    }

    /**
     * Prompts the user for a new wait time source.
     */
    private void editWaitSrc() {
        // The dialog offers all three source kinds; 1 is the unit passed to the time editors.
        WaitSrcEditorPnl pnl = new WaitSrcEditorPnl(1);
        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this),
                d_name, 9);
        GridBagHelper gbh = new GridBagHelper(dlg.getDialogPane());
        gbh.addRow(pnl);
        gbh.finalizeRows();

        pnl.setValue(getValue());
        // The new source is applied only when doModal returns 1; any other result leaves the value
        // unchanged.
        if (dlg.doModal() == 1) {
            setValue(pnl.getValue());
        }
    }

    @Override
    protected void loadValue(IWaitUntilSrc value) {
        final FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        String full = format(value, true);
        // Text longer than 100 pixels is shortened, and the full text then goes into the tooltip;
        // the tooltip is cleared when nothing was cut.
        String shortened = guiUtil.shorten(full, 100, fm);
        String lblStr = "<html><a href=\"blank\">" + shortened + "</a></html>";
        d_editor.setText(lblStr);

        if (!full.equals(shortened)) {
            d_editor.setToolTipText(full);
        } else {
            d_editor.setToolTipText(null);
        }

        // Every load marks this editor as modified, including the one made by the constructor.
        setModified(true);
        revalidate();
    }

    @Override
    protected IWaitUntilSrc saveValue() {
        return getValue();
    }

    public static String format(IWaitUntilSrc src, boolean verbose) {
        return guiWaitSrcUtil.format(src, verbose);
    }
}
