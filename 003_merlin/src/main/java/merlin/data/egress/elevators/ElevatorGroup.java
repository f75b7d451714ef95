/*
 * A geometric composite that accepts only Elevator elements. It creates no subgroups, because
 * newGroup returns null.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import melvotra.util.TypeFilter;

public class ElevatorGroup extends GeomComposite<Elevator> {
	private static final long serialVersionUID = 112111235934383234L;

	public ElevatorGroup(final String name) {
		super(name);
	}

	/**
	 * Shared by all instances, since the filter holds no per-group state.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class);
	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(final String name) {return null;}
}
