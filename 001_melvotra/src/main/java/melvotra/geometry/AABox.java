package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 Axis aligned bounding box with double precision bounds.
 */
public class AABox implements Serializable, Cloneable, ISearchVol, ITest<AABox> {

	static final long serialVersionUID = 1;

	// Machine epsilon for double
	public static final double VOL_EPS = 2.220446049250313e-16;

    private double d_minx;
    private double d_miny;
    private double d_minz;
    private double d_maxx;
    private double d_maxy;
    private double d_maxz;

	// Starts as an inverted box that can be grown by adding points
	public AABox() {
		// Inverted bounds (min = MAX_VALUE, max = -MAX_VALUE) make the first added point or box
		// set both min and max, because any finite value beats them. isValid() is false until
		// something is added.
		this(Double.MAX_VALUE,   Double.MAX_VALUE,  Double.MAX_VALUE,
		    -Double.MAX_VALUE,  -Double.MAX_VALUE, -Double.MAX_VALUE);
	}
	public AABox(AABox box) {
		this(box.d_minx, box.d_miny, box.d_minz,
		  	 box.d_maxx, box.d_maxy, box.d_maxz);
	}
	public AABox(Point3d min, Point3d max) {
		set(min, max);
	}
	public AABox(double minx, double miny, double minz,
			     double maxx, double maxy, double maxz) {
		d_minx = minx; d_miny = miny; d_minz = minz;
		d_maxx = maxx; d_maxy = maxy; d_maxz = maxz;
	}
	public AABox(Point3d p) {
		// A point box has min equal to max, so it is valid but has zero volume.
		d_minx = d_maxx = p.x;
		d_miny = d_maxy = p.y;
		d_minz = d_maxz = p.z;
	}
	public AABox(Point3d ... points) {
	    // Create empty box
		this();
		
		// Add all the points to the thing
		add(points);
	}
	
	public double getWidth() { return d_maxx - d_minx; }
	public double getDepth() { return d_maxy - d_miny; }
	public double getHeight() { return d_maxz - d_minz; }
	
	/**
	 * Creates an 'infinite' box
	 * @return AABox
	 */
	public static AABox infinite() {
		return new AABox(
				new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY),
				new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
	}
	
	/**
	 * Tests for an infinite bound
	 */
	public boolean isInfinite() {
		return Double.isInfinite(d_minx)
		    || Double.isInfinite(d_miny)
		    || Double.isInfinite(d_minz)
		    || Double.isInfinite(d_maxx)
		    || Double.isInfinite(d_maxy)
		    || Double.isInfinite(d_maxz);
	}
	
	/**
	 * Returns true when the squared distance from min to max overflows to infinity. This covers
	 * infinite bounds and also finite ones that are far enough apart, such as an unreset inverted
	 * box with about 1e308 per axis.
	 */
	public boolean hasUnsafeBounds() {
		// If diff = inf, then the bounds are unsafe
		return Double.isInfinite(getMin().distanceSquared(getMax()));
	}
	
	/**
	 * Resets the aabox back to an empty, inverted bound
	 */
	public void reset() {
		d_minx = d_miny = d_minz = Double.MAX_VALUE;
		d_maxx = d_maxy = d_maxz = -Double.MAX_VALUE;
	}
	
	/**
	 * Return true if the min <= max for this bound.
	 * @return boolean
	 */
	public boolean isValid() {
		return (d_minx <= d_maxx)
			&& (d_miny <= d_maxy)
			&& (d_minz <= d_maxz);
	}

	public void set(Point3d min, Point3d max) {
		d_minx = min.x; d_miny = min.y; d_minz = min.z;
		d_maxx = max.x; d_maxy = max.y; d_maxz = max.z;
	}

	public void set(double minx, double miny, double minz,
					double maxx, double maxy, double maxz) {
		d_minx = minx; d_miny = miny; d_minz = minz;
		d_maxx = maxx; d_maxy = maxy; d_maxz = maxz;	
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("AABox{");
		sb.append(getMin().toString() + " --> ");
		sb.append(getMax().toString() + "}");
		return sb.toString();
	}

	public Point3d getCenter() {
		return new Point3d((d_minx + d_maxx) * 0.5,
		                   (d_miny + d_maxy) * 0.5,
		                   (d_minz + d_maxz) * 0.5);
	}

	public Point3d getMin() {
		return new Point3d(d_minx, d_miny, d_minz);
	}

	public Point3d getMax() {
		return new Point3d(d_maxx, d_maxy, d_maxz);
	}

	public Point3d[] getVerts() {
		return getVerts(true);
	}
	
	public Point3d[] getVerts(boolean allowShared) {
		Point3d[] verts = new Point3d[8];
		
		verts[0] = mmm();
		verts[1] = mmM();
		verts[2] = mMm();
		verts[3] = mMM();
		
		verts[4] = Mmm();
		verts[5] = MmM();
		verts[6] = MMm();
		verts[7] = MMM();
		
		// Break the shared point
		if (!allowShared) {
			// mmm() and MMM() give the same objects as getMin() and getMax(); with allowShared
			// false, these two corners get their own copies.
			verts[0] = new Point3d(verts[0]);
			verts[7] = new Point3d(verts[7]);
		}
		
		return verts;
	}

	public double getMinX() { return d_minx; }
	public double getMinY() { return d_miny; }
	public double getMinZ() { return d_minz; }
	public double getMaxX() { return d_maxx; }
	public double getMaxY() { return d_maxy; }
	public double getMaxZ() { return d_maxz; }

	public void add(ISearchVol vol) {
		if (vol instanceof AABox) {
			// Volumes that are not AABox are ignored, and the bounds stay unchanged.
			add((AABox) vol);
		}
	}
	public void add(AABox box) {
		if (box.d_minx < d_minx) d_minx = box.d_minx;
		if (box.d_maxx > d_maxx) d_maxx = box.d_maxx;
		if (box.d_miny < d_miny) d_miny = box.d_miny;
		if (box.d_maxy > d_maxy) d_maxy = box.d_maxy;
		if (box.d_minz < d_minz) d_minz = box.d_minz;
		if (box.d_maxz > d_maxz) d_maxz = box.d_maxz;
	}
	public void add(Point3d ... points) {
		for (Point3d p : points) {
			add(p);
		}
	}
	public void add(Point3d p) {
		addPoint(p.x, p.y, p.z);
	}
	public void addPoint(double x, double y, double z) {
		if (x < d_minx) d_minx = x;
		if (x > d_maxx) d_maxx = x;
		if (y < d_miny) d_miny = y;
		if (y > d_maxy) d_maxy = y;
		if (z < d_minz) d_minz = z;
		if (z > d_maxz) d_maxz = z;
	}
	
	/**
	 * Returns the volume of this box.
	 * @return volume double
	 */
	public double volume() {
		// Returns 0 for a flat box. For an inverted box the extents are negative, so the sign
		// depends on how many axes are inverted.
		return (d_maxx - d_minx) * (d_maxy - d_miny) * (d_maxz - d_minz);
	}
	
	public double volume(double epsilon) {
		// epsilon is added to each extent, so a flat or single-point box still gets a positive
		// volume. An inverted box can still give a negative or huge value.
		double dx = d_maxx - d_minx + epsilon;
		double dy = d_maxy - d_miny + epsilon;
		double dz = d_maxz - d_minz + epsilon;
		return dx * dy * dz;
	}
	
	/**
	 * Volume including machine epsilon based limit test
	 */
	public double volumeEps() {
		return volume(VOL_EPS);
	}
	
	/**
	 * Sets the min and max to the unsetVal
	 * if the bounds are invalid.  If the min == max,
	 * grows the bounds by unsetVal; if only some axes
	 * are flat, grows those axes by offsetVal.
	 * 
	 * @param unsetVal double val
	 * @param offsetVal double val
	 * @return AABox this bound again
	 */
	public AABox ensureValidSize(double unsetVal, double offsetVal) {
		Point3d min = getMin();
		Point3d max = getMax();
		
		// An inverted or reset box becomes a cube of half-size unsetVal around the origin, and any
		// earlier bounds are dropped.
		if (!isValid()) {
			set(new Point3d(-unsetVal, -unsetVal, -unsetVal),
				new Point3d(unsetVal, unsetVal, unsetVal));
			return this;
		}

		// A single-point box grows by unsetVal on every axis. For example, the point (1,2,3) with
		// unsetVal 0.5 becomes (0.5,1.5,2.5) --> (1.5,2.5,3.5).
		if (min.equals(max)) {
			set(new Point3d(min.x - unsetVal, min.y - unsetVal, min.z - unsetVal),
				    new Point3d(max.x + unsetVal, max.y + unsetVal, max.z + unsetVal));
			return this;
		}
		
		// Only the flat axes are widened, by offsetVal each way. A box of 0..2 in x, 5..5 in y and
		// 0..1 in z with offsetVal 0.1 gets y = 4.9..5.1. min and max here are copies, so the
		// fields change only at set().
		if (min.x == max.x) {
			min.x -= offsetVal;
			max.x += offsetVal;
		}
		if (min.y == max.y) {
			min.y -= offsetVal;
			max.y += offsetVal;
		}
		if (min.z == max.z) {
			min.z -= offsetVal;
			max.z += offsetVal;
		}
		
		set(min, max);
		return this;
	}
	
	/**
	 * Returns true only for points strictly inside, so a point on the boundary gives false.
	 */
	public boolean cull(Point3d point) {
		return
			!(point.x <= d_minx || point.x >= d_maxx ||
			point.y <= d_miny || point.y >= d_maxy ||
			point.z <= d_minz || point.z >= d_maxz);
	}
	
	/**
	 * Tests for equal bounds (min and max) only
	 * @param obj Object
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AABox))
			return false;
		
		AABox box = (AABox) obj;
		return this.d_minx == box.d_minx
		    && this.d_miny == box.d_miny
		    && this.d_minz == box.d_minz
		    && this.d_maxx == box.d_maxx
		    && this.d_maxy == box.d_maxy
		    && this.d_maxz == box.d_maxz;
	}
	
	public int hashCode() {
		// The six bounds are summed, so boxes with different bounds but the same total share a
		// hash. This still agrees with equals().
		return theUtil.hashCode(
			d_minx+d_miny+d_minz+d_maxx+d_maxy+d_maxz);
	}
	
	/**
	 * Returns a copy of this box.
	 */
	public Object clone() { return new AABox(this); }
	
	////////////////////////////////////////
	///  Tests for 3D Containment
	////////////////////////////////////////
	public ConvexHull.PointClassify classify(Point3d p, double tolerance) {
		// INSIDE is checked first, so ON means within tolerance of a face, that is outside the box
		// shrunk by tolerance and inside the box grown by tolerance.
		if (innerPt(p, tolerance)) {
			return ConvexHull.PointClassify.INSIDE;
		}
		if (contains(p, tolerance)) {
			return ConvexHull.PointClassify.ON;
		}
		return ConvexHull.PointClassify.OUTSIDE;
	}

	/**
	 * Tests if point is inside the AABox.
	 * @param p the point to test
	 * @return boolean value
	 */
	public boolean contains(Point3d p) {
	      return ( (d_minx <= p.x) && (p.x <= d_maxx) &&
	    		   (d_miny <= p.y) && (p.y <= d_maxy) &&
	               (d_minz <= p.z) && (p.z <= d_maxz) );
	}
	
	public boolean containsOneOf(Point3d ... points) {
		for (Point3d p : points) {
			if (contains(p)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tests if point is inside the AABox.
	 * @param p the point to test
	 * @param tolerance amount to extend box by
	 * @return boolean value
	 */
	public boolean contains(Point3d p, double tolerance) {
		  return ( ((d_minx - tolerance) <= p.x) && (p.x <= (d_maxx + tolerance)) &&
				   ((d_miny - tolerance) <= p.y) && (p.y <= (d_maxy + tolerance)) &&
		           ((d_minz - tolerance) <= p.z) && (p.z <= (d_maxz + tolerance)) );
	}
	
	/**
	 * Tests if a point strictly inside the box
	 * @param pt Point3d
	 * @return boolean value
	 */
	public boolean innerPt(Point3d pt) {
		return ( (d_minx < pt.x) && (pt.x < d_maxx) &&
	             (d_miny < pt.y) && (pt.y < d_maxy) &&
	             (d_minz < pt.z) && (pt.z < d_maxz) );
	}
	
	/**
	 * Tests if a point strictly inside the box,
	 * including a tolerance buffer
	 * @param p Point3d
	 * @param tolerance double value
	 * @return boolean value
	 */
	public boolean innerPt(Point3d p, double tolerance) {
		  // A positive tolerance shrinks the box, and a negative one grows it. With 0..10 and
		  // tolerance 1, a point must lie strictly between 1 and 9.
		  return ( ((d_minx + tolerance) < p.x) && (p.x < (d_maxx - tolerance)) &&
				   ((d_miny + tolerance) < p.y) && (p.y < (d_maxy - tolerance)) &&
		           ((d_minz + tolerance) < p.z) && (p.z < (d_maxz - tolerance)) );
		
	}
	
	///////////////////////////////
	///// Searching & ITest methods
	///////////////////////////////
	
	public melvotra.geometry.search.Containment test(AABox bb) {
		return contains(d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz,
				bb.d_minx, bb.d_miny, bb.d_minz, bb.d_maxx, bb.d_maxy, bb.d_maxz);
	}
	
	public melvotra.geometry.search.Containment test(AABox bb, double tol) {
		// Both boxes grow by tol on every side, so the containment test itself is unaffected by
		// tol; only the overlap test gains about 2*tol of slack per axis.
		return contains(d_minx - tol, d_miny - tol, d_minz - tol, d_maxx + tol, d_maxy + tol, d_maxz + tol,
				bb.d_minx - tol, bb.d_miny - tol, bb.d_minz - tol, bb.d_maxx + tol, bb.d_maxy + tol, bb.d_maxz + tol);
	}
	
	/**
	 * Classifies the second box against the first: inside, intersecting or outside
	 */
	private static final melvotra.geometry.search.Containment contains(
			double minx1, double miny1, double minz1, double maxx1, double maxy1, double maxz1,
			double minx2, double miny2, double minz2, double maxx2, double maxy2, double maxz2) {
		
		// Touching faces count as intersecting, since every comparison is inclusive; boxes that
		// share only a face, edge or corner give INTERSECTS, not OUTSIDE.
		boolean intersects = 
				minx1 <= maxx2 && minx2 <= maxx1
		     && miny1 <= maxy2 && miny2 <= maxy1
			 && minz1 <= maxz2 && minz2 <= maxz1;
		
		if (intersects) {
			// Containment is tested only after overlap is known, so a box that fits inside the
			// first one is reported as INSIDE, and a partial overlap as INTERSECTS.
			boolean contained =
					minx1 <= minx2 && maxx2 <= maxx1
			     && miny1 <= miny2 && maxy2 <= maxy1
			     && minz1 <= minz2 && maxz2 <= maxz1;
			return contained ? melvotra.geometry.search.Containment.INSIDE
					: melvotra.geometry.search.Containment.INTERSECTS;
		}
		return melvotra.geometry.search.Containment.OUTSIDE;
	}
	
	public int contains(AABox bb) {
		return Containment.convert(test(bb));
	}
	
	public int contains(AABox bb, double tol) {
		return Containment.convert(test(bb, tol));
	}
	
	/**
	 * Returns true if bounds intersect including touching
	 * @param bb AABox
	 * @return boolean
	 */
	public boolean intersects(AABox bb) {
		Point3d p1Min = getMin();
		Point3d p1Max = getMax();
		Point3d p2Min = bb.getMin();
		Point3d p2Max = bb.getMax();
		return p1Min.x <= p2Max.x && p1Max.x >= p2Min.x &&
		       p1Min.y <= p2Max.y && p1Max.y >= p2Min.y &&
		       p1Min.z <= p2Max.z && p1Max.z >= p2Min.z;
	}

	public boolean intersects(AABox bb, double tol) {
		double minx1= d_minx - tol;
		double miny1= d_miny - tol;
		double minz1= d_minz - tol;
		double minx2= bb.d_minx - tol;
		double miny2= bb.d_miny - tol;
		double minz2= bb.d_minz - tol;
		double maxx1= d_maxx + tol;
		double maxy1= d_maxy + tol;
		double maxz1= d_maxz + tol;
		double maxx2= bb.d_maxx + tol;
		double maxy2= bb.d_maxy + tol;
		double maxz2= bb.d_maxz + tol;
		
		return minx1 <= maxx2 && maxx1 >= minx2
		    && miny1 <= maxy2 && maxy1 >= miny2
			&& minz1 <= maxz2 && maxz1 >= minz2;
	}
	
	/////////////////////////////////
	// Box corner code, labeled with 3 letter descriptor
	// Each letter encodes min (m, 0) or max (M, 1) of a component
	//         X    Y    Z
	// 0 0 0 - min  min  min
	// 0 0 1 - min  min  max
	// 0 1 0 - min  max  min
	// 0 1 1 - min  max  max
	
	// 1 0 0 - max  min  min
	// 1 0 1 - max  min  max
	// 1 1 0 - max  max  min
	// 1 1 1 - max  max  max
	/////////////////////////////////

	public Point3d mmm() { return getMin(); }
	public Point3d mmM() { return new Point3d(d_minx, d_miny, d_maxz); }
	public Point3d mMm() { return new Point3d(d_minx, d_maxy, d_minz); }
	public Point3d mMM() { return new Point3d(d_minx, d_maxy, d_maxz); }
	public Point3d Mmm() { return new Point3d(d_maxx, d_miny, d_minz); }
	public Point3d MmM() { return new Point3d(d_maxx, d_miny, d_maxz); }
	public Point3d MMm() { return new Point3d(d_maxx, d_maxy, d_minz); }
	public Point3d MMM() { return getMax(); }
	
	// In place
	public Point3d mmm(Point3d p) { p.set(d_minx, d_miny, d_minz); return p; }
	public Point3d mmM(Point3d p) { p.set(d_minx, d_miny, d_maxz); return p; }
	public Point3d mMm(Point3d p) { p.set(d_minx, d_maxy, d_minz); return p; }
	public Point3d mMM(Point3d p) { p.set(d_minx, d_maxy, d_maxz); return p; }
	public Point3d Mmm(Point3d p) { p.set(d_maxx, d_miny, d_minz); return p; }
	public Point3d MmM(Point3d p) { p.set(d_maxx, d_miny, d_maxz); return p; }
	public Point3d MMm(Point3d p) { p.set(d_maxx, d_maxy, d_minz); return p; }
	public Point3d MMM(Point3d p) { p.set(d_maxx, d_maxy, d_maxz); return p; }
	
	public Point3d getCorner(int index, Point3d result) {
		switch(index) {
		case 0:
			return mmm(result);
		case 1:
			return mmM(result);
		case 2:
			return mMm(result);
		case 3:
			return mMM(result);
		case 4:
			return Mmm(result);
		case 5:
			return MmM(result);
		case 6:
			return MMm(result);
		}
		// Any index outside 0..6, including negative ones, falls through to the max corner.
		return MMM(result);
	}
	
	public Point3d[][] getFaces() {
	    Point3d mmm = mmm();
	    Point3d mmM = mmM();
	    Point3d mMm = mMm();
	    Point3d mMM = mMM();

	    Point3d Mmm = Mmm();
	    Point3d MmM = MmM();
	    Point3d MMm = MMm();
	    Point3d MMM = MMM();
		
		// Each face lists four shared corner objects. Changing one point moves that corner in all
		// three faces that use it.
		return new Point3d[][]{
			  { mMm, mmm, mmM, mMM },// -x
			  { Mmm, MMm, MMM, MmM },// +x
			  { mmm, Mmm, MmM, mmM },// -y
			  { MMm, mMm, mMM, MMM },// +y
			  { mmm, mMm, MMm, Mmm },// -z
			  { mmM, MmM, MMM, mMM } // +z
		};
	}
	
	/**
	 * Returns this bounds in AABoxf data 
	 */
	public AABoxf toAABoxf() {
		// Converting to float can round a bound inward, so the float box may not fully cover this
		// box.
		return new AABoxf(
			(float) d_minx, (float) d_miny, (float) d_minz,
			(float) d_maxx, (float) d_maxy, (float) d_maxz);
	}

	/**
	 * Translates the given double test into an AABoxf version
	 * @param testd ITest<AABox> test function
	 * @return ITest<AABoxf> styled test
	 */
	public static ITest<AABoxf> toAABoxfTest(ITest<AABox> testd) {
	     return new ITest<AABoxf>() {
			public melvotra.geometry.search.Containment test(AABoxf bounds) {
				// A new double box is made for each test call from the float bounds, which widen
				// to double exactly.
				return testd.test(
					new AABox(
						bounds.getMinX(), bounds.getMinY(), bounds.getMinZ(),
						bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ()));
			}	
		};
	 }
	
	///////////////////////////
	// Transform code
	///////////////////////////
	public void transformEq(Matrix4d xform) {
		// All eight corners are transformed, not just min and max, because rotation can move any
		// corner to the extreme; the result is the axis aligned bound of the transformed box,
		// which can be larger than the true shape.
		Point3d verts[] = getVerts();
		for (Point3d vert : verts) {
			xform.transform(vert);
		}
		// The corners are collected before reset(), since reset() wipes the bounds they are read
		// from.
		reset();
		add(verts);
	}
	
	public AABox transform(Matrix4d xform) {
		AABox result = new AABox();
		
		Point3d verts[] = getVerts();
		for (Point3d vert : verts) {
			xform.transform(vert);
			result.add(vert);
		}
		
		return result;
	}
	
	public AABox scale(double s) {
		Point3d center = getCenter();
		// Scaling is about the center. A width of 4 with s = 2 gives half-extents of 4, so x spans
		// center.x - 4 to center.x + 4. Negative s gives an inverted box.
		double width  = getWidth()  * s * 0.5;
		double height = getHeight() * s * 0.5;
		double depth  = getDepth()  * s * 0.5;
		
		return new AABox(
				center.x-width, center.y-depth, center.z-height,
		        center.x+width, center.y+depth, center.z+height);
	}
}
