package melvotra.util;

import java.util.Collection;
import java.util.Objects;

/**
 * Reads and writes one property of many objects at once, e.g. for an editor of a selection.
 */
public final class PropertyUtil {
	private PropertyUtil() {
	}

	/** The answer of {@link #getProperty} when the objects have differing values. */
	public static final Object NON_UNIFORM = new Object() {
		@Override
		public String toString() {
			return "NON_UNIFORM";
		}
	};

	/** The answer of {@link #getProperty} when none of the objects has the property. */
	public static final Object NOT_SUPPORTED = new Object() {
		@Override
		public String toString() {
			return "NOT_SUPPORTED";
		}
	};

	/** A property of objects of a type. */
	public interface IProp<ObjT, PropT> {
		/** The type of the objects that have the property. */
		Class<ObjT> getObjType();

		Object get(ObjT obj);

		void set(ObjT obj, PropT prop);

		/** Whether two values count as the same. */
		boolean equal(PropT v1, PropT v2);
	}

	/** A property whose values are equal by {@code equals}. */
	public abstract static class AProp<ObjT, PropT> implements IProp<ObjT, PropT> {
		private final Class<ObjT> d_objType;

		protected AProp(Class<ObjT> objType) {
			d_objType = objType;
		}

		@Override
		public Class<ObjT> getObjType() {
			return d_objType;
		}

		@Override
		public boolean equal(PropT v1, PropT v2) {
			return Objects.equals(v1, v2);
		}
	}

	/**
	 * The value the objects (of the property's type) share, {@link #NON_UNIFORM} if they differ, or
	 * {@link #NOT_SUPPORTED} if none of them is of the type.
	 */
	@SuppressWarnings("unchecked")
	public static <ObjT, PropT> Object getProperty(IProp<ObjT, PropT> prop, Collection<?> objs) {
		boolean first = true;
		// If no object is of the type, val is never replaced and NOT_SUPPORTED is returned; an
		// empty collection gives the same.
		Object val = NOT_SUPPORTED;
		for (Object o : objs) {
			if (!prop.getObjType().isInstance(o))
				continue;
			Object v = prop.get((ObjT)o);
			// The first matching object sets the value; each later one is compared with
			// prop.equal, and the first difference ends the search.
			if (first) {
				val = v;
				first = false;
			} else if (!prop.equal((PropT)val, (PropT)v))
				return NON_UNIFORM;
		}
		return val;
	}

	/** Sets the value on each object of the property's type. */
	@SuppressWarnings("unchecked")
	public static <ObjT, PropT> void setProperty(IProp<ObjT, PropT> prop, PropT val, Collection<?> objs) {
		// Objects of other types are skipped without error.
		for (Object o : objs)
			if (prop.getObjType().isInstance(o))
				prop.set((ObjT)o, val);
	}
}
