/*
 * Models a stairway egress corridor: a corridor whose geometry also carries a per-tread rise and
 * run. The two values are exposed as extra properties and kept as UnitDouble values in the
 * caller's unit. BoundaryGen turns an attached edge plus rise and run into a four-point sloped
 * boundary. getStairGeom wraps the inherited corridor geometry with rise and run converted to
 * Geometry.LENGTH_UNIT, and StairGeom.constructGeom splits that boundary into step risers and
 * treads or into evenly sloped segments. getDisplayGeom builds a DispStairGeom from the
 * draw-option flags and adds primitive props in the same order as the children of the resulting
 * group.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.builders.CorridorUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;

public class EgressStair extends EgressCorridor
{
   static final long serialVersionUID = 1;

   /**
    * Keys are matched by reference in setProperty and getProperty, so callers must pass these
    * exact objects; any other key, even an equal string, goes to the superclass.
    */
   public static final Object TREAD_RISE = "Stairway.RISE";
   public static final Object TREAD_RUN  = "Stairway.RUN";

   /**
    * Parent property types with the two tread keys appended; getPropTypes returns this set
    * whatever options are passed.
    */
   public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressCorridor.PROP_TYPES, TREAD_RISE, TREAD_RUN);

   /**
    * Held in whatever unit the caller supplied; the CorridorGeom constructor leaves it null until
    * a setter, or setGeom with a StairGeom, assigns it.
    */
   private UnitDouble d_rise;
   private UnitDouble d_run;


   public EgressStair(String name, IEgressOccupiable conn1, IEgressOccupiable conn2,
                      LineSeg attachedEdge1, LineSeg attachedEdge2,
                      UnitDouble rise, UnitDouble run,
                      Point3d[] boundary)
   {
      super(name, conn1, conn2, attachedEdge1, attachedEdge2, boundary);
      d_rise = rise;
      d_run = run;
   }

   /**
    * Leaves rise and run null, so getBoundaryGen, getStairGeom and getDisplayGeom need
    * setTreadRise and setTreadRun, or setGeom with a StairGeom, to run first.
    */
   public EgressStair(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, EgressCorridor.CorridorGeom geom)
   {
      super(name, conn1, conn2, geom);
   }

   @Override
   public boolean propEquals(Object obj)
   {
      if (obj == this) return true;
      if (!(obj instanceof EgressStair)) return false;
      EgressStair stair = (EgressStair)obj;
      // Equal only when the corridor properties match and both tread values match; Objects.equals
      // treats two nulls as equal.
      return super.propEquals(stair) &&
             Objects.equals(d_run, stair.d_run) && Objects.equals(d_rise, stair.d_rise);
   }

   @Override
   public Set<Object> getPropTypes(int options)
   {
      return PROP_TYPES;
   }

   @Override
   public <T> void setProperty(Object property, T value)
   {
      if (property == TREAD_RISE)
         setTreadRise((UnitDouble)value);
      else if (property == TREAD_RUN)
         setTreadRun((UnitDouble)value);
      else
         super.setProperty(property, value);
   }

   @Override
   public Object getProperty(Object property)
   {
      if (property == TREAD_RISE)
         return getTreadRise();
      else if (property == TREAD_RUN)
         return getTreadRun();
      else
         return super.getProperty(property);
   }

   public void setTreadRise(UnitDouble rise)
   {
      d_rise = rise;
      markTopoDirty();
      changedEvt(TREAD_RISE);
   }

   public UnitDouble getTreadRise()
   {
      return d_rise;
   }

   public void setTreadRun(UnitDouble run)
   {
      d_run = run;
      changedEvt(TREAD_RUN);
   }

   public UnitDouble getTreadRun()
   {
      return d_run;
   }


   /**
    * Converts both tread values to Geometry.LENGTH_UNIT doubles so BoundaryGen works in the
    * geometry's unit; both must be non-null here.
    */
   @Override
   protected CorridorUtil.IBoundaryGen getBoundaryGen()
   {
      return new BoundaryGen(d_rise.getValue(Geometry.LENGTH_UNIT),
                             d_run.getValue(Geometry.LENGTH_UNIT));
   }

   /**
    * Reads the inherited moving-walkway flag; there is no separate escalator state in this class.
    */
   public boolean isEscalator()
   {
      return super.isMovingWalkway();
   }

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps dprops)
   {
      if (!(dprops instanceof IMerlinDispProps))
         return DisplayGeom.EMPTY;
      IMerlinDispProps props = (IMerlinDispProps)dprops;
      int drawOptions = props.getCorridorDrawOptions();

      // bit 1: draw step edges, bit 2: draw direction arrow
      DispStairGeom sgeom = new DispStairGeom(getStairGeom(), (drawOptions & 1) != 0,
                                                                 (drawOptions & 2) != 0);

      IGeom geom = sgeom;

      // Children are in constructGeom's add order: faces at 0, border at 1, then edges and arrow
      // only when their flags are set, so the indices below depend on that order.
      GeomGroup ggroup = (GeomGroup)sgeom.getGeom(false);
      assert(ggroup.children.size() >= 2);
      PropsBuilder psrc = new PropsBuilder();
      IGeom faces = (IGeom)ggroup.children.get(0);
      IGeom border = (IGeom)ggroup.children.get(1);
      IPrimProps fprops = props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, getColor(), getOpacity());
      IPrimProps bprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
      // Props are added child by child in group order, each with that child's primitive count, so
      // the builder's entries line up with the primitives of the node built below.
      psrc.add(fprops, faces.getNumPrims(1));
      psrc.add(bprops, border.getNumPrims(2));

      // specialized geometry
      int dispIx = 2;
      IPrimProps eprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getOpacity());
      if (sgeom.edges)
      {
         IGeom edges = (IGeom)ggroup.children.get(dispIx++); // n prims, each subdivided into 2 line prims
         psrc.add(eprops, edges.getNumPrims(2));
      }
      if (sgeom.dirArrow)
      {
         IGeom arrow = (IGeom)ggroup.children.get(dispIx++); // 7 prims
         // The arrow takes the corridor edge colour but its own fixed line settings rather than
         // those of eprops.
         IPrimProps aprops = new IPrimProps.GenericProps(eprops.getColor(), null, 2.0, IPrimProps.DEF_STIPPLE, 1.0, 0);
         psrc.add(aprops, arrow.getNumPrims(7));
      }

      // oneway indicator
      geom = appendOnewayGeom(props, geom, psrc, sgeom);

      // generate node
      return new DisplayGeom(GeomNodeUtil.newNode(geom), psrc.finalizeProps());
   }

   @Override
   public StairGeom getCorrGeom()
   {
      return getStairGeom();
   }

   /**
    * Builds a new StairGeom on each call from the inherited corridor geometry plus rise and run in
    * Geometry.LENGTH_UNIT.
    */
   public StairGeom getStairGeom()
   {
      EgressCorridor.CorridorGeom cg = super.getCorrGeom();
      return new StairGeom(cg, d_rise.getValue(Geometry.LENGTH_UNIT), d_run.getValue(Geometry.LENGTH_UNIT));
   }

   /**
    * A StairGeom also carries rise and run, which are copied back between pauseUpdates and
    * resumeUpdates together with the corridor geometry; a plain CorridorGeom leaves the tread
    * values as they were.
    */
   @Override
   public void setGeom(EgressCorridor.CorridorGeom geom, boolean markTopoDirty)
   {
      if (geom instanceof StairGeom)
      {
         StairGeom sg = (StairGeom)geom;
         pauseUpdates();
         super.setGeom(geom, markTopoDirty);
         d_rise = newLenVal(d_rise, sg.rise);
         d_run  = newLenVal(d_run,  sg.run);
         changedEvt();
         resumeUpdates();
      }
      else
      {
         super.setGeom(geom, markTopoDirty);
      }
   }

   /**
    * Keeps the caller's unit: the new value, given in Geometry.LENGTH_UNIT, is converted into
    * oldVal's unit; with no old value it stays in Geometry.LENGTH_UNIT, and a null new value
    * yields null.
    */
   private static UnitDouble newLenVal(UnitDouble oldVal, Double newVal)
   {
      if (newVal == null) return null;
      if (oldVal == null) return new UnitDouble(newVal, Geometry.LENGTH_UNIT);
      return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, oldVal.getUnit());
   }

   //
   // classes
   //

   public static class DispStairGeom extends StairGeom
   {
      /**
       * Display copy of a StairGeom whose two flags override includeEdges and includeDirArrow, so
       * getDisplayGeom can switch step edges and the arrow per draw option.
       */
      public final boolean edges;
      public final boolean dirArrow;
      public DispStairGeom(StairGeom sg, boolean edges, boolean dirArrow)
      {
         super(sg.edge1, sg.edge2,
               sg.door1Width, sg.door2Width,
               sg.dirVec, sg.boundary,
               sg.rise, sg.run);
         this.edges = edges;
         this.dirArrow = dirArrow;
      }
      protected boolean includeEdges() { return edges; };
      protected boolean includeDirArrow() { return dirArrow; };
   }

   /**
    * Corridor geometry with final per-step rise and run in Geometry.LENGTH_UNIT; setDirection,
    * optimize and transform rewrap any new CorridorGeom so the tread values are carried over.
    */
   public static class StairGeom extends CorridorGeom
   {
      static final long serialVersionUID = 1;

      public final double rise;
      public final double run;

      public StairGeom(LineSeg edge1, LineSeg edge2,
                       Double door1Width, Double door2Width,
                       Vector2d onewayDir,
                       Point3d[] boundary,
                       double rise, double run)
      {
         super(edge1, edge2, door1Width, door2Width, onewayDir, boundary);
         this.rise = rise;
         this.run = run;
      }

      protected StairGeom(CorridorGeom cg, double rise, double run)
      {
         this(cg.edge1, cg.edge2, cg.door1Width, cg.door2Width, cg.dirVec, cg.boundary, rise, run);
      }

      /**
       * When the superclass returns this unchanged, the same instance is kept; otherwise its new
       * CorridorGeom is rewrapped so rise and run are not lost.
       */
      @Override
      public CorridorGeom setDirection(Vector2d onewayVec)
      {
         CorridorGeom result = super.setDirection(onewayVec);
         if (result == this)
            return result;
         else
            return new StairGeom(result, rise, run);
      }

      @Override
      public StairGeom optimize(IPointOptimizer pointOptimizer)
      {
         CorridorGeom corr = super.optimize(pointOptimizer);
         if (corr == this)
            return this;
         else
            return new StairGeom(corr, rise, run);
      }

      /**
       * A transformed CorridorGeom is rewrapped with rise and run passed through unchanged, not
       * scaled by the transform.
       */
      @Override
      public IGeom transform(TransformInfo ti, int options)
      {
         IGeom transformed = super.transform(ti, options);
         if (transformed == this)
            return transformed;

         if (transformed instanceof CorridorGeom)
            return new StairGeom((CorridorGeom)transformed, rise, run);
         return this; // error... not distorted, so super should return the input instance
      }

      /**
       * Off by default; DispStairGeom turns step edges on.
       */
      protected boolean includeEdges()
      {
         return false;
      }

      /**
       * Corners are bottom p1 and p2 at indices 0 and 1 and top p2a and p1a at 2 and 3, so each
       * side runs from p1 to p1a or from p2 to p2a.
       */
      @Override
      protected IGeom constructGeom(boolean selectable)
      {
         boolean faces = includeFaces();
         boolean border = includeBorder();
         boolean dirArrow = includeDirArrow();
         boolean edges = includeEdges();

         Point3d[] stairPoints = getBoundary();
         if (stairPoints == null) return EmptyGeom.INSTANCE;
         Point3d p1 = stairPoints[0];
         Point3d p2 = stairPoints[1];
         Point3d p1a = stairPoints[3];
         Point3d p2a = stairPoints[2];
   
         // The two sides may climb different heights; the larger total sets the step count, and
         // each side then divides its own total by that count.
         final double totRise1 = p1a.z - p1.z;
         final double totRise2 = p2a.z - p2.z;
         final double riseTot = Math.max(totRise1, totRise2);
   
         // quantize rise to rise given or (rise-run) given
         double numSteps;
         // Zero rise and run gives one step; zero rise or a flat boundary gives 0, which selects
         // the run-based sloped branch; otherwise, e.g. riseTot 3.0 and rise 0.18 gives 16.67,
         // rounded to 17 steps.
         if (rise == 0 && run == 0)
            numSteps = 1;
         else if (rise == 0)
            numSteps = 0;
         else if (riseTot == 0)
            numSteps = 0;
         else
            numSteps = Math.max(1, Math.round(Math.abs(riseTot / rise)));
   
         // Per-step height on each side, e.g. totRise1 3.0 over 17 steps gives about 0.176; it is
         // zero in the run-based branch, so the raised and lowered points equal their corners
         // there.
         final double rise1 = numSteps == 0 ? 0 : totRise1 / numSteps;
         final double rise2 = numSteps == 0 ? 0 : totRise2 / numSteps;
   
         // p1h is one riser above the bottom corner and p1ah one riser below the top corner;
         // together they bound the stepped profile.
         Point3d   p1h = new Point3d(p1.x,  p1.y,  p1.z + rise1);
         Point3d  p1ah = new Point3d(p1a.x, p1a.y, p1a.z - rise1);
   
         Point3d   p2h = new Point3d(p2.x,  p2.y,  p2.z + rise2);
         Point3d  p2ah = new Point3d(p2a.x, p2a.y, p2a.z - rise2);
   
         // work with 1 step, 0 rise
         Point3d[] points;
         int[] faceIndices;
         int[] borderIndices;
         int[] edgeIndices;
         // Single step: one riser from p1 and p2 up to p1h and p2h, then one tread out to the top
         // corners; with rise and run both zero, rise1 equals totRise1, so the riser climbs the
         // whole height.
         if (Math.abs(numSteps) == 1)
         {
            points = new Point3d[] {
               p1,
               p2,
               p2h,
               p1h,
               p2a,
               p1a
            };
            // Riser quad, then tread quad, sharing the nose line between points 3 and 2.
            faceIndices = new int[] {
               0, 1, 2, 3,
               3, 2, 4, 5
            };
            // Side lines only, two segments per side; the bottom and top lines are not part of
            // this mesh.
            borderIndices = new int[] {
               1, 2,
               2, 4,
               0, 3,
               3, 5
            };
            // The single nose line where the riser meets the tread.
            edgeIndices = new int[] {
               2, 3
            };
         }
         else if (numSteps == 0)
         {
           // figure out num steps
           double totRun1 = dist2d(p1, p1a);
           // Run-based branch: the segment count is the longer horizontal side length divided by
           // run, e.g. runTot 4.0 and run 0.5 gives 8 segments.
           double totRun2 = dist2d(p2, p2a);
           double runTot = Math.max(totRun1, totRun2);
   
           numSteps = Math.max(1, Math.round(Math.abs(runTot / run)));
   
           int iNumSteps = (int)numSteps;
           // Each segment adds one point per side; the last division coincides with the top edge,
           // so 8 segments give 18 points and 7 edge lines.
           int numPoints = 2 + iNumSteps * 2;
           int numFaceIndices = 4 * iNumSteps;
           int numBorderIndices = 4 * iNumSteps;
           int numEdgeIndices = 2 * (iNumSteps-1);
   
           points = new Point3d[numPoints];
           faceIndices = new int[numFaceIndices];
           borderIndices = new int[numBorderIndices];
           edgeIndices = new int[numEdgeIndices];
   
           double invt = 1 / numSteps;
   
           // bottom points
           points[0] = p1;
           points[1] = p2;
   
           // generate points
           //
           //  points[pix-2] -------- points[pix-1]
           //           |                   |
           //           |                   |
           //  points[pix]   ---------- points[pix+1]
           int m;
           int pix, ixix, eix;
           for (m = 0, pix = 2, ixix = 0, eix = 0; m < iNumSteps; ++m)
           {
              // Points are spaced evenly in 3D along each side, so the surface follows the
              // boundary's slope with no risers.
              double t = (m+1) * invt;
              points[pix]   = Util3D.linesegPoint(p1, p1a, t);
              points[pix+1] = Util3D.linesegPoint(p2, p2a, t);
             
              faceIndices[ixix]   = pix-1;
              faceIndices[ixix+1] = pix-2;
              faceIndices[ixix+2] = pix;
              faceIndices[ixix+3] = pix+1;
     
              borderIndices[ixix]   = pix-1;
              borderIndices[ixix+1] = pix+1;
              borderIndices[ixix+2] = pix-2;
              borderIndices[ixix+3] = pix;
     
              // Skips the final division, which lies on the top edge.
              if (m != iNumSteps - 1)
              {
                 edgeIndices[eix]   = pix;
                 edgeIndices[eix+1] = pix+1;
                 eix += 2;
              }
              pix += 2;
              ixix += 4;
            }
         }
         else
         {
           // Stepped branch: n steps need 4n points, 2n-1 quads (the first riser plus one tread
           // and one riser per later step) and 2(n-1) edge lines of two indices each.
           int numPoints = (int)(numSteps*4);
           int numFaceIndices = 4 * (int)(numSteps * 2 - 1);
           int numBorderIndices = numFaceIndices;
           int numEdgeIndices = 2 * (int)((numSteps-1) * 2);
   
           points = new Point3d[numPoints];
           faceIndices = new int[numFaceIndices];
           borderIndices = new int[numBorderIndices];
           edgeIndices = new int[numEdgeIndices];
   
           // generate bottom points and indices
           points[0] = p1;
           points[1] = p2;
           points[2] = p2h;
           points[3] = p1h;
   
           // First riser, from the bottom corners up to p2h and p1h.
           faceIndices[0] = 0; faceIndices[1] = 1; faceIndices[2] = 2; faceIndices[3] = 3;
   
           borderIndices[0] = 0; borderIndices[1] = 3; borderIndices[2] = 1; borderIndices[3] = 2;
   
           // Treads divide the horizontal run into n-1 parts, because the first riser stands on
           // the bottom edge and the last riser ends at the top corner.
           double invt = 1 / (numSteps - 1);
   
           // generate points
           //
           //  points[pix-2] -- points[pix+1]
           //           |            |
           //           |            |
           //  points[pix-1] -- points[pix+2]
           int pix, ixix, eix;
           double m;
           for (m = 1, pix = 4, ixix = 4, eix = 0; m < numSteps; m += 1)
           {
              // t runs from 1/(n-1) to 1; e.g. with n=3 and total rise 0.6, at t=0.5 the tread
              // sits at 0.2 and its riser climbs to 0.4, and at t=1 it goes from 0.4 to 0.6,
              // ending at p1a.
              double t = m * invt;
   
              // Tread far corners lie on the line from the bottom corner to one riser below the
              // top, which puts step m at m times rise1 above p1.
              points[pix]   = Util3D.linesegPoint(p1,  p1ah, t);
              points[pix+1] = Util3D.linesegPoint(p2,  p2ah, t);
   
              // Riser tops lie on the line from one riser above the bottom to the top corner, one
              // riser higher than the matching tread corners.
              points[pix+2] = Util3D.linesegPoint(p2h, p2a,  t);
              points[pix+3] = Util3D.linesegPoint(p1h, p1a,  t);
     
              // standing face
              faceIndices[ixix]   = pix-1;
              faceIndices[ixix+1] = pix-2;
              faceIndices[ixix+2] = pix+1;
              faceIndices[ixix+3] = pix;
     
              // riser face
              faceIndices[ixix+4] = pix;
              faceIndices[ixix+5] = pix+1;
              faceIndices[ixix+6] = pix+2;
              faceIndices[ixix+7] = pix+3;
     
              // standing edges
              borderIndices[ixix]   = pix-1;
              borderIndices[ixix+1] = pix;
              borderIndices[ixix+2] = pix;
              borderIndices[ixix+3] = pix+3;
     
              // riser edges
              borderIndices[ixix+4] = pix-2;
              borderIndices[ixix+5] = pix+1;
              borderIndices[ixix+6] = pix+1;
              borderIndices[ixix+7] = pix+2;
     
              // draw edges
              edgeIndices[eix]   = pix-2;
              edgeIndices[eix+1] = pix-1;
              edgeIndices[eix+2] = pix+1;
              edgeIndices[eix+3] = pix;
     
              pix  += 4;
              ixix += 8;
              eix  += 4;
           }
         }
   
         // Children are added in a fixed order, and getDisplayGeom relies on it when indexing the
         // group.
         ArrayList<IGeom> geoms = new ArrayList<IGeom>(4);
         if (faces)
         {
            // cross section
            geoms.add(new Mesh(points, faceIndices, (byte)3));
         }
         if (border)
         {
            // boundary
            geoms.add(new Mesh(points, borderIndices, (byte)1));
            if (selectable)
            {
            //   boundary (pickable)
               geoms.add(new LineSeg(stairPoints[0], stairPoints[1]));
               geoms.add(new LineSeg(stairPoints[2], stairPoints[3]));
            }
         }
         if (edges)
         {
            // draw edges
            geoms.add(new Mesh(points, edgeIndices, (byte)1));
         }
         // Passes both the raised outline and the lowered one; generateArrow chooses between them.
         if (dirArrow)
         {
            // one-way arrow
            geoms.add(generateArrow(edge1, edge2, new Point3d[] { p1h, p2h, p2a, p1a }, new Point3d[] { p1, p2, p2ah, p1ah }));
         }
         geoms.trimToSize();
         return GeomUtil.group(geoms);
      }

      private static double dist2d(Point3d p1, Point3d p2)
      {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return Math.sqrt(dx * dx + dy * dy);
      }

      /**
       * Compares only the first point of each outline: on an ascending side p1h is above p1, so
       * the raised outline is used; on a descending side, or with zero rise, the tie or comparison
       * goes to border2.
       */
      private static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] border1, Point3d[] border2)
      {
         Point3d[] border = border1[0].z > border2[0].z ? border1 : border2;
         return CorridorGeom.generateArrow(edge1, edge2, border);
      }
   }

   /**
    * Builds a stair boundary from an attached edge: a first riser is raised above each edge end,
    * then a ray at the rise-over-run slope runs from its top to the termination plane.
    */
   public static class BoundaryGen implements CorridorUtil.IBoundaryGen
   {
      private final double d_rise;
      private final double d_run;

      public BoundaryGen(double rise, double run)
      {
         d_rise = rise;
         d_run = run;
      }

      public Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2, CorridorUtil.ITermCriteria termCriteria)
      {
         // (p1, p2) are in negative y direction from (p1a, p2a)
         Vector3d stairDir = getStairDir(edge1);

         final Plane3d termPlane = termCriteria.getTermPlane(e1p1, e1p2, stairDir);
         // A plane not parallel to the edge direction within 1e-6 gives no boundary.
         if (!Util3D.areParallel(termPlane, Util3D.vector(edge1.p1, edge1.p2), 1e-6))
            return null;

         final Point3d p1rise1 = new Point3d(e1p1.x, e1p1.y, e1p1.z + d_rise);
         final Point3d p2rise1 = new Point3d(e1p2.x, e1p2.y, e1p2.z + d_rise);
         // The first riser ends where the plane cuts it; if the plane misses it, the riser keeps
         // its full rise height.
         Point3d p1 = Inter3D.lineSegPlaneIntersection(e1p1, p1rise1, termPlane, 1e-6);
         if (p1 == null) p1 = p1rise1;
         Point3d p2 = Inter3D.lineSegPlaneIntersection(e1p2, p2rise1, termPlane, 1e-6);
         if (p2 == null) p2 = p2rise1;

         // Top corners come from casting along the stair slope from each riser top; if either ray
         // misses the plane, no boundary is returned.
         Point3d p1a = Inter3D.rayPlaneIntersection(p1, stairDir, termPlane, 1e-6);
         Point3d p2a = Inter3D.rayPlaneIntersection(p2, stairDir, termPlane, 1e-6);
         if (p1a == null || p2a == null) return null;
         // Bottom points are listed in reverse edge order so that index 0 pairs with 3 and 1 with
         // 2, the side pairing constructGeom uses.
         return new Point3d[] { e1p2, e1p1, p1a, p2a };
      }

      private Vector3d getStairDir(LineSeg edge1)
      {
         // construct perpendicular to edge in xy-plane
         Vector3d edgeDir = Util3D.vector(edge1.p1, edge1.p2);
         // (y, -x) is the edge direction turned a quarter turn clockwise in the xy plane; after
         // normalizing it is scaled to run and given rise as z, e.g. run 0.28 and rise 0.18 give a
         // horizontal length of 0.28 and a z of 0.18.
         Vector3d stairDir = new Vector3d(edgeDir.y, -edgeDir.x, 0);
         stairDir.normalize();
         stairDir.scale(d_run);
         stairDir.z = d_rise;
         return stairDir;
      }
   }
}
