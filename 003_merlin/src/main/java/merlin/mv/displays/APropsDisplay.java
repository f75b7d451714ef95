/*
 * Shows geometry built from a props object held by a weak reference. As an Observer, it rebuilds
 * the geometry and repaints the view when a change it cares about arrives. setProps swaps in new
 * props and rebuilds at once. When no props are held, or the subclass returns null, an empty
 * ImportedGeom is shown instead.
 */
package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.data.ImportedGeom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

public abstract class APropsDisplay<T extends MerlinProps> implements Observer,IPropsDisplay<T>
{
  private final ModelView d_mv;  
  
  private final MerlinProps.WeakRef<T> d_builder;
  private final GeomDispMgr.Display d_geomDisplay;  
  
  public APropsDisplay(ModelView mv)
  {
    d_mv = mv;    
    d_builder = new MerlinProps.WeakRef<>(this);
    d_geomDisplay = new GeomDispMgr.Display(mv.getDisplayProps(), constructGeom());
  }
  
  protected abstract IMerlinGeomSrc constructGeom(T props);
  protected abstract Object[] getInterestingChanges();
  
  private IMerlinGeomSrc constructGeom()
  {
    IMerlinGeomSrc source = null;
    if (!d_builder.isNull())
      source = constructGeom(d_builder.val());
    // The fallback keeps the geometry display from ever receiving a null source.
    return source == null ? new ImportedGeom("") : source;
  }
  
  public void update(Observable observable, Object arg)
  {
    Object[] changes = getInterestingChanges();
    // An empty list of interesting changes makes any notification rebuild the geometry; with no
    // props held, nothing happens.
    if (!d_builder.isNull() && (changes.length == 0 || d_builder.val().aPropChanged(changes)))
    {
      updateDisplay();
      d_mv.repaint();
    }
  }
  
  @Override
  public void setProps(T props)
  {
    // Rebuilds without repainting, unlike update, so the caller is responsible for repainting the
    // view.
    d_builder.set(props);
    updateDisplay();
  }
  
  private void updateDisplay()
  {
    d_geomDisplay.setSource(constructGeom());
  }
  
  @Override
  public IMerlinDisplay getDisplay()
  {
    return d_geomDisplay;
  }
}
