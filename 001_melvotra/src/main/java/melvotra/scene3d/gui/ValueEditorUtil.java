/*
 * Adds an OFFSET or LOCATION value type to a tool's ValueEditor as one or more choices, each
 * backed by a ValueField with a length format, and converts between the editor's current value and
 * an IOffset. The inner formats wrap UDListFormat: UDFormat handles a single length, and
 * PointFormat turns three lengths into a UnitPoint3D in the unit source's current unit. Configure
 * the editor first, because getOffset relies on the choice ids and value types set up here.
 */
package melvotra.scene3d.gui;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.ValueEditor;
import melvotra.gui.ValueField;
import melvotra.gui.format.UDListFormat;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Sets up the value types of a tool's value editor and reads them: "LOCATION" (a point, as its
 * three lengths x; y; z) and "OFFSET" (a distance, a point relative to the last one, or an
 * absolute point), in a length unit.
 */
public class ValueEditorUtil
{
    public static final String LOCATION = "LOCATION";
    public static final String OFFSET = "OFFSET";

    /** Choices of OFFSET. */
    public static final int CHOICE_DISTANCE = 0;
    public static final int CHOICE_RELATIVE = 1;
    /**
     * getOffset treats any id other than CHOICE_DISTANCE and CHOICE_RELATIVE as absolute.
     */
    public static final int CHOICE_ABSOLUTE = 2;

    protected ValueEditorUtil() {}

    /**
     * Adds the value type with its default labels.
     */
    public static void configure( ValueEditor editor, IUnitSrc lenUnit, String valueKey ) {
        // Any key other than OFFSET, including LOCATION or an unknown key, gets the single
        // location label.
        if( OFFSET.equals( valueKey ) )
            configure( editor, lenUnit, valueKey, Intl.intl( "Distance" ), Intl.intl( "Offset (x,y,z)" ),
                       Intl.intl( "Point (x,y,z)" ) );
        else
            configure( editor, lenUnit, valueKey, Intl.intl( "Location (x,y,z)" ) );
    }

    /**
     * Adds the value type with the given labels, one per choice; a null label leaves that choice
     * out.
     */
    public static void configure( ValueEditor editor, IUnitSrc lenUnit, String valueKey, String... descs ) {
        if( OFFSET.equals( valueKey ) ) {
            // Each label is checked for length and null, so a short array is allowed; for example
            // configure(editor, unit, OFFSET, "Dist") adds only the distance choice.
            if( descs.length > 0 && descs[0] != null )
                editor.addChoice( valueKey, new ValueEditor.Choice( CHOICE_DISTANCE, descs[0],
                                  new ValueField<UnitDouble>( new UDFormat( lenUnit ), v -> true, null ) ) );
            if( descs.length > 1 && descs[1] != null )
                editor.addChoice( valueKey, new ValueEditor.Choice( CHOICE_RELATIVE, descs[1], pointField( lenUnit ) ) );
            if( descs.length > 2 && descs[2] != null )
                editor.addChoice( valueKey, new ValueEditor.Choice( CHOICE_ABSOLUTE, descs[2], pointField( lenUnit ) ) );
        } else {
            // A non-OFFSET key gets one choice with id 0 whose value is a UnitDouble array rather
            // than a UnitPoint3D; with no labels given, the key itself becomes the label.
            editor.addChoice( valueKey, new ValueEditor.Choice( 0, descs.length > 0 ? descs[0] : valueKey,
                              new ValueField<UnitDouble[]>( new UDListFormat( lenUnit, 3, 3 ), v -> true, null ) ) );
        }
    }

    /**
     * The relative and absolute choices each call this, so each gets its own field instance.
     */
    private static ValueField<UnitPoint3D> pointField( IUnitSrc lenUnit ) {
        return new ValueField<UnitPoint3D>( new PointFormat( lenUnit ), v -> true, null );
    }

    /**
     * The offset in the editor's current OFFSET choice, or null when it shows none.
     */
    public static IOffset getOffset( ValueEditor editor ) {
        // Returns null unless OFFSET is the current value type and the editor is showing its
        // choices.
        if( !OFFSET.equals( editor.getCurrentValueType() ) || !editor.isChoosing() )
            return null;
        Object v = editor.getValue();
        if( v == null )
            return null;
        // The casts below depend on the fields added in configure: the distance field yields a
        // UnitDouble and both point fields yield a UnitPoint3D.
        switch( editor.getCurrentChoiceId() ) {
        case CHOICE_DISTANCE:
            return new IOffset.Distance( (UnitDouble) v );
        case CHOICE_RELATIVE:
            return new IOffset.DirOffset( (UnitPoint3D) v, true );
        default:
            return new IOffset.DirOffset( (UnitPoint3D) v, false );
        }
    }

    /**
     * Shows the offset in its choice of OFFSET.
     */
    public static void setOffset( ValueEditor editor, IOffset offset, boolean showChoice ) {
        // A null offset or an offset of another type fails both instanceof tests and leaves the
        // editor unchanged.
        if( offset instanceof IOffset.Distance ) {
            editor.setValue( ((IOffset.Distance) offset).dist, CHOICE_DISTANCE, showChoice );
        } else if( offset instanceof IOffset.DirOffset ) {
            IOffset.DirOffset d = (IOffset.DirOffset) offset;
            // The relative flag selects the choice, so a DirOffset read back through getOffset
            // keeps its flag.
            editor.setValue( d.offset, d.relative ? CHOICE_RELATIVE : CHOICE_ABSOLUTE, showChoice );
        }
    }

    /**
     * One length.
     */
    private static class UDFormat
        extends Format
    {
        private static final long serialVersionUID = 1L;
        private final UDListFormat d_list;

        UDFormat( IUnitSrc unitSrc ) {
            // A one-element list format, so a single length is parsed and printed with the same
            // unit handling as the point and location lists.
            d_list = new UDListFormat( unitSrc, 1, 1 );
        }

        @Override
        public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
            return d_list.format( new UnitDouble[] { (UnitDouble) obj }, toAppendTo, pos );
        }

        @Override
        public Object parseObject( String source, ParsePosition pos ) {
            UnitDouble[] v = (UnitDouble[]) d_list.parseObject( source, pos );
            // A failed parse gives null; otherwise the list's only element is returned.
            return v == null ? null : v[0];
        }
    }

    /**
     * A point as three lengths x; y; z.
     */
    private static class PointFormat
        extends Format
    {
        private static final long serialVersionUID = 1L;
        private final IUnitSrc d_unitSrc;
        private final UDListFormat d_list;

        PointFormat( IUnitSrc unitSrc ) {
            d_unitSrc = unitSrc;
            d_list = new UDListFormat( unitSrc, 3, 3 );
        }

        @Override
        public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
            // The unit is read on every call, so text written after the unit source changes uses
            // the new unit.
            Unit u = d_unitSrc.getUnit();
            Point3d p = ((UnitPoint3D) obj).getPoint3dValue( u );
            // For example, a point (1, 2, 3) in the current unit becomes the three lengths 1, 2
            // and 3 in that unit, which the list format writes in x, y, z order.
            return d_list.format( new UnitDouble[] { new UnitDouble( p.x, u ), new UnitDouble( p.y, u ),
                                                     new UnitDouble( p.z, u ) }, toAppendTo, pos );
        }

        @Override
        public Object parseObject( String source, ParsePosition pos ) {
            UnitDouble[] v = (UnitDouble[]) d_list.parseObject( source, pos );
            if( v == null )
                return null;
            Unit u = d_unitSrc.getUnit();
            // The parsed lengths are converted to the current unit, and the point is built in that
            // same unit.
            return new UnitPoint3D( new Point3d( v[0].getValue( u ), v[1].getValue( u ), v[2].getValue( u ) ), u );
        }
    }
}
