package eltabex.mv.displays;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import melvotra.geometry.RTreef;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.TypeFilter;

public interface IPyroDisplayMgr<T>
        extends IDisplayMgr<T>
{
	void processEvents(Events events, EventResult result);

	void updateAll();

	Function<RenderTarget, Optional<ModelScene>> getScenes();

	void addAll();

	IPyroDisplay getDisplay(T obj);

	/** True if the object passes this manager's object filter */
	default boolean isManagerOf(Object obj)
		{ return getObjFilter().toArbitraryPredicate().test(obj); }

	// by exposing our own internal filter, we can make certain operations
	// painless during run-time object management
	ObjFilter<T>	  		getObjFilter();

	void					updateClipping(ClippingManager clipping);
	Optional<RTreef<T>> 	getSearchTree();

	/** Picker for the given object */
	IPickable getPicker(T obj);


	/**
	 * Accepts objects of acceptType that are not one of rejectTypes and that pass filter. Both
	 * predicates are built on first use and cached, so the fields must not change afterward.
	 */
	static class ObjFilter<T>
	{
		public final Class<T>			acceptType;
		public final Predicate<? super T> filter;
		public final Class<? extends T>[] rejectTypes;

		// generate one when needed, cache it thereafter
		private Predicate<? super T> d_aPred;
		private Predicate<? super T> d_tPred;


		public ObjFilter(Class<T> type)
			{ this(type, Filters.acceptAll()); }

		public ObjFilter(Class<T> type, Predicate<? super T> filter, Class<? extends T>... rejectTypes)
		{
			this.acceptType  = type;
			this.filter 	 = filter;
			this.rejectTypes = rejectTypes;
		}

		/**
		 * @return		a predicate usable on objects of any type: checks the accepted type,
		 * 				the rejected types and the filter
		 */
		public Predicate toArbitraryPredicate()
		{
			// The predicate is cached after the first call. The fields are final, so the cached
			// result stays valid.
			if (d_aPred != null)
				return d_aPred;

			// not common: exclude the rejected types as well
			if (rejectTypes.length > 0)
			{
				// The rejected types are excluded before the filter runs, so the filter only sees
				// allowed objects.
				Predicate<T> aPred = Filters.and(new TypeFilter(acceptType),
												 new TypeFilter(rejectTypes).negate());
				d_aPred = Filters.and(aPred, filter);
			}
			else
				d_aPred = Filters.and(new TypeFilter(acceptType), filter);

			return d_aPred;
		}


		/**
		 * For callers that already know the object is a T. This skips the acceptType check and
		 * keeps only the reject check and the filter.
		 */
		public Predicate<? super T> toTypedPredicate()
		{
			if (d_tPred != null)
				return d_tPred;

			if (rejectTypes.length > 0)
				d_tPred = Filters.and(new TypeFilter(rejectTypes).negate(), filter);
			else
				d_tPred = filter;

			return d_tPred;
		}
	}
}
