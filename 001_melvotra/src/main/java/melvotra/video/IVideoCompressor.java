/*
 * Declares codec settings as typed property keys, each with an id and a default. They are read
 * through get, the writable ones are changed through set, and isSupported asks whether a codec
 * offers a given property.
 */
package melvotra.video;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.RProp;
import melvotra.util.RWProp;

/**
 * A video codec with its settings.
 */
public interface IVideoCompressor
{
    RProp<String> DESCRIPTION = new RProp<>( 0x71d001, "" );
    RProp<Boolean> UNCOMPRESSED = new RProp<>( 0x71d002, false );
    /** 0..1 */
    RWProp<UnitDouble> QUALITY = new RWProp<>( 0x71d003, new UnitDouble( 0.75, Unit.ONE ) );
    /** bits per second */
    RWProp<UnitDouble> DATARATE = new RWProp<>( 0x71d004, new UnitDouble( 0.0, Unit.ONE ) );
    RWProp<Integer> KEYFRAME_INTERVAL = new RWProp<>( 0x71d005, 15 );

    <T> T get( RProp<T> prop );

    <T> void set( RWProp<T> prop, T val );

    boolean isSupported( RProp<?> prop );
}
