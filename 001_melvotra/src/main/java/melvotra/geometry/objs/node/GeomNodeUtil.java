/*
 * Static helpers for an immutable tree of geometry nodes, where each node holds a local transform,
 * local geometry, per-primitive element properties and ordered children. The factory picks a
 * shared empty node, a leaf or a group. Flattening and baking push transforms into the geometry.
 * Picking and search map queries into each node's local space with the inverse transform and map
 * hits back with the forward one. Primitive indices run depth-first: a node's own primitives come
 * first, then each child's in iteration order. Every rewrite rebuilds only changed paths and
 * returns the same instance when nothing changed, so callers can test identity.
 */
package melvotra.geometry.objs.node;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CachedSupplier;
import melvotra.util.CancelledException;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.TriConsumer;
import melvotra.util.TriFunction;

public class GeomNodeUtil
{
    /**
     * Shared empty leaf that newNode returns whenever there are no children and the geometry is
     * EmptyGeom.INSTANCE; prune and the factory compare against it by identity, so it must stay
     * the single empty instance.
     */
    public static final IGeomNode EMPTY_NODE = new GeomNodeLeaf(
            TransformUtil.IDENTITY,
            EmptyGeom.INSTANCE, Elements.NONE);

    /**
     * The cast to GeomNodeLeaf holds because an empty child list makes the factory return either
     * EMPTY_NODE, itself a GeomNodeLeaf, or a new leaf.
     */
    public static GeomNodeLeaf newNode(IGeom geom)
    {
        return (GeomNodeLeaf) newNode(
                TransformUtil.IDENTITY, geom, Elements.NONE, Collections.emptyList());
    }

    public static GeomNodeLeaf newNode(ITransform xform, IGeom geom)
    {
        return (GeomNodeLeaf) newNode(
                xform, geom, Elements.NONE, Collections.emptyList());
    }

    public static GeomNodeLeaf newNode(ITransform xform, IGeom geom, IPropertySet elements)
    {
        return (GeomNodeLeaf) newNode(
                xform, geom, elements, Collections.emptyList());
    }

    public static GeomNodeLeaf newNode(IGeom geom, IPropertySet elements)
    {
        return (GeomNodeLeaf) newNode(
                TransformUtil.IDENTITY, geom, elements, Collections.emptyList());
    }

    public static GeomNodeGroup newNode(
            ITransform transform,
            Collection<? extends IGeomNode> children)
    {
        return (GeomNodeGroup) newNode(transform,
                EmptyGeom.INSTANCE, Elements.NONE, children);
    }

    public static GeomNodeGroup newNode(
            Collection<? extends IGeomNode> children)
    {
        return (GeomNodeGroup) newNode(TransformUtil.IDENTITY,
                EmptyGeom.INSTANCE, Elements.NONE, children);
    }

    /**
     * Central factory that every overload and rewrite goes through. With no children, empty
     * geometry collapses to EMPTY_NODE, discarding xform and elements, and any other geometry
     * makes a leaf; with children, a group is built.
     */
    public static IGeomNode newNode(
            ITransform xform,
            IGeom geom,
            IPropertySet elements,
            Collection<? extends IGeomNode> children)
    {
        if (children.isEmpty())
        {
            if (geom == EmptyGeom.INSTANCE)
                return EMPTY_NODE;
            else
                return new GeomNodeLeaf(xform, geom, elements);
        } else
            return new GeomNodeGroup(xform, geom, elements, children);
    }

    /**
     * Produces a node with no children whose single geometry holds the whole subtree, with every
     * descendant transform baked in. Without option 2 the root transform is baked as well and the
     * result has the identity transform. With option 2 the root transform is kept on the result
     * and only the transforms below it are baked.
     */
    public static IGeomNode flatten(IGeomNode node, int options)
    {
        // option 2 keeps the root transform on the result instead of baking it in
        boolean applyTransform = !test(options, 2);
        // Nothing to do for a leaf when the root transform is kept or is already identity, so the
        // same instance is returned.
        if (node.getChildren().isEmpty() && (!applyTransform ||
                node.getLocalTransform().isIdentity()))
            return node;
        TransformInfo rootXform = applyTransform ?
                node.getLocalTransform().getInfo() :
                TransformUtil.IDENTITY_INFO;
        int geomXformOpts = 1;
        // Reached for a leaf only when the root transform is applied and is not identity, so
        // geometry and elements are both moved by it and the new leaf gets the identity transform.
        if (node.getChildren().isEmpty())
        {
            IGeom newGeom = node.getLocalGeom().transform(rootXform, geomXformOpts);
            IPropertySet newElements =
                    Elements.transform(node.getLocalElements(), rootXform);
            return newNode(newGeom, newElements);
        }
        List<IGeom> geomList = new ArrayList<>();
        ElementsBuilder elementBuilder = new ElementsBuilder();
        // Gathers geometries and their elements in depth-first order. The elements builder
        // receives each block with its primitive count, so element indices line up with the
        // grouped geometry. For example, a root with 3 primitives and a child with 2 put the
        // child's element 0 at index 3.
        flatten(rootXform, node, geomList, elementBuilder, geomXformOpts);
        IGeom geom = GeomUtil.group(geomList);
        IPropertySet elements = elementBuilder.finish();
        ITransform xform = applyTransform ? TransformUtil.IDENTITY : node.getLocalTransform();
        return newNode(xform, geom, elements, Collections.emptyList());
    }

    /**
     * ti is the full transform from the flattened space down to this node, including its own local
     * transform, so each child is called with ti concatenated with the child's local transform.
     */
    private static void flatten(TransformInfo ti, IGeomNode node,
                                List<IGeom> geoms, ElementsBuilder elements,
                                int geomXformOpts)
    {
        IGeom thisGeom = node.getLocalGeom();
        if (thisGeom != EmptyGeom.INSTANCE)
        {
            thisGeom = thisGeom.transform(ti, geomXformOpts);
            // Geometry that transforms to empty is dropped together with its elements, keeping the
            // element blocks aligned with the geometries actually added.
            if (thisGeom != EmptyGeom.INSTANCE)
            {
                geoms.add(thisGeom);
                int primCount = thisGeom.getNumPrims(7);
                elements.add(node.getLocalElements(), primCount);
            }
        }

        for (IGeomNode child : node.getChildren())
        {
            TransformInfo childXform = ti.concatenate(child.getLocalTransform());
            flatten(childXform, child, geoms, elements, geomXformOpts);
        }

    }

    /**
     * Box picking. The region is moved into this node's local space, and hits are mapped back into
     * the parent's space through the forward matrix. Normals of primitives whose orientation
     * element is CW are flipped. Children receive the already-localized region and apply their own
     * inverse on top, while their hits are re-indexed past this node's primitives before being
     * reported.
     */
    public static void pickBox(IGeomNode node,
                               Object source,
                               IIsectFilter filter,
                               ConvexHull region,
                               IBoxCollector isects) throws CancelledException
    {
        ITransform thisXform = node.getLocalTransform();
        UnaryOperator<Supplier<Pair<Point3d, Vector3d>>> convertGetPointAndNormal;
        IBoxCollector xformedIsects;
        if (!thisXform.isIdentity())
        {
            try
            {
                ITransform ixform = thisXform.invert();
                region = region.transform(ixform.toMatrix(false));
            } catch (NoninvertibleTransformException e)
            {
                // A non-invertible transform prints the stack trace and returns, so nothing from
                // this node or its subtree is reported.
                e.printStackTrace();
                return;
            }
            // Wraps a point-and-normal supplier so the forward mapping runs only when the
            // collector actually calls get; the matrix is taken once per wrapped supplier.
            convertGetPointAndNormal = f ->
            {
                Matrix4d mat = thisXform.toMatrix(false);
                return () ->
                {
                    Pair<Point3d, Vector3d> pair = f.get();
                    return new Pair<>(Util3D.xform(mat, pair.v1), Util3D.xform(mat, pair.v2));
                };
            };
            xformedIsects = new IBoxCollector()
            {
                @Override
                public void addFace(Object obj, int primIx,
                                    Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
                        throws CancelledException
                {
                    isects.addFace(obj, primIx,
                            convertGetPointAndNormal.apply(getPointAndNormal));
                }

                @Override
                public void addNonFace(Object obj) throws CancelledException
                {
                    isects.addNonFace(obj);
                }
            };
        } else
        {
            convertGetPointAndNormal = f -> f;
            xformedIsects = isects;
        }
        IElemSource<Elements.Orient> orients = node.getElements(Elements.ORIENT);
        IBoxCollector localIsects = new IBoxCollector()
        {
            @Override
            public void addFace(Object obj, int primIx,
                                Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
                    throws CancelledException
            {
                // The orientation lookup and normal flip are also deferred until get; the point is
                // left as is and only the normal's sign changes for CW primitives.
                Supplier<Pair<Point3d, Vector3d>> newPAN = () ->
                {
                    Pair<Point3d, Vector3d> pair = getPointAndNormal.get();
                    Elements.Orient orient = orients.getPrimElement(primIx);
                    if (orient == Elements.Orient.CW)
                        return new Pair<>(pair.v1, Util3D.negate(pair.v2));
                    else
                        return pair;
                };
                xformedIsects.addFace(obj, primIx, newPAN);
            }

            @Override
            public void addNonFace(Object obj) throws CancelledException
            {
                xformedIsects.addNonFace(obj);
            }
        };
        node.getLocalGeom().pickBox(source, filter, region, localIsects);

        Collection<? extends IGeomNode> children = node.getChildren();
        if (children.isEmpty())
            return;

        // child primitive indices follow this node's own primitives
        int poffset = node.getLocalGeom().getNumPrims(7);
        for (IGeomNode child : children)
        {
            // Copied into an effectively final local for the anonymous collector because poffset
            // keeps growing. With 4 own primitives and a first child of 3, the second child's
            // primitive 0 is reported as 7.
            int primOffset = poffset;

            IBoxCollector childIsects = new IBoxCollector()
            {
                @Override
                public void addFace(Object obj, int primIx,
                                    Supplier<Pair<Point3d, Vector3d>> getPointAndNormal)
                        throws CancelledException
                {
                    // Child hits go straight to the caller's collector rather than localIsects, so
                    // this node's orientation lookup applies only to its own primitive indices,
                    // while the forward transform is still applied.
                    isects.addFace(obj, primOffset + primIx, convertGetPointAndNormal.apply(getPointAndNormal));
                }

                @Override
                public void addNonFace(Object obj) throws CancelledException
                {
                    isects.addNonFace(obj);
                }
            };
            pickBox(child, source, filter, region, childIsects);

            poffset += child.getNumPrims(7);

        }
    }

    /**
     * Ray picking. The ray and the box tester are expressed in this node's local space, while
     * every reported point, normal, face and infinite primitive is mapped back to the parent's
     * space. Collectors are stacked in order: orientation correction, then forward transform, then
     * the caller's collector. This gives the parent-space results the caller expects.
     */
    public static void pickPoints(IGeomNode node, IIsectCollector isects,
                                  IIsectFilter filter, Object source,
                                  Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
                                  ITest<AABox> tester)
    {
        ITransform thisXform = node.getLocalTransform();
        if (!thisXform.isIdentity())
        {
            Matrix4d ixform;
            try
            {
                ixform = thisXform.invert().toMatrix(false);
            } catch (NoninvertibleTransformException e)
            {
                e.printStackTrace();
                return;
            }

            rayBegin = Util3D.xform(ixform, rayBegin);
            rayEnd = Util3D.xform(ixform, rayEnd);
            rayDirN = Util3D.xform(ixform, rayDirN);
            // The inverse may scale, so the local direction is renormalized to keep it a unit
            // vector for the geometry's tests.
            rayDirN.normalize();

            TransformInfo xform = node.getLocalTransform().getInfo();
            Matrix4d mat = xform.getMatrix();
            IIsectCollector baseIsects = isects;
            IIsectCollector xformCollector = new IIsectCollector()
            {
                @Override
                public void addNonFace(Object obj, Point3d p, GeomType type)
                {
                    // Points are mapped eagerly; normals and faces stay lazy, and a null face
                    // supplier is passed on as null.
                    p = Util3D.xform(mat, p);
                    baseIsects.addNonFace(obj, p, type);
                }

                @Override
                public void addFace(Object obj, Point3d p, int primIx,
                                    Supplier<IFace> getPrim, Supplier<Vector3d> getNormal)
                {
                    p = Util3D.xform(mat, p);
                    Supplier<Vector3d> norm = () -> Util3D.xform(mat, getNormal.get());
                    Supplier<IFace> prim = getPrim == null ?
                            null : () -> getPrim.get().transform(xform, 0);
                    baseIsects.addFace(obj, p, primIx, prim, norm);
                }

                @Override
                public void addInfinite(Object obj, Point3d p, GeomType type,
                                        IPrimitive prim)
                {
                    p = Util3D.xform(mat, p);
                    prim = prim.transform(xform, 0);
                    baseIsects.addInfinite(obj, p, type, prim);
                }

                @Override
                public TaskProgress getProgress()
                {
                    return baseIsects.getProgress();
                }
            };
            isects = xformCollector;
            // Bounding boxes tested during the local search are in local space, so the tester
            // moves them into the parent's space before asking the caller's test.
            tester = new XformTester(tester, xform);
        }
        IElemSource<Elements.Orient> orients = node.getElements(Elements.ORIENT);
        IIsectCollector baseIsects = isects;
        IIsectCollector newCollector = new IIsectCollector()
        {
            @Override
            public void addNonFace(Object obj, Point3d p, GeomType type)
            {
                baseIsects.addNonFace(obj, p, type);
            }

            @Override
            public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal)
            {
                // For CW primitives the normal is negated and the face's orientation flipped, both
                // only when requested; other orientations pass through unchanged.
                Supplier<Vector3d> norm = () ->
                {
                    Vector3d n = getNormal.get();
                    Elements.Orient orient = orients.getPrimElement(primIx);
                    if (orient == Elements.Orient.CW)
                        n = Util3D.negate(n);
                    return n;
                };
                Supplier<IFace> prim = getPrim == null ? null : () ->
                {
                    IFace face = getPrim.get();
                    Elements.Orient orient = orients.getPrimElement(primIx);
                    if (orient == Elements.Orient.CW)
                        face = face.flipOrient();
                    return face;
                };
                // The flipped face supplier is wrapped in CachedSupplier, and a null supplier
                // stays null.
                prim = prim == null ? null : new CachedSupplier<>(prim);
                baseIsects.addFace(obj, p, primIx, prim, norm);
            }

            @Override
            public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
            {
                baseIsects.addInfinite(obj, p, type, prim);
            }

            @Override
            public TaskProgress getProgress()
            {
                return baseIsects.getProgress();
            }
        };
        isects = newCollector;

        node.getLocalGeom().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
        Collection<? extends IGeomNode> children = node.getChildren();
        if (children.isEmpty())
            return;

        // child primitive indices follow this node's own primitives
        int poffset = node.getLocalGeom().getNumPrims(7);
        for (IGeomNode child : children)
        {
            // Child hits pass through this node's transform collector, so they get the forward
            // transform too, after their index has been shifted past the earlier primitives.
            IIsectCollector childIsects = baseIsects;
            int primOffset = poffset;

            IIsectCollector newIsects = new IIsectCollector()
            {
                @Override
                public void addNonFace(Object obj, Point3d p, GeomType type)
                {
                    childIsects.addNonFace(obj, p, type);
                }

                @Override
                public void addFace(Object obj, Point3d p, int primIx,
                                    Supplier<IFace> getPrim,
                                    Supplier<Vector3d> getNormal)
                {
                    childIsects.addFace(obj, p, primOffset + primIx, getPrim, getNormal);
                }

                @Override
                public void addInfinite(Object obj, Point3d p, GeomType type,
                                        IPrimitive prim)
                {
                    childIsects.addInfinite(obj, p, type, prim);
                }

                @Override
                public TaskProgress getProgress()
                {
                    return childIsects.getProgress();
                }
            };
            // Each child gets the ray and tester already in this node's local space and applies
            // its own inverse transform on top of them.
            pickPoints(child, newIsects, filter, source,
                    rayBegin, rayEnd, rayDirN, tester);
            poffset += child.getNumPrims(7);
        }

    }

    /**
     * Search test for a transformed node. It copies the local-space box, moves the copy by the
     * node's matrix into the parent's space and returns the wrapped test's answer unchanged, so
     * the caller's box is not modified.
     */
    private static class XformTester implements ITest<AABox>
    {
        private final ITest<AABox> base;
        private final TransformInfo xform;

        public XformTester(ITest<AABox> base,
                           TransformInfo xform)
        {
            this.base = base;
            this.xform = xform;
        }

        @Override
        public Containment test(AABox bb)
        {
            AABox xformbb = new AABox(bb);
            xformbb.transformEq(xform.getMatrix());
            return base.test(xformbb);
        }
    }

    /**
     * Search result for a transformed node that moves each marked primitive into the parent's
     * space before passing it on. Nested transformed nodes stack these wrappers, so a deep
     * primitive passes through each ancestor's transform, innermost first.
     */
    private static class XformResult implements IResult<IPrimitive>
    {
        private final TransformInfo d_xform;
        private final IResult<? super IPrimitive> d_base;

        public XformResult(
                IResult<? super IPrimitive> base,
                TransformInfo xform)
        {
            d_xform = xform;
            d_base = base;
        }

        @Override
        public void mark(IPrimitive obj, Containment ctmt)
        {
            obj = obj.transform(d_xform, 0);
            d_base.mark(obj, ctmt);
        }
    }

    /**
     * Combines the local geometry DOF of every node, empty ones included, visited depth-first. The
     * LinkedHashSet drops equal duplicates while keeping first-seen order before IDOF.group merges
     * them.
     */
    public static IDOF getDOF(IGeomNode node)
    {
        Set<IDOF> dofs = new LinkedHashSet<>();
        getDOF(node, dofs);
        return IDOF.group(dofs);
    }

    private static void getDOF(IGeomNode node, Set<IDOF> dofs)
    {
        dofs.add(node.getLocalGeom().getDOF());
        for (IGeomNode child : node.getChildren())
            getDOF(child, dofs);
    }

    /**
     * Same walk as applyProp, but every node with geometry gets newVal regardless of its old
     * value.
     */
    public static <T> IGeomNode applyUniformProp(
            IPropertySet.Prop<T> prop,
            IGeomNode node, T newVal)
    {
        BiFunction<IGeomNode, T, T> nfunc = (n, oldVal) -> newVal;
        return applyProp(prop, node, nfunc);
    }

    /**
     * Rewrites one property on every node whose geometry is not EmptyGeom, calling newVal for each
     * node before its children, in child iteration order; applyUVElements relies on that order. A
     * node's element set is copied and finalized only when the value differs by Objects.equals.
     * The result is the same node instance when neither its elements nor any child changed.
     */
    public static <T> IGeomNode applyProp(
            IPropertySet.Prop<T> prop,
            IGeomNode node,
            BiFunction<IGeomNode, T, T> newVal)
    {
        IPropertySet elements = node.getLocalElements();
        IPropertySet newElements = elements;

        if (node.getLocalGeom() != EmptyGeom.INSTANCE)
        {
            T oval = newElements.get(prop);
            T nval = newVal.apply(node, oval);

            if (!Objects.equals(nval, oval))
            {
                newElements = Elements.copyOf(node.getLocalElements());
                newElements.setIfNotDefault(prop, nval);
                newElements = Elements.finalizeElements(newElements);
            }
        }
        boolean elementsModified = newElements != elements;
        elements = newElements;

        Collection<? extends IGeomNode> children = node.getChildren();
        List<IGeomNode> newChildren = null;
        int ix = 0;
        for (IGeomNode child : node.getChildren())
        {
            IGeomNode newChild = applyProp(prop, child, newVal);
            if (newChild != child)
            {
                if (newChildren == null)
                    newChildren = new ArrayList<>(children);
                newChildren.set(ix, newChild);
            }
            ++ix;
        }
        boolean childrenModified = newChildren != null;
        if (childrenModified)
            children = newChildren;

        if (!elementsModified && !childrenModified)
            return node;
        return newNode(node.getLocalTransform(),
                node.getLocalGeom(), elements, children);

    }

    /**
     * Replaces per-primitive elements of one element property across the tree. replaceElem
     * receives tree-wide primitive indices numbered depth-first from 0 at this node.
     */
    public static <T> IGeomNode applyElements(
            Elements.ElemProp<T> prop,
            IGeomNode node,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> replaceElem)
    {
        return applyElements(prop.defVal,
                n -> n.getLocalElements().get(prop),
                (n, elements, newVal) -> elements.setIfNotDefault(prop, newVal),
                node, replaceElem);
    }

    public static IGeomNode applyUVElements(
            IGeomNode node,
            TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem)
    {
        // running primitive offset across the nodes visited by applyProp
        int[] foffset = {0};
        return applyProp(Elements.UV, node, (n, uvsets) ->
        {
            Map<String, IElemSource<Point2d>> newUVSets = null;
            int nprims = n.getLocalGeom().getNumPrims(7);
            for (Map.Entry<String, IElemSource<Point2d>> entry : uvsets.entrySet())
            {
                String uvset = entry.getKey();
                IElemSource<Point2d> newuv = Elements.replaceElements(nprims, entry.getValue(),
                        Elements.NO_UV, (i, oe) -> replaceElem.apply(uvset, foffset[0] + i, oe));
                // Only UV sets whose source changed are copied into a new ListMap; if none changed
                // the same map is returned, and applyProp then leaves the node's elements alone.
                if (newuv != entry.getValue())
                {
                    if (newUVSets == null)
                        newUVSets = new ListMap<>(uvsets);
                    newUVSets.put(uvset, newuv);
                }
            }
            foffset[0] += nprims;
            return newUVSets == null ? uvsets : newUVSets;
        });
    }

    /**
     * Replaces elements of a single named UV set, treating a missing set as NO_UV. The setter
     * copies the node's UV map, stores the new source, or removes the set when the result is
     * NO_UV, and writes the map back.
     */
    public static IGeomNode applyUVElements(
            String uvSet,
            IGeomNode node,
            BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem)
    {
        return applyElements(Elements.NO_UV,
                n ->
                {
                    IElemSource<Point2d> elems = n.getLocalElements().get(Elements.UV).get(uvSet);
                    return elems != null ? elems : Elements.NO_UV;
                },
                (n, elements, newVal) ->
                {
                    Map<String, IElemSource<Point2d>> newMap =
                            new ListMap<>(n.getLocalElements().get(Elements.UV));
                    if (newVal != Elements.NO_UV)
                        newMap.put(uvSet, newVal);
                    else
                        newMap.remove(uvSet);
                    elements.setIfNotDefault(Elements.UV, newMap);
                },
                node, replaceElem);

    }

    /**
     * Shared walk for element replacement. Each child gets a replaceElem wrapped with its starting
     * offset, so offsets accumulate through nesting. With a root of 3 primitives, a first child of
     * 4 whose own 2 come first and then a grandchild, the grandchild's primitive 0 reaches the
     * caller as 3 + 2 = 5. Nodes with no primitives keep their elements but still pass their
     * children on.
     */
    private static <T> IGeomNode applyElements(
            IElemSource<T> defVal,
            Function<IGeomNode, IElemSource<T>> getter,
            TriConsumer<IGeomNode, IPropertySet, IElemSource<T>> setter,
            IGeomNode node,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> replaceElem)
    {
        IPropertySet elements = node.getLocalElements();
        boolean elementsModified = false;
        IGeom geom = node.getLocalGeom();
        int nprims = geom.getNumPrims(7);
        if (nprims > 0)
        {
            IElemSource<T> oldElSrc = getter.apply(node);
            IElemSource<T> newElSrc = Elements.replaceElements(nprims, oldElSrc, defVal, replaceElem);
            if (newElSrc != oldElSrc)
            {
                elementsModified = true;
                elements = applyElementsVal(setter, node, elements, newElSrc);
            }
        }
        int offset = nprims;
        ArrayList<IGeomNode> newChildren = null;
        int cix = 0;
        Collection<? extends IGeomNode> children = node.getChildren();
        for (IGeomNode child : children)
        {
            int foffset = offset;
            IGeomNode newChild = applyElements(defVal, getter, setter, child,
                    (i, oel) -> replaceElem.apply(foffset + i, oel));
            // Once a changed child forces a new list, the earlier unchanged children are copied in
            // from a fresh iterator and every later child is appended, changed or not, because the
            // list is built by appending rather than by index.
            if (newChild != child || newChildren != null)
            {
                if (newChildren == null)
                {
                    newChildren = new ArrayList<>(children.size());
                    Iterator<? extends IGeomNode> childit = children.iterator();
                    for (int m = 0; m < cix; ++m)
                        newChildren.add(childit.next());
                }
                newChildren.add(newChild);
            }
            offset += child.getNumPrims(7);
            ++cix;
        }
        boolean childrenModified = newChildren != null;
        if (!elementsModified && !childrenModified)
            return node;
        if (childrenModified)
            children = newChildren;

        return newNode(node.getLocalTransform(),
                node.getLocalGeom(), elements, children);
    }

    /**
     * The setter works on the result of Elements.copyOf rather than on the node's own set, and
     * finalizeElements is applied after the write.
     */
    private static <T> IPropertySet applyElementsVal(
            TriConsumer<IGeomNode, IPropertySet, T> setter,
            IGeomNode node, IPropertySet elements, T newVal)
    {
        elements = Elements.copyOf(elements);
        setter.accept(node, elements, newVal);
        return Elements.finalizeElements(elements);
    }

    /**
     * Removes subtrees that prune down to EMPTY_NODE. A group with no geometry and no surviving
     * children becomes EMPTY_NODE through newNode, so its parent drops it in turn. The same
     * instance is returned when nothing changed.
     */
    public static IGeomNode prune(IGeomNode node)
    {
        if (node == EMPTY_NODE)
            return node;
        boolean modified = false;
        ArrayList<IGeomNode> prunedChildren =
                new ArrayList<>(node.getChildren().size());
        for (IGeomNode child : node.getChildren())
        {
            IGeomNode prunedChild = prune(child);
            if (prunedChild == EMPTY_NODE)
            {
                modified = true;
                continue;
            }
            modified |= (prunedChild != child);
            prunedChildren.add(prunedChild);
        }

        if (!modified)
            return node;

        // A group with no geometry left with one child collapses into that child, with the group's
        // transform pushed onto it. This happens only when pruning changed something, so an
        // unchanged single-child group is kept.
        if (node.getLocalGeom() == EmptyGeom.INSTANCE && prunedChildren.size() == 1)
        {
            TransformInfo ti = node.getLocalTransform().getInfo();
            IGeomNode child = prunedChildren.get(0);
            return child.transform(ti);
        }

        return newNode(
                node.getLocalTransform(), node.getLocalGeom(),
                node.getLocalElements(), prunedChildren);
    }

    /**
     * Search over the subtree. On a transformed node the test and result are wrapped so local
     * boxes and primitives reach the caller in the parent's space, and the wrapped pair is handed
     * to every child.
     */
    public static void find(IGeomNode node,
                            ITest<AABox> test,
                            IResult<? super IPrimitive> result)
    {
        ITransform thisXform = node.getLocalTransform();
        if (!thisXform.isIdentity())
        {
            TransformInfo mat = node.getLocalTransform().getInfo();
            test = new XformTester(test, mat);
            result = new XformResult(result, mat);
        }
        node.getLocalGeom().find(test, result);
        for (IGeomNode child : node.getChildren())
            child.find(test, result);
    }

    /**
     * Reports primitives from the local geometry of node.flatten() rather than walking the
     * children here.
     */
    public static void getAll(IGeomNode node, IResult<? super IPrimitive> result)
    {
        node.flatten().getLocalGeom().getAll(result);
    }

    /**
     * Applies geomOp and elementOp to every node, empty ones included, keeping each local
     * transform. Children are rebuilt with the same append-after-first-change scheme as
     * applyElements. The original instance is returned only when both operators returned their
     * inputs unchanged and no child changed.
     */
    public static IGeomNode modify(IGeomNode node,
                                   Function<IGeom, IGeom> geomOp,
                                   Function<IPropertySet, IPropertySet> elementOp)
    {
        IGeom oldGeom = node.getLocalGeom();
        IPropertySet oldElem = node.getLocalElements();
        IGeom newGeom = geomOp.apply(oldGeom);
        IPropertySet newElem = elementOp.apply(oldElem);
        Collection<? extends IGeomNode> oldChildren = node.getChildren();
        List<IGeomNode> newChildren = null;
        int ix = 0;
        for (IGeomNode child : oldChildren)
        {
            IGeomNode newChild = child.modify(geomOp, elementOp);
            if (child != newChild || newChildren != null)
            {
                if (newChildren == null)
                {
                    newChildren = new ArrayList<>(oldChildren.size());
                    Iterator<? extends IGeomNode> childit = oldChildren.iterator();
                    for (int m = 0; m < ix; ++m)
                        newChildren.add(childit.next());
                }
                newChildren.add(newChild);
            }
            ++ix;
        }
        if (oldGeom == newGeom && oldElem == newElem && newChildren == null)
            return node;
        if (newChildren != null)
            oldChildren = newChildren;
        return newNode(node.getLocalTransform(), newGeom, newElem, oldChildren);
    }

    /**
     * Lists each node's geometry with its accumulated transform, depth-first with a node before
     * its children, without transforming any geometry. Empty geometry is listed too.
     */
    public static List<Pair<TransformInfo, IGeom>> quickFlatten(
            IGeomNode node, int options)
    {
        List<Pair<TransformInfo, IGeom>> result = new ArrayList<>();
        quickFlatten(node, options, result);
        return result;
    }

    public static void quickFlatten(
            IGeomNode node, int options,
            List<Pair<TransformInfo, IGeom>> result)
    {
        quickFlatten(TransformUtil.IDENTITY, node, options, result);
    }

    private static void quickFlatten(
            ITransform parentXform,
            IGeomNode node, int options,
            List<Pair<TransformInfo, IGeom>> result)
    {
        // The accumulated transform is the parent's composed with this node's local transform; the
        // public entry starts from identity.
        ITransform xform = parentXform.concatenate(node.getLocalTransform());
        TransformInfo ti = xform.getInfo();
        // option 1 expands geometry groups into their members
        if (test(options, 1) &&
                node.getLocalGeom() instanceof GeomGroup
           )
        {
            // Every member of the expanded group is paired with the same node transform.
            for (IGeom geom : GeomUtil.flatten(node.getLocalGeom()))
                result.add(new Pair<>(ti, geom));
        } else
            result.add(new Pair<>(ti, node.getLocalGeom()));

        for (IGeomNode child : node.getChildren())
            quickFlatten(xform, child, options, result);
    }

    /**
     * True only when every bit of option is set in options. For example, options 3 with option 2
     * gives 3 & 2 = 2, which is true; options 1 with option 2 gives 0, which is false; option 0 is
     * always true.
     */
    public static boolean test(int options, int option)
    {
        return (options & option) == option;
    }

    /**
     * Depth-first iterator: the node first, then each child's flatIterator in turn. childIt being
     * null means the node itself has not been returned yet. next() switches to the following
     * child's iterator as soon as the current one runs out, so hasNext only has to ask the current
     * iterator.
     */
    protected static class FlatIterator implements Iterator<IGeomNode>
    {

        private final IGeomNode node;
        private Iterator<? extends IGeomNode> childIt;
        private Iterator<? extends IGeomNode> childItemIt;

        public FlatIterator(IGeomNode node)
        {
            this.node = node;
            childIt = null;
            childItemIt = null;
        }

        @Override
        public boolean hasNext()
        {
            return childItemIt == null || childItemIt.hasNext();
        }

        @Override
        public IGeomNode next()
        {
            if (childIt == null)
            {
                IGeomNode next = node;
                childIt = node.getChildren().iterator();
                if (childIt.hasNext())
                {
                    IGeomNode child = childIt.next();
                    childItemIt = child.flatIterator();
                    // Each flatIterator yields at least its own node, so a freshly started child
                    // iterator is never empty; the lookahead in next() depends on this.
                    assert childItemIt.hasNext();
                } else
                    childItemIt = Collections.emptyIterator();
                return next;
            }
            // Trace for a root with leaf children A and B: the calls return root, then A, then B.
            // Taking A exhausts A's iterator and moves to B's; taking B leaves no child, so
            // hasNext turns false.
            IGeomNode next = childItemIt.next();
            if (!childItemIt.hasNext() && childIt.hasNext())
            {
                IGeomNode nextChild = childIt.next();
                childItemIt = nextChild.flatIterator();
                assert childItemIt.hasNext();
            }
            return next;

        }
    }

    /**
     * Bakes the combined parent and local transform into a leaf's geometry and elements. This
     * happens when the geometry retains a DOF other than FREE, asks for baking, or has an identity
     * local transform, and the combined transform is accepted by the retaining DOF. The baked leaf
     * has the identity transform and so already includes parentXform. Groups, identity results and
     * rejected transforms return the node unchanged.
     */
    public static IGeomNode bakeIfRecommended(TransformInfo parentXform, IGeomNode node)
    {
        if (node.isLeaf() &&
                (node.getLocalGeom().getRetainingDOF() != IDOF.FREE ||
                         node.getLocalGeom().getBakeTransform() ||
                         node.getLocalTransform().isIdentity()
                ))
        {
            TransformInfo wti = parentXform.concatenate(node.getLocalTransform());
            if (wti.isIdentity())
                return node;

            IGeom lgeom = node.getLocalGeom();
            if (wti.isAccepted(lgeom.getRetainingDOF()))
            {
                IGeom newGeom = node.getLocalGeom().transform(wti, 1);
                IPropertySet newElem = Elements.transform(node.getLocalElements(), wti);
                return newNode(newGeom, newElem);
            }
        }
        return node;
    }
}
