/*
 * Shows an IDistributedVal as a single clickable HTML link that summarises the curve, and opens a
 * modal dialog holding a VerboseDistributedValEditor when the link is activated. loadValue formats
 * the curve through guiCurveUtil, shortens the text to fit the label's font metrics, and puts the
 * full text in the tooltip only when shortening changed it. Edits happen only in the dialog, which
 * passes its result back through setValue. For that reason saveValue simply returns the current
 * value. A null curve is shown as "[mixed]".
 */
package merlin.gui.stat;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.Intl;
import merlin.gui.guiUtil;
import merlin.gui.value.AValEditor;
import merlin.unitsystem.SIUS;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.IDistributedVal;

public class CompactCurvePnl extends AValEditor<IDistributedVal<UnitDouble>>{
    private final String d_name;
    private final JEditorPane d_editor;
    private final int d_unit;
    private final UnitDoubleVR d_range;
    private boolean d_modified = false;    

    public CompactCurvePnl(String name, int unit)
    {
        // The default range is bounded below at zero, in the SI unit for the given unit type.
        this(name, unit, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
    }
    
    public CompactCurvePnl(String name, int unit, UnitDoubleVR range)
    {
        super(IDistributedVal.class);
        d_unit = unit;
        d_name = name;
        d_range = range;
        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only activation counts, and only while the label is enabled, so hover enter and
                // exit events and clicks on a disabled panel do nothing.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled()) {
                    /* Pull up the data dialog */
                    editCurve();
                }
            }
        });
        
        GridBagHelper gb = new GridBagHelper(this, false);
        add(gb);
        gb.finalizeRows();
        
        // The label is filled at construction, so it shows text before any value arrives; a null
        // value reads "[mixed]".
        loadValue(getValue());
    }
    
    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(new Object[]{d_editor});
    }

    @Override
    public void setModified(boolean modified) {
        d_modified=modified;
        super.setModified(modified);
    }

    @Override
    public boolean isModified() {
        return d_modified || super.isModified();
    }

    private void editCurve()
    {
       VerboseDistributedValEditor pnl=new VerboseDistributedValEditor(d_unit,true,d_range);
       guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(CompactCurvePnl.this), d_name, 9);
       GridBagHelper bg = new GridBagHelper(dlg.getDialogPane());
       bg.addRow(new Object[]{pnl});
       bg.finalizeRows();
       // The dialog editor starts from the current value, and it uses the same unit and range as
       // this panel.
       pnl.setValue(getValue());
       // Only a dialog result of 1 copies the edited curve back; any other way of closing leaves
       // the value unchanged.
       if (dlg.doModal() == 1) {
           setValue(pnl.getValue());
       }
    }

    @Override
    public void loadValue(IDistributedVal curve) {
        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        String full = format(curve);
        String shortened = guiUtil.shorten(full, 100, fm);
        String lblStr = "<html><a href=\"blank\">" + shortened + "</a></html>";
        d_editor.setText(lblStr);
        // The tooltip is cleared when the text fits, so a tooltip left over from an earlier long
        // value does not linger.
        if (!full.equals(shortened)) {
            d_editor.setToolTipText(full);
        } else {
            d_editor.setToolTipText(null);
        }
        setModified(true);

        revalidate();
    }

    @Override
    protected IDistributedVal saveValue() {
        return getValue();
    }
    
    public static String format(IDistributedVal curve)
    {
        if(curve == null)
            return Intl.intl("[mixed]");
        
        String desc = guiCurveUtil.format(curve);
        return desc;
    }
}
