package eltabex.legacy.v86.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.elem.IElemSource;
import melvotra.legacy.v13.scene3d.geom.IUVPrim;
import melvotra.legacy.v13.scene3d.geom.UVUniform;

public class TexCoordGenerator implements IUVPrim, Serializable {

    static final long serialVersionUID = 1;
    
    private Point3d d_texOrigin; 
    
    @Override
    public IElemSource<Point2d> convert() {
        return eltabex.geom.TexCoordGenerator.newGenerator(d_texOrigin);
    }
    
    public final static TexCoordGenerator DEFAULT_PRIM = new TexCoordGenerator() {
        static final long serialVersionUID = -8184088928483074446L;
        @Override
        public IElemSource<Point2d> convert() {
            return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
        }
    };
    
    public final static UVUniform DEFAULT_OBJ = new UVUniform() {
        static final long serialVersionUID = -8184088928483074446L;
        // Serialization calls this after reading, so every stream instance is replaced by the
        // current shared default.
        private Object readResolve() throws ObjectStreamException {
            return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
        }   
    }; 
}
