/*
 * A measuring device for gas or solid quantities, located on an axis-aligned rectangle with a flow
 * direction that is positive, negative or both along one axis. Its geometry is a FlowMsrGeom,
 * which carries the direction together with the rectangle. When a transform is applied, the
 * direction vector is transformed as well and turned back into a direction constant. setGeom
 * unpacks such a geometry into the rectangle and the direction. The device is drawn as a
 * half-transparent yellow face.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.devices.IAARectDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.HashPool;

public class FlowMeasurer
    extends AMeasuringDevc
    implements IAARectDevice
{
    static final long serialVersionUID = 1L;
    
    public static final int FLOWDIR_POS = 0;
    public static final int FLOWDIR_NEG = 1;
    public static final int FLOWDIR_BOTH = 2;
    
    private AARectangle d_rect;
    /**
     * One of the FLOWDIR constants; FLOWDIR_BOTH has no single vector.
     */
    private int d_flowDir;
    
    public FlowMeasurer(String name, IQuantity measurment, 
        AARectangle ar, int flowDir)
    {
        super(name, measurment);
        
        d_rect = ar;
        d_flowDir = flowDir;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Unlike the base class, there is no identity shortcut here; super.equals checks the
        // measured quantity and the pins.
        if (!(obj instanceof FlowMeasurer)) {
            return false;
        }
        else {
            FlowMeasurer flow = (FlowMeasurer) obj;
            return super.equals(obj) &&
                   d_flowDir == flow.d_flowDir &&
                   d_rect.equals(flow.d_rect);
        }
    }
    
    /**
     * Gives NEG only when vec lies within 1e-9 of one of the three negative unit axes; any other
     * vector gives POS. For example, (0,-1,0) gives NEG, while (0,0,1) or the unnormalized
     * (0,-2,0) gives POS.
     */
    private static int toFlowDir(Vector3d vec)
    {
        int fd = FLOWDIR_POS;
        if (vec.epsilonEquals(GeomConstants.VEC3D_XNEG, 1E-9) ||
            vec.epsilonEquals(GeomConstants.VEC3D_YNEG, 1E-9) ||
            vec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1E-9)) {
            fd = FLOWDIR_NEG;
        }
        return fd;
    }
    
    /**
     * d_plane values 0, 1 and 2 select the X, Y and Z axis, and dir selects its sign. FLOWDIR_BOTH
     * or any other plane value returns null.
     */
    private static Vector3d toFlowVec(AARectangle rect, int dir)
    {
        switch (rect.d_plane) {
            case 0:
                switch (dir) {
                    case FLOWDIR_POS: return GeomConstants.VEC3D_XPOS;
                    case FLOWDIR_NEG: return GeomConstants.VEC3D_XNEG;
                } break;
            case 1:
                switch (dir) {
                    case FLOWDIR_POS: return GeomConstants.VEC3D_YPOS;
                    case FLOWDIR_NEG: return GeomConstants.VEC3D_YNEG;
                } break;
            case 2:
                switch (dir) {
                    case FLOWDIR_POS: return GeomConstants.VEC3D_ZPOS;
                    case FLOWDIR_NEG: return GeomConstants.VEC3D_ZNEG;
                } break;
        }
        return null;
    }
    
    /**
     * A copy of an AARectangle that also carries the flow direction, so the direction survives
     * geometry transforms.
     */
    private static class FlowMsrGeom extends AARectangle
    {
        private static final long serialVersionUID = 2650183771693314825L;

        public final int flowDir;
        
        public FlowMsrGeom(AARectangle baseRect, int flowDir)
        {
            super(baseRect.d_plane, baseRect.d_planeVal,
                  baseRect.d_minx, baseRect.d_miny, baseRect.d_maxx, baseRect.d_maxy,
                  baseRect.flipped);
            this.flowDir = flowDir;
        }
        
        public FlowMsrGeom optimize(HashPool<Point3d> pool)
        {
            return this;
        }
        
        @Override
        public IDOF getDOF()
        {
            return IDOF.ALIGNED;
        }
        
        @Override
        public IPolygon transform(TransformInfo ti, int options)
        {
            // An identity transform returns the same instance without rebuilding anything.
            if (ti.isIdentity()) {
                return this;
            }
            
            Matrix4d xform = ti.getMatrix();
            // Only the two corners of the bounding box are transformed, and an axis-aligned
            // rectangle is rebuilt from them with a 1e-9 tolerance, so the result stays aligned
            // with the axes.
            AABox bb = new AABox();
            getBoundingBox(bb);
            
            Point3d p1 = Util3D.xform(xform, bb.getMin());
            Point3d p2 = Util3D.xform(xform, bb.getMax());
            
            AARectangle newRect = AARectangle.construct(p1, p2, 1E-9, false);
            int newFlowDir = flowDir;
            // BOTH has no vector, and toFlowVec would return null, so it is carried over
            // unchanged.
            if (flowDir != FLOWDIR_BOTH) {
                Vector3d flowVec = toFlowVec(this, flowDir);
                flowVec = Util3D.xform(xform, flowVec);
                // Normalizing is needed because toFlowDir compares against unit vectors. For
                // example, a 180° turn about Z maps XPOS to (-1,0,0), which gives NEG.
                flowVec.normalize();
                newFlowDir = toFlowDir(flowVec);
            }
            return new FlowMsrGeom(newRect, newFlowDir);
        }
    }

    @Override
    public AARectangle getRect() { return d_rect; }
    
    /**
     * Fires changedEvt; setGeom wraps it between pauseUpdates and resumeUpdates when it also sets
     * the direction.
     */
    public void setRect(AARectangle rect) 
    { 
        d_rect = rect;
        changedEvt();
    }
    
    public int getFlowDir() { return d_flowDir; }
    public void setFlowDir(int dir)
    {
        d_flowDir = dir;
        changedEvt();
    }
    
    public static QuantityType[] getQuantityTypes() {
        return new QuantityType[] { QuantityType.GAS, QuantityType.SOLID };
    }
    
    public static long getOutputType()
    {
        return 2L;
    }
    
    public static Predicate<Quantity> getQuantityFilter()
    {
        // Accepts quantities that match output type 2L and the gas or solid quantity types.
        return new QuantityUtil.TypeFilter(getOutputType(), getQuantityTypes());
    }
    
    /**
     * RGBA yellow at alpha 0.5, shared by every instance.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Face(
        new Color(1.0f, 1.0f, 0.0f, 0.5f), null, 0);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getFlowGeom());
    }
    
    public IGeom getFlowGeom()
    {
        return new FlowMsrGeom(d_rect, d_flowDir);
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        setGeom(geom.flatten().getLocalGeom());
    }
    
    public void setGeom(IGeom geom)
    {
        // A FlowMsrGeom is copied into a plain AARectangle so that d_rect never holds the
        // subclass; updates are paused around the two setters. A plain rectangle keeps the current
        // direction, and any other geometry is ignored.
        if (geom instanceof FlowMsrGeom) {
            FlowMsrGeom f = (FlowMsrGeom) geom;
            pauseUpdates();
            setRect(new AARectangle(
                f.d_plane, f.d_planeVal, 
                f.d_minx, f.d_miny, f.d_maxx, f.d_maxy,
                f.flipped));
            setFlowDir(f.flowDir);
            resumeUpdates();
        }
        else if (geom instanceof AARectangle) {
            setRect((AARectangle) geom);
        }
    }
}
