package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import merlin.data.AMerlinObj;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * <p>
 * FloorSort contains properties that are used to assign floors to different
 * topological objects.
 * <p>
 * 
 * 
 */
public class FloorSort extends AMerlinObj implements Serializable, IRestorable {
    static final long serialVersionUID = 1L;

    /**
     * When true the entity will automatically use the closest member to set the
     * memberFloor and groups.zfilter value.
     */
    public static final Prop<Boolean> AUTO_SELECT_FLOOR = new Prop<Boolean>(0, true);

    /**
     * If this is true then floors may be created automatically. This is set to
     * false when we want the building to be constrained to selected floors only.
     */
    public static final Prop<Boolean> AUTO_CREATE_FLOOR = new Prop<Boolean>(3, true);

    /**
     * This is the minimum distance topologicaly/geometrically objects are found from
     * each other. Any objects within this distance in z will not be added to different
     * floors since this is likely overlapping floor or level geometry.
     */
    public static final Prop<UnitDouble> MIN_AUTO_FLOOR_DIST = new Prop<UnitDouble>(4, new UnitDouble(3.0, SI.METER));

    private final Map<Object, Object> d_props;

    public FloorSort() {
        d_props = new HashMap<Object, Object>();
    }

    public FloorSort(Map<Object, Object> props) {
        d_props = new HashMap<Object, Object>(props);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // Repairs a negative or zero stored minimum auto floor distance.
        UnitDouble floorDist = get(MIN_AUTO_FLOOR_DIST);
        // Negative distances are made positive, and zero falls back to the 3 m default.
        if (floorDist.getValueNoUnit() < 0) {
        	set(MIN_AUTO_FLOOR_DIST, floorDist.abs());
        } else if (floorDist.getValueNoUnit() == 0) {
        	set(MIN_AUTO_FLOOR_DIST, MIN_AUTO_FLOOR_DIST.defVal);
        }
    }

    public <T> void set(Prop<T> prop, T value) {
        // A change event is raised only when the stored value actually differs.
        final Object oldVal = d_props.put(prop.key, value);
        if (!theUtil.equal(oldVal, value)) {
            changedEvt();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        // Absent keys yield the default without storing it, so reset only clears the map.
        if (!d_props.containsKey(prop.key)) {
            return prop.defVal;
        }
        return (T) d_props.get(prop.key);
    }

    /** This resets the properties back to the default settings. */
    public void reset() {
        if (!d_props.isEmpty()) {
            d_props.clear();
            changedEvt();
        }
    }

    //////////////////////////////////////////////////////////
    // IRestorable Interface.

    @Override
    public Object getRestoreObj() {
        // The restore object holds its own copy of the map, so later sets do not affect it.
        return new FloorSort(d_props);
    }

    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof FloorSort)) {
            return;
        }
        final FloorSort fs = (FloorSort) obj;
        d_props.clear();
        d_props.putAll(fs.d_props);
        changedEvt();
    }
    //////////////////////////////////////////////////////////
    // Private Components
    public static final class Prop<DataT> {
        /** The key value used in property map. */
        public final Serializable key;

        /** Value used as default if none exists. */
        public final DataT defVal;

        public Prop(Serializable key, DataT defVal) {
            this.key = key;
            this.defVal = defVal;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Prop<?>)) {
                return false;
            }

            Prop<?> prop = (Prop<?>) obj;
            // Props compare by key only, so two props with the same key share one map entry
            // regardless of defaults.
            return this.key.equals(prop.key);
        }

        @Override
        public int hashCode() {
            return this.key.hashCode();
        }
    }
}
