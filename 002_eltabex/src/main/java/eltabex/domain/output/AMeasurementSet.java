/*
 * Keeps an insertion-ordered set of quantities to be output, with no duplicates, plus a velocity
 * sign, and takes part in dependency tracking as a weak dependent of each quantity. Subclasses
 * supply getOutputType, which decides which quantities the inner replacer will accept. Every
 * change to the quantities goes through setQuantities or an undoable replacement task, and each
 * one calls changedEvt.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;

import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class AMeasurementSet extends APyroObject implements
    IDirectDependent {
  static final long serialVersionUID = 1L;

  /**
   * The LinkedHashSet keeps insertion order and collapses duplicates. getQuantities returns only a
   * read-only view, so all changes go through this class.
   */
  private final Set<IQuantity> d_measurements = new LinkedHashSet<IQuantity>();

  private VelocitySign d_velocitySign;

  public AMeasurementSet(IQuantity... measurements) {
    setQuantities(measurements);
    d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
  }

  public VelocitySign getVelocitySign() {
    return d_velocitySign;
  }

  public void setVelocitySign(VelocitySign sign) {
    d_velocitySign = sign;
    changedEvt();
  }

  /**
   * A stream with no velocity sign leaves the field null after defaultReadObject. It is reset to
   * the constructor default so getVelocitySign never returns null for such objects.
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    in.defaultReadObject();
    if (d_velocitySign == null) d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
  }

  /**
   * Output type code passed to QuantityUtil.canOutputAll when a replacement quantity is checked.
   */
  public abstract long getOutputType();

  @Override
  public boolean equals(Object o) {
    // Only sets of the same class can compare equal. Equality looks only at the quantities and
    // ignores the velocity sign.
    if (o == null || o.getClass() != getClass()) return false;
    AMeasurementSet p = (AMeasurementSet)o;
    // Set equality ignores order, so {A,B} equals {B,A}.
    return p.d_measurements.equals(d_measurements);
  }

  /** @see eltabex.domain.IPyroObject#isEquiv(java.lang.Object) */
  @Override
  public boolean isEquiv(Object obj) {
    return equals(obj);
  }

  public void setQuantities(IQuantity... measurements) {
    setQuantities(Arrays.asList(measurements));
  }

  /**
   * Clearing first makes this a full replacement rather than a merge. An empty collection leaves
   * the set disabled (see isEnabled).
   */
  public void setQuantities(Collection<IQuantity> measurements) {
    d_measurements.clear();
    d_measurements.addAll(measurements);
    changedEvt();
  }

  public Set<IQuantity> getQuantities() {
    return Collections.unmodifiableSet(d_measurements);
  }

  @Override
  public boolean isEnabled() {
    // A set counts as enabled only while it holds at least one quantity.
    return !d_measurements.isEmpty();
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, d_measurements);
  }

  /**
   * A fresh replacer is built for each call and bound to this object's domain.
   */
  private class QuantReplacer extends QuantityReplacer {
    public QuantReplacer() {
      super(getDomain());
    }

    @Override
    protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
      // Only the replacement is checked, against this set's output type; the old quantity plays no
      // part.
      return QuantityUtil.canOutputAll(repl.get(), getOutputType());
    }

    @Override
    protected Task taskReplaceQuant(final IQuantity oldMsr,
        final IQuantity newMsr) {
      return new AUndoableTask() {
        // Set from add's result. If newMsr was already in the set, undo must not remove it.
        // Example: {A,B} with A replaced by B: run removes A, add(B) returns false, undo re-adds A
        // and keeps B, giving {B,A}.
        boolean d_added; // was repl not already in there

        @Override
        public void undo() {
          if (d_added) d_measurements.remove(newMsr);
          d_measurements.add(oldMsr);
          changedEvt();
        }

        @Override
        public void run() {
          d_measurements.remove(oldMsr);
          // A null replacement just removes the old quantity.
          if (newMsr != null) {
            d_added = d_measurements.add(newMsr);
          }
          changedEvt();
        }
      };
    }
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old,
      Set<T> objs) {
    QuantReplacer replacer = new QuantReplacer();
    // Works on the live set, so the replacer sees current membership.
    replacer.removeInvalidReplacements(old, objs, d_measurements);
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    QuantReplacer replacer = new QuantReplacer();
    return replacer.taskReplaceDep(old, replacement, d_measurements);
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    return EmptyTask.INSTANCE; // can't be a Grid (other special types?)
  }
}
