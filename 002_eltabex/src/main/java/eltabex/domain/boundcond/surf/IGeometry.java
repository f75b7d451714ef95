package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import eltabex.Intl;
import eltabex.domain.variant.Variant;

import melvotra.units.UnitDouble;

/**
 * The shape FDS assumes for the solid behind a surface (SURF GEOMETRY): the default (flat, taken
 * from the obstruction), Cartesian with a length and width, spherical or cylindrical with an inner
 * and outer radius. A null dimension means "not given" (FDS picks it).
 */
public interface IGeometry extends Serializable {
	/** The name shown in the editors; one per kind. */
	public String getName();

	/** The FDS GEOMETRY keyword value, or null for the default. */
	public String getFDSName();

	/** The geometry given by the obstruction itself. */
	public static final class Default implements IGeometry {
		private static final long serialVersionUID = 1L;

		/**
		 * Private, with readResolve below, so DEFAULT stays the only instance even after
		 * deserialization. Default has no equals, so it compares by identity.
		 */
		private Default() {
		}

		private Object readResolve() {
			return DEFAULT;
		}

		@Override
		public String getName() {
			return Intl.intl("Default");
		}

		@Override
		public String getFDSName() {
			return null;
		}
	}

	public static final class Cartesian implements IGeometry {
		private static final long serialVersionUID = 1L;
		public final UnitDouble length;
		public final UnitDouble width;
		/** Optional thickness (null: from the layers). */
		public final UnitDouble thickness;

		/**
		 * Leaves the thickness null, so it comes from the layers.
		 */
		public Cartesian(UnitDouble length, UnitDouble width) {
			this(length, width, null);
		}

		public Cartesian(UnitDouble length, UnitDouble width, UnitDouble thickness) {
			this.length = length;
			this.width = width;
			this.thickness = thickness;
		}

		@Override
		public String getName() {
			return Intl.intl("Cartesian");
		}

		@Override
		public String getFDSName() {
			return "CARTESIAN";
		}

		/**
		 * Compares all three dimensions, null meaning not given.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cartesian))
				return false;
			Cartesian c = (Cartesian) o;
			return Objects.equals(length, c.length) && Objects.equals(width, c.width) && Objects.equals(thickness, c.thickness);
		}

		@Override
		public int hashCode() {
			return Objects.hash(length, width, thickness);
		}
	}

	public static final class Spherical implements IGeometry {
		private static final long serialVersionUID = 1L;
		public final UnitDouble innerRadius;
		public final UnitDouble radius;

		public Spherical(UnitDouble innerRadius, UnitDouble radius) {
			this.innerRadius = innerRadius;
			this.radius = radius;
		}

		@Override
		public String getName() {
			return Intl.intl("Spherical");
		}

		@Override
		public String getFDSName() {
			return "SPHERICAL";
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Spherical))
				return false;
			Spherical s = (Spherical) o;
			return Objects.equals(innerRadius, s.innerRadius) && Objects.equals(radius, s.radius);
		}

		@Override
		public int hashCode() {
			return Objects.hash(innerRadius, radius);
		}
	}

	public static final class Cylindrical implements IGeometry {
		private static final long serialVersionUID = 1L;
		public final UnitDouble innerRadius;
		public final UnitDouble radius;
		/** The length: a constant, or {@link Variant#DEFAULT} for FDS's own. */
		public final Variant lengthVar;

		public Cylindrical(UnitDouble innerRadius, UnitDouble radius, Variant lengthVar) {
			this.innerRadius = innerRadius;
			this.radius = radius;
			// Null becomes Variant.DEFAULT, so a Cylindrical made with null equals one made with
			// Variant.DEFAULT.
			this.lengthVar = lengthVar == null ? Variant.DEFAULT : lengthVar;
		}

		@Override
		public String getName() {
			return Intl.intl("Cylindrical");
		}

		@Override
		public String getFDSName() {
			return "CYLINDRICAL";
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cylindrical))
				return false;
			Cylindrical c = (Cylindrical) o;
			return Objects.equals(innerRadius, c.innerRadius) && Objects.equals(radius, c.radius)
					&& Objects.equals(lengthVar, c.lengthVar);
		}

		@Override
		public int hashCode() {
			return Objects.hash(innerRadius, radius, lengthVar);
		}
	}

	/**
	 * This is the single Default instance that its readResolve returns.
	 */
	public static final IGeometry DEFAULT = new Default();
	/**
	 * These templates give no dimensions. They compare by value, so any Cartesian(null, null)
	 * equals CARTESIAN, and likewise for the other two.
	 */
	public static final Cartesian CARTESIAN = new Cartesian(null, null);
	public static final Spherical SPHERICAL = new Spherical(null, null);
	public static final Cylindrical CYLINDRICAL = new Cylindrical(null, null, Variant.DEFAULT);
}
