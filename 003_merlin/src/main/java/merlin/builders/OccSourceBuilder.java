/*
 * Turns a drawn planar shape into an occupant source. build takes the shape's bounding box,
 * thickens it vertically and creates the source through createOccSourceObj. It then appends the
 * source to the model's source list as one undoable step under the write lock. createOccSourceObj
 * can also be given an egress component instead of a box, and gives each new source single-choice
 * default distributions.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;
import melvotra.util.stat.Urn;

public class OccSourceBuilder implements PlanarGeomBuilder.IGeomBuilder
{
    /**
     * Subtracted from the bottom and added to the top of the box in build. A shape lying flat at z
     * = 0 thus becomes a box from -0.19 to 0.19 instead of one with zero height.
     */
    private final double Z_TOLERANCE = 0.19d;

    @Override
    public void build(MerlinData md, PlanarGeomBuilder builder, IGeom geom)
    {
        AABox abox = geom.getBoundingBox(new AABox());
        // An invalid box ends the build with nothing added and the name generator not advanced.
        if (!abox.isValid()) {
            return;
        }
        abox.set(abox.getMinX(), abox.getMinY(), abox.getMinZ() - Z_TOLERANCE, abox.getMaxX(), abox.getMaxY(),
                abox.getMaxZ() + Z_TOLERANCE);

        INameGenerator nameGenerator = md.occSourceNameGen;

        OccSourceObj obj = createOccSourceObj(md, abox, null, nameGenerator);

        md.beginWrite();
        try {
            Undo.begin(Intl.intl("New Occupants Source"));
            try {
                AddObject.add(md, md.occSources, md.occSources.getMembers().size(), new OccSourceObj[] { obj });
            }
            finally {
                Undo.end(md);
                // In the finally, so the next source gets a new name even if adding this one
                // fails.
                nameGenerator.nextName();
            }
        }
        finally {
            md.endWrite();
        }
    }

    /**
     * The box takes precedence: comp is used only when abox is null, and it must then be non-null
     * itself.
     */
    static public OccSourceObj createOccSourceObj(MerlinData md, AABox abox, IEgressComp comp,
            INameGenerator nameGenerator)
    {

        String name = nameGenerator.getCurrentName();
        OccSourceObj obj;
        if (null != abox) {
            obj = new OccSourceObj(name, abox);
        }
        else {
            assert null != comp;
            obj = new OccSourceObj(name, comp);
        }
        // Profile and behavior each take the first entry from the flattened model collections, so
        // at least one of each must exist.
        obj.set(OccSourceObj.PROP_PROFILE_DIST,
                new Urn<>(
                        new OccProfile[] { md.profiles.flatten(OccProfile.class).iterator().next() }));
        obj.set(OccSourceObj.PROP_BEHAVIOR_DIST,
                new Urn<>(
                        new Behavior[] { md.behaviors.flatten(Behavior.class).iterator().next() }));
        obj.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST,
                new Urn<>(
                        new OccGroupTypeObj[] { md.occGroupTypes.NO_GROUP_TYPE }));

        return obj;
    }

}
