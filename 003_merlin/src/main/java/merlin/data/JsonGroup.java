/*
 * Defines a named composite of JsonObj elements whose getFilter returns one per-instance
 * TypeFilter built from just the JsonObj class.
 */
package merlin.data;

import java.util.function.Predicate;

import melvotra.util.TypeFilter;

public class JsonGroup extends Composite<JsonObj> {

	static final long serialVersionUID = 1L;
	
	public JsonGroup(String name) {
		super(name);
	}
	
    private final Predicate<ICompElement> FILTER = new TypeFilter(new Class[]{JsonObj.class});
	@Override public Predicate<ICompElement> getFilter() { return FILTER; }

}
