/*
 * Collects two 2D points for a planar geometry builder, each with a flag saying whether it is
 * committed. The setters store a copy of the point and fire `P1_SET` or `P2_SET`. The `commit`
 * methods change only the flag. Once both points are committed and they differ, `complete` adds
 * the geometry through the superclass, clears the points and fires `COMPLETED`.
 */
package merlin.builders;

import java.awt.Component;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

public abstract class ATwoPointBuilder extends PlanarGeomBuilder
{
    public static final Object P1_SET = "ATwoPointBuilder.P1_SET";
    
    public static final Object P2_SET = "ATwoPointBuilder.P2_SET";
    
    private Point2d d_p1 = null;
    private Point2d d_p2 = null;
    
    private boolean d_p1Committed = false;
    private boolean d_p2Committed = false;
    
    public ATwoPointBuilder(MerlinData data, WorkingPlane workingPlane, IGeomBuilder builder)
    {
        super(data, workingPlane, builder);
        reset();
    }

    public void setP1(Point2d p1, boolean commit)
    {
        if( !lock() ) return;
        // The argument is copied, so later changes to the caller's point do not move the stored
        // one.
        this.d_p1 = new Point2d(p1);
        this.d_p1Committed = commit;
        firePropChanged(P1_SET);
        release();
    }
    
    /**
     * Returns false when no point has been set yet. Unlike `setP1`, it does not take the lock.
     */
    public boolean commitP1(boolean commit)
    {
        if( d_p1 == null ) return false;
        this.d_p1Committed = commit;
        firePropChanged(P1_SET);
        return true;
    }
    
    public boolean isP1Committed() {return d_p1Committed;}

    public Point2d getP1() {return d_p1;}

    public void setP2(Point2d p2, boolean commit)
    {
        if( !lock() ) return;
        this.d_p2 = new Point2d(p2);
        this.d_p2Committed = commit;
        firePropChanged(P2_SET);
        release();
    }

    public boolean commitP2(boolean commit)
    {
        if( d_p2 == null ) return false;
        this.d_p2Committed = commit;
        firePropChanged(P2_SET);
        return true;
    }
    
    public boolean isP2Committed() {return d_p2Committed;}
    
    public Point2d getP2() {return d_p2;}

    @Override
    public boolean isReadyToBegin() {return !d_p1Committed && !d_p2Committed;}
    
    public boolean isComplete() {return d_p1Committed && d_p2Committed;}

    /**
     * Both flags set implies both points are non-null, since a flag is set only with a point.
     * Equal points are rejected, which avoids zero-length geometry.
     */
    public boolean canComplete() {return d_p1Committed && d_p2Committed && !d_p2.equals(d_p1);}
    
    public boolean canCancel() {return !isComplete();}
    
    public void complete(Component c)
    {
        assert canComplete();
        super.addGeom(c);
        // The reset comes before `COMPLETED` fires, so listeners see the points already cleared.
        reset();
        firePropChanged(COMPLETED);
    }
    
    @Override
    public void reset()
    {
        this.d_p2 = null;
        this.d_p1 = null;
        this.d_p2Committed = false;
        this.d_p1Committed = false;
    }
}
