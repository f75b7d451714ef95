package merlin.mv.displays.scenefinders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import merlin.data.MerlinHierarchy;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Filters;

/**
 * Scene finder that returns scenes based on whether a geometry item
 * is a descendnet of a particular merlin hierarchy object.  This allows
 * different scenes to represent various parts of the merlin hierarchy.
 * 
 * If an object is not a decendent of any of the objects, then the last
 * parent object is used (so it can be regarded as a fall-through object)
 *
 */
public class DescendentSceneFinder<T extends IDisplayableGeomSrc>
    implements ISceneFinder<T> 
{
    private static class ParentScene {
        public final Object parent;
        public final ModelScene scene;
        
        public ParentScene(Object parent, ModelScene scene) {
            this.parent = parent;
            this.scene = scene;
        }
    }
    private final List<ParentScene> d_parentScenes;
    private final MerlinHierarchy d_hierarchy;

    /** 
     * @param parentAndScenes parent/scene pairs of objects.  Last object is 
     * used when object is not descendent of any specified parent
     */
    public DescendentSceneFinder(MerlinHierarchy hier, Object ... parentAndScenes) {
        d_hierarchy = hier;
        // Arguments must come as parent, scene pairs; an odd count trips the assertion when
        // assertions are enabled, and the last parent is otherwise dropped.
        assert (parentAndScenes.length % 2) == 0;
        d_parentScenes = new ArrayList<ParentScene>(parentAndScenes.length / 2);
        for (int m = 0; m < parentAndScenes.length; m+=2) {
            d_parentScenes.add(new ParentScene(parentAndScenes[m], 
                                               (ModelScene) parentAndScenes[m+1]));
        }
    }
    
    @Override
    public ModelScene[] getPossibleScenes() {
        ModelScene[] scenes = new ModelScene[d_parentScenes.size()];
        for (int m = 0; m < d_parentScenes.size(); m++) {
            scenes[m] = d_parentScenes.get(m).scene;
        }
        return scenes;
    }

    /**
     * Get scene for specific geometry source
     */
    public ModelScene getScene(T obj) {
        // The last pair is never tested, so it acts as the fall-through scene; with no pairs at
        // all, lastIx is -1 and the get call below throws.
        int lastIx = d_parentScenes.size() - 1;
        for (int m = 0; m < lastIx; m++) {
            ParentScene ps = d_parentScenes.get(m);
            // Pairs are checked in order, so an object under two listed parents goes to the
            // earlier one.
            if (d_hierarchy.isDescendent(ps.parent, obj)) {
                return ps.scene;
            }
        }

        return d_parentScenes.get(lastIx).scene;
    }
    
    @Override
    public Predicate<T> getFilter(final ModelScene scene) {
        // Identity comparison; the first pair holding this scene supplies the filter.
        for (final ParentScene ps : d_parentScenes) {
            if (ps.scene == scene) {
                return new Predicate<T>() {
                    @Override
                    public boolean test(T o) {
                        // Objects descending from this parent pass, as do objects that getScene
                        // assigns to this scene (such as those reaching the fall-through scene).
                        return d_hierarchy.isDescendent(ps.parent, o) || getScene(o) == scene;
                    }
                };
            }
        }
        
        // A scene this finder does not know accepts nothing.
        return Filters.rejectAll();
    }
}
