/*
 * Shows a material on a button and lets the user pick another one through MaterialDlg when
 * clicked. The chosen material is held in a WeakReference, and a separate multiple mode shows a
 * label in place of a material. Programmatic changes through setMaterial and setMultiple clear the
 * modified flag, while a choice made in the dialog sets it, which marks the ObservableProxy as
 * changed so observers can react.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import melvotra.gui.Modifiable;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * Button for selecting a Material.
 */

public class MaterialBtn extends JButton
                        implements Modifiable, IObservable, ActionListener
{
    /**
     * Passed to MaterialDlg on each click.
     */
    private final boolean d_allowNull;
    /**
     * Handles observer registration and change notification for this button.
     */
    private final ObservableProxy d_helper;

    private boolean d_modified;
    /**
     * WeakReference: getMaterial returns null when no material is set or the referent has been
     * collected.
     */
    private WeakReference<Material> d_material;
    /**
     * True when the button stands for several materials; the material reference is then null.
     */
    private boolean d_multiple;

    /**
     * Constructor
     * @param allowNull
     */

    public MaterialBtn(boolean allowNull)
    {
        // Created with the "<multiple>" label so the fixed preferred size below is large enough
        // for it; the text is then cleared.
        super(Intl.intl("<multiple>"));
        Insets margin = getMargin();

        setMargin(new Insets(margin.top, 3, margin.bottom, 3));

        setPreferredSize(getPreferredSize());
        setText("");


        d_allowNull = allowNull;

        guiUtil.initButton(this, (Material) null);

        d_helper = new ObservableProxy(this);
        d_modified = false;
        d_material = new WeakReference<Material>(null);
        d_multiple = false;

        addActionListener(this);
    }

    public void addObserver(IObserver o, boolean weak)
    {
        d_helper.addObserver(o, weak);
    }

    public void deleteObserver(IObserver o)
    {
        d_helper.deleteObserver(o);
    }


    public boolean isModified()
    {
        return d_modified;
    }

    /**
     * Same value is a no-op; only a change to modified calls setChanged(true) on the proxy, while
     * clearing does not.
     */
    public void setModified(boolean modified)
    {
        if (d_modified == modified) return;

        d_modified = modified;

        if (d_modified) d_helper.setChanged(true);
    }

    /**
     * Get the material.
     * @return The material.
     */

    public Material getMaterial() { return d_material.get(); }

    /**
     * Set the material.
     * @param tex The material.
     */

    public void setMaterial(Material tex)
    {
        set(tex, false);
    }

    /**
     * Whether the button shows multiple materials.
     * @return true in multiple mode.
     */

    public boolean isMultiple() { return d_multiple; }

    /**
     * Set multiple mode.
     */

    public void setMultiple()
    {
        set(null, true);
    }

    /**
     * Skips all work when nothing would change; otherwise stores the state, refreshes text and
     * icon, and clears the modified flag, so only a user choice marks the button modified.
     */
    private void set(Material tex, boolean multiple)
    {
        if (!isDifferent(tex, multiple)) return;

        d_material = new WeakReference<Material>(tex);
        d_multiple = multiple;

        updateInfo();
        setModified(false);
        repaint();
    }

    /**
     * Asking for multiple mode is a change only when not already in it; asking for a single
     * material is a change when in multiple mode or when the reference differs (identity, not
     * equals).
     */
    private boolean isDifferent(Material tex, boolean multiple)
    {
        if (multiple) {
            return !d_multiple;
        } else {
            return (d_multiple || getMaterial() != tex);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        MerlinData md = MerlinApp.getApp().getData();

        Material oldTex = d_material.get();

        MaterialDlg dlg = new MaterialDlg(MerlinApp.getApp().getActiveFrame(),
                                          md.materials,
                                          oldTex,
                                          d_allowNull);

        // Only a doModal result of 1 applies the choice; modified is set after setMaterial because
        // setMaterial clears it.
        if (dlg.doModal() == 1) {
            Material newTex = dlg.getSelectedEntry();
            if (isDifferent(newTex, false)) {
                setMaterial(newTex);
                setModified(true);
            }
        }
    }

    protected void updateInfo()
    {
        if (isMultiple()) {
            setText(Intl.intl("<multiple>"));
            // In multiple mode the text is shown and no tooltip.
            setToolTipText(null);
        } else {
            setText("");
            Material tex = d_material.get();

            guiUtil.initButton(this, tex);
        }

        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // In multiple mode only the button itself and its label are painted.
        if (d_multiple) return;

        // Paints on a copy so the clip set here does not carry over to the caller's Graphics; the
        // copy is disposed in finally.
        Graphics scratchGraphics = (g == null) ? null : g.create();
        if (scratchGraphics != null) {
            try {

                Dimension size = getSize();
                Insets insets = getInsets();
                // One inset is used on all four sides. Example: left 3 and bottom 5 give 3, so a
                // 40x20 button clips to 3,3 with size 34x14.
                int inset = Math.min(insets.left, insets.bottom);
                scratchGraphics.setClip(inset,
                                        inset,
                                        size.width - inset*2,
                                        size.height - inset*2);

                guiUtil.paintComponent(this,
                                       scratchGraphics,
                                       getMaterial());
            } finally {
                scratchGraphics.dispose();
            }
        }
    }

}
