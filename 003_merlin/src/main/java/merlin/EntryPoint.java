/*
 * Bundles the callbacks that tell the rest of the program how to delete, show or hide, and name
 * model objects of type T, together with the type's class and its tree-view entry point. Each
 * public method forwards the MerlinData and the object to the matching function given to the
 * constructor, so the behavior is fixed at construction. checkDelete turns a returned exception
 * into a thrown one, and getOtherDeleteObjs adds extra objects to a set the caller owns.
 */
package merlin;

import java.util.Collection;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

public class EntryPoint<T>
{
	/**
	 * Marker type shared by the three callback shapes; it has no methods.
	 */
	public interface Func<T> {	}

	public interface Getter<T, ReturnT> extends Func<T> {
		ReturnT get(MerlinData md, T item);
	}
	public interface Setter<T, ArgT> extends Func<T> {
		void set(MerlinData md, T item, ArgT arg);
	}
	public interface Action<T, ReturnT, ArgT> extends Func<T> {
		ReturnT perform(MerlinData md, T item, ArgT arg);
	}

	public final Class<T> clazz;
	public final TVEntryPoint<T> tvEntryPoint;
	private final Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
	private final Action<T, Boolean, Object> delete;
	private final Action<T, Exception, Set<? extends IMerlinObj>> checkDelete;
	private final Getter<T, Boolean> isAutoDeleteGroup;
	private final Getter<T, Boolean> isVisible;
	private final Setter<T, Boolean> setVisible;
	private final Getter<T, Composite<? extends ICompElement>> getRootComposite;
	private final Getter<T, INameGenerator> getNameGenerator;

	/**
	 * No argument is checked, so a null callback only fails when its forwarding method is called.
	 */
	public EntryPoint(Class<T> clazz, TVEntryPoint<T> tvEntryPoint,
		Action<T, Exception, Set<? extends IMerlinObj>> checkDelete,
		Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs,
		Action<T, Boolean, Object> delete,
		Getter<T, Boolean> isAutoDeleteGroup, Getter<T, Boolean> isVisible, Setter<T, Boolean> setVisible,
		Getter<T, Composite<? extends ICompElement>> getRootComposite, Getter<T, INameGenerator> getNameGenerator)
	{
		this.clazz = clazz;
		this.tvEntryPoint = tvEntryPoint;
		this.checkDelete = checkDelete;
		this.getOtherDeleteObjs = getOtherDeleteObjs;
		this.delete = delete;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
		this.getRootComposite = getRootComposite;
		this.getNameGenerator = getNameGenerator;
	}

	public void checkDelete(final MerlinData md, final T obj, final Set<? extends IMerlinObj> delObjs)
			throws Exception {
		final Exception exp;
		// The callback signals a veto by returning an exception instead of throwing it; a null
		// result lets the delete go ahead.
		exp = checkDelete.perform(md, obj, delObjs);
		if (exp != null)
			throw exp;
	}

	public void getOtherDeleteObjs(final MerlinData md, final Set<IMerlinObj> otherObjs, final T obj)
	{
		final Collection<? extends IMerlinObj> others = getOtherDeleteObjs.get(md, obj);
		// Results are merged into the caller's set, so the same object found through several calls
		// is kept once.
		otherObjs.addAll(others);
	}

	public boolean delete(final MerlinData md, final T obj) {
		// The delete callback gets null as its unused argument. Its Boolean result is unboxed, so
		// a null return throws NullPointerException, as it also does in isAutoDeleteGroup and
		// isVisible.
		return delete.perform(md, obj, null);
	}

	public boolean isAutoDeleteGroup(MerlinData md, T obj) {
		return isAutoDeleteGroup.get(md, obj);
	}

	public boolean isVisible(MerlinData md, T obj) {
		return isVisible.get(md, obj);
	}

	public void setVisible(MerlinData md, T obj, boolean visible) {
		setVisible.set(md, obj, visible);
	}

	public Composite<? extends ICompElement> getRootComposite(MerlinData md, T obj) {
		return getRootComposite.get(md, obj);
	}

	public INameGenerator getNameGenerator(MerlinData md, T obj) {
		return getNameGenerator.get(md, obj);
	}
}
