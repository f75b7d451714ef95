/*
 * Mirrors a source SceneRenderOptions into a ModelScene. The constructor gives the target a fresh
 * options object, registers as an observer of the source and copies every property the filter
 * accepts. After that, update copies each accepted property the source reports as changed.
 */
package merlin.mv;

import java.util.Observable;
import java.util.Observer;
import java.util.function.Predicate;

import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.SceneRenderOptions;
import melvotra.util.IPropertySet;

public class SceneRenderOptionsCopier implements Observer
{
  private final ModelScene d_target;
  private final SceneRenderOptions d_props;
  private final Predicate<IPropertySet.Prop<?>> d_propFilter;

  public SceneRenderOptionsCopier(SceneRenderOptions props,
      ModelScene target, Predicate<IPropertySet.Prop<?>> propFilter)
  {
    d_target = target;
    d_props = props;
    d_target.setDrawProps(new SceneRenderOptions());
    d_props.addObserver(this);
    d_propFilter = propFilter;
    d_target.getDrawProps().merge(d_props,
        ISceneRenderOptions.ALL_PROPS.stream().filter(d_propFilter));
  }

  @Override
  public void update(Observable o, Object arg)
  {
    // Only notifications whose argument is a Prop accepted by the filter are copied, using the
    // source's current value passed to setIfNotDefault.
    if (arg instanceof IPropertySet.Prop && d_propFilter.test((IPropertySet.Prop<?>) arg))
    {
      d_target.getDrawProps().setIfNotDefault((IPropertySet.Prop) arg, d_props.get((IPropertySet.Prop) arg));
    }
  }
}
