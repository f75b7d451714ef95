/*
 * Wraps one geometry so its faces count as the closed boundary of a solid rather than an open
 * shell; the wrapped geometry is both the proxy base and the only part, and transforms, equality
 * and hashing all go through it.
 */
package melvotra.geometry.objs;

import java.util.Collections;
import java.util.List;

import melvotra.geometry.objs.transform.TransformInfo;

/**
 * Faces taken as the closed boundary of a solid.
 */
public class SolidGeom extends ACompositeGeom implements IProxyGeom
{
    static final long serialVersionUID = 1L;

    public final IGeom geom;

    public SolidGeom(IGeom geom)
    {
        this.geom = geom;
    }

    @Override
    public IGeom getBase()
    {
        return geom;
    }

    @Override
    protected List<? extends IGeom> makeParts()
    {
        return Collections.singletonList(geom);
    }

    @Override
    public boolean isShell()
    {
        return false;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        // Identity returns this; any other transform moves the base and wraps the result again, so
        // the result is still a solid.
        return ti.isIdentity() ? this : new SolidGeom(geom.transform(ti, options));
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SolidGeom && ((SolidGeom) obj).geom.equals(geom);
    }

    @Override
    public int hashCode()
    {
        return geom.hashCode() + 1;
    }
}
