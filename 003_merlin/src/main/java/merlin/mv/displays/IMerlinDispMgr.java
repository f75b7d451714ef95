package merlin.mv.displays;

import java.util.function.Predicate;

import melvotra.scene3d.IDisplayMgr;
import melvotra.util.Events;

public interface IMerlinDispMgr<T> extends IDisplayMgr<T> {
    // Update is managed a bit differently in Merlin...
    public void update(Events events);
    /**
     * Rebuilds every display, unlike update, which reacts only to the given events.
     */
    public void updateAll();

    // This information is typically available through the DisplayListener interface
    //  but doesn't need to be as official as that, so we define our own method
    //  for getting this information
    public Class<T> getType();
    /**
     * Objects the filter rejects get no display.
     */
    public Predicate<T> getFilter();
}
