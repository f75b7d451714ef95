/*
 * Turns the two clicked points into a rectangular wall outline of a set width, lying left of,
 * centred on, or right of the clicked line. The builder is built around a room geometry builder
 * set to subtract. Alignment and width change under the builder lock and fire ALIGN and WIDTH, and
 * getShape rebuilds the outline from the current points on every call.
 */
package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

/**
 * IBuilder that creates 2-click blockers. Offers alignment and width 
 * parameters.
 * 
 */
public class WallSubBuilder extends ATwoPointBuilder
{
	public static final Object ALIGN = "WallSubBuilder.ALIGN";
	public static final Object WIDTH = "WallSubBuilder.WIDTH";
	
	public static final int WALL_ALIGN_LEFT = 0;
	public static final int WALL_ALIGN_CENTER = 1;
	public static final int WALL_ALIGN_RIGHT = 2;
	
	/**
	 * Left, center, or right.
	 */
	private int d_wallAlign = WALL_ALIGN_RIGHT;
	/**
	 * Default 0.5 ft.
	 */
	private double d_wallWidth = 0.5 * 0.3048;

	public WallSubBuilder( MerlinData data, IResponder< String> errorResp,
			WorkingPlane workingPlane)
	{
		super( data, workingPlane,
				new RoomGeomBuilder( RoomGeomBuilder.BooleanOp.SUBTRACT, errorResp));
	}
	
	public String getShapeName()
	{
		return null;
	}
	
	public void setAlignment( int align)
	{
		if ( !lock())
			return;
		
		d_wallAlign = align;
		firePropChanged( ALIGN);
		
		release();
	}
	
	public int getAlignment( int align)
	{
		return d_wallAlign;
	}
	
	public void setWidth( double width)
	{
		if ( !lock())
			return;
		
		d_wallWidth = width;
		firePropChanged( WIDTH);
		
		release();
	}
	
	public double getWidth()
	{
		return d_wallWidth;
	}
	
	@Override
	public Shape getShape()
	{
		// setAlignment does not check its value, so anything other than the three constants
		// reaches the assert and yields null.
		switch ( d_wallAlign)
		{
		case WALL_ALIGN_LEFT: return getLeftAlignedWall();
		case WALL_ALIGN_CENTER: return getCenterAlignedWall();
		case WALL_ALIGN_RIGHT: return getRightAlignedWall();
		}
		
		assert false;
		return null;
	}

	/**
	 * Returns the direction p1→p2 turned a quarter turn clockwise, (dy, −dx), scaled to size; e.g.
	 * p1 (0,0), p2 (2,0) and size 0.5 give (0, −0.5). Swapping the arguments flips the vector to
	 * the other side.
	 */
	private static Vector2d offsetVec( Point2d p1, Point2d p2, double size)
	{
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		
		Vector2d r = new Vector2d( dy, -dx);
		r.normalize();
		r.scale( size);
		
		return r;
	}
	
	private Shape getLeftAlignedWall()
	{
		Point2d p1 = getP1();
		Point2d p2 = getP2();
		
		// Until both points exist, the wall is an empty path; the other two alignments do the
		// same.
		if ( ( p1 == null) || ( p2 == null))
			return new Path2D.Double();
		
		// Passing the points in reverse puts the offset on the left of p1→p2, so the strip lies
		// left of the clicked line.
		Vector2d lVec = offsetVec( p2, p1, d_wallWidth);
		
		Point2d p3 = new Point2d( p2.x + lVec.x, p2.y + lVec.y);
		Point2d p4 = new Point2d( p1.x + lVec.x, p1.y + lVec.y);
		
		return createRect( p1, p2, p3, p4);
	}
	
	private Shape getRightAlignedWall()
	{
		Point2d p1 = getP1();
		Point2d p2 = getP2();
		
		if ( ( p1 == null) || ( p2 == null))
			return new Path2D.Double();
		
		Vector2d rVec = offsetVec( p1, p2, d_wallWidth);
		
		Point2d p3 = new Point2d( p2.x + rVec.x, p2.y + rVec.y);
		Point2d p4 = new Point2d( p1.x + rVec.x, p1.y + rVec.y);
		
		// In all three alignments the corners run forward along the right edge and back along the
		// left edge, so every outline has the same winding.
		return createRect( p4, p3, p2, p1);
	}
	
	private Shape getCenterAlignedWall()
	{
		Point2d p1 = getP1();
		Point2d p2 = getP2();
		
		if ( ( p1 == null) || ( p2 == null))
			return new Path2D.Double();
		
		// Each side gets half the width, so the clicked line becomes the wall's centre line.
		double halfWidth = d_wallWidth * 0.5; 
		
		Vector2d lVec = offsetVec( p2, p1, halfWidth);
		Vector2d rVec = new Vector2d( -lVec.x, -lVec.y);
		
		return createRect( new Point2d( p1.x + rVec.x, p1.y + rVec.y),
				new Point2d( p2.x + rVec.x, p2.y + rVec.y), 
				new Point2d( p2.x + lVec.x, p2.y + lVec.y),
				new Point2d( p1.x + lVec.x, p1.y + lVec.y));
	}
	
	private static Shape createRect( Point2d p1, Point2d p2, Point2d p3,
			Point2d p4)
	{
		Path2D.Double path = new Path2D.Double();
		path.moveTo( p1.x, p1.y);
		path.lineTo( p2.x, p2.y);
		path.lineTo( p3.x, p3.y);
		path.lineTo( p4.x, p4.y);
		path.closePath();
		
		return path;
	}
}
