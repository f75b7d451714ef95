/*
 * Groups camera objects in a tree. add silently drops anything that is not a CameraList, Camera or
 * CameraTour, newGroup nests another CameraList, and new groups get the localized name "View
 * Group".
 */
package merlin.data.camera;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import melvotra.util.TypeFilter;

public class CameraList extends Composite<ICameraObj> {
	static final long serialVersionUID = 1L;

	public CameraList(String name) { super(name); }
	
	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(CameraList.class, Camera.class, CameraTour.class);
	public Predicate<ICompElement> getFilter() { return s_filter; }
	
	public Composite<?> newGroup(String name) { return new CameraList(name); }
	@Override public void add(ICompElement obj) {
		if (!getFilter().test(obj)) return;
		super.add(obj);
	}
	
	@Override
	public String getNewGroupName() {
		return Intl.intl("View Group");
	}
}
