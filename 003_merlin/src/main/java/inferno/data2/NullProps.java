/*
 * A do-nothing property set: every getter reports "undefined" and every setter or reset drops its
 * input, so nothing is ever stored. isNull returns true so that callers can recognise this empty
 * set and skip debug-property work. Object getters return null; primitive getters return 0.0 or
 * the supplied default.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An {@link IProps} implementation representing an empty property set; all
 * properties of this class are undefined.
 */
public class NullProps implements IProps
{
   static final long serialVersionUID = 1L;

   @Override
   public boolean isNull() {
      return true;
   }

   @Override
   public Boolean getDbgBool(Occupant occ, String prop) {
      return null;
   }

   @Override
   public double getDbgDouble(Occupant occ, String prop) {
      // A primitive double cannot be null, so 0.0 marks undefined here. A caller cannot tell that
      // from a stored zero and must use isDbgDefined, which in this class returns false.
      return 0.0;
   }

   @Override
   public Integer getDbgInt(Occupant occ, String prop) {
      return null;
   }

   /**
    * Returns defValue, since every property of this class is undefined.
    */
   @Override
   public int getDbgInt(Occupant occ, String prop, int defValue) {
      return defValue;
   }

   @Override
   public Point3d getDbgP3D(Occupant occ, String prop) {
      return null;
   }

   @Override
   public Vector3d getDbgV3D(Occupant occ, String prop) {
      return null;
   }

   @Override
   public Serializable getDbgObj(Occupant occ, String prop) {
      return null;
   }

   @Override
   public boolean isDbgDefined(Occupant occ, String prop) {
      return false;
   }

   @Override
   public void resetDbg(Occupant occ) {
   }

   /**
    * The value is discarded, so a following getDbgObj for the same prop still returns null.
    */
   @Override
   public void setDbg(Occupant occ, String prop, Serializable value) {
   }

   @Override
   public void setDbgFunc(Occupant occ, String prop, Supplier<Serializable> valFunc) {
   }
}
