package merlin.util;

import java.util.Arrays;
import java.util.function.Function;

import melvotra.util.IPropertySet;

public class EnumProp<E> extends IPropertySet.Prop<E> {
    /**
     * comprises the ordered set of values for this enum.
     */
    public final E values[];
    
    /**
     * Transforms enums into user-facing text.
     */
    public final Function<E, String> nameMapper;
    
    /**
     * ctor
     * @param key
     * @param defVal
     * @param values
     */
    @SafeVarargs
    public EnumProp(Object key, E defVal, Function<E, String> nameMapper, E... values) {
        super(key, defVal);
        this.values = values;
        this.nameMapper = nameMapper;
        
        // Checked only when assertions are on; a null default is allowed even when it is not among
        // the values.
        assert(defVal == null || Arrays.asList(values).contains(defVal));
    }
}
