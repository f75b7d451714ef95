package merlin.mv.displays.scenefinders;

import java.util.function.Predicate;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Filters;

/**
 * Default scene finder for cases where there is only one possible
 * scene (and thus no possibility of hierachies)
 *
 */
public class DefSceneFinder<T extends IDisplayableGeomSrc>
    implements ISceneFinder<T> 
{
    private final ModelScene d_scene;
    private final Predicate<T> d_filter;

    /**
     * Constructs finder with a filter that accepts all input
     * @param scene
     */
    public DefSceneFinder(ModelScene scene) {
        // The single scene receives every object, since the filter accepts all input.
        this(scene, Filters.acceptAll());
    }
    
    public DefSceneFinder(ModelScene scene, Predicate<T> filter) {
        d_scene = scene;
        d_filter = filter;
    }
    
    @Override
    public ModelScene[] getPossibleScenes() {
        // A new one-element array is returned on each call, so callers may keep or change it.
        return new ModelScene[] {d_scene};
    }

    @Override
    public Predicate<T> getFilter(ModelScene scene) {
        // The scene argument is ignored; the same filter applies for any scene.
        return d_filter;
    }

}
