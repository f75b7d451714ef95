/*
 * A view is a property object that holds a camera state, a section box, clip planes and a
 * navigation tool. Properties declared as ChildProp register themselves in CHILD_PROPS. Setting or
 * removing one attaches or detaches the value as a child: the child receives the view's domain,
 * and a children-added or children-removed event fires, with updates paused around each change.
 * Clip planes live in a set property and are attached through their own add and remove methods.
 * isCamChanged inspects an event batch to decide whether the active view's camera changed.
 */
package eltabex.domain.view;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.PropertyObject;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;

/**
 * 3D view.
 * 
 *
 */
public class View extends PropertyObject {
  
  static final long serialVersionUID = 1;
  
  public static final int MAX_CLIP_PLANES = 4;
  
  /**
   * Each ChildProp constructor appends itself here, so this list must be declared before
   * PROP_CAMERA and PROP_SECTION_BOX. Otherwise it would still be null when they are created.
   * clone and getMembers iterate it in creation order.
   */
  public static final List<ChildProp<? extends IPyroObject>> CHILD_PROPS = new ArrayList<>();
  
  /**
   * A set of {@link ClipPlane}'s.
   *
   * @see View#addClipPlane(ClipPlane)
   * @see View#removeClipPlane(ClipPlane)
   */
  private static final IPropertySet.Prop<Set<ClipPlane>> PROP_CLIP_PLANES = new IPropertySet.Prop<>(5002, Collections.emptySet());

  /**
   * A child property for a {@link CameraState}.
   * By default it is undefined.
   */
  public static final IPropertySet.Prop<CameraState> PROP_CAMERA = new ChildProp<>(5004, null);
  
  /**
   * A child property for a {@link SectionBox}.
   * By default it is undefined.
   */
  public static final IPropertySet.Prop<SectionBox> PROP_SECTION_BOX = new ChildProp<>(5003, null);
  
  /**
   * View-specific currently active navigation tool.
   * By default it is selection.
   */
  public static final IPropertySet.Prop<NavTool> PROP_NAV_TOOL = new IPropertySet.Prop<>(5005, NavTool.SELECT);
  
  public static final Set<IPropertySet.Prop<?>> ALL_PROPS = Sets.fromArrayHS(new IPropertySet.Prop<?>[] {
      PROP_SECTION_BOX, PROP_CAMERA, PROP_NAV_TOOL
  });

  public View(final String id) {
    super(id);
  }
  
  @Override
  @SneakyThrows
  public View clone() {
    // The superclass clone leaves both views referring to the same child objects, so the loop
    // swaps in a copy of each child.
    final View clone = (View) super.clone();
    
    for (final ChildProp<? extends  IPyroObject> cprop : CHILD_PROPS) {
      final IPyroObject cval = get(cprop);
      if (cval != null) {
        final IPyroObject newVal = (IPyroObject) cval.clone();
        // These private helpers call the superclass directly. The overridden remove would
        // otherwise detach the original view's child, setting its domain to null, and would fire
        // child events on the clone.
        clone.removeFromProps(cprop);
        clone.setToProps((IPropertySet.Prop<IPyroObject>) (IPropertySet.Prop<?>) cprop, newVal);
      }
    }
    
    return clone;
  }
  
  /**
   * Lets us directly manipulate properties, not going through child handling.
   */
  private <T> void removeFromProps(final IPropertySet.Prop<T> prop) {
    super.remove(prop);
  }
  
  /**
   * Lets us directly manipulate properties, not going through child handling.
   */
  private <T> void setToProps(final IPropertySet.Prop<T> prop, final T val) {
    super.set(prop, val);
  }
  
  @Override
  public boolean equals(final Object obj) {
    return obj == this || (obj instanceof View && super.equals(obj));
  }

  @Override
  public <T> T set(IPropertySet.Prop<T> prop, T value) {
    pauseUpdates();
    final T old = super.set(prop, value);
    // The comparison is by identity, so setting the same child again does nothing further. A
    // replacement detaches the old child before attaching the new one.
    if (prop instanceof ChildProp && old != value) {
      if (old != null) removeChild((IPyroObject) old);
      if (value != null) addChild((IPyroObject) value);
    }
    resumeUpdates();
    return old;
  }

  @Override
  public <T> T remove(IPropertySet.Prop<T> prop) {
    pauseUpdates();
    final T old = super.remove(prop);
    if (prop instanceof ChildProp && old != null) {
      removeChild((IPyroObject) old);
    }
    resumeUpdates();
    return old;
  }

  /** The default view is no member of the Views list: its attaching and detaching go unreported. */
  @Override
  protected void addedEvt(Object obj) {
    if (!isDefaultView()) super.addedEvt(obj);
  }

  @Override
  protected void removedEvt(Object obj) {
    if (!isDefaultView()) super.removedEvt(obj);
  }

  private boolean isDefaultView() {
    // A view counts as the default view only while its parent is a ViewMgr whose default-view
    // field points to this view.
    return getParent() instanceof ViewMgr && ((ViewMgr) getParent()).d_defaultView == this;
  }

  protected void addChild(final IPyroObject obj) {
    // The child takes this view's domain with the view as its parent. removeChild passes a null
    // domain to detach it.
    obj.setDomain(getDomain(), this);
    changedEvt(PyroMod.EVT_CHILDREN_ADDED);
  }

  protected void removeChild(final IPyroObject obj) {
    obj.setDomain(null, this);
    changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
  }
  
  public boolean isDefinedClipPlanes() {
    return isDefined(PROP_CLIP_PLANES);
  }
  
  public void addClipPlane(final ClipPlane plane) {
    // The default value is an immutable empty set, so the first plane creates a
    // LinkedIdentityHashSet, which compares by identity and keeps insertion order. Later planes
    // are added to that stored set in place.
    Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
    if (planes.contains(plane)) return;
    if (planes.isEmpty()) {
      planes = new LinkedIdentityHashSet<>();
      planes.add(plane);
      set(PROP_CLIP_PLANES, planes);
    } else {
      planes.add(plane);
    }
    addChild(plane);
  }
  
  public void removeClipPlane(final ClipPlane plane) {
    final Set<ClipPlane> planes = get(PROP_CLIP_PLANES);
    // Removing from the empty default set returns false, so views without planes return early.
    // Removing the last plane clears the property, which reverts it to the default and makes
    // isDefinedClipPlanes false.
    if (!planes.remove(plane)) return;
    if (planes.isEmpty()) remove(PROP_CLIP_PLANES);
    removeChild(plane);
  }
  
  public Set<ClipPlane> getClipPlanes() {
    return get(PROP_CLIP_PLANES);
  }

  @Override
  public Collection<? extends IPyroObject> getMembers() {
    final Set<ClipPlane> clipPlanes = getClipPlanes();
    // Clip planes are listed first, then each non-null child property value in CHILD_PROPS order.
    final List<IPyroObject> members = new ArrayList<>(clipPlanes.size());
    
    members.addAll(clipPlanes);
    
    for (final ChildProp<? extends  IPyroObject> cprop : CHILD_PROPS) {
      final IPyroObject child = get(cprop);
      if (child != null) {
        members.add(child);
      }
    }
    return members;
  }

  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
  }
  
  public Optional<ViewMode> getViewMode() {
    final CameraState cs = get(PROP_CAMERA);
    if (cs == null) return Optional.empty();
    return Optional.of(cs.getViewMode());
  }
  
  public static class ChildProp<T extends IPyroObject> extends IPropertySet.Prop<T> {
    public ChildProp(final Object key, T defVal) {
      super(key, defVal);
      // Registering here means every ChildProp instance, wherever it is created, is treated as a
      // View child by clone, set, remove and getMembers.
      CHILD_PROPS.add(this);
    }
  }
  
  public static enum NavTool {
    SELECT, PAN, ZOOM, ZOOM_BOX, ORBIT, ROAM;
  }
  
  public static boolean isCamChanged(final PyroMod mediator, final Events events) {
    // A model change or a switch of active view always counts as a camera change, even if no
    // camera object was touched.
    if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED) ||
        events.getEvents(ViewMgr.class).hasChangedObjs(ViewMgr.EVT_ACTIVE_VIEW)) return true;
    
    final View aview = mediator.getViews().getActiveView();
    if (events.getEvents(View.class).getChangedObjs(View.PROP_CAMERA).contains(aview)) return true;
    
    // Only camera states whose parent is the active view are considered. They count when they had
    // general or parent-changed events, or were newly added.
    final IEventRecord<CameraState> activeCamEvts = events.getEvents(CameraState.class).filter(cs -> cs.getParent() == aview);
    return (activeCamEvts.hasChangedObjs(EventChannel.EVT_GENERAL, PyroMod.EVT_PARENT_CHANGED) ||
            activeCamEvts.hasAddedObjs());
  }

}
