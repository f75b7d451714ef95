package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import melvotra.util.CompositeTask;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.Task;
import melvotra.util.theUtil;

/** Replace dependencies that reference objects that implement IQuantity. All replacements that satisfy
 *  all of the following criteria will be allowed.
 * <p> 1) All ObjectQuantity arguments match the required types (assuming replacement is not null)
 * <p> 2) All ObjectQuantity arguments match the type filters (assuming replacement is not null)
 * <p> 3) {@link #canReplaceQuant} indicates true.
 * 
 *  */
public abstract class QuantityReplacer
{
	private final PyroMod   d_domain;
	
	public QuantityReplacer(PyroMod domain) {d_domain = domain;}
	
	/** Returns whether 'old' may be replaced by 'repl'. */
	protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {return true;}
	/** Replace the quantity with the new quantity. May be null. */
	protected abstract Task taskReplaceQuant(IQuantity oldQuant, IQuantity newQuant);
	
	
	/** Removes any replacements that will not cause the specified ObjectQuantity to be in a valid state.
	 * This modifies 'objs' to remove invalid objects. */
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs, IQuantity refedQuantity)
	{
		removeInvalidReplacements(old, objs, Arrays.asList(refedQuantity));
	}
	
	/** Removes any replacements that will not cause the specified ObjectQuantities to be in a valid state.
	 * This modifies 'objs' to remove invalid objects. */
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs, 
																  Collection<? extends IQuantity> refedQuantities)
	{
		List<Pair<ObjectQuantity,int[]>> quantRefs =getObjectRefs(old, refedQuantities);
		
		for (Pair<ObjectQuantity,int[]> ref : quantRefs)
		{
			for (int ix : ref.v2)// perform type tests
			{
				// Index ix is checked against that argument's required type; null entries are
				// kept, since null stands for removing the reference.
				Util.keepIfNullOr(objs, ref.v1.get().requiredTypes[ix]);
				
				final Predicate filter = ref.v1.get().typeFilters[ix];
				// Compared by reference to the shared always-true predicate so that unfiltered
				// arguments skip the loop.
				if (filter!=(Predicate)Predicates.alwaysTrue())
				{
					for (Iterator<T> it=objs.iterator(); it.hasNext();)
					{
						IPyroObject next = it.next();
						// A null candidate is not tested against the filter and is always kept.
						if (next==null) continue;
						else if (!filter.test(next))
							it.remove();
					}
				}
			}
		}
		
		for (Iterator<?> objit=objs.iterator(); objit.hasNext();)
		{
			Object prod = objit.next();
			// This pass builds the replaced quantity for each candidate and drops it if any
			// referencing quantity rejects it; null is skipped, so removal is never rejected here.
			if (prod==null || !(prod instanceof IPyroObject)) continue;
				
			for (Pair<ObjectQuantity,int[]> ref : quantRefs)
			{
				ObjectQuantity newQuant = replaceObjRef(ref.v1, ref.v2, (IPyroObject)prod);
				// The break leaves the inner loop after the removal, so remove is called at most
				// once for each candidate.
				if (!canReplaceQuant(ref.v1, newQuant))
				{
					objit.remove();
					break;
				}
			}
		}
	}
	
	/** Replace all references to the object with the replacement. */
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement, IQuantity refedQuantity)
	{
		return taskReplaceDep(old, replacement, Arrays.asList(refedQuantity));
	}
	
	/** Replace all references to the object with the replacement. */
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement, 
							   final Collection<? extends IQuantity> refedQuantities)
	{
		return new CompositeTask(d_domain)
		{
			@Override
			protected void queueBeginRuntimeTasks()
			{
				// References are collected when the task begins, not when it is created, so they
				// reflect the quantities at run time.
				List<Pair<ObjectQuantity,int[]>> quantRefs = getObjectRefs(old, refedQuantities);
				for (Pair<ObjectQuantity,int[]> ref : quantRefs)
				{
					// A null replacement passes null to taskReplaceQuant, which removes the
					// reference instead of rebuilding the quantity.
					ObjectQuantity newQuant = replacement==null ? null : replaceObjRef(ref.v1, ref.v2, replacement);
					addTask(taskReplaceQuant(ref.v1, newQuant));
				}
			}
		};
	}
	
	
	private static ObjectQuantity replaceObjRef(ObjectQuantity quant, int[] ixes, IPyroObject newObj)
	{
		// Arguments are copied so the original quantity is left unchanged; every index that
		// referenced the old object gets the new one.
		IPyroObject[] newArgs = Arrays.copyOf(quant.objects, quant.objects.length);
		for (int ix : ixes)
			newArgs[ix] = newObj;
		return quant.get().create(newArgs);
	}
	
	/** Returns, for each ObjectQuantity in 'refedQuants', the argument indices that reference 'obj'. */
	private static
			List<Pair<ObjectQuantity,int[]>> getObjectRefs(IPyroObject obj, Collection<? extends IQuantity> refedQuants)
	{
		final List<Pair<ObjectQuantity,int[]>> result = new ArrayList<>();
		final List<Integer> ixes = new ArrayList<>();
		
		// for all quantities, record all instances of 'obj' in the arguments
		for (IQuantity refedQuant : refedQuants)
		{
			if (!(refedQuant instanceof ObjectQuantity)) continue;
			ObjectQuantity oq = (ObjectQuantity)refedQuant;
			
			// gather all of quant's references to 'obj'
			for (int m=0; m<oq.objects.length; ++m)
				if (oq.objects[m]==obj)
					ixes.add(m);
			if (ixes.isEmpty()) continue;// no references
			
			result.add(new Pair<>(oq, theUtil.toIntArray(ixes)));
			// The index list is reused for each quantity and cleared after use; it needs no clear
			// after the skip, since it is empty there.
			ixes.clear();
		}
		
		return result;
	}
}
