/*
 * Ramp version of the corridor creation panel. It hands NewCorridorPanel one extra section for the
 * incline and three terms for run, rise and length. The incline can be given either as an angle in
 * degrees or as a rise/run ratio. Two grouped radio buttons choose which field is used, and that
 * choice decides which RampBuilder setter updateToProps calls.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.RampBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Panel for specifying a new ramp
 */
public class NewRampPanel extends NewCorridorPanel<RampBuilder> {

    public NewRampPanel(final CorridorBuilder.Mode creationMode) {
        super(creationMode, Arrays.asList(new SlopePanel[]{new SlopePanel()}), Arrays.asList(
                new NewCorridorPanel.ATermInfo[]{new RunTerm(), new RiseTerm(), new LengthTerm()}));
    }
    
    private static class SlopePanel extends APropEditPanel<RampBuilder> {
        
        private final guiRadioButton d_slopeDegBtn = initButton(new guiRadioButton(
                Intl.intl("Incline Angle:"))); 
        
        private final guiRadioButton d_slopeBtn = initButton(new guiRadioButton(
                Intl.intl("Incline (rise/run):")));

        /**
         * The angle is bounded between -90 and 90 degrees and starts at 5. The ratio field starts
         * at 0.08; the two defaults are set separately and are not converted into each other.
         */
        private final guiUnitDoubleField d_slopeDeg = initValueField(new MerlinUDF(5.0d,
                DoubleVR.between(-90.0, 90.0, false, false), NonSI.DEGREE_ANGLE));
        private final guiDoubleField d_slope = initValueField(new guiDoubleField(0.08));
        
        
        
        public SlopePanel() {
            super(RampBuilder.SLOPE);
            LinkStatus.link(d_slopeDegBtn, new Component[]{d_slopeDeg});
            LinkStatus.link(d_slopeBtn, new Component[]{d_slope});
            new guiButtonGroup(new AbstractButton[]{d_slopeDegBtn, d_slopeBtn});
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_slopeDegBtn, d_slopeDeg);
            gb.addRow(d_slopeBtn, d_slope);
        }

        @Override
        protected void updateToProps(RampBuilder props) {
            // Only the selected representation is written; whatever the other field holds is
            // ignored.
            if (d_slopeDegBtn.isSelected()) {
                props.setSlopeAngle((UnitDouble) d_slopeDeg.getValue());
            } else {
                props.setSlope((Double) d_slope.getValue());
            }
            
        }

        @Override
        protected void updateFromProps(RampBuilder props) {
            // The builder's isUsingSlopeAngle picks the button, and only that field is refreshed;
            // the other field keeps its last value.
            if (props.isUsingSlopeAngle()) {
                d_slopeDegBtn.setSelected(true);
                d_slopeDeg.setValue(props.getSlopeAngle());
            } else {
                d_slopeBtn.setSelected(true);
                d_slope.setValue(props.getSlope());
            }

        }

        
    }
}
