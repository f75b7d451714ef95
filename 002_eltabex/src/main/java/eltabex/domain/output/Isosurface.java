/*
 * Describes an isosurface output: one quantity, a list of contour values and a velocity sign. It
 * takes a strong dependency on its quantity. A replacement quantity must have the same unit type
 * and pass QuantityUtil.canOutputAll for output code 32L. Accepted replacements run as tasks that
 * call setQuantity, so both applying and reverting them fire changedEvt.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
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
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Isosurface extends APyroObject implements IDirectDependent {
  private static final long serialVersionUID = 1L;

  private IQuantity d_measurement;

  private List<UnitDouble> d_contours;

  private VelocitySign d_velocitySign;

  public Isosurface(IQuantity measurement, UnitDouble... values) {
    this(measurement, Arrays.asList(values));
  }

  /**
   * The velocity sign starts as ALWAYS_POSITIVE, the same default readObject restores.
   */
  public Isosurface(IQuantity measurement, List<UnitDouble> values) {
    d_measurement = measurement;
    d_contours = values;
    d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
  }

  public void setQuantity(IQuantity measurement) {
    d_measurement = measurement;
    changedEvt();
  }

  public IQuantity getQuantity() {
    return d_measurement;
  }

  public void setContours(List<UnitDouble> values) {
    d_contours = values;
    changedEvt();
  }

  public List<UnitDouble> getContours() {
    return d_contours;
  }

  public VelocitySign getVelocitySign() {
    return d_velocitySign;
  }

  public void setVelocitySign(VelocitySign sign) {
    d_velocitySign = sign;
    changedEvt();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj instanceof Isosurface) {
      Isosurface rec = (Isosurface)obj;
      // Unlike AMeasurementSet, the velocity sign takes part in equality here.
      return d_measurement.equals(rec.d_measurement)
          && d_contours.equals(rec.d_contours)
          && theUtil.equal(d_velocitySign, rec.d_velocitySign);
    }
    return false;
  }

  /** @see eltabex.domain.IPyroObject#isEquiv(java.lang.Object) */
  @Override
  public boolean isEquiv(Object obj) {
    if (obj == this) return true;
    if (obj instanceof Isosurface) {
      Isosurface rec = (Isosurface)obj;
      // Uses the same three fields as equals.
      return d_measurement.equals(rec.d_measurement)
          && d_contours.equals(rec.d_contours)
          && theUtil.equal(d_velocitySign, rec.d_velocitySign);
    }
    return false;
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    in.defaultReadObject();
    // A stream with no velocity sign leaves the field null; it is reset to the constructor
    // default.
    if (d_velocitySign == null) d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    // A strong link, unlike the weak links held by AMeasurementSet.
    QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
  }

  private class QuantReplacer extends QuantityReplacer {
    public QuantReplacer() {
      super(getDomain());
    }

    @Override
    protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
      // Unit types are compared with ==, and the replacement must also pass canOutputAll for
      // output code 32L.
      return old.get().unitType == repl.get().unitType
          && QuantityUtil.canOutputAll(repl.get(), 32L);
    }

    @Override
    protected Task taskReplaceQuant(IQuantity oldMsr, final IQuantity newMsr) {
      assert newMsr != null;
      // set() goes through setQuantity, so each change fires changedEvt.
      return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
        @Override
        protected void set(IQuantity obj) {
          setQuantity(obj);
        }
      };
    }
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old,
      Set<T> objs) {
    QuantReplacer replacer = new QuantReplacer();
    replacer.removeInvalidReplacements(old, objs, getQuantity());
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    QuantReplacer replacer = new QuantReplacer();
    return replacer.taskReplaceDep(old, replacement, getQuantity());
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    return EmptyTask.INSTANCE; // can't be a Grid (other special types?)
  }
}
