package melvotra.geometry.objs.node;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.IPropertySet;

/**
 * An immutable node of a geometry tree: a local geometry with per-primitive elements, a
 * transform, and child nodes. Primitive indices run over the node's own geometry first, then its
 * children in order.
 */
public interface IGeomNode extends Serializable
{
    /** The name of the uv set given to geometry by default. */
    String DEFAULT_UVSET = "uvset";

    ITransform getLocalTransform();

    IGeom getLocalGeom();

    IPropertySet getLocalElements();

    Collection<? extends IGeomNode> getChildren();

    default boolean isLeaf()
    {
        return getChildren().isEmpty();
    }

    /** @return the elements of the node's own primitives */
    default <T> IElemSource<T> getElements(Elements.ElemProp<T> prop)
    {
        return getLocalElements().get(prop);
    }

    /** @return the number of primitives of the type bits in the node and its children */
    default int getNumPrims(int types)
    {
        // The type bits are passed unchanged to every child, so the count covers the whole
        // subtree.
        int n = getLocalGeom().getNumPrims(types);
        for (IGeomNode child : getChildren()) {
            n += child.getNumPrims(types);
        }
        return n;
    }

    /** Adds the bounds of the whole tree, transformed, to bb. @return bb */
    default AABox getBoundingBox(AABox bb)
    {
        final TransformInfo ti = getLocalTransform().getInfo();
        // Bounds of the local geometry and all children are gathered in this node's own space, so
        // the local transform is applied to the box only once.
        final AABox local = new AABox();
        getLocalGeom().getBoundingBox(local);
        for (IGeomNode child : getChildren()) {
            child.getBoundingBox(local);
        }
        // An empty subtree leaves the box invalid and adds nothing, so bb comes back unchanged.
        if (local.isValid()) {
            bb.add(ti.isIdentity() ? local : local.transform(ti.getMatrix()));
        }
        return bb;
    }

    default AABox getBoundingBox()
    {
        return getBoundingBox(new AABox());
    }

    /** @return a leaf holding the whole tree with its transforms baked in */
    default IGeomNode flatten()
    {
        // Option value 0 is used as the default.
        return GeomNodeUtil.flatten(this, 0);
    }

    default IGeomNode flatten(int options)
    {
        return GeomNodeUtil.flatten(this, options);
    }

    /** @return the node moved by the transform (applied after its own) */
    default IGeomNode transform(TransformInfo ti)
    {
        // With an identity transform the same instance is returned and no node is created.
        if (ti.isIdentity()) {
            return this;
        }
        // The given transform is composed onto the existing local one. Geometry, elements and
        // children are reused as they are.
        return GeomNodeUtil.newNode(ti.xform.concatenate(getLocalTransform()), getLocalGeom(),
                getLocalElements(), getChildren());
    }

    default IGeomNode transform(ITransform xform)
    {
        return transform(xform.getInfo());
    }

    default void find(ITest<AABox> test, IResult<? super IPrimitive> result)
    {
        GeomNodeUtil.find(this, test, result);
    }

    default void getAll(IResult<? super IPrimitive> result)
    {
        GeomNodeUtil.getAll(this, result);
    }

    default void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelledException
    {
        GeomNodeUtil.pickBox(this, source, filter, region, isects);
    }

    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        GeomNodeUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
    }

    default IGeomNode modify(Function<IGeom, IGeom> geomOp,
            Function<IPropertySet, IPropertySet> elementOp)
    {
        return GeomNodeUtil.modify(this, geomOp, elementOp);
    }

    /** @return the node with another local geometry */
    default IGeomNode applyLocalGeom(IGeom geom)
    {
        return GeomNodeUtil.newNode(getLocalTransform(), geom, getLocalElements(), getChildren());
    }

    default IDOF getDOF()
    {
        return GeomNodeUtil.getDOF(this);
    }

    default IGeomNode applyLocalElements(IPropertySet elements)
    {
        return GeomNodeUtil.newNode(getLocalTransform(), getLocalGeom(), elements, getChildren());
    }

    default IGeomNode applyLocalTransform(ITransform xform)
    {
        return GeomNodeUtil.newNode(xform, getLocalGeom(), getLocalElements(), getChildren());
    }

    /** @return the tree with the elements of each primitive replaced (given its index) */
    default <T> IGeomNode applyElements(Elements.ElemProp<T> prop,
            BiFunction<Integer, IElemSource<T>, IElemSource<T>> replace)
    {
        return GeomNodeUtil.applyElements(prop, this, replace);
    }

    default IGeomNode applyUVElements(
            TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> replace)
    {
        return GeomNodeUtil.applyUVElements(this, replace);
    }

    default IGeomNode applyUVElements(String uvSet,
            BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> replace)
    {
        return GeomNodeUtil.applyUVElements(uvSet, this, replace);
    }

    /** @return the tree with the property set to value on every node with geometry */
    default <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> prop, T value)
    {
        return GeomNodeUtil.applyUniformProp(prop, this, value);
    }

    /**
     * @return the tree with the default uv set given, from mapper, to each node with geometry
     * that lacks it
     */
    default IGeomNode applyDefaultUVElements(Supplier<IElemSource<Point2d>> mapper)
    {
        return GeomNodeUtil.applyProp(Elements.UV, this, (n, uv) -> {
            // A node that already has a default uv set keeps it, and mapper is not called for it.
            // So mapper.get() runs once per node that lacks the set.
            if (uv.containsKey(DEFAULT_UVSET)) {
                return uv;
            }
            // The map is copied so the node's own uv map is not changed. The insertion order is
            // kept and the new set comes last.
            final Map<String, IElemSource<Point2d>> r = new LinkedHashMap<>(uv);
            r.put(DEFAULT_UVSET, mapper.get());
            return r;
        });
    }

    /** @return the tree with the default uv set of every node set to mapper */
    default IGeomNode initUVElements(IElemSource<Point2d> mapper)
    {
        return GeomNodeUtil.applyProp(Elements.UV, this, (n, uv) -> {
            // Unlike applyDefaultUVElements, any existing default set is overwritten, and every
            // node gets the same mapper instance.
            final Map<String, IElemSource<Point2d>> r = new LinkedHashMap<>(uv);
            r.put(DEFAULT_UVSET, mapper);
            return r;
        });
    }

    /** @return the uv sets of each node with geometry, depth first */
    default Iterator<Map<String, IElemSource<Point2d>>> flatUVIterator()
    {
        // The list is filled eagerly in a single pass before the iterator is returned.
        final List<Map<String, IElemSource<Point2d>>> uvs = new ArrayList<>();
        for (Iterator<IGeomNode> it = flatIterator(); it.hasNext();) {
            final IGeomNode n = it.next();
            // This is an identity check against the shared empty instance. Nodes that only group
            // children are skipped, so entries here do not match flatIterator one to one.
            if (n.getLocalGeom() != EmptyGeom.INSTANCE) {
                uvs.add(n.getLocalElements().get(Elements.UV));
            }
        }
        return uvs.iterator();
    }

    /** @return the tree without empty nodes */
    default IGeomNode prune()
    {
        return GeomNodeUtil.prune(this);
    }

    /** @return a leaf's geometry with the transform baked in, where its DOF allows */
    default IGeomNode bakeIfRecommended()
    {
        // Baking starts from the identity at this node, so only transforms within the tree are
        // taken into account.
        return GeomNodeUtil.bakeIfRecommended(TransformUtil.IDENTITY_INFO, this);
    }

    /** @return each node's geometry with its transform from the root, nothing baked */
    default List<Pair<TransformInfo, IGeom>> quickFlatten(int options)
    {
        return GeomNodeUtil.quickFlatten(this, options);
    }

    default IGeomNode quickTransform(TransformInfo ti)
    {
        // Here this is the same as transform(ti).
        return transform(ti);
    }

    /** @return this node, then the nodes of each child's tree, depth first */
    default Iterator<IGeomNode> flatIterator()
    {
        return new GeomNodeUtil.FlatIterator(this);
    }
}
