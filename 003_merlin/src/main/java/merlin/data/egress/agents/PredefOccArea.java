/*
 * Wraps one of a fixed set of occupancy categories, each with a display name and a floor area per
 * occupant in square inches. Equality and hashing go by the wrapped token. toString prints the
 * name alone for the unbounded category, and the name with its area for every other one.
 */
package merlin.data.egress.agents;

import merlin.Intl;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

/**
 * Predefined occupancy area values.
 */
public class PredefOccArea implements IOccArea {
    public static final long serialVersionUID = 1L;

    public static enum Token {
        /**
         * An infinite area per occupant marks this category, and toString checks for it to print
         * the name only.
         */
        EMPTY(Intl.intl("Empty"), Double.POSITIVE_INFINITY),
        /**
         * Areas are square feet times 144, giving square inches. For example, 7*144.0 is 1008
         * square inches, or 7 square feet per occupant. Int products such as 15*144 = 2160 widen
         * to double when passed to the constructor.
         */
        ASSEMBLY_CONCENTRATED(Intl.intl("Assembly (Concentrated)"), 7*144.0),
        ASSEMBLY_UNCONCENTRATED(Intl.intl("Assembly (Unconcentrated)"), 15*144),
        BUSINESS_GROSS(Intl.intl("Business (gross)"), 100*144),
        COURTROOMS(Intl.intl("Courtrooms"), 40*144),
        INDUSTRIAL_GROSS(Intl.intl("Industrial (gross)"), 100*144),
        INSTITUTIONAL_INPATIENT(Intl.intl("Institutional (Inpatient)"), 240*144.0),
        INSTITUTIONAL_OUTPATIENT(Intl.intl("Institutional (OutPatient)"), 100*144.0),
        INSTITUTIONAL_SLEEPING(Intl.intl("Institutional (Sleeping)"), 120*144.0),
        LIBRARY_READING_ROOM(Intl.intl("Library (Reading Room)"), 50*144.0),
        LIBRARY_STACKS(Intl.intl("Library (Stacks)"), 100*144.0),
        MERCANTILE_GRADE(Intl.intl("Mercantile (grade)"), 30*144),
        MERCANTILE_PUBLIC(Intl.intl("Mercantile (public/other)"), 60*144),
        MERCANTILE_STORAGE(Intl.intl("Mercantile (Storage)"), 300*144.0),
        PARKING_GARAGE(Intl.intl("Parking Garage"), 200*144.0),
        RESIDENTIAL(Intl.intl("Residential"), 200*144.0),
        RESTAURANT(Intl.intl("Restaurant"), 15*144),
        MECHANICAL_STORAGE(Intl.intl("Mechanical/Storage"), 300.0*144.0),
        WAITING_SPACES(Intl.intl("Waiting Spaces"), 3*144.0),

        ;

        public final String desc;
        public final UnitDouble area;

        Token(String name, double areaSqIn) {
            // The raw number becomes a UnitDouble whose unit is inches squared, so later code can
            // convert it.
            this(name, new UnitDouble(areaSqIn, NonSI.INCH.pow(2)));
        }

        Token(String name, UnitDouble area) {
            this.desc = name;
            this.area = area;
        }
    }

    private final Token d_token;

    public PredefOccArea(Token token) {
        this.d_token = token;
    }

    @Override
    public boolean equals(Object obj) {
        // Tokens are enum constants, so comparing references is enough to tell whether two
        // instances name the same category.
        return obj == this ||
            (obj instanceof PredefOccArea &&
            ((PredefOccArea) obj).d_token == this.d_token);
    }

    @Override
    public int hashCode() {
        // Hashing on the token keeps hashCode consistent with equals.
        return this.d_token.hashCode();
    }

    @Override
    public String toString() {
        if (this.d_token.area.isInfinite()) {
            return getName();
        }

        // The format pattern itself is passed through Intl.intl before it is filled in.
        return String.format(Intl.intl("%s -- %s/occupant"), getName(), getArea().toString());
    }

    @Override
    public String getName() {
        return this.d_token.desc;
    }

    @Override
    public UnitDouble getArea() {
        // Every instance with this token returns the same UnitDouble object held by the enum
        // constant.
        return this.d_token.area;
    }
}
