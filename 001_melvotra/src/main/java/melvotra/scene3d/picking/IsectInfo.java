package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPrimitive;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A pick hit: what was hit (type, object, primitive), where, with which props and how close to
 * the pick ray.
 */
public class IsectInfo
{
    public final GeomType searchType;
    public final Object obj;
    public final Point3d isectPoint;
    /** The hit primitive, or null when unknown. */
    public final Supplier<? extends IPrimitive> getPrim;
    public final IPrimProps props;
    public final RayPointProx prox;

    /**
     * All values are kept as given, not copied. prox ranks this hit against the others (see
     * RayPointProx), and getPrim lets the primitive be worked out only when asked.
     */
    public IsectInfo( GeomType searchType, Object obj, Point3d isectPoint,
                      Supplier<? extends IPrimitive> getPrim, IPrimProps props, RayPointProx prox ) {
        this.searchType = searchType;
        this.obj = obj;
        this.isectPoint = isectPoint;
        this.getPrim = getPrim;
        this.props = props;
        this.prox = prox;
    }
}
