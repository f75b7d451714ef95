/*
 * Describes how a surface changes an agent's speed: a FACTOR scales the agent's own speed, while a
 * CONSTANT adds a fixed terrain speed on top of it. getAbsoluteSpeed is the sum of
 * getRelativeSpeed and getTerrainSpeed, and instances are immutable values compared by type and
 * exact value.
 */
package inferno.data2;

import java.io.Serializable;

import melvotra.util.theUtil;

public class SpeedModifier implements Serializable
{
    static final long serialVersionUID = 1L;
    
    public enum Type
    {
        CONSTANT, FACTOR
    }
    
    public static final double CUTOFF_FACTOR = 0.01;
    /**
     * Shared default that leaves speed unchanged: factor 1.0 with no terrain speed.
     */
    public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1.0);
    
    public final Type type;
    public final double value;

    public SpeedModifier(Type type, double value)
    {
        this.type = type;
        this.value = value;
    }
    
    @Override
    public int hashCode()
    {
        // Addition binds before XOR, so the constant is XORed with the sum of both hashes.
        return 0x523f33fa ^ type.hashCode() + theUtil.hashCode(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj == this) || (obj instanceof SpeedModifier && (((SpeedModifier)obj).type == type) && (((SpeedModifier)obj).value == value));
    }

    public double getAbsoluteSpeed(double occSpeed, boolean walkOnMovingTerrain)
    {
        return getRelativeSpeed(occSpeed, walkOnMovingTerrain) + getTerrainSpeed();
    }

    public double getRelativeSpeed(double occSpeed, boolean walkOnMovingTerrain)
    {
        switch(type)
        {
        case CONSTANT:
            // A non-zero constant carries an agent that is not walking: value 1.5 with occSpeed
            // 1.2 gives 0 here and 1.5 absolute, or 1.2 + 1.5 = 2.7 when walking.
            return ( !walkOnMovingTerrain && (value != 0) ) ? 0 : occSpeed;
        case FACTOR:
        default:
            return value * occSpeed;
        }
    }
    
    public double getTerrainSpeed()
    {
        return (type == Type.CONSTANT) ? value : 0;
    }

    public boolean allowsMovement(boolean walkOnMovingTerrain)
    {
        if (type == Type.CONSTANT) return true;
        
        // The walk flag is not consulted; constant terrain allows movement, and a factor does only
        // when it passes the CUTOFF_FACTOR test.
        return theUtil.gt0(value, CUTOFF_FACTOR);
    }
}
