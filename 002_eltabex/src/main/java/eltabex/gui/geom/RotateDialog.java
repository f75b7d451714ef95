/*
 * Rotates, and optionally copies, the selected objects about an X, Y or Z axis through a base
 * point. The objects' degrees of freedom decide per axis whether rotation is free, limited to
 * quarter turns or disabled. updateControls then swaps between a free angle field and a combo of
 * multiples of 90 degrees, and disables the base coordinate along the chosen axis. The overridden
 * hooks fill the base point and build a RotateTask from the axis, angle, base point and copy
 * count.
 */
package eltabex.gui.geom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.RotateTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.WallGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class RotateDialog extends TransformDialog {
    private static final long serialVersionUID = -5714521430471622522L;

    // Data members
    private final ValueField<UnitDouble> d_bx, d_by, d_bz;
    private final guiRadioButton d_ax, d_ay, d_az;
    private final guiComboBox<UnitDouble> d_angleCB;
    private final ValueField<UnitDouble> d_angle;

    /**
     * One value per axis, set in updateSelection from the objects' degrees of freedom and read by
     * updateControls.
     */
    private enum RotType {
        FREE,       // Rotation about this axis is allowed to be any angle
        ALIGNED,    // Rotation should be by 90 degrees about this axis
        NONE        // No rotation about this axis
    }
    private RotType d_allowedRotX, d_allowedRotY, d_allowedRotZ;

    public RotateDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
        super(Intl.intl("Rotate Objects"), mediator, objs, true, true);
        // Every axis click reruns updateControls, so the angle control and the disabled base field
        // follow the newly selected axis.
        ActionListener ctrlUpdateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateControls();
            }
        };

        d_ax = new guiRadioButton("X");
        d_ay = new guiRadioButton("Y");
        // Z starts selected, and getRotateAxis also falls back to Z when neither X nor Y is
        // selected.
        d_az = new guiRadioButton("Z", true);
        d_ax.addActionListener(ctrlUpdateListener);
        d_ay.addActionListener(ctrlUpdateListener);
        d_az.addActionListener(ctrlUpdateListener);

        ButtonGroup axisGroup = new ButtonGroup();
        axisGroup.add(d_ax);
        axisGroup.add(d_ay);
        axisGroup.add(d_az);

        Unit deg = NonSI.DEGREE_ANGLE;
        // Seven quarter-turn choices from -270 to 270 degrees, used only when the selected axis
        // allows aligned rotation. The combo starts hidden because the free field is the default.
        UnitDouble[] d_90Angles = {
            new UnitDouble(-270.0, deg), new UnitDouble(-180.0, deg), new UnitDouble(-90.0, deg),
            new UnitDouble(0.0, deg), new UnitDouble(90.0, deg), new UnitDouble(180.0, deg),
            new UnitDouble(270.0, deg)
        };
        d_angleCB = new guiComboBox<UnitDouble>(d_90Angles);
        d_angleCB.setVisible(false);

        d_angle = ValueFields.udFld(new UnitDouble(0.0, UnitSystem.getSource(29).getUnit()), UnitSystem.getSource(29));
        // The field and the combo share the Angle row and only one is shown at a time, so both
        // request the same size.
        d_angle.setPreferredSize(d_angleCB.getPreferredSize());

        // The base coordinates start at 0 metres.
        d_bx = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
        d_by = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
        d_bz = ValueFields.udFld(0.0, SI.METER, UnitSystem.getSource(0));
        int numCols = 10;
        d_bx.setColumns(numCols);
        d_by.setColumns(numCols);
        d_bz.setColumns(numCols);
        d_angle.setColumns(numCols);

        // Layout Rotation panel
        guiPanel rotPanel = new guiPanel();
        GridBagHelper gb = new GridBagHelper(rotPanel);
        gb.addIdentRow(Intl.intl("Axis:"), d_ax, d_ay, d_az, 0);
        gb.addIdentRow(Intl.intl("Angle:"), d_angle, 0, d_angleCB, 0);
        gb.finalizeRows();

        // Layout base panel
        guiPanel basePanel = new guiPanel(new MigLayout("insets 3 0 0 0"));
        basePanel.add(new guiLabel(Intl.intl("X:")), "gapleft 10");
        basePanel.add(d_bx, "gapleft 1, wrap");
        basePanel.add(new guiLabel(Intl.intl("Y:")), "gapleft 10");
        basePanel.add(d_by, "gapleft 1, wrap");
        basePanel.add(new guiLabel(Intl.intl("Z:")), "gapleft 10");
        basePanel.add(d_bz, "gapleft 1, wrap");
        // skip leaves the label column empty so the button lines up under the coordinate fields.
        basePanel.add(getCenterForBaseButton(), "skip");

        // Add panels
        guiPanel dlgPane = super.getDialogPane();
        dlgPane.setLayout(new MigLayout("insets 5"));
        dlgPane.add(getModePanel(), "span");
        dlgPane.add(new TitleSeparator(Intl.intl("Rotation")), "growx, span");
        dlgPane.add(rotPanel, "growx, span");
        dlgPane.add(new TitleSeparator(Intl.intl("Base Point")), "growx, span");
        dlgPane.add(basePanel, "growx, span");

        // Initialize controls
        updateSelection(objs);

        // Runs after every control exists and updateSelection has set the per-axis state.
        super.init();
    }

    @Override
    protected String getTaskDesc() {
        // Any copy count above zero changes the task description to copy-and-rotate.
        return getNumCopies() > 0 ? Intl.intl("Copy/Rotate Objects") : Intl.intl("Rotate Objects");
    }

    private UnitPoint3D getBasePoint() {
        return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue());
    }

    /**
     * Whichever control is visible holds the angle: the typed value in free mode, the chosen
     * quarter turn in aligned mode.
     */
    private UnitDouble getRotateAngle() {
        if (d_angle.isVisible())
            return d_angle.getValue();
        else
            return d_angleCB.getSelectedItem();
    }

    private Vector3d getRotateAxis() {
        if (d_ax.isSelected())
            return GeomConstants.VEC3D_XPOS;
        if (d_ay.isSelected())
            return GeomConstants.VEC3D_YPOS;
        return GeomConstants.VEC3D_ZPOS;
    }

    /**
     * Every axis starts FREE. ALIGNED degrees of freedom make all three quarter-turn only, wall
     * geometry keeps only Z free, and NONE blocks all three. The buttons are re-enabled first so a
     * disabled state never lingers from an earlier call.
     */
    private void updateSelection(Collection<? extends IPyroObject> selObjects) {
        IDOF dof = getDOF();
        d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.FREE;
        if (dof == IDOF.ALIGNED) {
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.ALIGNED;
        } else if (dof == WallGeom.DOF) {
            d_allowedRotX = d_allowedRotY = RotType.NONE;
        } else if (dof == IDOF.NONE) {
            d_allowedRotX = d_allowedRotY = d_allowedRotZ = RotType.NONE;
        }

        d_ax.setEnabled(true);
        d_ay.setEnabled(true);
        d_az.setEnabled(true);
        if (d_allowedRotX == RotType.NONE)
            d_ax.setEnabled(false);
        if (d_allowedRotY == RotType.NONE)
            d_ay.setEnabled(false);
        if (d_allowedRotZ == RotType.NONE)
            d_az.setEnabled(false);

        updateControls();
    }

    private void updateControls() {
        updateControls(d_ax, d_bx, d_allowedRotX);
        updateControls(d_ay, d_by, d_allowedRotY);
        updateControls(d_az, d_bz, d_allowedRotZ);
    }

    /**
     * An unselected axis keeps its base field editable. For the selected axis, moving the base
     * point along the rotation axis does not change a rotation about it, so that coordinate is
     * disabled.
     */
    private void updateControls(guiRadioButton btn, ValueField<UnitDouble> baseFld, RotType freedom) {
        if (! btn.isSelected()) {
            baseFld.setEnabled(true);
            return;
        }
        baseFld.setEnabled(false);

        if (freedom == RotType.ALIGNED) {
            // The swap runs only when the combo is hidden, so the current value is converted once,
            // not on every click. The typed angle is passed with a 90-degree step so it can match
            // one of the combo's entries.
            if (! d_angleCB.isVisible()) {
                UnitDouble angle = getRotateAngle();
                angle = theUtil.roundAngle(angle, new UnitDouble(90.0, NonSI.DEGREE_ANGLE), NonSI.DEGREE_ANGLE);
                d_angleCB.setSelectedItem(angle);
                d_angle.setVisible(false);
                d_angleCB.setVisible(true);
            }
        } else {
            // An axis with NONE is disabled in updateSelection and is not expected to reach here
            // selected.
            assert(freedom == RotType.FREE);
            if (! d_angle.isVisible()) {
                // Going back to free entry copies the combo's choice, in degrees, into the field
                // so the angle is kept across the swap.
                d_angle.setValue(d_angleCB.getSelectedItem().getValue(NonSI.DEGREE_ANGLE));
                d_angleCB.setVisible(false);
                d_angle.setVisible(true);
            }
        }
    }

    @Override
    protected void setBase(UnitPoint3D base) {
        d_bx.setValue(base.xu());
        d_by.setValue(base.yu());
        d_bz.setValue(base.zu());
    }

    @Override
    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs) {
        // The values are read at task creation, so the controls' state at that moment decides the
        // rotation.
        return new RotateTask(getMediator(), objs, getNumCopies(), getBasePoint(), getRotateAxis(), getRotateAngle());
    }

}
