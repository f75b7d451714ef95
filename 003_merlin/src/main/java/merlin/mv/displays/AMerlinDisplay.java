/*
 * Base display that holds visibility and selection flags mirrored to native code. writeNativeData
 * sends both flags as the initial state, visible first and then selected. Each setter pushes a
 * change through an indexed native method call, and only when the value actually changes.
 */
package merlin.mv.displays;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.ISceneObject;

public abstract class AMerlinDisplay extends ISceneObject implements IMerlinDisplay
{  
  /**
   * Native method indices; they must match the order the native class expects.
   */
  private static final int method_setVisible = 0;
  private static final int method_setSelected = 1;
  
  public void writeNativeData(INativeStream writer)
  {
    writer.writeBooleans(new boolean[] { isVisible(), isSelected() });
  }

  private boolean d_visible = true;
  @Override
  public void setVisible(boolean visible)
  {
    if (d_visible != visible)
    {
      d_visible = visible;
      Native.manager.execMethod(AMerlinDisplay.class, this, method_setVisible, d_visible);
    }
  }
  
  public boolean isVisible()
  {
    return d_visible;
  }

  private boolean d_selected = false;
  @Override
  public void setSelected(boolean selected)
  {
    if (d_selected != selected)
    {
      d_selected = selected;
      Native.manager.execMethod(AMerlinDisplay.class, this, method_setSelected, d_selected);
    }
  }
  
  public boolean isSelected()
  {
    return d_selected;
  }
}
