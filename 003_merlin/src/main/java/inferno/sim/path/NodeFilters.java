/*
 * Node predicates that split nodes by whether they carry an elevator level: one accepts exactly
 * the nodes with a non-null level, the other exactly those without one. Each is a shared singleton
 * that resolves back to its INSTANCE after deserialization, so copies compare as the same object.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import melvotra.util.APredicate;
import melvotra.util.Predicates;

public class NodeFilters extends Predicates {
	
	public static Predicate<ANode> rejectElevators() {
		return RejectElevators.INSTANCE;
	}
	
	private static class RejectElevators extends APredicate<ANode> {
		static final long serialVersionUID = 1L;
		public static RejectElevators INSTANCE = new RejectElevators();
		
		@Override
		public boolean test(ANode t) {
			return t.getElevatorLevel()==null;
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}

	public static Predicate<ANode> acceptElevators() {
		return AcceptElevators.INSTANCE;
	}
	
	private static class AcceptElevators extends APredicate<ANode> {
		static final long serialVersionUID = 1L;
		public static AcceptElevators INSTANCE = new AcceptElevators();
		
		@Override
		public boolean test(ANode t) {
			return t.getElevatorLevel()!=null;
		}
		
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}
}
