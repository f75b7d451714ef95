/*
 * Immutable stair geometry whose slope is rise over tread, computed once in the constructor.
 */
package inferno.data2;

import java.io.Serializable;

public class StairData implements Serializable
{
    static final long serialVersionUID = 1L;
    
    /** rise of the steps */
    public final double rise;
    /** length of the steps */
    public final double tread;
    public final double slope;

    public StairData(double rise, double tread)
    {
        this.rise = rise;
        this.tread = tread;
        // A zero tread gives an infinite slope signed like the rise, e.g. rise 0.2 gives positive
        // infinity; zero rise and zero tread give NaN.
        this.slope = (tread == 0) ? Double.POSITIVE_INFINITY * Math.signum(rise) : rise / tread;
    }
    
    public double getSlope()
    {
        return slope;
    }//fun
}//class
