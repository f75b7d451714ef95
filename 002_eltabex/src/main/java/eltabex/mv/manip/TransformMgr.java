/*
 * Runs an interactive transform of the current selection with a live preview. begin collects the
 * objects to transform, hides handle displays and adds the flattened geometry to the transform
 * display manager. It hides the originals unless copy mode is on. modify checks that the transform
 * can be inverted and sets its matrix on every preview scene, starting a transform on the first
 * non-identity change. end clears the preview, restores the originals and handles, and resets all
 * state. When committing a non-identity transform, end then runs a TransformTask with one copy in
 * copy mode or none otherwise.
 */
package eltabex.mv.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.gui.actions.Actions;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.displays.RenderTarget;
import eltabex.util.GeomUtil;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

//==================================================================================================
public class TransformMgr
{
  private final PyroMod        d_domain;
  private final DisplayManager d_dispMgr;
  private final DisplayManager d_xformDispMgr;

  /**
   * An empty collection means no transform is active; isTransforming tests exactly this.
   */
  private Collection<IPyroObject>   d_xformObjs;
  /**
   * An identity set, so membership is by object reference rather than equals.
   */
  private Set<IPyroGeomSrc>         d_objSet;    // For quick access to test if a node is
                                                 // in the transformation.
  private ITransform                d_xform;
  /**
   * When true, the originals stay visible and the commit makes one copy instead of moving the
   * objects.
   */
  private boolean                   d_copyMode;

  /**
   * Cached degrees of freedom for the current objects, built on demand by getDOF and cleared by
   * end.
   */
  private IDOF                      d_dof;


  //------------------------------------------------------------------------------------------------
  // Construction
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public TransformMgr(PyroMod domain, DisplayManager dispMgr, DisplayManager xformDispMgr)
  {
    d_domain = domain;
    d_dispMgr = dispMgr;
    d_xformDispMgr = xformDispMgr;

    // Starts idle, with shared empty collections standing in until begin sets real ones.
    d_xformObjs = Collections.EMPTY_LIST;
    d_objSet = Collections.EMPTY_SET;
    d_xform = null;
    d_copyMode = false;
  }

  //------------------------------------------------------------------------------------------------
  // Access
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public PyroMod getDomain()
  { return d_domain; }

  //------------------------------------------------------------------------------------------------
  public Collection<IPyroObject> getXformObjects()
  { return d_xformObjs; }

  //------------------------------------------------------------------------------------------------
  public boolean canTransform()
  { return !d_domain.getSelectionModel().flatten(IPyroGeomSrc.class).isEmpty(); }

  //------------------------------------------------------------------------------------------------
  public boolean isTransforming()
  { return !d_xformObjs.isEmpty(); }

  //------------------------------------------------------------------------------------------------
  public boolean isTransforming(Object o)
  { return isTransforming() && !getCopyMode() && d_objSet.contains(o); }

  //------------------------------------------------------------------------------------------------
  public boolean isTransformValid()
  { return isTransforming() && d_xform != null && !d_xform.isIdentity(); }

  //------------------------------------------------------------------------------------------------
  public IDOF getDOF()
  {
    // Asking for the degrees of freedom starts a transform if none is active; begin returns at
    // once if one already is.
    if (d_dof == null)
    {
      begin();
      d_dof = GeomUtil.getDOF(Hierarchy.flatten(getXformObjects(), IPyroGeomSrc.class));
    }

    return d_dof;
  }

  //------------------------------------------------------------------------------------------------
  public void setCopyMode(boolean copyMode)
  {
    // Returns early when nothing changes, so the originals are not removed from or re-added to the
    // scene again.
    if (d_copyMode == copyMode) return;

    d_copyMode = copyMode;

    // Only an active transform needs its originals shown or hidden now; otherwise the flag is
    // applied when begin runs.
    if (isTransforming()) setOriginalsVisible(d_copyMode);
  }

  //------------------------------------------------------------------------------------------------
  public boolean getCopyMode()
  { return d_copyMode; }

  //------------------------------------------------------------------------------------------------
  // Management
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public void begin()
  {
    // Calling begin during a transform does nothing, so the object set stays fixed even if the
    // selection changes mid-transform.
    if (isTransforming()) return;

    // Add all the objects that are selected
    EltaBex app = EltaBex.getApp();
    // The selection is copied into a new list and passed to Actions.getTransformObjs, which
    // returns the objects that will take part.
    Collection<IPyroObject> objs = Actions.getTransformObjs(app, app.getMediator(),
        new ArrayList<IPyroObject>(d_domain.getSelectionModel().getSelected(IPyroObject.class)));

    // Avoid displaying handles
    d_dispMgr.d_dispFilter.filterAllOfType(IHandle.class);

    // Add them to the hashtable and swap them into the shadow scene.
    d_xformObjs = objs;

    // Flattening reduces groups to their geometry sources, and the same flattened set feeds the
    // lookup set and the preview display.
    Collection<IPyroGeomSrc>  flattened = Hierarchy.flatten(d_xformObjs, IPyroGeomSrc.class);
    d_objSet = new IdentityHashSet<>(flattened);
    d_xformDispMgr.add(flattened);
    // Unless copy mode is on, the originals are removed from the main scene, so only the
    // transformed preview is seen.
    setOriginalsVisible(d_copyMode);
  }

  //------------------------------------------------------------------------------------------------
  public void modify(ITransform xform)
  {
    // Validate the xform
    try { xform.invert(); }
    catch(Throwable e)
    { System.err.println("Cannot invert matrix.  Skipping transform."); return; }

    // Now modify everything
    d_xform = xform;
    // The matrix is computed once and captured by the lambda below for every scene.
    Matrix4d  mat = d_xform.toMatrix(false);

    // The scenes receive the matrix even before any transform has begun; begin, called just below,
    // then fills those scenes with the objects.
    applyToScenes((scene) -> scene.setTransform(mat));

    // If we weren't already transforming, we are now
    if (!d_xform.isIdentity() && !isTransforming()) begin();
  }

  //------------------------------------------------------------------------------------------------
  public void end(boolean commit)
  {
    // Remove all the transformation objects from the shadow scene and restore the original object
    // to the top scene
    Task  task = null;
    // Only a non-identity transform is committed; a cancel or an identity transform just discards
    // the preview.
    if (commit && d_xform != null && !d_xform.isIdentity())
    {
      // Copied into a local because d_xform is cleared below before the task runs.
      final ITransform  xform = d_xform;
      // One copy in copy mode; zero means the original objects themselves are moved.
      final int         numCopies = d_copyMode ? 1 : 0;
      task = new TransformTask(d_domain,
                               d_xformObjs, numCopies)
      {
        // The same transform is used for every iteration the task asks for.
        @Override
        public ITransform getXFormForIteration(int i)  { return xform; }
      };
    }

    // Removes all preview geometry from every transform display manager.
    for(IPyroDisplayMgr dm : d_xformDispMgr.getDispManagers())
      dm.removeAll();

    // A null transform clears the preview matrix from every scene set by modify.
    applyToScenes((scene) -> scene.setTransform(null));
    // The originals return to the main scene whether or not the transform is committed.
    setOriginalsVisible(true);

    // Update the state
    d_xform = null;
    // The state is reset before the task runs, so isTransforming is false by then, and copy mode
    // returns to off for the next transform.
    d_xformObjs = Collections.EMPTY_LIST;
    d_objSet = Collections.EMPTY_SET;
    d_copyMode = false;
    // Clearing the cache makes the next getDOF recompute it for whatever objects the next
    // transform uses.
    d_dof = null;

    // Un-filter handles to display
    d_dispMgr.d_dispFilter.removeFilter(IHandle.class);

    // Apply the transformation if we're committing
    if (task != null) d_domain.getTaskManager().exec(task, Intl.intl("Transform Objects"), 1);
  }

  //------------------------------------------------------------------------------------------------
  private void applyToScenes(Consumer<ModelScene> function)
  {
    // Visits every render target of every transform display manager; targets for which a manager
    // has no scene yield an empty Optional and are skipped.
    for(IPyroDisplayMgr<?> dm : d_xformDispMgr.getDispManagers())
    {
      for(RenderTarget target : RenderTarget.values())
        dm.getScenes().apply(target).ifPresent(function);
    }
  }

  //------------------------------------------------------------------------------------------------
  private void setOriginalsVisible(boolean visible)
  {
    // The objects are read from d_xformObjs, so this must run while they are still set, which is
    // why end calls it before resetting state.
    Collection<IPyroGeomSrc>  objs = Hierarchy.flatten(d_xformObjs, IPyroGeomSrc.class);
    if (!visible)  d_dispMgr.removeFromScene(objs);
    else           d_dispMgr.addToScene(objs);
  }
}
//==================================================================================================
