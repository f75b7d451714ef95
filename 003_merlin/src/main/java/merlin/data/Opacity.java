/*
 * Holds one fixed float opacity; equality compares that float with ==, while the hash uses its raw
 * bits.
 */
package merlin.data;

/**
 * Stores an opacity value.
 */
public class Opacity implements IOpacity
{
    public final float val;
    
    public Opacity(float val)
    {
        this.val = val;
    }
    
    
    @Override
    public int hashCode()
    {
        return Float.floatToRawIntBits(val);
    }
    
    
    @Override
    public boolean equals(Object obj)
    {
        return obj == this  ||  obj instanceof Opacity  &&  ((Opacity)obj).val == this.val;
    }


    @Override
    public float getValue()
    {
        return val;
    }
}
