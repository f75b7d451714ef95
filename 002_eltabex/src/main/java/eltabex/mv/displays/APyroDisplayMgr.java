/*
 * Links model objects to display objects in an identity-keyed map, keeps counts of displayed
 * objects for each runtime class, and can keep a spatial R-tree of display bounds. It places the
 * renderables of each display into the scene that the scene map returns for each render target.
 * Model events come in through processEvents: displays are created for added objects, removed and
 * disposed for removed ones, and then visibility, selection and general updates are refreshed
 * before a repaint. Display-filter notifications come through the Observer update method and
 * recheck visibility only when the affected class is related to a class that is currently
 * displayed. Subclasses decide how a display is built and when an object is visible.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import eltabex.PyroMod;
import eltabex.mv.ModelView;

import melvotra.geometry.RTreef;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;

/**
 * Base class for implementing {@link IPyroDisplayMgr} subclasses
 *
 * @param <T> displayed type
 * @param <D> display object type
 */
public abstract class APyroDisplayMgr<T, D extends IPyroDisplay> implements IPyroDisplayMgr<T>, Observer {
	
	/**
	 * Supplies the selection model that isSelected asks.
	 */
	private final PyroMod d_mediator;
	/**
	 * isSelected checks this view for null before using it; repaint does not.
	 */
	private final ModelView d_mv;

	/** scenes for each render target */
	private TargetSceneMap d_scenes;

	/**
	 * IdentityHashMap matches keys by reference, so two distinct but equal model objects each get
	 * their own display.
	 */
	private final Map<T, D> d_displayMap;
	/**
	 * Holds the number of displays for each concrete runtime class; an entry is dropped when its
	 * count reaches zero, so the key set holds only classes with at least one live display.
	 */
	private final Map<Class<?>, Count>d_typeCounts;

	/**
	 * May be null; then nothing is observed and isFiltered returns false.
	 */
	private final DisplayFilter d_displayFilter;

	/**
	 * Its accept type, reject types and predicate narrow the incoming events in processEvents.
	 */
	private final ObjFilter<T> d_filter;
	
	/** @return a {@link TargetSceneMap} that maps only the NORMAL target to the given scene */
	public static TargetSceneMap newSceneMap(final ModelScene normalScene) {
		// Any target other than NORMAL maps to empty, so the add, remove, dispose and transform
		// loops skip it.
		return t -> {
			switch(t) {
			case NORMAL:
				return Optional.of(normalScene);
			default:
				return Optional.empty();
			}
		};
	}

	/**
	 * May return null; addDisplays then stores nothing for that object and adds nothing to the
	 * scenes.
	 */
	protected abstract D createDisplay(T obj, boolean visible, boolean selected);

	protected abstract boolean isVisible(T obj);
	
	/**
	 * Empty until setSearchTreeEnabled(true, ...) runs; while empty, addSearch, removeSearch and
	 * updateSearch do nothing.
	 */
	private Optional<RTreef<T>> d_search = Optional.empty();

	public APyroDisplayMgr(final PyroMod mod, final ModelView mv, final TargetSceneMap scenes,
			final Class<T> type,
			final DisplayFilter dispFilter) {
		this(mod, mv, scenes, dispFilter,
				new ObjFilter<T>(type));
	}

	public APyroDisplayMgr(final PyroMod mod, final ModelView mv, final TargetSceneMap scenes,
			final DisplayFilter dispFilter,
			final ObjFilter<T> filter) {		
		this.d_mediator = mod;
		this.d_mv = mv;
		this.d_scenes = scenes;
		this.d_displayMap = new IdentityHashMap<>();
		this.d_typeCounts = new HashMap<>();

		this.d_displayFilter = dispFilter;
		if(d_displayFilter != null)
			d_displayFilter.addWeakObserver(this);
		this.d_filter = filter;
	}

	/** turns on or off the geometric rtree index search tree. These trees are needed
	 * for spatial operations like GUI selection
	 * @param enabled whether tree is desired
	 * @param updateAllObjsOnEnable if true and enabled, all objects will be added to the
	 * 			new search tree. If disabled, no need to update
	 */
	public void setSearchTreeEnabled(boolean enabled, boolean updateAllObjsOnEnable) {
		// Enabling when a tree already exists keeps that tree. Disabling throws the tree and its
		// contents away. If updateAllObjsOnEnable is false, existing displays enter the tree only
		// when they are next added or updated.
		if(enabled && !d_search.isPresent()) {
			d_search = Optional.of(new RTreef<>());
			if(updateAllObjsOnEnable) {
				for(Map.Entry<T, D> entry : getDisplayMap().entrySet()) {
					addSearch(entry.getKey(), entry.getValue());
				}
			}
		} else if(!enabled) {
			d_search = Optional.empty();
		}
	}
	
	@Override
	public Optional<RTreef<T>> getSearchTree() {
		return d_search;
	}

	protected void addSearch(T obj, D disp) {
		d_search.ifPresent(
				r -> r.insert(disp.getBounds().toAABoxf(), obj) );
	}

	protected void removeSearch(T obj, D disp) {
		d_search.ifPresent(
				r -> r.remove(obj) );
	}

	/**
	 * Removing before inserting replaces the old bounds of the object with the current ones.
	 */
	protected void updateSearch(T obj, D disp) {
		d_search.ifPresent(
				r -> {
					r.remove(obj);
					r.insert(disp.getBounds().toAABoxf(), obj);
				});
	}

	@Override
	public IPickable getPicker(T obj) {
		// With a tree, the display serves as the picker; without one, the model object is used if
		// it is pickable, otherwise null.
		if(d_search.isPresent())
			return getDisplay(obj);
		else
			return obj instanceof IPickable ? (IPickable)obj : null;
	}

	@Override
	public ObjFilter<T> getObjFilter() {
		return d_filter;
	}

	@Override
	public void updateClipping(ClippingManager clipMgr) {		
	}

	/**
	 * This is a live view of the count keys, so it changes as displays are added and removed.
	 */
	protected Collection<? extends Class<?>> getFilterTypes() { 
		return d_typeCounts.keySet(); 
	}

	public ModelView getMV() {
		return d_mv;
	}

	protected void repaint() {
		d_mv.getRenderComp().repaint();
	}

	/** @return creates list of D (Display) */
	protected List<D> getDisplays(Collection<? extends T> objs) {
		final List<D> displays = new ArrayList<>(objs.size());
		for(final T obj : objs) {
			// Objects with no display are skipped, so the list can be shorter than objs.
			D disp= d_displayMap.get(obj);
			if(disp != null)
				displays.add(disp);
		}
		return displays;
	}

	protected List<IDisplayable> getDisplays(RenderTarget target, Collection<D> disps) {
		final List<IDisplayable> displays = new ArrayList<>(disps.size());
		for(D obj : disps) {
			// Each display appends its renderables for this target to the shared list.
			obj.getDisplayObjs(target, displays);
		}
		return displays;
	}

	/** adds objects to scene */
	@Override
	public void addToScene(final Collection<? extends T> objs) {
		// Only objects that already have a display reach the scenes; no displays are created here.
		addDisplays(d_scenes, objs, getDisplays(objs));
	}

	/** removes objects from scene */
	@Override
	public void removeFromScene(final Collection<? extends T> objs){
		removeDisplays(d_scenes, getDisplays(objs));
	}

	protected void addDisplays(
			final Function<RenderTarget, Optional<ModelScene>> scenes,
			final Collection<? extends T> objs,
			final Collection<D> disps) {
		for(RenderTarget target : RenderTarget.values()) {
			// For each target that has a scene, the renderables of the displays are gathered for
			// that target alone.
			scenes.apply(target).ifPresent(scene -> scene.addObjects(getDisplays(target, disps)));
		}
	}

	protected void removeDisplays(Function<RenderTarget, Optional<ModelScene>> scenes,
			final Collection<D> disps) {
		for(RenderTarget target : RenderTarget.values()) {
			scenes.apply(target).ifPresent(scene -> scene.removeObjects(getDisplays(target, disps)));
		}
	}

	@Override
	public void update(final Observable o, final Object arg) {				
		// arg is taken to be the affected Class; a null arg or another observable is ignored.
		if(d_displayFilter != null && o == d_displayFilter && arg != null) {
			final Class affectedClass = ((Class)arg);			
			for(final Class filterType : getFilterTypes()) {				
				// The classes may be related in either direction. For example, a filter change on
				// a superclass of a displayed class matches, and so does a change on a subclass of
				// it. The return makes filterChanged run at most once per notification.
				if(affectedClass.isAssignableFrom(filterType) || filterType.isAssignableFrom(affectedClass)) {
					filterChanged(d_displayFilter, affectedClass);
					return;
				}
			}
		}
	}

	protected void filterChanged(DisplayFilter filter, Class type) {		
		for(final Map.Entry<T, D> entry : d_displayMap.entrySet()) {				
			// Only entries whose runtime class is the given type or a subtype of it are rechecked.
			if(type.isAssignableFrom(entry.getKey().getClass()))
				updateVisibility(entry.getKey(), entry.getValue());
		}
	}

	protected DisplayFilter getFilter() { return d_displayFilter; }

	protected boolean isFiltered(Object obj) {
		return d_displayFilter != null && d_displayFilter.filter(obj);
	}

	@Override
	public D getDisplay(final T obj) {
		return d_displayMap.get(obj);
	}

	public PyroMod getMediator() { return d_mediator; }

	@Override
	public Function<RenderTarget, Optional<ModelScene>> getScenes() { return d_scenes; }
	
	protected Map<T, D> getDisplayMap() { return d_displayMap; }

	/**
	 * replaces the current scene with a new one. This effectively moves all 
	 * of the display objects to the new scene. Thread-safety is not
	 * implemented
	 */
	public void setScene(TargetSceneMap scenes) {
		// Passing the same map instance returns early instead of removing and re-adding every
		// display.
		if(scenes == d_scenes) return;

		// Displays leave the old scenes before the field is swapped, then join the new ones.
		removeDisplays(d_scenes, d_displayMap.values());
		d_scenes = scenes;
		addDisplays(d_scenes, d_displayMap.keySet(), d_displayMap.values());
	}

	/** removes all display objects */
	@Override
	public void removeAll() {
		// Displays are removed from the scenes before disposal and before the maps are cleared.
		removeDisplays(d_scenes, d_displayMap.values());
		disposeDisplays(d_displayMap.values());
		d_displayMap.clear();
		d_typeCounts.clear();
		// An enabled tree is replaced by an empty one, so search stays enabled.
		if(d_search.isPresent())
			d_search = Optional.of(new RTreef<>());
	}
	
	private void disposeDisplays(Collection<D> displays) {
		// One list is reused for every display and cleared after each display's renderables are
		// disposed. Only targets with a present scene are visited, and disposal looks at the
		// current d_scenes.
		final List<IDisplayable> disps = new ArrayList<>(1);
		for(RenderTarget t : RenderTarget.values()) {
			d_scenes.apply(t).ifPresent(scene -> {
	
				for(D disp : displays) {
					disp.getDisplayObjs(t, disps);
					for(IDisplayable dispObj : disps) {
						dispObj.dispose();
					}
					disps.clear();
				}
				
			});
		}		
	}

	/** updates all displayed objects ... DOES NOT REPAINT */
	@Override
    public void updateAll() {
		updateDisplays(getObjs());
	}

	public Collection<T> getObjs() { return d_displayMap.keySet(); }

	@Override
	public void processEvents(Events events, EventResult result) {	
		// Events are narrowed to the accepted type minus the rejected types, then to the filter
		// predicate.
		final IEventRecord<T> objEvts = events.getEvents(d_filter.acceptType, d_filter.rejectTypes).filter(d_filter.filter);

		final Set<T> added = objEvts.getAddedObjs();
		final Set<T> removed = objEvts.getRemovedObjs();

		// Adding runs before removing, and updates come last. New displays are already built with
		// current visibility and selection.
		addDisplays(added);
		removeDisplays(removed);
		updateDisplays(events, objEvts);
	}

	public void addDisplays(T... objs) { addDisplays(Arrays.asList(objs)); }

	@Override
	public void addDisplays(Collection<? extends T>objs) {
		if(objs.isEmpty()) return;	

		final ArrayList<D>newDisplays = new ArrayList<>(objs.size());
		for(T obj : objs) {
			// Visibility and selection are worked out before the display is built.
			final D display = createDisplay(obj, isVisible(obj), isSelected(obj));
			if(display != null) {
				addDisplay(obj, display);
				newDisplays.add(display);
			}
		}
		// Only the newly built displays go to the scenes; objects whose display came back null add
		// nothing.
		addDisplays(d_scenes, objs, newDisplays);
	}

	public void removeDisplays(T... objs) { removeDisplays(Arrays.asList(objs)); }

	@Override
	public void removeDisplays(Collection<? extends T>objs) {
		if(objs.isEmpty()) return;	

		final ArrayList<D> toDelete = new ArrayList<>(objs.size());
		for(final T obj : objs) {
			final D disp = removeDisplay(obj);
			if(disp != null) {
				toDelete.add(disp);
			}
		}
		removeDisplays(d_scenes, toDelete);		
		// Displays are taken out of the scenes before their renderables are disposed.
		disposeDisplays(toDelete);
	}

	protected void addDisplay(T obj, D display) {
		// The count rises only when the key is new; replacing an existing display only refreshes
		// the object's search entry.
		final D oldVal = d_displayMap.put(obj, display);
		if(oldVal == null) {
			addSearch(obj, display);
			incrementCount(obj.getClass());
		} else {
			updateSearch(obj, display);
		}	
	}

	protected D removeDisplay(T obj) {
		final D disp = d_displayMap.remove(obj);
		if(disp != null) {
			removeSearch(obj, disp);
			// The count is keyed by runtime class, as in incrementCount.
			decrementCount(obj.getClass());
		}

		return disp;
	}

	/**
	 * Example: adding two objects of one class gives a count of 2; removing both drops the key.
	 */
	private void incrementCount(final Class<?> type) {
		Count count = d_typeCounts.get(type);			
		if(count == null) {
			count = new Count();
			d_typeCounts.put(type, count);
		}
		count.val++;
	}

	private static class Count {
		public int val = 0;

		@Override
		public String toString() { return Integer.toString(val); }
	}

	private void decrementCount(final Class<?> type) {
		Count count = d_typeCounts.get(type);			
		if(count != null) {
			count.val--;
			if(count.val <= 0) {
				d_typeCounts.remove(type);
			}
		}
	}

	/**
	 * A named function type, so a lambda such as the one in newSceneMap can serve as the scene
	 * map.
	 */
	public static interface TargetSceneMap extends Function<RenderTarget, Optional<ModelScene>> {		
	}

	protected void updateDisplays(Events gevents, IEventRecord<T>events) {
		// Enabled changes are handled along with visibility changes.
		Set<T>visObjs = events.getChangedObjs(
				PyroMod.EVT_VISIBILITY_CHANGED,
				PyroMod.EVT_ENABLED_CHANGED);
		Set<T>selObjs = events.getChangedObjs(PyroMod.EVT_SEL);


		// objects getting "general" updates are removed from the
		// visibility and selection sets
		Set<? extends T> genObjs = getUpdateObjs(gevents, events);					
		// A general update already resets selection and visibility, so those objects are dropped
		// from the narrower sets. An object with both a selection change and another change
		// therefore gets only the full update.
		if(!genObjs.isEmpty()) {
			IdentityHashSet<T> tobjs = new IdentityHashSet<>(visObjs);
			tobjs.removeAll(genObjs);
			visObjs = tobjs;

			tobjs = new IdentityHashSet<>(selObjs);
			tobjs.removeAll(genObjs);
			selObjs = tobjs;
		}

		updateVisibility(visObjs);
		updateSelection(selObjs);
		updateDisplays(genObjs);

		// Repaints when the record is modified or general updates ran.
		if(events.isModified() ||
				!genObjs.isEmpty())
			repaint();
	}
	
	/** Returns objects that are ignored in #updateDisplays() generic handling of visibility
	 *  and selection modifications
	 * @param gevents modify events on the business-model
	 * @param events specific events on this display
	 * @return objects to update
	 */
	protected Set<? extends T> getUpdateObjs(Events gevents, IEventRecord<T>events) {
		// EVT_ENABLED_CHANGED is not among the excluded types here.
		return events.getChangedNotOfType(
				PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_SEL);
	}

	@Override
	public void updateDisplays(final Collection<? extends T> objs) {	
		// NOT thread-safe
		for(final T obj : objs) {
			final D disp = getDisplay(obj);
			if(disp != null)
				updateDisplay(obj, disp);
		}
	}

	protected void updateDisplay(T obj, D disp) {
		// Content is refreshed first, then the flags, then the search entry, so the tree gets the
		// refreshed bounds.
		disp.update();
		updateSelection(obj, disp);
		updateVisibility(obj, disp);
		updateSearch(obj, disp);
	}

	protected void updateVisibility(final Collection<? extends T> objs) {	
		for(final T obj : objs) {
			final D display = getDisplay(obj);
			if(display != null)
				updateVisibility(obj, display);
		}
	}

	protected void updateVisibility(T obj, D display) {
		display.setVisible(isVisible(obj));
	}

	protected void updateSelection(final Collection<? extends T> objs) {	
		for(final T obj : objs) {
			final D display = getDisplay(obj);
			if(display != null)
				updateSelection(obj, display);
		}
	}

	protected void updateSelection(T obj, D display) {
		display.setSelected(isSelected(obj));
	}

	protected boolean isSelected(T obj) {
		// An object that isVisible rejects but the view reports as interactive is marked selected
		// too.
		return d_mediator.getSelectionModel().isSelected(obj) ||
				(!isVisible(obj) && d_mv != null && d_mv.isInteractive(obj));
	}

	@Override
	public void setTransform(Matrix4d xform) {
		for(RenderTarget target : RenderTarget.values()) {			
			// Every present scene gets the same matrix.
			d_scenes.apply(target).ifPresent(scene -> scene.setTransform(xform));
		}
	}
}
