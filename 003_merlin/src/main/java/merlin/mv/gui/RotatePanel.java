/*
 * An editor for a rotation transform, built as three sections (base point, axis and angle), each
 * below a separator and followed by the completion panel. Each section is an APropEditPanel for
 * RotateManip: updateToProps copies the section's value into the manip, and updateFromProps shows
 * the manip's current value. All three sections are constructed with the same three RotateManip
 * change keys.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;

public class RotatePanel extends ATransformPanel<RotateManip> {
    private final BasePanel d_locPanel = new BasePanel();
    private final AxisPnl d_axisPanel = new AxisPnl();
    private final AnglePanel d_anglePanel = new AnglePanel();

    public RotatePanel(MerlinData data) {
        super( data, Integer.MAX_VALUE );

        addSeparator();
        addSection( d_locPanel );

        addSeparator();
        addSection( d_axisPanel );

        addSeparator();
        addSection( d_anglePanel );
        // Added after all sections, so the completion panel sits at the bottom.
        addCompletionPanel();
    }

    @Override
    protected String getXformName() {
        return Intl.intl("Rotate");
    }

    /**
     * Shows the rotation base point through LocationPanel's getValue and setValue, with localized
     * X, Y and Z labels.
     */
    private class BasePanel extends LocationPanel<RotateManip> {
        public BasePanel() {
            super(  Intl.intl("Rotate Base X"),
                    Intl.intl("Rotate Base Y"),
                    Intl.intl("Rotate Base Z"),
                    RotateManip.CANCELLED,
                    RotateManip.OBJS_TRANSFORMED,
                    RotateManip.TRANSFORM_CHANGED);
        }

        @Override
        protected void updateToProps(RotateManip props) {
            // Pushes this section's current value into the manip's base point.
            props.setBase( getValue() );
        }

        @Override
        protected void updateFromProps(RotateManip props) {
            setValue( props.getBase() );
        }
    }

    /**
     * Edits the rotation axis as a VectorPanel. Its getValue returns null when the fields fail
     * validation, and that null goes straight to setRotateAxis; a null axis from the manip is
     * shown as <0,0,1>.
     */
    private class AxisPnl extends VectorPanel<RotateManip> {
        public AxisPnl() {
            super(  Intl.intl("Rotate Axis X"),
                    Intl.intl("Rotate Axis Y"),
                    Intl.intl("Rotate Axis Z"),
                    RotateManip.CANCELLED,
                    RotateManip.OBJS_TRANSFORMED,
                    RotateManip.TRANSFORM_CHANGED);
        }

        @Override
        protected void updateToProps(RotateManip props) {
            props.setRotateAxis( getValue() );
        }

        @Override
        protected void updateFromProps(RotateManip props) {
            setValue( props.getAxis() );
        }
    }

    /**
     * A single labelled field holding the rotation angle as a UnitDouble.
     */
    private class AnglePanel extends APropEditPanel<RotateManip> {
        private final MerlinUDF d_angleFld = initValueField(new MerlinUDF(7));

        public AnglePanel() {
            super(  RotateManip.CANCELLED,
                    RotateManip.OBJS_TRANSFORMED,
                    RotateManip.TRANSFORM_CHANGED);

            GridBagUtil.add( this, new guiLabel( Intl.intl("Angle:") ), 0, 0, 1, 1, 0, 0, 0, 6, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add( this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
        }

        @Override
        protected void updateToProps(RotateManip props) {
            // The field's value is cast to UnitDouble and stored with its unit, not converted.
            props.setAngle( (UnitDouble)d_angleFld.getValue() );
        }

        @Override
        protected void updateFromProps(RotateManip props) {
            UnitDouble angle = props.getAngle();
            // The manip's angle is shown exactly as returned, including its unit.
            d_angleFld.setValue(angle);
        }
    }
}
