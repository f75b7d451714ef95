/*
 * Reads and writes one named property across a collection of composite elements. On read, the
 * per-object values are folded into one shared value or a marker for "not supported" or
 * "non-uniform". Before a write, the elements that define the property themselves are found by
 * descending through children, and their state is saved for undo.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import melvotra.util.theUtil;

public class CompElementActions
{
	public interface IObjectProp<ObjT,PropT>
	{
		void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal);
		/**
		 * Callers must check for `ICompElement.NOT_SUPPORTED` and `ICompElement.NON_UNIFORM`
		 * before casting the result to PropT.
		 */
		Object get(MerlinData md, Collection<? extends ObjT> objs); // note: return type is a union of types [PropT + special values]
	}

	public static class DefProp<ObjT extends ICompElement, PropT> implements IObjectProp<ObjT,PropT>
	{
		private final Object d_prop;

		public DefProp(Object prop)
		{
			d_prop = prop;
		}

		public Object getProp() { return d_prop; }

		/**
		 * The undo entry covers only the flattened objects that define the property locally, not
		 * the containers that were passed in.
		 */
		protected void saveState(MerlinData md, Object prop, Collection<? extends ObjT> objs, PropT newVal)
		{
			// fix-up objects to only be ones directly supporting property, so that undo entry is complete and does not assume objects have the property globally
			List<ICompElement> modObjs = flattenToLocallyDefined(d_prop, objs);

			// save state before modification occurs
			Undo.insertUndoEntry_propRestore(md, modObjs, d_prop);
		}

		protected void set(MerlinData md, Object prop, ObjT obj, PropT newVal)
		{
			obj.setProperty(d_prop, newVal);
		}

		protected Object get(MerlinData md, Object prop, ObjT obj)
		{
			return obj.getProperty(d_prop);
		}

		protected boolean equal(MerlinData md, PropT obj1, PropT obj2)
		{
			return theUtil.equal(obj1, obj2);
		}

		/**
		 * State is saved before any object changes, so a single undo restores every object.
		 */
		public void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal)
		{
			saveState(md, d_prop, objs, newVal);

			// apply changes
			for(ObjT obj : objs)
				set(md, d_prop, obj, newVal);
		}

		/**
		 * Objects that don't support the property are skipped, and the first supported value
		 * becomes the reference. For example, [NOT_SUPPORTED, 5, 5] gives 5 and [5, 7] gives
		 * NON_UNIFORM. An empty collection, or one where no object supports the property, gives
		 * NOT_SUPPORTED.
		 */
		public Object get(MerlinData md, Collection<? extends ObjT> objs)
		{
			if (objs.isEmpty())
				return ICompElement.NOT_SUPPORTED;

			// find uniform value
			Object val = ICompElement.NOT_SUPPORTED;
			{
				for(ObjT obj : objs)
				{
					Object val2 = get(md, d_prop, obj);
					if (val2==ICompElement.NON_UNIFORM)
						return ICompElement.NON_UNIFORM;
					else if (val2!=ICompElement.NOT_SUPPORTED)
					{
						if (val==ICompElement.NOT_SUPPORTED)
							val = val2;
						else if (!equal(md, (PropT)val, (PropT)val2))
							return ICompElement.NON_UNIFORM;
					}
				}
			}
			return val;
		}
	}

	public static void setProperty(Object prop, Collection<? extends ICompElement> objs, Object newVal)
	{
		MerlinData md = Composite.getDomain(objs);
		new DefProp<>(prop).set(md, objs, newVal);
	}

	public static List<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs)
	{
		List<ICompElement> modObjs = new ArrayList<>();
		flattenToLocallyDefined(prop, objs, modObjs);
		return modObjs;
	}

	/**
	 * An object whose group-1 property types include `prop` is taken as it is. Otherwise the
	 * search recurses into its ICompElement children, and non-element children are ignored.
	 */
	private static void flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs, List<ICompElement> result)
	{
		for(ICompElement obj : objs)
		{
			if (obj.getPropTypes(1).contains(prop))
				result.add(obj);
			else
				flattenToLocallyDefined(prop, theUtil.filter(obj.getChildren(), ICompElement.class), result);
		}
	}
}
