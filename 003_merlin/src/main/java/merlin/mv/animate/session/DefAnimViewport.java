/*
 * Default viewport for an animation session: the camera comes from the model view's main view, and
 * no animators are added to the list.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.mv.ModelView;

import melvotra.animate.IAnimator;
import melvotra.scene3d.nativebuffered.Camera;

public class DefAnimViewport implements IAnimViewport
{
  public Camera getCamera(ModelView mv)
  {
    return mv.getMainView().getCamera();
  }
  
  public void getAnimators(List<IAnimator> animators, ModelView mv, MVAnimSession session)
  {
    
  }
}
