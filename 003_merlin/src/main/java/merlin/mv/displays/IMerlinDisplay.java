/*
 * Contract for a Merlin display: visibility, selection, refresh, and the displayables it renders.
 */
package merlin.mv.displays;

import melvotra.scene3d.nativebuffered.IDisplayable;

public interface IMerlinDisplay {
    public void setVisible(boolean visible);
    public void setSelected(boolean selected);
    
    public void update();
    
    public IDisplayable[] getDisplayObjs();
}
