/*
 * Holds a set of species injections, keyed by each injection's species, together with an injection
 * type of either mass flux or mass fraction. It takes part in dependency tracking: it reports its
 * species as weak dependencies and hands out an undoable task that moves an injection from one
 * species to another. Other dependency updates produce no work.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class SpecInjList implements IDirectDependent, Serializable {
  static final long serialVersionUID = 1L;
  public static final int MASS_FLUX = 0;
  public static final int MASS_FRACTION = 1;
  public final int injType;
  /**
   * One entry per species; if the constructor's list holds two injections for the same species,
   * the later one replaces the earlier.
   */
  private final Map<ExSpec, SpeciesInjection> d_injections;
  
  public SpecInjList() {
    // The default is a mass-flux list with no injections.
    this(MASS_FLUX, new ArrayList<SpeciesInjection>(0));
  }
  
  public SpecInjList(int injType, List<SpeciesInjection> injections) {
    this.injType = injType;
    d_injections = new LinkedIdentityHashMap<ExSpec, SpeciesInjection>(injections.size());
    for (SpeciesInjection inj : injections)
      d_injections.put(inj.species, inj);
  }
  
  // streams holding another map type are converted to a LinkedIdentityHashMap
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // If the stream held some other map type, its entries are copied into a new
    // LinkedIdentityHashMap; a failure to assign the final field is only printed, and the object
    // keeps the map it was read with.
    if (!(d_injections instanceof LinkedIdentityHashMap<?, ?>)) {
      try {
        theUtil.assignFinalField(this, SpecInjList.class, "d_injections", new LinkedIdentityHashMap<ExSpec, SpeciesInjection>(d_injections));
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  public int hashCode() {
    int hash = 7;
    hash = 31*hash + theUtil.hashCode(this.injType);
    hash = 31*hash + theUtil.hashCode(this.d_injections);
    return hash;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof SpecInjList)) return false;
    SpecInjList list = (SpecInjList) obj;
    // Two lists are equal when their types match and their species-to-injection maps are equal
    // under Util.identityMapsEqual.
    return this.injType == list.injType && Util.identityMapsEqual(this.d_injections, list.d_injections);
  }

  public Collection<SpeciesInjection> getInjections() {
    return d_injections.values();
  }
  
  public void takeDepSnapshot(DepList deps) {
    // Every species key is registered with a WEAK link.
    deps.add(DLink.WEAK, d_injections.keySet());
  }

  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    Util.keepIfNullOr(objs, ExSpec.class);
  }
  
  public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
    // A null task, rather than an empty one, signals that this list does not refer to the old
    // object.
    if (!d_injections.containsKey(old)) return null; // not dependent on this.
    
    return new AUndoableTask() {
      private SpeciesInjection d_inj;
      private boolean d_replAdded;
      
      public void undo() {
        // The replacement is removed only if run added it, so an entry that already existed for
        // the replacement survives undo; the old injection is then put back under its own species.
        if (d_replAdded) d_injections.remove(replacement);
        d_injections.put(d_inj.species, d_inj);
      }

      public void run() {
        d_inj = d_injections.remove(old);
        // If the replacement is null or already has an injection, the old injection is simply
        // dropped and its value is not merged into the existing one.
        if (replacement == null || d_injections.containsKey(replacement)) d_replAdded = false;
        else {
          SpeciesInjection newInj = new SpeciesInjection((ExSpec) replacement, d_inj.val, d_inj.func);
          d_injections.put((ExSpec) replacement, newInj);
          d_replAdded = true;
        }
      }
    };
  }

  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    return EmptyTask.INSTANCE;
  }
  
}
