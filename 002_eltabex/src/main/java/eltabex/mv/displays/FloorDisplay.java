/*
 * Shows a floor's background image as a single displayable and makes it available only to the
 * NORMAL render target. Visibility, selection and bounds are delegated to the wrapped image
 * display. The image is re-read from the floor only when update is called. All picking and
 * collection methods do nothing, so the floor image never produces picks or collected objects.
 */
package eltabex.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Floor;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**Background image display UI wrapper
 */
public class FloorDisplay implements IPyroDisplay
{
    private final Floor d_floor;
    private final ModelImageDisplay d_imageDisplay;
    
    public FloorDisplay(Floor f)
    {
        this.d_floor = f;
        
        // The image is captured at construction, so later changes to the floor's image show only
        // after update.
        this.d_imageDisplay = new ModelImageDisplay(this.d_floor.getBgImage());
        
        // Starts visible; callers must hide it explicitly.
        this.setVisible(true);
    }
    
    @Override
    public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays)
    {
        switch(target)
        {
        case NORMAL:
            // No other render target, including clip caps, receives the image.
            displays.add(this.d_imageDisplay);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void setVisible(boolean vis)
    {
        this.d_imageDisplay.setVisible(vis);
    }
    
    @Override
    public void setSelected(boolean selected)
    {
        this.d_imageDisplay.setSelected(selected);
    }
    
    @Override
    public void update()
    {
        // Replaces the image with whatever the floor currently holds, keeping the same display
        // object in the scene.
        this.d_imageDisplay.setImage(this.d_floor.getBgImage());
    }
    
    public Floor getObject()
    {
        return this.d_floor;
    }
    
    public Object getSelectionObject()
    {
        return this.d_floor;
    }

    /**
     * Reports nothing to the consumer, whatever the filter.
     */
    @Override
    public void getAll(Consumer<Object> result, IIsectFilter filter)
    {
    }

    @Override
    public AABox getBounds()
    {
        return this.d_imageDisplay.getBoundingBox();
    }

    /**
     * Leaves the collector untouched, so box selection never includes a floor image.
     */
    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
    {
    }

    /**
     * Adds no intersections, so ray picks pass through the floor image.
     */
    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
            Vector3d rayDirN, ITest<AABox> tester)
    {
    }
}
