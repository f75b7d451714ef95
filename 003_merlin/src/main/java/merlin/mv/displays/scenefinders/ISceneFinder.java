package merlin.mv.displays.scenefinders;

import java.util.function.Predicate;

import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * Interface for finding a scene for merlin geometry.
 *  
 *
 * @param <MerlinT> Merlin object class which can map to a geometry
 */
public interface ISceneFinder<MerlinT> {
    /**
     * @return all possible utilized scenes
     */
    ModelScene[] getPossibleScenes();
    
    /**
     * Returns the predicate that decides which objects belong in the given scene.
     */
    Predicate<MerlinT> getFilter(ModelScene scene);
}
