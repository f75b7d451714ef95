/*
 * Gives an animation session the camera to use for a model view, and lets it add extra animators
 * to a caller-supplied list.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.mv.ModelView;

import melvotra.animate.IAnimator;
import melvotra.scene3d.nativebuffered.Camera;

public interface IAnimViewport
{
  public Camera getCamera(ModelView mv);
  
  public void getAnimators(List<IAnimator> animators, ModelView mv, MVAnimSession session);
}
