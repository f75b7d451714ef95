package merlin.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * Library methods that support the creation and manipulation of immutable
 * variants. Ensures that variants follow all rules, and allows them to
 * easily be converted between implementations.
 */
public class VariantUtil {
    /**
     * Creates a new variant from a list of entries. The list must begin with
     * an entry at t = 0, and the remaining entries are re-sorted - their order
     * is not important. A constant variant may be specified as a single entry
     * at time 0.
     * @param <ValType> Value type.
     * @param vals Entries specifying the value of the variable at first, at
     * time zero, and the times when the value changes. The value changes
     * instantaneously and remains constant in between two time points.
     * @return Result variant. May be constant or discrete, depending on what
     * was input.
     * @apicost Linearithmic in the number of entries.
     */
    public static <ValType> IVariant<ValType> newVariant(
            List<DiscreteVariant.Entry<ValType>> vals) {
        // The first entry must be at exactly zero seconds; any other first time is only caught
        // when assertions are enabled.
        assert vals.size() >= 1 && vals.get(0).t.getValue(SI.SECOND) == 0.0;
        final ValType initVal = vals.get(0).val;
        
        if (vals.size() == 1) {
            return newVariant(initVal);
        }
        
        // A copy is made so that removing the t = 0 entry leaves the caller's list unchanged.
        List<DiscreteVariant.Entry<ValType>> entries = new ArrayList<>(vals);
        entries.remove(0);
        return newVariant(initVal, entries);
    }

    /**
     * Creates a new variant from a list of entries.
     * @param <ValType> Value type.
     * @param initVal Value at t = 0.
     * @param vals Entries specifying the value of the variable now, at time
     * zero, and the times when the value changes. The value changes
     * instantaneously and remains constant in between two times. An entry for
     * t=0 is not required.
     * @return Result variant. May be constant or discrete, depending on what
     * was input.
     * @apicost Linearithmic in the number of entries.
     */
    @SafeVarargs
    public static <ValType> IVariant<ValType> newVariant(ValType initVal,
            DiscreteVariant.Entry<ValType>... vals) {
        return newVariant(initVal, Arrays.asList(vals));
    }

    /**
     * Creates a new variant from a list of entries.
     * @param <ValType> Value type.
     * @param initVal Value at t = 0.
     * @param vals Entries specifying the value of the variable now, at time
     * zero, and the times when the value changes. The value changes
     * instantaneously and remains constant in between two times. The input
     * list need not be sorted. An entry for t=0 is not required.
     * @return Result variant. May be constant or discrete, depending on what
     * was input.
     * @apicost Linearithmic in the number of entries.
     */
    public static <ValType> IVariant<ValType> newVariant(ValType initVal,
            List<DiscreteVariant.Entry<ValType>> vals) {
        vals = new ArrayList<>(vals);
        // The copy is sorted by time, so callers may pass entries in any order.
        Collections.sort(vals);
        
        // After sorting, an entry at zero seconds replaces initVal, so an explicit t = 0 entry
        // overrides the argument.
        if (!vals.isEmpty() && vals.get(0).t.equals(new UnitDouble(0.0, SI.SECOND))) {
            initVal = vals.get(0).val;
            // subList is a view of the sorted copy, which no one else holds, so later use of it is
            // unaffected by the caller.
            vals = vals.subList(1, vals.size());
        }
        
        if (vals.isEmpty()) {
            // With no changes after t = 0, the result is a constant variant rather than a discrete
            // one with no entries.
            return new ConstVariant<>(initVal);
        }
        
        return new DiscreteVariant<>(initVal, vals.toArray(
            new DiscreteVariant.Entry[vals.size()]));
    }

    /**
     * Gets the variant's value at time zero.
     * @param <ValType> Value type.
     * @param var Variant.
     * @return Initial value, or null for an unknown variant type.
     * @cost Constant.
     */
    @SuppressWarnings("unchecked")
    public static <ValType> ValType getInitialValue(IVariant<ValType> var) {
        if (var instanceof ConstVariant) {
            return ((ConstVariant<ValType>)var).value;
        }
        
        if (var instanceof DiscreteVariant) {
            return ((DiscreteVariant<ValType>)var).initVal;
        }
        
        // Any other IVariant implementation has no known initial value.
        return null;
    }
    
    /**
     * Generate a new variant that is the same as a source variant, but has
     * different initial value.
     * @param <ValType> Value type.
     * @param var Source variant.
     * @param initVal New initial value.
     * @return Altered variant, or null for an unknown variant type.
     */
    @SuppressWarnings("unchecked")
    public static <ValType> IVariant<ValType> setInitialValue(
            IVariant<ValType> var, ValType initVal) {
        if (var instanceof ConstVariant) {
            return newVariant(initVal);
        }
        
        if (var instanceof DiscreteVariant) {
            // The existing entries go back through newVariant, which copies and re-sorts them, so
            // the source variant is left unchanged.
            return newVariant(initVal, ((DiscreteVariant<ValType>)var).entries);
        }
        
        return null;
    }
    
    /**
     * Get a list of discrete values that this variant has.
     * @param <ValType> Value type.
     * @param var Variant.
     * @param includeT0 True to include a value at t = 0.
     * @return List of value entries. If the variant is not discrete, holds
     * only the initial value when includeT0 is set and it is not null, and is
     * empty otherwise.
     * @cost Linear in the number of entries.
     */
    @SuppressWarnings("unchecked")
    public static <ValType> List<DiscreteVariant.Entry<ValType>>
            getDiscreteValues(IVariant<ValType> var, boolean includeT0) {
        if (var instanceof DiscreteVariant) {
            DiscreteVariant<ValType> dvar = (DiscreteVariant<ValType>) var;
            
            if (includeT0) {
                List<DiscreteVariant.Entry<ValType>> entries =
                    new ArrayList<>(1 + dvar.entries.length);
                entries.add(new DiscreteVariant.Entry<>(
                    new UnitDouble(0.0, SI.SECOND), dvar.initVal));
                entries.addAll(Arrays.asList(dvar.entries));
                return entries;
            }
            
            // This list wraps the variant's own array, so it is fixed-size and writing through it
            // would alter the variant.
            return Arrays.asList(dvar.entries);
        }
        
        if (includeT0) {
            ValType initVal = getInitialValue(var);
            
            // A null initial value gives an empty list, even when includeT0 is set.
            if (initVal != null) {
                return Collections.singletonList(new DiscreteVariant.Entry<>(
                    new UnitDouble(0.0, SI.SECOND), initVal));
            }
        }
        
        return Collections.emptyList();
    }
}
