/*
 * Describes how a room changes an occupant's speed: a Type says whether the value multiplies the
 * speed or replaces it, and the value is a unit-bearing variant. Both fields are final, instances
 * compare by type and value, and serialization uses a fixed version id. newValForType supplies
 * each type's starting value, and DEFAULT uses it to build a factor of 1.
 */
package merlin.data.egress.geom;

import java.io.Serializable;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/** Egress performance modifier for Room-based performance */
public class SpeedModifier implements Serializable {

    static final long serialVersionUID = 9023722890099195129L;

    public static enum Type {
        FACTOR(Intl.intl("Speed Modifier"), Intl.intl("Multiplies the occupant's speed by a factor.")),
        CONSTANT(Intl.intl("Speed Constant"), Intl.intl("Sets the occupant's speed to a constant value."));

        public final String name;
        public final String shortDesc;
        /**
         * The first argument is the display label; the field name is separate from Enum.name(),
         * which still returns FACTOR or CONSTANT.
         */
        private Type(String desc, String shortDesc) {
            this.name = desc;
            this.shortDesc = shortDesc;
        }
    }

    /**
     * A dimensionless factor of 1.0, so under the FACTOR rule the speed is left unchanged.
     */
    public static final SpeedModifier DEFAULT =
            new SpeedModifier(Type.FACTOR, newValForType(Type.FACTOR));

    public final Type type;
    public final IVariant<UnitDouble> value;

    public SpeedModifier(Type type, IVariant<UnitDouble> value) {
        this.value = value;
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ||
                obj instanceof SpeedModifier &&
                ((SpeedModifier) obj).type == type &&
                ((SpeedModifier) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        // an arbitrary constant mixed with the fields' hashcodes
        return 0xF3EE432 ^ (type.hashCode() + value.hashCode());
    }

    public static IVariant<UnitDouble> newValForType(Type type) {
        switch (type) {
            case FACTOR:
                return new ConstVariant<UnitDouble>(new UnitDouble(1.0, Unit.ONE));
            default:
                // Every type other than FACTOR, which here means only CONSTANT, starts at 1.0 in
                // the unit that SIUS.newud selects.
                return new ConstVariant<UnitDouble>(SIUS.newud(1.0, 5));
        }
    }
}
