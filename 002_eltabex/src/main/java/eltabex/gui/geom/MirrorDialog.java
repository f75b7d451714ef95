/*
 * Mirrors the selected objects across up to three axis-aligned planes, each switched on by a
 * checkbox and positioned by a value field. The constructor builds the plane panel, stacks it
 * under the mode panel from TransformDialog, disables the three fields to match their unchecked
 * boxes, and calls super.init() only once every component exists. taskTransform turns the checked
 * planes into a MirrorTask, passing null for each unchecked axis together with the base class's
 * copy count.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.MirrorTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class MirrorDialog extends TransformDialog {
    private static final long serialVersionUID = -8107052336669228562L;

    private final guiCheckBox d_cbX;
    private final guiCheckBox d_cbY;
    private final guiCheckBox d_cbZ;
    private final ValueField<UnitDouble> d_valueX;
    private final ValueField<UnitDouble> d_valueY;
    private final ValueField<UnitDouble> d_valueZ;

    private final guiPanel d_dlgPane;

    public MirrorDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
        super(Intl.intl("Mirror"), mediator, objs, false, true); //$NON-NLS-1$

        TitleSeparator mirrorLabel = new TitleSeparator(Intl.intl("Mirror Plane"));

        d_cbX = new guiCheckBox("X");
        d_cbY = new guiCheckBox("Y");
        d_cbZ = new guiCheckBox("Z");
        d_valueX = ValueFields.udFld(UnitSystem.getSource(0));
        d_valueY = ValueFields.udFld(UnitSystem.getSource(0));
        d_valueZ = ValueFields.udFld(UnitSystem.getSource(0));

        // Each checkbox enables or disables its own field, and focus moves to the field only when
        // the box is being checked.
        d_cbX.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                d_valueX.setEnabled(d_cbX.isSelected());
                if (d_valueX.isEnabled())
                    d_valueX.grabFocus();
            }
        });
        d_cbY.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                d_valueY.setEnabled(d_cbY.isSelected());
                if (d_valueY.isEnabled())
                    d_valueY.grabFocus();
            }
        });
        d_cbZ.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                d_valueZ.setEnabled(d_cbZ.isSelected());
                if (d_valueZ.isEnabled())
                    d_valueZ.grabFocus();
            }
        });

        guiPanel planePanel = new guiPanel(new GridBagLayout());
        int row = 0;
        // Rows are laid out as the title on row 0, the X, Y and Z plane rows on rows 1 to 3, and
        // the base-center button on row 4. Each plane row holds the checkbox, an "=" label and the
        // value field in columns 0 to 2.
        GridBagUtil.add(planePanel, mirrorLabel, 0, row, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, d_cbX, 0, ++row, 1, 1, 0, 18, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, new guiLabel("="), 1, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, d_valueX, 2, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, d_cbY, 0, ++row, 1, 1, 0, 18, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, new guiLabel("="), 1, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, d_valueY, 2, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, d_cbZ, 0, ++row, 1, 1, 0, 18, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, new guiLabel("="), 1, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, d_valueZ, 2, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(planePanel, getCenterForBaseButton(), 0, ++row, 0, 1, 0, 18, 0, 0, 0, 0.0, 0.0,
                GridBagConstraints.WEST);

        // The base class's dialog pane is reused with its layout replaced, so the mode panel and
        // plane panel become its only rows, followed by glue.
        d_dlgPane = super.getDialogPane();
        d_dlgPane.setLayout(new GridBagLayout());
        row = 0;
        GridBagUtil.add(d_dlgPane, getModePanel(), 0, row, 0, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPane, planePanel, 0, ++row, 0, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.addGlue(d_dlgPane);

        // The fields start disabled because all three checkboxes start unchecked, and only the
        // action listeners above re-enable them.
        d_valueX.setEnabled(false);
        d_valueY.setEnabled(false);
        d_valueZ.setEnabled(false);

        super.init();
    }

    @Override
    protected String getTaskDesc() {
        // The description includes "Copy" only when at least one copy is requested.
        return getNumCopies() > 0 ? Intl.intl("Copy/Mirror Objects") : Intl.intl("Mirror Objects"); //$NON-NLS-1$ $NON-NLS-2$
    }

    /**
     * An unchecked axis yields null even if its field holds a number, so MirrorTask receives null
     * for that plane.
     */
    private UnitDouble getXVal() {
        if (d_cbX.isSelected())
            return d_valueX.getValue();
        else
            return null;
    }

    private UnitDouble getYVal() {
        if (d_cbY.isSelected())
            return d_valueY.getValue();
        else
            return null;
    }

    private UnitDouble getZVal() {
        if (d_cbZ.isSelected())
            return d_valueZ.getValue();
        else
            return null;
    }

    @Override
    protected void setBase(UnitPoint3D base) {
        d_valueX.setValue(base.xu());
        d_valueY.setValue(base.yu());
        d_valueZ.setValue(base.zu());
    }

    @Override
    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs) {
        // Each axis value is read at the moment the task is built, so the task gets the checkbox
        // and field state as they stand then.
        UnitDouble x = getXVal();
        UnitDouble y = getYVal();
        UnitDouble z = getZVal();
        return new MirrorTask(getMediator(), objs, getNumCopies(), x, y, z);
    }

}
