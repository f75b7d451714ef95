package eltabex.domain.zones;

import java.io.Serializable;
import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.ABridgeObj;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.Task;

/** Represents a <b>leakage</b> connection between two <b>Zones</b>. */

 
public class Leak extends ABridgeObj implements Serializable {

    static final long serialVersionUID = 1L;

    /** The first <b>Zone</b> in the leakage connection. */ 
    public final Zone zone1;
    
    /** The second <b>Zone</b> in the leakage connection. */
    public final Zone zone2;
    
    /** The leakage area between the two connected <b>Zones</b>. */
    public final UnitDouble area;
    
    
    /** Creates a leakage connection between two <b>Zones</b> with the given area. */
    
    public Leak(
        Zone zone1,
        Zone zone2,
        UnitDouble area) {

        super();
        
        this.zone1 = zone1;
        this.zone2 = zone2;
        this.area = area;
    }
    
    /** Returns the <b>Zone</b> on the other side of the connection. */
    
    public Zone otherZone(Zone z) {
        // Any zone that is not zone1, including null or an unconnected zone, yields zone1, so
        // callers should check containsZone first.
        return (z == this.zone1 ? this.zone2 : this.zone1);
    }
    
    
    /** Tests if the leakage connection connects to a particular <b>Zone</b>. */
    
    public boolean containsZone(Zone z) {

        return (this.zone1 == z || this.zone2 == z);
    }


    /** Tests equality with another <b>Leak</b>. Two <b>Leaks</b> are equal if they connect the same <b>Zones</b> and have the same areas. */ 
    
    @Override
    public boolean equals(Object obj) {
        
        if(obj == this)
            return true;
        
        if(!(obj instanceof Leak))
            return false;
        
        Leak leak = (Leak) obj; 
                
        // Zone order is ignored, so a leak from A to B equals one from B to A when the areas
        // match.
        return ((this.zone1 == leak.zone1 && this.zone2 == leak.zone2)
        
        ||
        
        (this.zone1 == leak.zone2 && this.zone2 == leak.zone1)) && this.area.equals(leak.area);
    }
    
    @Override
    public int hashCode() {
        
        // Summing the zone hashes makes the result independent of zone order, which keeps it
        // consistent with equals for swapped zones.
        return 232753806 + this.zone1.hashCode() + this.zone2.hashCode() + this.area.hashCode();
    }

    @Override
    public boolean isEquiv(Object obj) {
    
        return this.equals(obj);
    }
    
    @Override
    public void getBridgedObjects(Collection<IPyroObject> objs) {
        
        // Both zones are added in order, so a leak whose two sides are the same zone adds it
        // twice.
        objs.add(this.zone1);
        objs.add(this.zone2);
    }


    /** Returns a text description listing the connected zone names and the area. */
    @Override
    public String toString() {
        return String.format("Leak[zone1=\"%s\",zone2=\"%s\",area=%s]",this.zone1.getName(),this.zone2.getName(),this.area.toString());
    }

    
    @Override
    public Task taskReplaceDep(
        final IPyroObject old, 
        final IPyroObject replacement) {

        // The current zones are captured now so that set can decide which field held the replaced
        // zone, even after a field has changed.
        final Zone oldZone1 = this.zone1;
        final Zone oldZone2 = this.zone2;

        return new AReplaceRefTask<Zone>(old, replacement) {

            @Override
            protected void set(Zone setZone) {

                // When both zones are the old zone, only zone1 is reassigned; failures to write a
                // final field are printed and otherwise ignored.
                if(oldZone1 == old)
                    try {Util.assignFinalField(Leak.this,"zone1",setZone);} catch(Exception e) {e.printStackTrace();}

                else if(oldZone2 == old)
                    try {Util.assignFinalField(Leak.this,"zone2",setZone);} catch(Exception e) {e.printStackTrace();}
            }

        };
    }
}
