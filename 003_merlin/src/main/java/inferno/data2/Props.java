/*
 * Stores and reads per-occupant debug properties in the occupant's dbgProps map, locking on the
 * occupant for every access so concurrent readers and writers see consistent entries. Getters cast
 * the stored value to the requested type, and vector and point getters return fresh copies so
 * callers cannot change the stored value.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Props implements IProps {

	static final long serialVersionUID = 1L;

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void setDbg(Occupant occ, String prop, Serializable value) {
		synchronized (occ) {
			occ.dbgProps.put(prop, value);
		}
	}

	@Override
	public void setDbgFunc(Occupant occ, String prop, Supplier<Serializable> valFunc) {
		// valFunc runs before the lock is taken; only storing its result is synchronized.
		setDbg(occ, prop, valFunc.get());
	}

	@Override
	public boolean isDbgDefined(Occupant occ, String prop) {
		synchronized (occ) {
			return occ.dbgProps.containsKey(prop);
		}
	}

	@Override
	public Vector3d getDbgV3D(Occupant occ, String prop) {
		synchronized (occ) {
			Vector3d v3d = (Vector3d) occ.dbgProps.get(prop);
			return (v3d == null) ? null : new Vector3d(v3d);
		}
	}

	@Override
	public Point3d getDbgP3D(Occupant occ, String prop) {
		synchronized (occ) {
			Point3d p3d = (Point3d) occ.dbgProps.get(prop);
			return (p3d == null) ? null : new Point3d(p3d);
		}
	}

	@Override
	public double getDbgDouble(Occupant occ, String prop) {
		synchronized (occ) {
			// A missing entry makes the unboxing throw NullPointerException, and a value of
			// another type throws ClassCastException.
			return (Double) occ.dbgProps.get(prop);
		}
	}

	@Override
	public Integer getDbgInt(Occupant occ, String prop) {
		synchronized (occ) {
			return (Integer) occ.dbgProps.get(prop);
		}
	}

	@Override
	public int getDbgInt(Occupant occ, String prop, int defValue) {
		synchronized (occ) {
			// The nested call locks the same occupant again, which Java's reentrant monitors
			// allow; a missing entry yields defValue.
			Integer i = getDbgInt(occ, prop);
			return i == null ? defValue : i.intValue();
		}
	}

	@Override
	public Boolean getDbgBool(Occupant occ, String prop) {
		synchronized (occ) {
			return (Boolean) occ.dbgProps.get(prop);
		}
	}

	@Override
	public Serializable getDbgObj(Occupant occ, String prop) {
		synchronized (occ) {
			return occ.dbgProps.get(prop);
		}
	}

	@Override
	public void resetDbg(Occupant occ) {
		synchronized (occ) {
			occ.dbgProps.clear();
		}
	}
}
