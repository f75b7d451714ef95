/*
 * Immutable named area per occupant; the one-argument constructor uses the localized name
 * "Custom".
 */
package merlin.data.egress.agents;

import merlin.Intl;

import melvotra.units.UnitDouble;

public class OccArea implements IOccArea {
	public static final long serialVersionUID = 1L;
	private final String d_name;
  	private final UnitDouble d_area;

  	public OccArea(UnitDouble areaPerPerson) {
  		this(Intl.intl("Custom"), areaPerPerson);
  	}

  	public OccArea(String name, UnitDouble areaPerPerson) {
        d_name = name;
        d_area = areaPerPerson;
      }

	@Override
	public String getName() {
		return d_name;
	}
	@Override
  	public UnitDouble getArea() { return d_area; }


  	/**
  	 * An infinite area marks an empty space, so only the name is shown; otherwise the area is
  	 * appended followed by "/occupant".
  	 */
  	public String toString() {
      if (Double.isInfinite(d_area.getValueNoUnit()))
        return d_name;
      return d_name + " -- " + d_area + "/occupant";
    }

    /**
     * Only another OccArea with an equal name and area matches, never other IOccArea types.
     */
    public boolean equals(Object o) {
    if (!(o instanceof OccArea)) return false;
    OccArea ot = (OccArea)o;
    return ot == this ||
             (ot.d_name.equals(d_name) &&
             ot.d_area.equals(d_area));
  }
}
