/*
 * Lists floors in a combo box ordered by working Z, optionally headed by a null entry labeled
 * nullName; the one-argument constructor passes no name, so no null entry is added.
 */
package merlin.gui;

import java.util.Comparator;
import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

public class BasicFloorComboBox extends MerlinComboBox<Floor> {

	private final boolean d_includeNull;
	
	public BasicFloorComboBox(MerlinData md) {
		this(md,null);
	}
	
	public BasicFloorComboBox(MerlinData md,String nullName) {
		super(md,Floor.class);
		setNullName(nullName);
		d_includeNull = nullName != null;
		setSorter(new Comparator<Floor>(){
			@Override
			public int compare(Floor o1, Floor o2) {
				return o1.getWorkingZ().compareTo(o2.getWorkingZ());
			}});
	}
	
	@Override
	protected List<Floor> getItems(MerlinData md) {
		List<Floor> floors = super.getItems(md);
		if (d_includeNull) floors.add(0,null);
		return floors;
	}

}
