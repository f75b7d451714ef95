/*
 * Holds the settings for the next occupant to be placed: name, profile, behavior, location, room
 * and a random seed. `setLocation` checks a requested point against the model and keeps a room
 * only when the placement is valid. `canCreate` and `createAgent` depend on that room.
 * `createAndAddAgent` adds the agent through an undoable operation and draws a new seed. As an
 * event observer, it swaps in a replacement when its profile or behavior is removed from the data.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.stat.ICurve;

public class AgentDropper extends MerlinProps implements IEventObserver
{
    public final static Object NAME_CHANGED = "AgentDropper.NAME_CHANGED";
    
    public final static Object LOC_CHANGED = "AgentDropper.LOC_CHANGED";
    
    public final static Object CREATE_AGENT = "AgentDropper.CREATE_AGENT";
    
    public final static Object PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED";
    
    public final static Object BEHAVIOR_CHANGED = "AgentDropper.BEHAVIOR_CHANGED";
    
    private final MerlinData d_data;
    
    private String d_name;
    
    private UnitPoint3D d_location = new UnitPoint3D(0, 0, 0, SI.METER);

    private IEgressOccupiable d_room = null;

    private OccProfile d_currentProfile;
    
    private Behavior d_behavior;
    
    /**
     * The seed is passed to orientation sampling in `setLocation` and to each created agent. It is
     * replaced after every agent is created.
     */
    private long d_profileSeed = OccProfile.newSeed();
    
    public AgentDropper(MerlinData data)
    {
        d_data = data;
        // The data must hold at least one profile and one behavior; `iterator().next()` throws on
        // an empty collection.
        d_currentProfile = data.profiles.getMembers().iterator().next();
        d_behavior = data.behaviors.getMembers().iterator().next();
        d_name = null;
        d_data.getEvents().addObserver(this);
    }

    public void setProfile(OccProfile prof)
    {
        if( !lock() ) return;
        d_currentProfile = prof;
        firePropChanged(PROFILE_CHANGED);
        release();
    }
    
    public OccProfile getProfile() {return d_currentProfile;}
    
    public void setBehavior(Behavior behavior)
    {
        if( !lock() ) return;
        d_behavior = behavior;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }
    
    public Behavior getBehavior() {return d_behavior;}

    @Override
    public void update(Events events)
    {
        // A removed profile or behavior is replaced by the first deep member of its collection,
        // through the normal setter, so the change events fire.
        if( events.getEvents(OccProfile.class).getRemovedObjs().contains(d_currentProfile) )
            setProfile(d_data.profiles.getDeepMembers(OccProfile.class).iterator().next());
        if( events.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior) )
            setBehavior(d_data.behaviors.getDeepMembers(Behavior.class).iterator().next());
    }
    
    public long getProfileSeed() {return d_profileSeed;}
    
    public boolean canCreate()
    {
        return d_room != null;
    }
    
    public void setName(String name)
    {
        if( !lock() ) return;
        d_name = name;
        firePropChanged(NAME_CHANGED);
        release();
    }

    public String getName() {return d_name;}
    
    /**
     * If no room is found, or the placement overlaps agents or walls, or fails the profile's room
     * filter, the raw location is kept and the room is cleared, which makes `canCreate` false.
     * Otherwise the adjusted point is stored, converted back into the unit of `loc`.
     */
    public void setLocation(UnitPoint3D loc)
    {
        if( !lock() ) return;
        
        Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(d_currentProfile);
        // The starting angle is drawn from the profile's initial-orientation distribution with the
        // current seed, in the application's angle unit.
        double angleDeg = d_currentProfile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), d_profileSeed).getValue(MerlinApp.getApp().getUnitSystem().getAngle());
        int options = 8;
        
        OccLocation result = d_data.findValidOccLocation(d_currentProfile.getProperty(OccProfile.PROP_SHAPE),
                                                      loc.getPoint3dValue(Geometry.LENGTH_UNIT),
                                                      getShoulderWidth(), angleDeg, options,
                                                      roomFilter);
        if( result.room == null || result.isOverlappingAgents() || result.overlapsWalls || result.failsFilter )
        {
            d_location = loc;
            d_room = null;
        }
        else
        {
            d_location = UnitPoint3D.convert(result.point, Geometry.LENGTH_UNIT, loc.getUnit());
            d_room = result.room;
        }
        firePropChanged(LOC_CHANGED);
        release();
    }
    
    public UnitPoint3D getLocation() {return d_location;}
    
    public IEgressOccupiable getRoom() {return d_room;}
    
    /**
     * The empty overlap list and false flags match what `setLocation` allows, since it keeps a
     * room only when there are no overlaps.
     */
    public OccLocation getOccLocation() {return new OccLocation(d_room, Collections.EMPTY_LIST, false, false, d_location.getPoint3dValue(Geometry.LENGTH_UNIT));}
    
    public UnitDouble getShoulderWidth()
    {
        ICurve diam = d_currentProfile.getProperty(OccProfile.PROP_DIAMETER);
        // Uses the largest value of the diameter curve, so placement is checked against the widest
        // occupant this profile can give.
        return diam.getMax();
    }
    
    public UnitDouble getGeomShoulderWidth()
    {
        return getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
    }
    
    public EgressAgent createAgent()
    {
        if( d_room == null )
            return null;
        // The agent gets a new `OccProfile` built from the current one, along with the current
        // behavior and seed.
        EgressAgent agent = new EgressAgent(new OccProfile(d_currentProfile), d_behavior, d_profileSeed);
        agent.setName(d_data.occNameGen.nextName(false));
        agent.setLocation(getOccLocation());
        return agent;
    }
    
    public void createAndAddAgent(Component c)
    {
        final EgressAgent agent = createAgent();
        if( agent == null )
            return;
        // The agent already holds the old seed, so only later agents use the new one.
        d_profileSeed = OccProfile.newSeed();
        
        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                try
                {
                    Undo.begin(Intl.intl("New Occupant"));
                    // The undo entry is recorded before the agent is added, and the new agent
                    // becomes the whole selection.
                    Undo.insertUndoEntry_delete(d_data, d_data.agents, agent);
                    d_data.agents.add(agent);
                    d_data.selection.set(agent);
                    Undo.end(data);
                }
                finally {data.endWrite();}
            }
        };
        UIHook.run(c, "AgentDropper.createAndAddAgent", op, 4);
        pause();
        firePropChanged(CREATE_AGENT);
        resume();
    }
}
