/*
 * Keeps one display per model object of a given type and places the displays in the scenes the
 * scene finder offers. update(Events) filters the events by type and by the manager's predicate,
 * then adds, removes and refreshes displays in that order. It finishes with a visibility pass when
 * a display filter changed for this type. Subclasses build displays in createDisplay, and can
 * override the addDisplays and removeDisplays scene hooks to control how the scene receives them.
 * Initial visibility and selection come from MerlinData.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.ISceneFinder;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Base implementation of an IMerlinDispMgr.
 */
public abstract class AMerlinDispMgr<MerlinT,DispT extends IMerlinDisplay> implements IMerlinDispMgr<MerlinT>
{
  private final MerlinData d_md;
  private final Class<MerlinT> d_type;
  private final Predicate<MerlinT> d_filter;
  private final ISceneFinder<MerlinT> d_sceneFinder;

  /**
   * Keyed by identity, so equal but distinct objects get separate displays. Iteration follows
   * insertion order. getObjs and getDisplays return live views of this map.
   */
  private Map<MerlinT,DispT> d_dispMap = new LinkedIdentityHashMap<>();

  public AMerlinDispMgr(MerlinData md, Class<MerlinT> type, ISceneFinder<MerlinT> sceneFinder)
  {
    // With no predicate given, every object of the type is accepted.
    this(md, type, Filters.acceptAll(), sceneFinder);
  }
  
  public AMerlinDispMgr(MerlinData md, Class<MerlinT> type, Predicate<MerlinT> filter, ISceneFinder<MerlinT> sceneFinder)
  {
    d_md = md;
    d_sceneFinder = sceneFinder;
    d_type = type;
    d_filter = filter;
  }

  public MerlinData getData()
  {
    return d_md;
  }
  
  @Override
  public Class<MerlinT> getType()
  {
    return d_type;
  }

  /**
   * Receives the current visibility and selection, so a new display starts in the right state
   * without a later update.
   */
  protected abstract DispT createDisplay(MerlinT obj, boolean visible, boolean selected);
  
  @Override
  public Predicate<MerlinT> getFilter()
  {
    return d_filter;
  }

  /**
   * Get displays for a collection of display objects.
   */
  protected List<IDisplayable> getDisplays(Collection<DispT> disps)
  {
    // Flattens the results, since each display can contribute several displayables.
    List<IDisplayable> displays = new ArrayList<>(disps.size());
    for (IMerlinDisplay obj : disps)
      displays.addAll(Arrays.asList(obj.getDisplayObjs()));
    return displays;
  }
  
  /**
   * Called when displays are to be added. Default implementation adds all displays via
   * getDisplays(disps). Override this method to customize addition of objects
   * to scene, e.g. inserting into a tree hierarchy.
   * 
   * @param scene - scene into which to add disps
   * @param objs - models for displays
   * @param disps - displays to be added based on objs
   */
  protected void addDisplays(ModelScene scene, Collection<? extends MerlinT> objs, Collection<DispT> disps)
  {
    scene.addObjects(getDisplays(disps));
  }
  
  /**
   * Called when displays are to be removed. Default implementation removes all displays
   * via getDisplays. Override this method to customize removal of objects
   * from scene, e.g. deletion from tree hierarchy.
   * 
   * @param scene - scene from which to remove disps
   * @param disps - displays to be removed
   */
  protected void removeDisplays(ModelScene scene, Collection<DispT> disps)
  {
    scene.removeObjects(getDisplays(disps));
  }
  
  @Override
  public void updateAll()
  {
    updateDisplays(getObjs());
  }
  
  public DispT getDisplay(MerlinT obj)
  {
    return d_dispMap.get(obj);
  }
  
  public Collection<DispT> getDisplays()
  {
    return d_dispMap.values();
  }
  
  public Collection<MerlinT> getObjs()
  {
    return d_dispMap.keySet();
  }
  
  public void update(Events events)
  {
    IEventRecord<MerlinT> oevts = events.getEvents(getType()).filter(d_filter);
    // Adds run before updates, so a newly created display is also refreshed if the same batch
    // changed its object.
    addDisplays(oevts.getAddedObjs());
    removeDisplays(oevts.getRemovedObjs());
    updateDisplays(oevts);
    if (updateVis(events))
      updateVisibility(getObjs());
  }
  
  // true if a display filter changed for a type this manager's objects belong to
  private boolean updateVis(Events events)
  {
    // Matches when a changed filter type is the manager's type or a supertype of it; a change
    // keyed by Object.class, for example, matches every manager.
    for (EventChannel<? extends DisplayFilter> channel : events.getAffectedChannels(DisplayFilter.class))
    {
      Set<Object> changedTypes = channel.getChanges();
      for (Object type : changedTypes)
      {
        if (type instanceof Class)
        {
          if (((Class<?>)type).isAssignableFrom(getType()))
            return true;
        }
      }
    }
    return false;
  }

  public void addDisplays(Collection<? extends MerlinT> objs)
  {
    // Returns early so an empty batch never queries the scene finder.
    if (objs.isEmpty()) return;
    ModelScene[] scenes = d_sceneFinder.getPossibleScenes();
    for (ModelScene scene : scenes)
    {
      // Each scene receives only the objects its filter accepts.
      Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
      List<DispT> displays = new ArrayList<>(sobjs.size());
      for (MerlinT obj : sobjs)
      {
        // An object must not already have a display; add the same object twice and the assertion
        // fails.
        assert !d_dispMap.containsKey(obj);
        DispT disp = createDisplay(obj, isVisible(obj), isSelected(obj));
        d_dispMap.put(obj, disp);
        displays.add(disp);
      }
      addDisplays(scene, sobjs, displays);
    }
  }
  
  public void removeDisplays(Collection<? extends MerlinT> objs)
  {
    // The display is dropped from the map first, then removed from every possible scene, because
    // the scene it went into is not recorded.
    if (objs.isEmpty()) return;
    List<DispT> disps = new ArrayList<>(objs.size());
    for (MerlinT obj : objs)
    {
      DispT disp = d_dispMap.remove(obj);
      // Removing an object that has no display trips this assertion.
      assert disp != null;
      disps.add(disp);
    }
    for (ModelScene scene : d_sceneFinder.getPossibleScenes())
      removeDisplays(scene, disps);
  }
  
  /**
   * Sorts changes into visibility-only, selection-only and general. A general update already
   * resets visibility and selection, so objects with general changes are taken out of the other
   * two sets. For example, an object with both a geometry change and a visibility change gets just
   * one full update.
   */
  protected void updateDisplays(IEventRecord<? extends MerlinT> events)
  {
    Set<? extends MerlinT> visObjs = events.getChangedObjs(MerlinData.VISIBILITY);
    Set<? extends MerlinT> selObjs = events.getChangedObjs(MerlinData.SELECTION_CHANGED);
    Set<? extends MerlinT> genObjs; 
    genObjs = events.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY);
    if (!genObjs.isEmpty())
    {
      // if one object has another change type, don't have to update separately vis and sel
      Set<MerlinT> tobjs = new LinkedIdentityHashSet<>(visObjs);
      tobjs.removeAll(genObjs);
      visObjs = tobjs;
      tobjs = new LinkedIdentityHashSet<>(selObjs);
      tobjs.removeAll(genObjs);
      selObjs = tobjs;
    }
    updateVisibility(visObjs);
    updateSelection(selObjs);
    updateDisplays(genObjs);
  }
  
  /**
   * Objects without a display are skipped, such as those no scene filter accepted.
   */
  public void updateDisplays(Collection<? extends MerlinT> objs)
  {
    for (MerlinT obj : objs)
    {
      DispT disp = getDisplay(obj);
      if (disp != null)
        updateDisplay(obj, disp);
    }
  }
  
  /**
   * Refreshes the display's data first, then reapplies selection and visibility.
   */
  protected void updateDisplay(MerlinT obj, DispT disp)
  {
    disp.update();
    updateSelection(obj, disp);
    updateVisibility(obj, disp);
  }
  protected void updateVisibility(Collection<? extends MerlinT> objs)
  {
    for (MerlinT obj : objs)
    {
      DispT display = getDisplay(obj);
      if (display != null)
        updateVisibility(obj, display);
    }
  }
  protected void updateVisibility(MerlinT obj, DispT display)
  {
    display.setVisible(isVisible(obj));
  }
  
  protected boolean isVisible(MerlinT obj)
  {
    return d_md.isVisible(obj);
  }
  
  protected void updateSelection(Collection<? extends MerlinT> objs)
  {
    for (MerlinT obj : objs)
    {
      DispT display = getDisplay(obj);
      if (display != null)
        updateSelection(obj, display);
    }
  }

  protected void updateSelection(MerlinT obj, DispT display)
  {
    display.setSelected(isSelected(obj));
  }
  
  protected boolean isSelected(MerlinT obj)
  {
    // A proxy selection counts the same as a direct selection.
    return d_md.selection.isSelected(obj) || d_md.selection.isProxySelected(obj);
  }

  /**
   * Clears each possible scene entirely, including any objects in it that this manager did not
   * add.
   */
  @Override
  public void removeAll()
  {
    for (ModelScene scene : d_sceneFinder.getPossibleScenes())
      scene.removeAllObjects();
    d_dispMap.clear();
  }
  
  /**
   * Returns the existing displays for the objects that this scene's filter accepts, and creates
   * none.
   */
  protected List<DispT> getDisplays(ModelScene scene, Collection<? extends MerlinT> objs)
  {
    Collection<MerlinT> sobjs = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
    List<DispT> displays = new ArrayList<>(sobjs.size());
    for (MerlinT obj : sobjs)
    {
      DispT disp = d_dispMap.get(obj);
      if (disp != null)
        displays.add(disp);
    }
    return displays;
  }
  
  /**
   * Keeps the map entries, so addToScene can bring the same displays back without creating new
   * ones.
   */
  @Override
  public void removeFromScene(Collection<? extends MerlinT> objs)
  {
    for (ModelScene scene : d_sceneFinder.getPossibleScenes())
      removeDisplays(scene, getDisplays(scene, objs));
  }
  
  @Override
  public void addToScene(Collection<? extends MerlinT> objs)
  {
    for (ModelScene scene : d_sceneFinder.getPossibleScenes())
      addDisplays(scene, objs, getDisplays(scene, objs));
  }
  
  
  /**
   * The same transform is applied to every possible scene.
   */
  @Override
  public void setTransform(Matrix4d xform)
  {
    for (ModelScene scene : d_sceneFinder.getPossibleScenes())
      scene.setTransform(xform);
  }
}
