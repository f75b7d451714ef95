/*
 * An editor for a translate transform with one section, the move vector, edited as a location with
 * X, Y and Z fields and followed by the completion panel.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.SI;

import melvotra.units.UnitPoint3D;

public class TranslatePanel extends ATransformPanel<TranslateManip> {
    private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();

    public TranslatePanel(MerlinData data) {
        super( data, Integer.MAX_VALUE );
        addSeparator();
        addSection( d_moveVecPanel );
        addCompletionPanel();
    }

    @Override
    protected String getXformName() {
        return Intl.intl("Move");
    }

    /**
     * Static, so it uses no state of the enclosing panel.
     */
    private static class MoveVecPanel extends LocationPanel<TranslateManip> {
        public MoveVecPanel() {
            super(  Intl.intl("Move X"),
                    Intl.intl("Move Y"),
                    Intl.intl("Move Z"),
                    TranslateManip.TRANSFORM_CHANGED,
                    TranslateManip.CANCELLED,
                    TranslateManip.OBJS_TRANSFORMED);
        }

        @Override
        protected void updateFromProps(TranslateManip props) {
            UnitPoint3D moveVec = props.getMoveVec();
            // A manip with no move vector yet is shown as a zero move in metres instead of leaving
            // values from an earlier manip in the fields.
            if(moveVec!=null) {
                setValue(moveVec);
            } else {
                setValue( new UnitPoint3D( 0, 0, 0, SI.METER ) );
            }
        }

        @Override
        protected void updateToProps(TranslateManip props) {
            // Stores whatever LocationPanel.getValue returns as the manip's move vector.
            props.setMoveVec( getValue() );
        }
    }
}
