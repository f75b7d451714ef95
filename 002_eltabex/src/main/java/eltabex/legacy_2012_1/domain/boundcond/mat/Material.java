/*
 * A named material holding an IPyrolysis model, ThermalProps, a CustomFDSProps and two flags, each
 * read through a getter.
 */
package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.Material}, as read from old model files. */
@Deprecated
public class Material extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /**
    * No setter or constructor writes these private fields, so only deserialization fills them; a
    * field absent from the stream stays null, or false for the two booleans.
    */
   private IPyrolysis d_pyrolysis;
   public IPyrolysis getPyrolysis() { return d_pyrolysis; }
   private ThermalProps d_thermalProps;
   public ThermalProps getThermalProps() { return d_thermalProps; }
   private CustomFDSProps d_customFDSProps;
   public CustomFDSProps getCustomFDSProps() { return d_customFDSProps; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
