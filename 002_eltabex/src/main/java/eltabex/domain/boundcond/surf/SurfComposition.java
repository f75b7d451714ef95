/*
 * Describes the layered make-up of a surface: an inner temperature variant, a backing, an optional
 * layer divide and an unmodifiable list of layers. Each layer maps materials to components that
 * carry mass fractions. Layers take part in dependency tracking by requiring their materials.
 * Replacing a material moves its mass fraction to the replacement, adding it to any fraction the
 * replacement already has. The deprecated fields are null on every object the constructor builds,
 * and deserialization fills in a missing temperature variant with the default.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class SurfComposition implements Serializable {
  static final long serialVersionUID = 1L;
  public final Variant d_innerTempVariant;
  public final List<SurfLayer> d_layers;
  public final Backing d_backing;
  /**
   * Either null or a value from 0 to the number of layers, as the constructor's assertion checks;
   * with 3 layers, any value from 0 through 3 passes.
   */
  public final Double d_layerDivide;
  
  @Deprecated public final UnitDouble d_initInnerTemp; // superseded by d_innerTempVariant
  @Deprecated public final TimeFunction d_tempRamp; // superseded by d_innerTempVariant

  /**
   * Offers a constant 20 °C profile and a custom ramp profile driven by depth. Its default is used
   * both by the no-argument constructor and when an older stream lacks a temperature variant.
   */
  public static final VariantProfile
    TEMP_RAMP_INTERNAL = new VariantProfile(
                            new ConstProfile(Intl.intl("Constant"), 1, new UnitDouble(20.0, SI.CELSIUS)),
                            new DefRampProfile(Intl.intl("Custom"), 1, new DefRampProfile.Input[] {DefRampProfile.Input.DEPTH}));

  
  public SurfComposition() {
    // The default has the default backing, no layers and no layer divide.
    this(TEMP_RAMP_INTERNAL.getDefault(), Backing.newDefault(), null, new ArrayList<SurfLayer>(0));
  }
  
  public SurfComposition(Variant innerTempVariant, Backing backing, Double layerDivide, List<SurfLayer> layers) {
    this.d_innerTempVariant = innerTempVariant;
    this.d_backing = backing;
    this.d_layerDivide = layerDivide;
    // The list is wrapped, not copied, so later changes by the caller to the passed list show
    // through d_layers.
    this.d_layers = Collections.unmodifiableList(layers);
    // The check runs only with assertions enabled; since && binds tighter than ||, it reads "null,
    // or both bounds hold".
    assert this.d_layerDivide == null || this.d_layerDivide <= this.d_layers.size() && this.d_layerDivide >= 0;
    
    // The deprecated fields are never set here, so they carry values only from deserialized older
    // streams.
    d_initInnerTemp = null;
    d_tempRamp = null;
  }
  
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 31*hash + theUtil.hashCode(this.d_backing);
    hash = 31*hash + theUtil.hashCode(this.d_layerDivide);
    hash = 31*hash + theUtil.hashCode(this.d_innerTempVariant);
    hash = 31*hash + theUtil.hashCode(this.d_layers);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SurfComposition)) return false;
    SurfComposition comp = (SurfComposition) obj;
    // Uses the same four fields as hashCode; the deprecated fields take no part in equality.
    return this.d_backing.equals(comp.d_backing) && theUtil.equal(this.d_layerDivide, comp.d_layerDivide) &&
              this.d_innerTempVariant.equals(comp.d_innerTempVariant) && this.d_layers.equals(comp.d_layers);
  }
  
  // a missing inner temperature variant is filled in with the default
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    if (d_innerTempVariant == null) {
      try {
        Util.assignFinalField(this, "d_innerTempVariant", TEMP_RAMP_INTERNAL.getDefault());
      } catch (Exception e) {
        // Unlike a plain print-and-continue, a failure here aborts deserialization with an
        // IOException.
        throw new IOException(e);
      }
    }
  }

  public static class SurfLayer implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1L;
    public final UnitDouble d_thickness;
    /**
     * One component per material; a later component for the same material overwrites an earlier
     * one in the constructor.
     */
    private final Map<Material, SurfComponent> d_components;
    
    public SurfLayer(UnitDouble thickness, Collection<SurfComponent> comps) {
      this.d_thickness = thickness;
      d_components = new LinkedIdentityHashMap<Material, SurfComponent>();
      for (SurfComponent comp : comps)
        d_components.put(comp.d_material, comp);
    }

    public int hashCode() {
      int hash = 7;
      hash = 31*hash + theUtil.hashCode(this.d_thickness);
      hash = 31*hash + theUtil.hashCode(this.d_components);
      return hash;
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof SurfLayer)) return false;
      SurfLayer layer = (SurfLayer) obj;
      return this.d_thickness.equals(layer.d_thickness) && Util.identityMapsEqual(this.d_components, layer.d_components);
    }
    
    public Collection<SurfComponent> getComponents() {
      return d_components.values();
    }
    
    public void takeDepSnapshot(DepList deps) {
      // Materials are REQUIRED links here, unlike the weak species links of injection lists.
      deps.add(DLink.REQUIRED, d_components.keySet());
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
      Util.keepIfNullOr(objs, Material.class);
    }

    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
      // A null task signals that this layer does not use the old material.
      if (!d_components.containsKey(old)) return null; // not dependent on this.
      
      return new AUndoableTask() {
        private Map<Material, SurfComponent> d_oldComp;
        public void undo() {
          // Undo replaces the whole map with the snapshot taken in run, which restores both the
          // removed old component and any replacement component that run overwrote.
          d_components.clear();
          d_components.putAll(d_oldComp);
          d_oldComp = null;
        }

        public void run() {
          // A full copy is taken before any change because the merge branch overwrites the
          // replacement's existing component, which a single saved entry could not restore.
          d_oldComp = new LinkedIdentityHashMap<Material, SurfComponent>(d_components);
          
          SurfComponent oldComp = d_components.remove(old);
          SurfComponent existingComp = d_components.get(replacement);

          if (existingComp == null) {
            SurfComponent newComp = new SurfComponent(oldComp.d_massFraction, (Material) replacement);
            d_components.put((Material) replacement, newComp);
          }
          else {
            // For example, if the old material had 0.3 and the replacement already had 0.5, the
            // replacement ends up with one component of 0.8.
            SurfComponent combinedComp = new SurfComponent(oldComp.d_massFraction + existingComp.d_massFraction, (Material) replacement);
            d_components.put((Material) replacement, combinedComp);
          }
        }
      };
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
      return EmptyTask.INSTANCE;
    }
    
    public static class SurfComponent implements Serializable {
      static final long serialVersionUID = 1L;
      public final double d_massFraction;
      public final Material d_material;
      
      public SurfComponent(double massFraction, Material mat) {
        this.d_massFraction = massFraction;
        this.d_material = mat;
      }

      public int hashCode() {
        int hash = 7;
        hash = 31*hash + theUtil.hashCode(this.d_massFraction);
        hash = 31*hash + theUtil.hashCode(this.d_material);
        return hash;
      }

      public boolean equals(Object obj) {
        if (!(obj instanceof SurfComponent)) return false;
        SurfComponent comp = (SurfComponent) obj;
        // Mass fractions are compared exactly, so values that differ only by rounding make
        // components unequal.
        return this.d_massFraction == comp.d_massFraction && this.d_material.equals(comp.d_material);
      }
    }
    
  }
}
