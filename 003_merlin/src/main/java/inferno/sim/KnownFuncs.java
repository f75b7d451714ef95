package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.util.theUtil;

/**
 * Common functions related to a simulation.
 */
public class KnownFuncs {
    
    /**
     * Read once when the class loads; only the presence of the property matters, not its value.
     */
    public static final boolean SWENSON_DENSITY = System.getProperty("SDENSITY") != null;

    public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM;
    static {
        // A minimum speed fraction of 0.15 keeps speed from reaching zero at high density.
        SFPE_FUNDAMENTAL_DIAGRAM = getSFPEFundamentalDiagram(0.15);
    }
    public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false,
                0, 1.0,
                0.5, 0.87857142857142867,
                0.541, 0.82857142857142851,
                0.638, 0.7714285714285716,
                0.748, 0.7142857142857143,
                1.8, 0.02428571428571429);
    /**
     * Ramp slopes do not reduce speed.
     */
    public static final IFunction1d SFPE_RAMP_FUNCTION = new ConstFunction1d(1);
    
    public static final SlopeSpeed SFPE_STAIR_SPEED = new SlopeSpeed(SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);
    public static final SlopeSpeed SFPE_RAMP_SPEED = new SlopeSpeed(SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

    public static double kForOpen() { return 1.4; }
    /**
     * Stair k scales 1.4 by the stair curve at |slope|; slope 0.5 gives about 1.23.
     */
    public static double kForStairs(double slope) { return 1.4 * SFPE_STAIR_FUNCTION.get(Math.abs(slope)); }

    /** Uses calpeajo2012 equation, p220 */
    public static double getSpecificFlow(double D, double k, IFunction1d curve) {
        // Specific flow is velFactor * 1.19 * D. For open ground at D = 0.55: 1 * 1.19 * 0.55 =
        // 0.65.
        return velFactor(D, k, curve) * 1.19 * D;
    }
    
    /**
     * Whole persons that fit; a product within 1e-6 below the next integer is rounded up, e.g.
     * 2.9999995 gives 3.
     */
    public static int maxPersons(double area, double dmax) {
        double num = dmax * area;
        double floor = Math.floor(num);
        double ceil = floor + 1;
        if (theUtil.eq(num, ceil, 1E-6))
            return (int)ceil;
        else
            return (int)floor;
    }
    
    /** liu2013, equation 4.1. 
     *  Speed divided by max speed at density. */
    public static double velFactor(double dens, double k, IFunction1d curve)
    {
        // Dividing by 1.4 makes open ground (k = 1.4) give exactly the curve value.
        return k/1.4 * curve.get(dens);
    }
        
    /** From fruin2011, table 2.2.5, based on on ulrich1990; linearly interpolated. */
    public static double velInterPerson(double dist) {
        // The assert is unreachable for any real number; only NaN fails every test.
        if(dist < 0.2)
            return 0;
        if(0.2 <= dist && dist <= 1.2)
            return linInterp(0.2, 0.0, 1.2, 1.4, dist);
        if(1.2 < dist)
            return 1.4;
        assert(false);
        return -1;
    }
    
    /** Linearly interpolates y at x between (x1, y1) and (x2, y2). */
    public static double linInterp(double x1, double y1, double x2, double y2, double x)
    {
        double dx = x2 - x1;
        double dy = y2 - y1;
        
        // When x1 equals x2, dx is zero and the result is infinite or NaN.
        double t = (x - x1) / dx;
        return y1 + t*dy;
    }
        
    /** y = mx + b */
    public static double yAt(double m, double x, double b)
    {
        return m*x + b;
    }
    
    /** Based on thor2010 in optima2013.
     * 
     * Returns the open speed, AKA the absolute speed, for a node with a maxVel speed.
     * @param speedFracDensity Speed multiplier for a given density.
     * @param mt MoveTri where the density is determined from.  Can be null, which assumes that maxVel is the absolute max.
     * @param dens The density of the room.
     */
    public static double getOpenSpeed(double maxVel, boolean walkOnMovingTerrain, IFunction1d speedFracDensity, Tri mt, double dens)
    {
        double absSpeed = maxVel;
        if(mt != null) { 
            absSpeed *= speedFracDensity.get(dens);
            // The moving-terrain adjustment is applied after the density factor.
            absSpeed = mt.getSpeedModifier().getAbsoluteSpeed(absSpeed, walkOnMovingTerrain);
        }
        return absSpeed;
    }
        
    /** Based on thor2010 in optima2013. 
     * Returns the absolute slope speed for a node with maxVel speed.
     * @param slopeSpeedFrac Speed multiplier for a given slope.
     * @param densitySpeedFrac Speed multiplier for a given density.
     * @param mt MoveTri where the slope and density is determined from.  Can be null, which assumes that maxVel is the absolute max.
     * @param dens The density of the room.
     */
    public static double getSlopedSpeed(double maxVel, boolean walkOnMovingTerrain, IFunction1d slopeSpeedFrac, IFunction1d densitySpeedFrac, Tri mt, double dens)
    {
        double absSpeed = maxVel;
        if(mt != null) {
            // Slope magnitude only, so up and down give the same factor.
            absSpeed *= slopeSpeedFrac.get(Math.abs(getTerrainSlope(mt)));
            absSpeed *= densitySpeedFrac.get(dens);
            absSpeed = mt.getSpeedModifier().getAbsoluteSpeed(absSpeed, walkOnMovingTerrain);
        }
        return absSpeed;
    }
    



    public static double getTerrainSlope(Tri tri) {
        switch(tri.terrain) {
            case RAMP:
                return tri.actualSlope;
            case STAIR:
                return tri.node.stairData.getSlope();
            default:
                return 0;
        }
    }
    
    /** liu2013, equation 4.1.
     *  Based on calpeajo2012 Table 4.2.
     *  Stair nodes use a k scaled by the stair slope; other nodes use the open value.
     * */
    public static double kForNode(ANode node) {
        if(node.stairData != null)
            return kForStairs(node.stairData.getSlope());
        else
            return kForOpen();
    }
    
    /** Used by getFruinModule and getFruinDensity */
    public static class FruinSpaceContour
    {
        /** Always in meters */
        public final double a, b;
        /**
         * Squares and the b²/a² ratio are precomputed for the ray-ellipse intersection.
         */
        public final double a2, b2, b2da2;
        public final double module;
        public FruinSpaceContour(double x, double y, double module) {
            this.a = x;
            this.a2 = a*a;
            this.b = y;
            this.b2 = b*b;
            this.b2da2 = b2 / a2;
            this.module = module;
        }
    }
    
    //fruin1971 uses ft and moduli (modulii)
    /** Converts density in m^2 to module in m^2/occ */
    private static FruinSpaceContour getContourDensity(double xm, double ym, double densitySqM) {
        // The module is the inverse of the density; density 2 gives 0.5 m² per occupant.
        return new FruinSpaceContour(xm, ym, 1 / densitySqM);
    }
    
    /** Converts extents in ft to meters and a module in ft^2 to m^2 */
    private static FruinSpaceContour getContourModule(double xft, double yft, double moduleSqFt) {
        // Extents are converted from ft to m, and the module from ft² to m².
        return new FruinSpaceContour(
            NonSI.FOOT.getConverterTo(SI.METER).convert(xft),
            NonSI.FOOT.getConverterTo(SI.METER).convert(yft),
            NonSI.FOOT.pow(2).getConverterTo(SI.METER.pow(2)).convert(moduleSqFt));
    }
    
    /** Based on moduli (modulii) in fruin1971, configured into module in m^2/occ. */
    private final static FruinSpaceContour[] s_fruinContours = new FruinSpaceContour[] {
            getContourModule(0, 0, 0),  //Special case for density of inf
            getContourModule(1.63, 1.63, 3), 
            getContourModule(2.11, 2.03, 5), 
            getContourModule(3.55, 3.05, 10), 
            getContourModule(5.00, 3.54, 20), 
    };
    /** Based on densities in swenson2002, configured into module in m^2/occ. */
    private final static FruinSpaceContour[] s_densityContours = new FruinSpaceContour[] {
            new FruinSpaceContour(0, 0, 0),  //Special case for density of inf
            getContourDensity(0.36, 0.4, 6),
            getContourDensity(0.458224, 0.409266, 5),
            getContourDensity(0.594301, 0.422104, 4),
            getContourDensity(0.794075, 0.44095, 3),
            getContourDensity(1.109647, 0.470721, 2),
            getContourDensity(1.627106, 0.7, 1),
            getContourDensity(1.95, 0.8, 1e-6),
    };

    /** moduli (modulii) in meters^2 / person. */
    public static double getFruinModule(double xl, double yl) {
        // Uses the Fruin table even when SWENSON_DENSITY is set.
        return getValFromContours(xl, yl, s_fruinContours, c -> c.module);
    }
    /** Returns the fruin density. */
    //fruin1971a
    public static double getFruinDensity(double xl, double yl) {
        // At (0,0) the module is 0, so the result is infinity.
        return 1.0 / getFruinModule(xl, yl);
    }

    //swenson2002
    /** moduli (modulii) in meters^2 / person. */
    public static double getModule(double xl, double yl) {
        if (SWENSON_DENSITY) {
            return getValFromContours(xl, yl, s_densityContours, c -> c.module);
        } else {
            return getFruinModule(xl, yl);
        }
    }
    /** Returns the fruin density or swenson density that is determined by a static condition. */
    public static double getDensity(double xl, double yl) {
        return 1.0 / getModule(xl, yl);
    }

    /** Puts p into Fruin space and returns the result in result. */
    public static void toFruinSpace(Point3d origin, Vector2d seekDirN, Point3d p, Point2d result) {
        // Rotates the offset into the frame whose x axis is seekDirN. seekDirN must be unit
        // length, or the result is scaled.
        double xx = seekDirN.x, xy = seekDirN.y;
        double yx = -seekDirN.y, yy = seekDirN.x;

        double lx = p.x - origin.x;
        double ly = p.y - origin.y;

        result.x = xx*lx + xy*ly;
        result.y = yx*lx + yy*ly;
    }

    /**
     * Finds where the ray from the origin through (xl,yl) crosses successive contours. The value
     * is then interpolated between the two contours that bracket the point, using the distance
     * scaled so the point sits at t = 1.
     */
    public static double getValFromContours(double xl, double yl, FruinSpaceContour[] contours, ToDoubleFunction<FruinSpaceContour> valFunc) {
        //Special check for no density.
        if (xl == 0 && yl == 0)
            return valFunc.applyAsDouble(contours[0]);

        // Slope of the ray; a vertical ray (xl == 0) is given infinity.
        double lm = xl == 0 ? Double.POSITIVE_INFINITY : Math.abs(yl / xl);
        double lm2 = xl == 0 ? Double.POSITIVE_INFINITY : lm*lm;
        double iDistSqP = 1.0 / (xl*xl + yl*yl);
        
        //From center, go out and test each ellipsoid to see where we intersected.
        double t2, lowert2 = 0;
        for (int m = 1; m < contours.length; m++)
        {
            FruinSpaceContour contour = contours[m];
            double xi2, yi2;
            if (xl == 0) {
                //Special case for both 0.
                xi2 = 0;
                yi2 = contour.b2;
            } else {
                xi2 = contour.b2 / (lm2 + contour.b2da2);
                // Skips a contour whose computed intersection lies past its semi-axis a; the
                // tolerance is 1e-9.
                if (theUtil.gt(xi2, contour.a2, 1E-9)) { 
                    //We no longer have an intersection with the contour we wanted.
                    continue;
                }
                //This is the same as yi2 = m*m * xi2, but is more robust.
                yi2 = contour.b2da2 * (contour.a2  - xi2); 
            }
            
            // t² is the contour hit distance² over the point distance²; t ≥ 1 means the point is
            // inside this contour.
            t2 = (xi2 + yi2)*iDistSqP;
            // A point past the last contour falls out of the loop here, so the last pair is
            // extrapolated.
            if (t2 >= 1 || m == contours.length - 1) {
                //Found one of the bounds of the segment that intersects the target point.
                double lowert = Math.sqrt(lowert2);
                double uppert = Math.sqrt(t2);
                return linInterp(lowert, valFunc.applyAsDouble(contours[m-1]), uppert, valFunc.applyAsDouble(contour), 1);
            } else {
                // Remembers the inner bound for the next contour.
                lowert2 = t2;
            }
        }
        assert(false);
        return Double.NaN;
    }
    
    /** Returns the strider spacing relative to the center point, for assuming the width of the room and path fits the person. */
    public static void getSpacingFromDensity(double density, double xl, double yl, Point2d result) {
        // A density of 0 gives an infinite module, and the last contour is used.
        getSpacingFromModule(1 / density, xl, yl, result);
    }
    
    /** Find the point of intersection for ray and ellipsoid.  Returns the strider spacing relative to the center point, for assuming the width of the room and path fits the person. */
    public static void getSpacingFromModule(double module, double xl, double yl, Point2d result) {
        //Special check for no density.
        if (module == 0)
        {
            result.set(0, 0);
            return;
        }
        
        //From center, go out and test each ellipsoid to see where we intersected.
        double lm = xl == 0 ? Double.POSITIVE_INFINITY : Math.abs(yl / xl);
        double lm2 = xl == 0 ? Double.POSITIVE_INFINITY : lm*lm;
        
        //If we don't find the range we want, the last contour is used.
        double a = s_fruinContours[s_fruinContours.length-1].a;
        double b = s_fruinContours[s_fruinContours.length-1].b;
        for (int m = 1; m < s_fruinContours.length; m++)
        {
            FruinSpaceContour contour = s_fruinContours[m];
            // a and b are interpolated linearly by module between the two contours that bracket
            // it.
            if (module <= contour.module) { 
                FruinSpaceContour prevContour = s_fruinContours[m - 1];
                double t = (module - prevContour.module) / (contour.module - prevContour.module);
                a = theUtil.lerp(prevContour.a, contour.a, t);
                b = theUtil.lerp(prevContour.b, contour.b, t);
                break;
            }
        }

        if (xl == 0) {
            //Special case for both 0.
            result.set(0, b);
            return;
        } else {
            double a2 = a*a;
            double b2 = b*b;
            double xi2 = b2 / (lm2 + b2/a2);
            // Without an intersection the spacing is reported as (0,0).
            if (xi2 > a2) {  
                //We no longer have an intersection with the contour we wanted.
                result.set(0, 0);
                return;
            }
            //This is the same as yi2 = m*m * xi2, but is more robust.
            double yi2 = b2/a2 * (a2  - xi2); 
            result.set(Math.sqrt(xi2), Math.sqrt(yi2));
        }
    }
    
    /** Linearly interpolated values from fruin2011, table 3.3.3.  Returns in m.  Does not work with high stride (1.7m+) values. */
    public static double getFruinStrideLength(double v)
    {
        // Velocities at or below 0 give the smallest stride; those above 1.2 are clamped to 1.524.
        if(v <= 0)        return 0.528;
        if(v <= 0.598)    return KnownFuncs.linInterp(0.000, 0.528, 0.598, 0.643, v);
        if(v <= 0.999)    return KnownFuncs.linInterp(0.598, 0.643, 0.999, 1.08, v);
        if(v <= 1.200)    return KnownFuncs.linInterp(0.999, 1.08, 1.200, 1.524, v);
        else            return 1.524;
    }
    
    /** From liu2013 Figure 4.8.  Based on fruin1971; linearly interpolated. 
     *  Uses Fruin space. Returns the speed factor for the distance between the occs' centers. */
    public static double getFruinSpeedFactorFromStrideSpacing(double distOnCenter)
    {
        final double[] xs = new double[] {
                0.643,
                1.08,
                1.524,
        };
        
        final double[] ys = new double[] {
                0.49833333333333335,
                0.8333333333333334,
                1.0,  //full speed
        };
        
        // Clamped at both ends: half speed or less below 0.643, full speed at 1.524 and beyond.
        if(distOnCenter <= xs[0])
            return ys[0];
        for(int i = 1; i < xs.length; i++)
            if(distOnCenter <= xs[i])
                return KnownFuncs.linInterp(xs[i-1], ys[i-1], xs[i], ys[i], distOnCenter);
        return ys[ys.length-1];
    }
    
    /** work132011, table 3, linearly interpolated. */
    public static double getFruinLateralSpacing(double v)
    {
        if(v <= 0)      return 0.61;
        if(v <= 0.6)    return KnownFuncs.linInterp(0.0, 0.61, 0.6, 0.62, v);
        if(v <= 1.0)    return KnownFuncs.linInterp(0.6, 0.62, 1.0, 0.93, v);
        if(v <= 1.2)    return KnownFuncs.linInterp(1.0, 0.93, 1.2, 1.08, v);
        else            return 1.2;
    }

    /** From liu2013 Figure 4.8.  Based on fruin1971; linearly interpolated. 
     *  Uses Fruin space. Returns the speed factor for the distance between the occs' centers. */
    public static double getFruinSpeedFactorFromLateralSpacing(double distOnCenter)
    {
        final double[] xs = new double[] {
                0.62,
                0.93,
                1.08
        };
        final double[] ys = new double[] {
                1.2 / 2.4,  //half speed
                1.2 / 1.44,
                1.2 / 1.2  //full speed
        };
        
        // Factors run from 0.5 to 1 over the range 0.62 to 1.08.
        if(distOnCenter <= xs[0])
            return ys[0];
        for(int i = 1; i < xs.length; i++)
            if(distOnCenter <= xs[i])
                return KnownFuncs.linInterp(xs[i-1], ys[i-1], xs[i], ys[i], distOnCenter);
        return ys[ys.length-1];
    }

    /** From liu2013 Figure 4.7 based on ohtusu2010.  Uses Fruin space. */
    public static double getSpeedFactorFromLateralWallSpacing(double distOnCenter)
    {
        final double[] xs = new double[] {
                0.62,
                0.85,
        };
        final double[] ys = new double[] {
                1.2 / 2.4,  //half speed
                1.0,  //full speed
        };
        
        if(distOnCenter <= xs[0])
            return ys[0];
        for(int i = 1; i < xs.length; i++)
            if(distOnCenter <= xs[i])
                return KnownFuncs.linInterp(xs[i-1], ys[i-1], xs[i], ys[i], distOnCenter);
        return ys[ys.length-1];
    }
    
    /** Returns a speed fraction over density that is 1 up to a density of 0.55
     *  and then falls linearly until it reaches ymin.
     *  @param ymin Minimum speed fraction of the function. */
    public static IFunction1d getSFPEFundamentalDiagram(double ymin)
    {
        final double a = 0.266;
        final double m = -0.31158486587794304;
        // Intercept chosen so the line passes through (0.55, 1).
        final double b = 1 - m*0.55;
        double ymax = 1.0; //Values below the first density are 1.
        // Density at which the line falls to ymin; with ymin 0, xmin is about 3.76.
        double xmin = (ymin - b) / m;
        
        double[] x = new double[] {
            0.55, xmin
        };
        double[] y = new double[] {
            ymax, ymin
        };
        return new PiecewiseFunction1d(x, y, false);
    }
}
