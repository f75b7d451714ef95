/*
 * Every call rebuilds the predefined specs from the PredefOccArea.Token values, so comparisons
 * rely on equals. Areas that match no predefined spec become custom OccArea objects. The EMPTY
 * token is the default, which the min and max searches skip.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Handles occupant density specifications. Density specifications can either
 * be custom or predefined.
 */
public class OccAreaMgr implements Serializable {
	static final long serialVersionUID = 1L;
	public static Collection<IOccArea> getPredefAreas() {
		List<IOccArea> areas = new ArrayList<>();
		for (PredefOccArea.Token predefTok : PredefOccArea.Token.values()) {
			areas.add(new PredefOccArea(predefTok));
		}
		return areas;
	}

	/**
	 * Keeps the predefined specs whose area is finite, because an infinite area is the empty
	 * specification.
	 */
	public static Collection<IOccArea> getNonEmptySpecs() {
		return theUtil.<IOccArea>filter(getPredefAreas(), new Predicate<IOccArea>() { public boolean test(IOccArea o) {return !o.getArea().isInfinite();} });
	}

	/**
	 * Matches names exactly and returns null when no predefined spec has that name.
	 */
	public IOccArea get(String name) {
		for (IOccArea area : getPredefAreas()) {
			if (area.getName().equals(name)) return area;
		}
		return null;
	}

	/**
	 * Unlike the name lookup, this never returns null: an area with no predefined match becomes a
	 * new "Custom" OccArea, for which isCustom then reports true.
	 */
	public IOccArea get(UnitDouble density) {
		for (IOccArea area : getPredefAreas()) {
			if (area.getArea().equals(density)) {
				return area;
			}
		}
		return new OccArea(Intl.intl("Custom"), density);
  	}

  	public IOccArea getDefault() {
  		return new PredefOccArea(PredefOccArea.Token.EMPTY);
  	}

  	public boolean isDefault(IOccArea type) {
    	return getDefault().equals(type);
    }

    public boolean isCustom(IOccArea type) {
    	return type instanceof OccArea;
  	}

  	public Collection<IOccArea> getTypes() {
  		return Collections.unmodifiableCollection(getPredefAreas());
  	}

  	/**
  	 * Starts at the largest square-meter value and keeps the smallest non-default area, returning
  	 * that start value if there are none.
  	 */
  	public UnitDouble getMinDensity() {
    	Unit sqMeter = SIUS.unit(2);
    	UnitDouble min = UnitDouble.maxValue(sqMeter);
      for (IOccArea type : getPredefAreas()){
        if (isDefault(type)) continue;
        UnitDouble density = type.getArea();
        if (density.compareTo(min) < 0){
          min = density;
        }
      }
      return min;
    }

  	/**
  	 * Mirrors getMinDensity, starting from the most negative value and keeping the largest area.
  	 */
  	public UnitDouble getMaxDensity() {
    	Unit sqMeter = SIUS.unit(2);
    	UnitDouble max = UnitDouble.maxNegValue(sqMeter);
      for (IOccArea type : getPredefAreas()) {
      	if (isDefault(type)) continue;
        UnitDouble density = type.getArea();
        if (density.compareTo(max) > 0) {
          max = density;
        }
      }
      return max;
    }
}
