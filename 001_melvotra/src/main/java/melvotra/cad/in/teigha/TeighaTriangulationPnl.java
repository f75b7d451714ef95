/*
 * Panel with two fields for the triangulation of curved DWG/DXF surfaces: the normal tolerance as
 * an angle in degrees and the count of points between spline knots. init loads NORMAL_TOLERANCE
 * and BETWEEN_KNOTS into the fields, commit stores the field values back, and any value change
 * marks the panel modified.
 */
package melvotra.cad.in.teigha;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;

/**
 * How finely DWG/DXF curved surfaces are cut into triangles.
 */
public class TeighaTriangulationPnl
    extends guiPanel
    implements IEditor<IPropertySet>
{
    private static final long serialVersionUID = 5216683712290355052L;

    /** Largest angle between the normals of neighbouring triangles. */
    public static final IPropertySet.Prop<UnitDouble> NORMAL_TOLERANCE =
        new IPropertySet.Prop<>( "TeighaTriangulationPnl.NORMAL_TOLERANCE", new UnitDouble( 15.0, NonSI.DEGREE_ANGLE ) );
    /** Points added between the knots of spline surfaces. */
    public static final IPropertySet.Prop<Integer> BETWEEN_KNOTS =
        new IPropertySet.Prop<>( "TeighaTriangulationPnl.BETWEEN_KNOTS", 2 );

    /**
     * The settings init reads and commit writes; TeighaPropEditor builds its own list from this
     * one.
     */
    public static final List<? extends IPropertySet.Prop<?>> PROPS = Arrays.asList( NORMAL_TOLERANCE, BETWEEN_KNOTS );

    /**
     * The constant unit source gives the field the degree as its unit.
     */
    private final ValueField<UnitDouble> d_normTol = ValueFields.udFld( new ConstantUnitSrc( NonSI.DEGREE_ANGLE ) );
    private final ValueField<Integer> d_knots = ValueFields.intFld();

    public TeighaTriangulationPnl() {
        GridBagHelper gb = new GridBagHelper( this );
        gb.addRow( new guiLabel( Intl.intl( "Normal tolerance:" ) ), d_normTol );
        gb.addRow( new guiLabel( Intl.intl( "Points between knots:" ) ), d_knots );
        gb.finalizeRows();
        d_normTol.addValueChangeListener( e -> setModified( true ) );
        d_knots.addValueChangeListener( e -> setModified( true ) );
    }

    @Override
    public void init( IPropertySet props ) {
        // The props default to 15 degrees and 2 points.
        d_normTol.setValue( props.get( NORMAL_TOLERANCE ) );
        d_knots.setValue( props.get( BETWEEN_KNOTS ) );
        // Cleared after both fields are set, so their change events do not leave the panel marked
        // modified.
        setModified( false );
    }

    @Override
    public IPropertySet commit( IPropertySet props ) {
        // Field values are stored as they are, with no range check here.
        props.set( NORMAL_TOLERANCE, d_normTol.getValue() );
        props.set( BETWEEN_KNOTS, d_knots.getValue() );
        setModified( false );
        return props;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
}
