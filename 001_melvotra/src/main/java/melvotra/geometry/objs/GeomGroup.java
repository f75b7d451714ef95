/*
 * Holds a fixed, ordered list of child geometries and answers each query by combining the
 * children's answers. Bounding boxes accumulate into one box, and counts add up. The group is a
 * shell if any child is one, and degrees of freedom merge through IDOF.group. Picking numbers
 * primitives across the whole group, shifting each child's indices by the primitive count of the
 * children before it. Transforming and optimizing return a new group only when something changes,
 * and otherwise return this one.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * A group of geometries; its primitives are those of its children, in order.
 */
public class GeomGroup implements IGeom, IManipulatable
{
    static final long serialVersionUID = 1L;

    public final List<IGeom> children;

    public GeomGroup(Collection<? extends IGeom> children)
    {
        // Copies the given collection into an unmodifiable list, so later changes to the caller's
        // collection do not reach the group.
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    public GeomGroup(IGeom... children)
    {
        // Varargs form; a call with no arguments gives an empty group.
        this(Arrays.asList(children));
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        for (IGeom g : children) {
            g.getBoundingBox(bb);
        }
        return bb;
    }

    @Override
    public int getNumPrims(int types)
    {
        int n = 0;
        for (IGeom g : children) {
            n += g.getNumPrims(types);
        }
        return n;
    }

    @Override
    public boolean canExplode()
    {
        return true;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        // Adds the direct children, not their primitives, so exploding goes one level deep.
        prims.addAll(children);
        return prims;
    }

    @Override
    public boolean isShell()
    {
        // An empty group is not a shell.
        return children.stream().anyMatch(IGeom::isShell);
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        // Only a group of exactly one child can count as a block. An empty group, or one of two or
        // more children, gives false.
        return children.size() == 1 && children.get(0).isAxisAlignedBlock(parentXform);
    }

    @Override
    public GeomGroup optimize(IPointOptimizer pool)
    {
        boolean changed = false;
        final List<IGeom> opt = new ArrayList<>(children.size());
        for (IGeom g : children) {
            final IGeom o = g.optimize(pool);
            // Compares by reference, so a child whose optimize returns itself counts as unchanged.
            // If no child changed, this group is returned as it is.
            changed |= o != g;
            opt.add(o);
        }
        return changed ? new GeomGroup(opt) : this;
    }

    @Override
    public IDOF getDOF()
    {
        // The set drops repeated DOF objects and keeps them in first-seen order. An empty group
        // accepts any transform.
        final Set<IDOF> dofs = new LinkedHashSet<>();
        for (IGeom g : children) {
            dofs.add(g.getDOF());
        }
        return dofs.isEmpty() ? IDOF.FREE : IDOF.group(dofs);
    }

    @Override
    public IDOF getRetainingDOF()
    {
        final Set<IDOF> dofs = new LinkedHashSet<>();
        for (IGeom g : children) {
            dofs.add(g.getRetainingDOF());
        }
        return dofs.isEmpty() ? IDOF.FREE : IDOF.group(dofs);
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        // The identity returns this group without transforming any child.
        if (ti.isIdentity()) {
            return this;
        }
        final List<IGeom> xf = new ArrayList<>(children.size());
        for (IGeom g : children) {
            xf.add(g.transform(ti, options));
        }
        return new GeomGroup(xf);
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        // offset is the number of primitives, of every type, in the earlier children. For example,
        // with children of 6 and 3 primitives, face index 2 of the second child is reported as 8.
        int offset = 0;
        for (IGeom g : children) {
            final int off = offset;
            g.pickBox(source, filter, region, new IBoxCollector() {
                @Override
                public void addFace(Object obj, int primIx,
                        java.util.function.Supplier<melvotra.util.Pair<Point3d, Vector3d>> pan)
                        throws CancelledException
                {
                    // Only face hits carry an index, so only they are shifted. Non-face hits pass
                    // straight through.
                    isects.addFace(obj, off + primIx, pan);
                }

                @Override
                public void addNonFace(Object obj) throws CancelledException
                {
                    isects.addNonFace(obj);
                }
            });
            // Moves past all of this child's primitives, of every type, before the next child is
            // picked.
            offset += g.getNumPrims(PRIM_ALL);
        }
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        int offset = 0;
        for (IGeom g : children) {
            final int off = offset;
            g.pickPoints(new IIsectCollector() {
                @Override
                public void addNonFace(Object obj, Point3d p, melvotra.scene3d.picking.GeomType type)
                {
                    isects.addNonFace(obj, p, type);
                }

                @Override
                public void addFace(Object obj, Point3d p, int primIx,
                        java.util.function.Supplier<IFace> getPrim,
                        java.util.function.Supplier<Vector3d> getNormal)
                {
                    // This uses the same offset rule as pickBox, so an index from a ray pick and
                    // one from a box pick name the same primitive.
                    isects.addFace(obj, p, off + primIx, getPrim, getNormal);
                }

                @Override
                public void addInfinite(Object obj, Point3d p, melvotra.scene3d.picking.GeomType type,
                        IPrimitive prim)
                {
                    isects.addInfinite(obj, p, type, prim);
                }

                @Override
                public melvotra.util.TaskProgress getProgress()
                {
                    // All children report progress through the outer collector's progress.
                    return isects.getProgress();
                }
            }, filter, source, rayBegin, rayEnd, rayDirN, tester);
            offset += g.getNumPrims(PRIM_ALL);
        }
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        for (IGeom g : children) {
            // find and getAll pass results straight through, with no index shifting.
            g.find(test, result);
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result)
    {
        for (IGeom g : children) {
            g.getAll(result);
        }
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        // The group offers no manipulation handles of its own.
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only to a group of exactly the same class with equal children, compared by each
        // child's equals, in the same order.
        return obj != null && obj.getClass() == getClass() && ((GeomGroup) obj).children.equals(children);
    }

    @Override
    public int hashCode()
    {
        return children.hashCode();
    }
}
