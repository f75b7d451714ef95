/*
 * Builds planar texture-coordinate mappers whose tile size comes from the material. A single
 * shared, stateless retriever reads a Material's width and height in the geometry length unit. Any
 * other IMaterial gets a 1 by 1 tile.
 */
package merlin.data.material;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.Geometry;

import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.PlanarCoordMapper;

public class TexMappers {

  private static class MatSizeRetriever implements Serializable, Function<IMaterial,Point2d> {
    public static final MatSizeRetriever INSTANCE = new MatSizeRetriever();
    
    @Override
    public Point2d apply(IMaterial m) {
      if(!(m instanceof Material))return new Point2d(1,1);
      Material mat = (Material) m;
      return new Point2d(mat.getWidth().getValue(Geometry.LENGTH_UNIT), 
          mat.getHeight().getValue(Geometry.LENGTH_UNIT));
    }
    
    /**
     * Deserialization hands back the shared INSTANCE, so only the one retriever stays in use.
     */
    private Object readResolve() throws ObjectStreamException { return INSTANCE; }
  }
  
  static final long serialVersionUID = 1L;
  
  public static PlanarCoordMapper newPlanarCoordMapper(Point3d texOrigin) {
    return new PlanarCoordMapper(MatSizeRetriever.INSTANCE, texOrigin);
  }
}
