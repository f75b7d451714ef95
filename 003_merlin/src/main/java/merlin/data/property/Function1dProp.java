/*
 * Describes a property whose value is a function of one variable. Besides key and default, it
 * carries texts for display, an x and a y axis, optional preset functions and a bounds array. Each
 * axis holds its own description, unit type and value filter. getDisplayName serves the INamedProp
 * contract.
 */
package merlin.data.property;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.value.IFunction1d;

import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;

public class Function1dProp extends IPropertySet.Prop<IFunction1d> implements INamedProp {
  public static class Var {
    public final String desc;
    public final int unitType;
    public final Predicate<UnitDouble> filter;
    public Var(String desc, int unitType) {
      this(desc, unitType, Filters.acceptAll());
    }
    public Var(String desc, int unitType, Predicate<UnitDouble> filter) {
      this.desc = desc;
      this.unitType = unitType;
      this.filter = filter;
    }
  }
  
  public static class PredefFunction {
    public final String shortDesc, longDesc;
    /**
     * func takes an AWT Component and returns the function; what each preset does with the
     * component is its own affair.
     */
    public final Function<Component,IFunction1d> func;
    public PredefFunction(String shortDesc, String longDesc,
        Function<Component, IFunction1d> func) {
      this.shortDesc = shortDesc;
      this.longDesc = longDesc;
      this.func = func;
    }
  }
  
  public final String desc, longDesc, displayName;
  public final Var x, y;
  public PredefFunction[] predef;
  /**
   * Through the shorter constructor this is an array of four null entries, so readers must cope
   * with null elements.
   */
  public UnitDouble[] bounds;
  
  public Function1dProp(Object key, IFunction1d defVal, String desc, String longDesc,
      String displayName, Var x, Var y, PredefFunction... predef) {
    // Delegates with four null bounds.
    this(key, defVal, desc, longDesc, displayName, x, y,
        new UnitDouble[] {null,null,null,null}, predef);
  }
  
  public Function1dProp(Object key, IFunction1d defVal, String desc, String longDesc,
      String displayName, Var x, Var y, UnitDouble[] bounds, PredefFunction... predef) {
    super(key, defVal);
    this.desc = desc;
    this.longDesc = longDesc;
    this.displayName = displayName;
    this.x = x;
    this.y = y;
    // Kept as passed; when a caller gives no presets Java supplies an empty array, not null.
    this.predef = predef;
    this.bounds = bounds;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }
  
}
