/*
 * Holds the settings for dropping occupants into a dragged rectangle: an occupant count, a spacing
 * and weighted distributions of profiles and behaviors. The constructor gives the superclass a
 * callback that turns a finished drag into a createRect call with the tool's model. createRect
 * copies the chosen count into the occupancy spec and queues an operation that names a new group
 * and hands everything to AddOccupants.addOccupants. Data events are observed so that removed
 * profiles or behaviors leave the distributions. Each setter takes the builder lock and fires its
 * own change key.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupants;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.tools.NewAgentRectTool;

import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.NameGenerator;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

public class AgentRectDropper extends RectBuilder implements IEventObserver {
    public static final Object COUNT_CHANGED = "AgentRectDropper.COUNT_CHANGED";
    public static final Object SPACING_CHANGED = "AgentRectDropper.SPACING_CHANGED";
    public static final Object PROFILE_CHANGED = "AgentRectDropper.PROFILE_CHANGED";
    public static final Object BEHAVIOR_CHANGED = "AgentRectDropper.BEHAVIOR_CHANGED";

    private final MerlinData d_data;
    private OccupancySpec d_occupancy;
    /**
     * Passed unchanged, with d_maxNumTries, to AddOccupants.addOccupants; no method here changes
     * either value.
     */
    private UnitDouble d_searchTimeout = new UnitDouble(0.125, SI.SECOND);
    private int d_maxNumTries = 200;
    private IUrn<OccProfile> d_profileDist;
    private IUrn<Behavior> d_behaviorDist;
    /**
     * The count the user picked is kept apart from d_occupancy until fixOccSpec copies it in at
     * createRect time.
     */
    private IOccCount d_occType;
    private final NameGenerator d_nameGenerator = new NameGenerator(Intl.intl("AddToRectTool") + "_");

    /**
     * @param md
     * @param workingPlane
     * @param newAgentRectTool
     *            the tool which has control over this builder. When a drag is completed, the rectangle is created
     *            from the tool's model.
     */
    public AgentRectDropper(MerlinData md, WorkingPlane workingPlane, final NewAgentRectTool newAgentRectTool) {
        super(md, workingPlane, (data, builder, geom) -> {
            // Drags at or below a tolerance of 1 create nothing. props() is cast to this class, so
            // the tool must carry an AgentRectDropper as its properties.
            if (newAgentRectTool.dragAboveTolerance(1)) {
                ((AgentRectDropper) newAgentRectTool.props()).createRect(MerlinApp.getApp().getActiveFrame(),
                        Collections.singletonList(newAgentRectTool.getModel()));
            }
        });

        d_data = md;
        // The spec returned by md is changed in place here, and setSpacing later writes into this
        // same object.
        d_occupancy = md.getDefaultOccupancySpec();
        d_occupancy.setOccCount(new ConstOccCount(10));
        d_occupancy.setSpacing(1);

        d_occType = new ConstOccCount(10);

        // Fails with NoSuchElementException if md has no OccProfile members; the starting
        // distribution holds only this first profile.
        OccProfile defProf = md.profiles.getMembers(OccProfile.class).iterator().next();
        d_profileDist = new Urn<>(new OccProfile[] { defProf });

        Behavior defBehavior = md.behaviors.getMembers(Behavior.class).iterator().next();
        d_behaviorDist = new Urn<>(new Behavior[] { defBehavior });

        d_data.getEvents().addObserver(this);
    }

    @Override
    public void update(Events events) {
        // Both distributions are rebuilt on every event batch. Deep members supply the fallback
        // object used when weights fall short.
        d_profileDist = updateDist(events, d_profileDist, OccProfile.class, d_data.profiles.getDeepMembers(OccProfile.class));
        d_behaviorDist = updateDist(events, d_behaviorDist, Behavior.class, d_data.behaviors.getDeepMembers(Behavior.class));
    }

    private static <T> IUrn<T> updateDist(Events events, IUrn<T> dval, Class<T> clazz, Collection<T> availObjs) {
        // If something changed containing members of interest,
        // remove those objects and if the total is less than 1,
        // increase the weight associated with the first object 
        // to make the total 1.
        Map<T, Double> dist = dval.getWeights();
        // Removing from the key set removes the entries from the weight map itself. The rebalance
        // runs only when something was actually removed.
        if (dist.keySet().removeAll(events.getEvents(clazz).getRemovedObjs())) {
            double total = sum(dist.values());
            // Example: weights {A:0.5, B:0.3, C:0.2} with C removed leave a total of 0.8. With A
            // first available, total becomes 0.8 - 0.5 = 0.3, and A is set to 0.7, so the sum is
            // 1. If the first object had no weight, it simply takes 1 - total.
            if (theUtil.lt(total, 1, 1e-6)) {
                // Precondition: at least one object of this type must still exist, or next() below
                // throws.
                assert !availObjs.isEmpty();
                T firstObj = availObjs.iterator().next();
                double fracForFirst = dist.containsKey(firstObj) ? dist.get(firstObj) : 0.0;
                // subtract out the frac associated with firstObj
                total -= fracForFirst;
                double remain = 1.0 - total;
                dist.put(firstObj, remain);
            }
        }

        // A new urn is built even when nothing was removed.
        return UrnUtil.newUrn(dist);
    }

    private static double sum(Collection<Double> values) {
        double total = 0;
        for (Double frac : values) {
            total += frac;
        }
        return total;
    }

    public IUrn<OccProfile> getProfileDist() {
        return d_profileDist;
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public void setProfileDist(IUrn<OccProfile> oProf) {
        // If the lock cannot be taken, the value stays unchanged and no event fires.
        if (!lock()) {
            return;
        }
        d_profileDist = oProf;
        firePropChanged(PROFILE_CHANGED);
        release();
    }

    public IUrn<Behavior> getBehaviorDist() {
        return d_behaviorDist;
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public void setBehaviorDist(IUrn<Behavior> behavior) {
        if (!lock()) {
            return;
        }
        d_behaviorDist = behavior;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }

    public IOccCount getOccCount() {
        return d_occType;
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public void setOccCount(IOccCount count) {
        if (!lock()) {
            return;
        }
        d_occType = count;
        firePropChanged(COUNT_CHANGED);
        release();
    }

    public int getSpacing() {
        return d_occupancy.getSpacing();
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public void setSpacing(int spacing) {
        if (!lock()) {
            return;
        }
        // Unlike the count, spacing goes straight into the occupancy spec.
        d_occupancy.setSpacing(spacing);
        firePropChanged(SPACING_CHANGED);
        release();
    }

    private void fixOccSpec() {
        // Must run before the operation is queued so that addOccupants sees the latest count.
        d_occupancy.setOccCount(d_occType);
    }

    public void createRect(Component c, final Collection<Model> pgeoms) {
        fixOccSpec();
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                String newGroupName = d_nameGenerator.generateName();
                // The name is registered with the generator right after it is produced.
                d_nameGenerator.registerName(newGroupName);

                // An unseeded Random is created for each run, so two drops with the same settings
                // can place occupants differently.
                Random rgen = new Random();
                AddOccupants.addOccupants(app, md, rgen,
                        d_searchTimeout, d_maxNumTries, pgeoms, d_occupancy, d_profileDist, d_behaviorDist,
                        newGroupName);
            }
        };
        UIHook.run(c, "AgentRectDropper.createRect", op, 4);
    }
}
