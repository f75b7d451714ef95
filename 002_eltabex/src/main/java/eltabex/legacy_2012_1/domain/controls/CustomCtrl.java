/*
 * Stores a custom control from an old model: a collection of unit-bearing trip values, one input
 * pin and the two mixture-fraction flags.
 */
package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import java.util.Collection;

/** The EltaBex 2012.1 form of {@code eltabex.domain.controls.CustomCtrl}, as read from old model files. */
@Deprecated
public class CustomCtrl extends NamedPyroObject implements IControl
{
   private static final long serialVersionUID = 1L;
   /**
    * No code here assigns the collection, so a new instance returns null rather than an empty
    * collection, and callers must check for null.
    */
   private Collection<UnitDouble> d_tripValues;
   public Collection<UnitDouble> getTripValues() { return d_tripValues; }
   private IInPin d_inputPin;
   public IInPin getInputPin() { return d_inputPin; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
