package eltabex.domain.boundcond.surf;

/**
 * The surface kinds without settings of their own: the FDS predefined boundaries (inert, open,
 * mirror, periodic, HVAC) and the adiabatic wall.
 */
public class SurfDescStatic {
	/** A kind without settings; all instances of one kind are equal. */
	public static abstract class AStatic implements ISurfDesc {
		static final long serialVersionUID = 1L;

		@Override
		public boolean equals(Object obj) {
			// Same class only, so an Inert never equals an Open. Null gives false.
			return obj != null && obj.getClass() == getClass();
		}

		@Override
		public int hashCode() {
			// All instances of one kind hash alike, which matches equals.
			return getClass().hashCode();
		}
	}

	/** A cold wall at the ambient temperature (FDS INERT). */
	public static class Inert extends AStatic {
		static final long serialVersionUID = 1L;
	}

	/** An opening to the outside (FDS OPEN). */
	public static class Open extends AStatic {
		static final long serialVersionUID = 1L;
	}

	/** A symmetry plane (FDS MIRROR). */
	public static class Mirror extends AStatic {
		static final long serialVersionUID = 1L;
	}

	/** A boundary continued on the opposite side (FDS PERIODIC). */
	public static class Periodic extends AStatic {
		static final long serialVersionUID = 1L;
	}

	/** A vent of an HVAC system (FDS HVAC). */
	public static class Hvac extends AStatic {
		static final long serialVersionUID = 1L;
	}

	/** A wall without heat transfer (FDS ADIABATIC=.TRUE.). */
	public static class Adiabatic extends AStatic {
		static final long serialVersionUID = 1L;
		/** The tangential wall condition; null for the default. */
		public final ISlip slip;

		public Adiabatic() {
			this(null);
		}

		public Adiabatic(ISlip slip) {
			this.slip = slip;
		}

		@Override
		public boolean equals(Object obj) {
			// super.equals has already checked the class, so the cast cannot fail.
			return super.equals(obj) && java.util.Objects.equals(slip, ((Adiabatic) obj).slip);
		}

		@Override
		public int hashCode() {
			// Equal Adiabatics share class and slip, so they hash alike.
			return java.util.Objects.hash(getClass(), slip);
		}
	}

	/**
	 * Only a holder of the kinds; it is never instantiated.
	 */
	private SurfDescStatic() {}
}
