/*
 * Composite grouping occupants and nested occupant groups. Its filter admits only EgressAgent and
 * EgressAgentComp elements, and newGroup creates further groups of this same type.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import melvotra.util.TypeFilter;

public class EgressAgentComp extends GeomComposite<EgressAgent> {
	static final long serialVersionUID = 1L;
	public EgressAgentComp(String name) { super(name); }
	public Composite<?> newGroup(String name) {
		return new EgressAgentComp(name);
	}
	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(new Class[]{EgressAgent.class,
			             EgressAgentComp.class});
	public Predicate<ICompElement> getFilter() { return s_filter; }
	/**
	 * Properties in OccProfile.PROP_TYPES are never cached for these groups; every other property
	 * defers to the superclass.
	 */
	protected boolean getCachingAllowed(Object prop) {
		if (OccProfile.PROP_TYPES.contains(prop)) return false;
		return super.getCachingAllowed(prop);
	}

	public String getNewGroupName() {
		return Intl.intl("Occupant Group");
	}
}
