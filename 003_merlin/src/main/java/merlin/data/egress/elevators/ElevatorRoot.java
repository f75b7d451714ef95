/*
 * The top-level container of elevators and elevator groups. It also owns the sequential name
 * generator for new elevators. The generator is restored along with the composite and reset by
 * clear.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.SequentialNameGen;

import melvotra.util.TypeFilter;

public class ElevatorRoot extends GeomComposite<Elevator> {
	private static final long serialVersionUID = 342354923948723948L;


	// Private Vars
	private INameGenerator d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);


	public ElevatorRoot() {
		super(Intl.intl("Elevators"));
	}


	private void readObject(final ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// defaultReadObject does not run field initializers, so a stream without this field leaves
		// it null. It is rebuilt here with the same prefix and start as the initializer.
		if (d_nameGen == null)
			d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
	}

	/**
	 * Provides direct access to the Elevator name generator
	 */
	public INameGenerator getNameGen() {return d_nameGen;}

	@Override
	public void restoreFrom(final Object obj) {
		if (!(obj instanceof ElevatorRoot))
			return;
		final ElevatorRoot er = (ElevatorRoot)obj;

		pauseUpdates();
		super.restoreFrom(obj);
		// Restore state
		d_nameGen = er.d_nameGen;
		resumeUpdates();
	}

	@Override
	public void clear() {
		// Reset name generator
		d_nameGen.reset();
		super.clear();
	}

	@Override
	public void add(final ICompElement obj) {
		// Anything but an Elevator or ElevatorGroup is dropped without notice.
		if (   !(obj instanceof Elevator)
			&& !(obj instanceof ElevatorGroup))
		{
			return;
		}
		super.add(obj);
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter(Elevator.class, ElevatorGroup.class);
	@Override
	public Predicate<ICompElement> getFilter() {return s_filter;}
	@Override
	public Composite<?> newGroup(final String name) {return new ElevatorGroup(name);}
	@Override
	public String getNewGroupName() {
		return Intl.intl("Elevator Group");
	}

}
