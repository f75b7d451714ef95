/*
 * Serializable store of named debug values kept per Occupant, set either directly or through a
 * Supplier, with a defined check, typed getters and a per-occupant reset.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IProps extends Serializable
{
  boolean isNull();

  void setDbgFunc(Occupant occ, String name, Supplier<Serializable> v);

  void setDbg(Occupant occ, String name, Serializable v);

  boolean isDbgDefined(Occupant occ, String name);

  Vector3d getDbgV3D(Occupant occ, String name);

  Point3d getDbgP3D(Occupant occ, String name);

  double getDbgDouble(Occupant occ, String name);

  Integer getDbgInt(Occupant occ, String name);

  /**
   * Primitive overload that takes a default value, unlike the Integer-returning form above.
   */
  int getDbgInt(Occupant occ, String name, int defaultValue);

  Boolean getDbgBool(Occupant occ, String name);

  Serializable getDbgObj(Occupant occ, String name);

  void resetDbg(Occupant occ);
}
