/*
 * Serializes a tree of geometry nodes into one flat binary stream of tagged records, and also
 * writes material and texture data. write emits four zero ints, walks the nodes depth-first
 * through writeNode and then ends with a GT_END tag. On the way, each node's transform is composed
 * with its parent's and baked into the geometry and its element data, and writeGeom hands each
 * geometry to a writer for its type. Curves and faces are first turned into meshes using the given
 * tolerances. A primitive offset is threaded through every call and indexes into the IPropsSrc, so
 * each record gets the color, material and display options for its place in that depth-first
 * order. ElementSources slices hold the UV, normal, crease and orientation data for the same
 * primitive range.
 */
package melvotra.scene3d;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.Elements.ElemProp;
import melvotra.geometry.objs.elem.Elements.Orient;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.legacy.v1.util.LinkedIdentityHashMap;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.ListMap;

/**
 * GeomWriter - utility class for binary serialization of 3D data.
 */
public class GeomWriter
{  
    /**
     * Global switch read by the material writers. When true, channel colors, textures, fades, bump
     * scale and shininess come from the material itself. When false, the diffuse channel and the
     * opacity color come from the material, and everything else is taken from a default MatAttrs.
     */
    public static boolean ADVANCED_PARAMS_ENABLED = false;
    
    /**
     * Format versions in ascending order; curr() returns the last constant, so appending a
     * constant makes it the current one.
     */
    public static enum Version {
        VERSION_0000,
        VERSION_0001,
        VERSION_0002,
        VERSION_0003,
        VERSION_0004,
        VERSION_0005,
        VERSION_0006;
        public static Version curr() {
            return Version.values()[Version.values().length - 1];
        }
    }
    /**
     * Ordinal of the newest version, 6 for VERSION_0006, computed once when the class initializes.
     */
    public static int CURR_VERSION = Version.curr().ordinal();
    
    /**
     * Record tags whose ordinals are written as ints, so the constant order is part of the format:
     * GT_END is 0, GT_POINT 1, GT_LINE_STRIP 2, GT_LINESEG 3, GT_TRIANGLE 4, GT_QUAD 5, GT_POLYGON
     * 6 and GT_MESH 7.
     */
    private static enum GeomType
    {
        GT_END, GT_POINT, GT_LINE_STRIP, GT_LINESEG, GT_TRIANGLE, GT_QUAD, GT_POLYGON, GT_MESH
    };
    
    /**
     * props is indexed by primitive position across the whole tree in depth-first order.
     * curveError is the tolerance for segmenting curves and polygonizing planar faces, and
     * faceError is the tolerance for triangulating faces.
     */
    public static void write(ObjectOutput writer, IGeomNode node, IPropsSrc props, double curveError, double faceError)
        throws IOException
    {
        // header fields, always zero
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        
        // Traversal starts at the identity transform and props offset 0; the final offset it
        // returns is not used.
        writeNode(writer, TransformUtil.IDENTITY, node, props, 0, curveError, faceError);
        // The end tag follows the last record so the stream has a defined end.
        writer.writeInt(GeomType.GT_END.ordinal());
    }
    
    /**
     * Returns primOffset advanced past every primitive of this node and all its descendants, so
     * the next sibling subtree starts at the following props entries.
     */
    private static int writeNode(ObjectOutput writer, ITransform parentTransform, IGeomNode node, IPropsSrc props, int primOffset,
            double curveError, double faceError) throws IOException
    {
        // The node's local transform is composed onto the accumulated parent transform, and
        // ti.xform is handed down so nested transforms keep accumulating.
        TransformInfo ti = parentTransform.concatenate(node.getLocalTransform()).getInfo();
        IGeom geom = node.getLocalGeom();
        IPropertySet elements = node.getLocalElements();
        // The node's own geometry is written before its children (pre-order). This order decides
        // which props entries each primitive consumes.
        primOffset = writeGeom(writer, geom, ti, props, primOffset, elements, curveError, faceError);
        for (IGeomNode child : node.getChildren())
            primOffset = writeNode(writer, ti.xform, child, props, primOffset, curveError, faceError);
        return primOffset;
    }
    
    private static int writeGeom(ObjectOutput writer, IGeom geom, TransformInfo ti, IPropsSrc props, int primOffset,
        IPropertySet elements, double curveError, double faceError) throws IOException
    {
        // bake transform into geometry
        geom = geom.transform(ti, 0);
        // Element data such as normals is transformed with the same info, so it stays consistent
        // with the baked coordinates.
        elements = Elements.transform(elements, ti);

        // The element sources are trimmed to this geometry's primitive count, so element index 0
        // is this geometry's first primitive.
        ElementSources elSrc = new ElementSources(elements, geom.getNumPrims(7));
        return writeGeom(writer, geom, props, primOffset, elSrc, curveError, faceError);
    }
    
    private static int writeGeom(ObjectOutput writer, IGeom geom, IPropsSrc props, int primOffset,
            ElementSources elements, double curveError, double faceError) throws IOException
    {
        // Each simple primitive consumes exactly one props entry, while the mesh branches advance
        // the offset by whatever writeMesh returns. A geometry that matches several tests goes to
        // the first matching branch, so the order of the tests matters.
        if (geom instanceof Point)
            writePoint(writer, (Point) geom, props.get(primOffset++));
        else if (geom instanceof LineSeg)
            writeLineSeg(writer, (LineSeg) geom, props.get(primOffset++));
        else if (geom instanceof PolyLine)
            writeLineStrip(writer, (PolyLine) geom, props.get(primOffset++));
        
        else if (geom instanceof Triangle)
            writeTriangle(writer, (Triangle) geom, props.get(primOffset++), elements);
        else if (geom instanceof Quad)
            writeQuad(writer, (Quad) geom, props.get(primOffset++), elements);
        else if (geom instanceof IPlanarFace)
            writePoly(writer, ((IPlanarFace) geom).toPoly(curveError), props.get(primOffset++), elements);
        
        else if (geom instanceof Mesh)
            primOffset = writeMesh(writer, (Mesh) geom, props, primOffset, elements, null);
        else if (geom instanceof ICurve)
        {
            // The curve is passed as the source, which makes writeMesh use a single props entry
            // for all generated segments instead of one entry per segment.
            Mesh mesh = ((ICurve) geom).getSegments(curveError);
            primOffset = writeMesh(writer, mesh, props, primOffset, elements, (ICurve) geom);
        }
        else if (geom instanceof IFace)
        {
            // The face is passed as the source, so the whole triangulation shares one props entry
            // and its elements are generated from the face itself.
            Mesh mesh = ((IFace) geom).triangulate(faceError);
            primOffset = writeMesh(writer, mesh, props, primOffset, elements, (IFace) geom);
        }
        
        else if (geom.canExplode())
        { // explode multi-piece objects
            // offset tracks the position within this geometry's element sources, while primOffset
            // tracks the global props position, and both advance by each piece's primitive count.
            // For example, pieces of 2 and 3 primitives get element slices [0,2) and [2,5).
            int offset = 0;
            for (IGeom subGeom : geom.explode(new ArrayList<>()))
            {
                int numPrims = subGeom.getNumPrims(7);
                ElementSources subElems = elements.sublist(offset, numPrims);
                primOffset = writeGeom(writer, subGeom, props, primOffset, subElems, curveError, faceError);
                offset += numPrims;
            }
        }
        else
        {
            // Any other geometry is expected to carry no primitives, and the offset is advanced by
            // its count so later records stay aligned.
            assert geom.getNumPrims(7) == 0;
            primOffset += geom.getNumPrims(7);
        }
        return primOffset;
    }
    
    /**
     * Diffuse UVs for one polygon are generated only when its material has a diffuse texture,
     * using that texture's UV set resolved through getUV's fallbacks. Otherwise the list is empty,
     * so the written count is 0.
     */
    private static List<Point2d> generateUVDiffuse(IPolygon face, IPrimProps props, ElementSources elements)
    {
        Texture tex = (props.getMaterial() != null) ? props.getMaterial().getAttributes().get(IMatAttrs.DIFFUSE_TEXTURE)
                : null;
        if (tex != null)
        {
            IElemSource<Point2d> uv = elements.getUV(tex.uvSet);
            return generateElements(face, props, elements, Point2d.class, uv, Elements.NO_UV);
        }
        return Collections.emptyList();
    }
    
    private static List<Vector3d> generateNormals(IPolygon face, IPrimProps props, ElementSources elements)
    {
        return generateElements(needsNormals(true), face, props, elements, Elements.NORMAL, Elements.NO_NORMAL);
    }
    
    private static List<Boolean> generateCreases(IPolygon face, IPrimProps props, ElementSources elements)
    {
        return generateElements(needsCreases(true), face, props, elements, Elements.CREASE, null);
    }
    
    private static List<Orient> generateOrients(IPolygon face, IPrimProps props, ElementSources elements)
    {
        return generateElements(needsOrients(true), face, props, elements, Elements.ORIENT, null);
    }
    
    /**
     * Shared path for normals, creases and orientations: it returns an empty list when the element
     * is not needed, and otherwise looks up the source for that property.
     */
    private static <ElemT> List<ElemT> generateElements(boolean needsElements, IPolygon face, IPrimProps props,
        ElementSources allElements, ElemProp<ElemT> elemProp, IElemSource<ElemT> noElems)
    {
        if (needsElements)
        {
            IElemSource<ElemT> elements = allElements.get(elemProp);
            return generateElements(face, props, allElements, elemProp.type, elements, noElems);
        }
        return Collections.emptyList();
    }
    
    /**
     * A source identical to noElems (compared by reference) means there is no data, and yields an
     * empty list. A null noElems therefore treats only a null source as absent. An ALL_SAME result
     * collapses to a single value; otherwise the ElementMesh is returned as a list with one value
     * per polygon vertex. So the written count is 0, 1 or the vertex count.
     */
    @SuppressWarnings("unchecked")
    private static <ElemT> List<ElemT> generateElements(IPolygon face, IPrimProps props, ElementSources allElements,
        Class<ElemT> type, IElemSource<ElemT> elements, IElemSource<ElemT> noElems)
    {
        if (elements == noElems)
            return Collections.emptyList();
        // The orientation source is passed along with the polygon so generation can account for
        // winding, and the vertex count comes from PolyUtil.
        ElementMesh<ElemT> elemMesh = elements.generate(type, Collections.singletonList(face),
            allElements.get(Elements.ORIENT), new UniformProps(props), PolyUtil.getNumVerts(face), false);
        if (elemMesh.mapping == ElementMesh.Mapping.ALL_SAME)
            return Collections.singletonList(elemMesh.getPrimVertElement(0, 0));
        else
            return elemMesh; // actually a list
    }
    
    /**
     * Point record: the tag and meta, then three floats.
     */
    private static void writePoint(ObjectOutput writer, Point point, IPrimProps props) throws IOException
    {
        beginGeom(writer, point, GeomType.GT_POINT.ordinal(), props);
        writeTuple3d(writer, point.loc);
    }
    
    private static void writeLineSeg(ObjectOutput writer, LineSeg line, IPrimProps props) throws IOException
    {
        beginGeom(writer, line, GeomType.GT_LINESEG.ordinal(), props);
        // A segment writes its two endpoints as six floats, with no count prefix.
        write(writer, line.p1, line.p2);
    }
    
    private static void writeLineStrip(ObjectOutput writer, PolyLine line, IPrimProps props) throws IOException
    {
        beginGeom(writer, line, GeomType.GT_LINE_STRIP.ordinal(), props);
        // A line strip writes a vertex count and then the vertices, because its length varies.
        writeArray(writer, line.verts);
    }
    
    /**
     * Triangles, quads and polygons share this header: the tag, the UV list, the normal list and
     * the crease list, then one orientation flag and the meta. The flag comes from the first
     * generated orientation, or CCW when none was generated.
     */
    private static void beginPoly(
        ObjectOutput writer, GeomType type, IPolygon poly, IPrimProps props, ElementSources elements) throws IOException
    {
        writer.writeInt(type.ordinal());
        writeTuple2dList(writer, generateUVDiffuse(poly, props, elements));
        writeTuple3dList(writer, generateNormals(poly, props, elements));
        writeBooleanList(writer, generateCreases(poly, props, elements));
        List<Orient> orients = generateOrients(poly, props, elements);
        Orient orient = orients.isEmpty() ? Orient.CCW : orients.get(0);
        writeOrient(writer, orient);
        writeMeta(writer, poly, props);
    }
    
    private static void writeTriangle(
        ObjectOutput writer, Triangle tri, IPrimProps props, ElementSources elements) throws IOException
    {
        // Exactly three corners follow with no count, because the tag fixes the number.
        beginPoly(writer, GeomType.GT_TRIANGLE, tri, props, elements);
        write(writer, tri.p1, tri.p2, tri.p3);
    }
    
    private static void writeQuad(ObjectOutput writer, Quad quad, IPrimProps props, ElementSources elements)
            throws IOException
    {
        beginPoly(writer, GeomType.GT_QUAD, quad, props, elements);
        // Exactly four corners follow with no count.
        write(writer, quad.p1, quad.p2, quad.p3, quad.p4);
    }
    
    private static void writePoly(
        ObjectOutput writer, IPolygon poly, IPrimProps props, ElementSources elements) throws IOException
    {
        // A polygon writes its loop count, then each loop's point count followed by that loop's
        // points.
        beginPoly(writer, GeomType.GT_POLYGON, poly, props, elements);
        writer.writeInt(poly.getNumLoops());
        for (int m = 0; m < poly.getNumLoops(); m++)
        {
            writer.writeInt(poly.getNumPoints(m));
            for (int n = 0; n < poly.getNumPoints(m); n++)
            {
                Point3d p = poly.getPoint(m, n);
                writeTuple3d(writer, p);
            }
        }
    }
    
    /**
     * Mesh record layout: the tag, the smooth-normals flag, the primitive type tag, the vertex
     * array and the index array. Four optional element blocks follow (UV, normals, creases,
     * orientations), then the table of distinct props and the run pairs. The method returns
     * pOffset advanced by the number of props entries consumed.
     */
    private static int writeMesh(ObjectOutput writer, Mesh mesh, IPropsSrc props, int pOffset,
        ElementSources elements, IPrimitive source) throws IOException
    {
        writer.writeInt(GeomType.GT_MESH.ordinal());
        
        // Only triangle and quad meshes (primtype 2 or 3) get UV, normal, crease and orientation
        // data.
        boolean isFaceType = isFaceType(mesh);
        
        /* Write smooth normals flags */
        boolean smoothNormals = mesh.testFlag(2);
        writer.writeBoolean(smoothNormals);
        
        // Write primitive type
        switch (mesh.primtype)
        {
        // primtype 0 to 3 maps to the point, segment, triangle and quad tags; these are tag
        // ordinals, not the primtype numbers themselves.
        case 0 : writer.writeInt(GeomType.GT_POINT.ordinal()); break;
        case 1 : writer.writeInt(GeomType.GT_LINESEG.ordinal()); break;
        case 2 : writer.writeInt(GeomType.GT_TRIANGLE.ordinal()); break;
        case 3 : writer.writeInt(GeomType.GT_QUAD.ordinal()); break;
        default:
            assert false;
        }
        
        // Set below if any face-type primitive's material has a texture on any channel.
        boolean needsTexUV = false;
        int numPrims = mesh.getNumPrims(7);
        // With a source curve or face, the whole mesh uses one props entry; otherwise there is one
        // entry per mesh primitive.
        int numProps = (source != null) ? 1 : numPrims;
        // Props objects are told apart by identity, not equals, and each is numbered in order of
        // first appearance. The linked map keeps iteration in index order, which the table written
        // below relies on.
        Map<IPrimProps, Integer> primMap = new LinkedIdentityHashMap<>();
        List<int[]> offsets = new ArrayList<>();
        // Consecutive primitives with uniform props are grouped into (count, index) runs. Example:
        // props A, A, B, A give runs {2,0}, {1,1}, {1,0}, with A indexed as 0 and B as 1.
        for (int offset = pOffset, pEnd = numProps + pOffset; offset < pEnd;)
        {
            IPrimProps primProps = props.get(offset);
            int count = props.getUniformCount(offset, pEnd - offset);
            // A run must cover at least one entry, or offset would never advance.
            assert count > 0;
            Integer ix = primMap.get(primProps);
            if (ix == null)
            {
                ix = primMap.size();
                primMap.put(primProps, ix);
            }
            offsets.add(new int[] { count, ix });
            needsTexUV = needsTexUV || (isFaceType && needsTexUV(primProps));
            offset += count;
        }
        
        // The vertex and index arrays each carry a length prefix.
        writeArray(writer, mesh.vertices);
        writeArray(writer, mesh.indices);

        // This is the props slice for the mesh. When a single source entry covers many primitives,
        // it is wrapped as UniformProps of its first entry so every mesh primitive resolves to the
        // same props.
        IPropsSrc meshProps = props.subset(pOffset, numProps);
        if (numProps != numPrims && !(meshProps instanceof UniformProps))
            meshProps = new UniformProps(meshProps.get(0));
        // Each element mesh is null when that element is not needed or has no data; writeElements
        // then writes only a false flag for it.
        ElementMesh<Point2d> diffUV = getUVElements(needsTexUV, elements, source, mesh, meshProps, numPrims);        
        ElementMesh<Vector3d> normals = getElements(
            needsNormals(isFaceType), elements, Elements.NORMAL, Elements.NO_NORMAL, source, mesh, meshProps, numPrims);
        ElementMesh<Boolean> creases = getElements(needsCreases(isFaceType), elements, 
            Elements.CREASE, null, source, mesh, meshProps, numPrims);
        ElementMesh<Orient> orients = getElements(
            needsOrients(isFaceType), elements, Elements.ORIENT, null, source, mesh, meshProps, numPrims);
                
        // The element blocks are written in a fixed order (UV, normals, creases, orientations),
        // each compared against the mesh index array.
        writeElements(writer, mesh.indices, diffUV, (w,a) -> writeArray(w, a));
        writeElements(writer, mesh.indices, normals, (w,a) -> writeArray(w, a));
        writeElements(writer, mesh.indices, creases, (w,a) -> writeArray(w, a));
        writeElements(writer, mesh.indices, orients, (w,a) -> writeArray(w, a));
                
        // distinct prim props, then (count, index) runs
        writer.writeInt(primMap.size());
        for (IPrimProps primProps : primMap.keySet())
            writeMeta(writer, mesh, primProps);
        // The count is the number of primitives the runs cover, which is the sum of the run
        // counts, not the number of pairs.
        writer.writeInt(numProps);
        for (int[] offset : offsets)
            for (int offsetVal : offset)
                writer.writeInt(offsetVal);
        
        // The caller continues from the first props entry after this mesh.
        return pOffset + numProps;
    }
    
    /**
     * Adapts a fixed property into a supplier, so the source lookup happens only after the
     * relevance check.
     */
    private static <ElemT> ElementMesh<ElemT> getElements(boolean relevant, ElementSources elements, 
        ElemProp<ElemT> prop, IElemSource<ElemT> noElems, IPrimitive source, Mesh mesh, IPropsSrc props, int numPrims)
        {
        return getElements(relevant, elements, prop.type, () -> elements.get(prop), noElems, source, mesh, props, numPrims);
        }

    /**
     * Returns null when the element is not needed or its source is the none sentinel. With a
     * source primitive, elements are generated over the original curve or face, using the first
     * orientation and the single props. Otherwise they are generated per polygon over the mesh
     * primitives.
     */
    private static <ElemT> ElementMesh<ElemT> getElements(boolean relevant, ElementSources elements, 
            Class<ElemT> elemType, Supplier<IElemSource<ElemT>> elemSupplier, IElemSource<ElemT> noElems, 
            IPrimitive source, Mesh mesh, IPropsSrc props, int numPrims)
    {
        if (!relevant)
            return null;
        // The orientation source is looked up here so it can be passed to generation for either
        // path.
        IElemSource<Orient> orients = elements.get(Elements.ORIENT);
        IElemSource<ElemT> elems = elemSupplier.get();
        if (elems == noElems)
            return null;
        if (source != null)
            return elems.generate(elemType, source, orients.getPrimElement(0), mesh, props.get(0));
        assert isFaceType(mesh);
        @SuppressWarnings("unchecked")
        List<IPolygon> polyList = (List<IPolygon>) (List<?>) mesh.getPrimitives();
        return elems.generate(elemType, polyList, orients, props, mesh.getNumVertsPerPrim(), false);
    }

    /**
     * With exactly one UV set, or a source primitive, a single UV source is used: either the only
     * set, or the set named by the first props' diffuse texture (NO_UV if there is none).
     * Otherwise a per-vertex result is built primitive by primitive, because each primitive's
     * material may name a different UV set.
     */
    private static ElementMesh<Point2d> getUVElements(boolean relevant, ElementSources elements, 
            IPrimitive source, Mesh mesh, IPropsSrc props, int numPrims)
    {
        if (!relevant)
            return null;
        
        if (elements.isUniformUV() || source != null)
        {
            Supplier<IElemSource<Point2d>> elemSupplier = elements.isUniformUV() ? 
                () -> elements.getUniformUV() :
                () -> {
                    IPrimProps pprops = props.get(0);
                    Texture dtex = pprops.getMaterial() != null ? pprops.getMaterial().getAttributes().get(IMatAttrs.DIFFUSE_TEXTURE) : null;
                    if (dtex == null)
                        return Elements.NO_UV;
                    else
                        return elements.getUV(dtex.uvSet);
                };
            return getElements(relevant, elements, Point2d.class, elemSupplier, Elements.NO_UV, source, mesh, props, numPrims);
        }
        else 
        {
            // Cache of generated UV meshes keyed by set name. A name missing from uvsublists maps
            // to NO_UV, so getElements returns null for it and the fallbacks below are tried.
            Map<String, ElementMesh<Point2d>> channelUV = new ListMap<>();
            Function<String, ElementMesh<Point2d>> computeUV = uvSet -> getElements(
                relevant, elements, Point2d.class, () -> {IElemSource<Point2d> uvsrc = elements.uvsublists.get(uvSet);
                    if (uvsrc == null)
                        uvsrc = Elements.NO_UV;
                    return uvsrc; 
                }, Elements.NO_UV, source, mesh, props, numPrims);
            Point2d pnt2dOrigin = new Point2d(0,0);
            Point2d[] result = new Point2d[mesh.indices.length];
            Iterator<IPrimProps> propit = props.iterator();
            int vperprim = mesh.getNumVertsPerPrim();
            for (int m = 0, voffset = 0; m < numPrims; m++)
            {
                IPrimProps prop = propit.next();
                Texture dtex = prop.getMaterial() != null ? prop.getMaterial().getAttributes().get(IMatAttrs.DIFFUSE_TEXTURE) : null;
                if (dtex != null)
                {
                    // Lookup order: the texture's own set, then the fixed key, then the first
                    // available set.
                    ElementMesh<Point2d> duv = channelUV.computeIfAbsent(dtex.uvSet, computeUV);
                    if (duv == null)
                    {
                        duv = channelUV.computeIfAbsent("teciuv0x193fa", computeUV);
                        if (duv == null && !elements.uvsublists.isEmpty())
                            duv = channelUV.computeIfAbsent(elements.uvsublists.keySet().iterator().next(), computeUV);
                    }
                    if (duv != null)
                    {
                        for (int n = 0; n < vperprim; n++)
                        {
                            // Values are read at the same flat vertex index, so each cached mesh
                            // must hold vperprim values per primitive. For quads, primitive 2
                            // fills result[8] through result[11].
                            result[voffset] = duv.get(voffset);
                            voffset++;
                        }
                        continue;
                    }
                }
                // Primitives with no diffuse texture or no resolvable UVs get the origin for every
                // vertex, which keeps the array fully filled and aligned with the index layout.
                for (int n = 0; n < vperprim; n++)
                    result[voffset++] = pnt2dOrigin;
            }
            
            // The combined result is always mapped per primitive vertex, with vperprim values for
            // each primitive.
            return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, result, vperprim);
        }
    }

    /**
     * primtype 2 is triangles and 3 is quads, matching the tag switch in writeMesh.
     */
    private static boolean isFaceType(Mesh mesh)
    {
        return (mesh.primtype == 3 || mesh.primtype == 2);
    }

    /**
     * These three hooks decide which element kinds are written; right now each is exactly the
     * face-type test.
     */
    private static boolean needsNormals(boolean isFaceType)
    {
        return isFaceType;
    }
    
    private static boolean needsCreases(boolean isFaceType)
    {
        return isFaceType;
    }
    
    private static boolean needsOrients(boolean isFaceType)
    {
        return isFaceType;
    }

    /**
     * Returns true when the material has a texture on any channel, not only diffuse, and false
     * when there is no material.
     */
    private static boolean needsTexUV(IPrimProps props)
    {
        IMaterial mat = props.getMaterial();
        if (mat == null)
            return false;
        IMatAttrs attrs = mat.getAttributes();
        for (MatChannel chnl : MatChannel.values())
            if (attrs.getTexture(chnl) != null)
                return true;
        return false;
    }

    @FunctionalInterface 
    private interface ThrowableConsumer<T> // java.util.function.Consumer doesn't allow checked exceptions
    {
        /**
         * Lets lambdas that write to a DataOutput throw IOException.
         */
        void accept(T value) throws IOException;
    }
    
    @FunctionalInterface 
    private interface ThrowableBiConsumer<T,U> // java.util.function.BiConsumer doesn't allow checked exceptions
    {
        void accept(T t, U u) throws IOException;
    }

    /**
     * Written as an ordinal: EM_PER_INDEX is 0, EM_PER_FACE 1, EM_ALL_SAME 2 and EM_NONE 3.
     */
    private enum ElemMapping
    {
        EM_PER_INDEX, EM_PER_FACE, EM_ALL_SAME, EM_NONE;
    }
    
    private static <T> void writeElements(ObjectOutput writer, int[] geomIndices, ElementMesh<T> mesh, 
        ThrowableBiConsumer<DataOutput, T[]> elemWriter)
        throws IOException
    {
        // A null mesh produces only this false flag. Otherwise the mapping, the elements and an
        // index block follow.
        writer.writeBoolean(mesh != null);
        if (mesh == null)
            return;
        
        ElemMapping nmapping;
        switch (mesh.mapping)
        {
        case ALL_SAME: nmapping = ElemMapping.EM_ALL_SAME; break;
        case PER_PRIM: nmapping = ElemMapping.EM_PER_FACE; break;
        case PER_PRIM_VERTEX: nmapping = ElemMapping.EM_PER_INDEX; break;
        default:
            nmapping = ElemMapping.EM_NONE;
            break;
        }
        writer.writeInt(nmapping.ordinal());
        elemWriter.accept(writer, mesh.elements);
        // The test is by reference. When generation reused the geometry's own index array, only
        // false is written and the indices are not repeated.
        boolean writeIndices = (geomIndices != mesh.indices); 
        writer.writeBoolean(writeIndices);
        if (writeIndices)
            writeArray(writer, mesh.indices);
    }

    /**
     * Per-geometry view of element data: one source per fixed element property and one per named
     * UV set, each trimmed to a primitive range. sublist narrows that range again, relative to the
     * current view.
     */
    private static class ElementSources
    {
        public final Map<ElemProp<?>, IElemSource<?>> sublists;
        public final Map<String, IElemSource<Point2d>> uvsublists;
        public ElementSources(IPropertySet elements, int numPrims)
        {
            sublists = new HashMap<>();
            for (ElemProp<?> el : Elements.FIXED)
            {
                // The range starts at 0, so this view is indexed from the geometry's first
                // primitive.
                IElemSource<?> subset = elements.get(el).subset(0, numPrims);
                sublists.put(el, subset);
            }
            uvsublists = new ListMap<>();
            for (Map.Entry<String, IElemSource<Point2d>> entry : elements.get(Elements.UV).entrySet())
                uvsublists.put(entry.getKey(), entry.getValue().subset(0, numPrims));
        }
        public ElementSources(ElementSources iterators, int begin, int length)
        {
            sublists = new HashMap<>();
            for (ElemProp<?> el : Elements.FIXED)
            {
                // begin is relative to the parent view's range, so nested explodes compose their
                // offsets.
                IElemSource<?> subset = iterators.sublists.get(el).subset(begin, length);
                sublists.put(el, subset);
            }
            uvsublists = new ListMap<>();
            for (Map.Entry<String, IElemSource<Point2d>> entry : iterators.uvsublists.entrySet())
                uvsublists.put(entry.getKey(), entry.getValue().subset(begin, length));
        }
        public ElementSources sublist(int begin, int length)
        {
            return new ElementSources(this, begin, length);
        }
        /**
         * True when there is exactly one UV set, so no per-set choice is needed.
         */
        public boolean isUniformUV()
        {
            return uvsublists.size() == 1;
        }
        /**
         * Fallback chain: the requested set, then the fixed key, then the first set, and NO_UV
         * when there are no sets at all.
         */
        public IElemSource<Point2d> getUV(String uvSet)
        {
            IElemSource<Point2d> result = uvsublists.get(uvSet);
            if (result == null)
            { 
                result = uvsublists.get("teciuv0x193fa");
                if (result == null)
                    result = getFirstUV();
            }
            return result;
        }
        public IElemSource<Point2d> getUniformUV()
        {
            return (uvsublists.size() == 1) ? uvsublists.values().iterator().next() : Elements.NO_UV;
        }
        public IElemSource<Point2d> getFirstUV()
        {
            return !uvsublists.isEmpty() ? uvsublists.values().iterator().next(): Elements.NO_UV;
        }
        @SuppressWarnings("unchecked")
        public <T> IElemSource<T> get(ElemProp<T> prop)
        {
            // The unchecked cast relies on the constructors storing each source under its own
            // property.
            return (IElemSource<T>) sublists.get(prop);
        }
    }
    
    private static void beginGeom(ObjectOutput writer, IGeom geom, int type, IPrimProps props) throws IOException
    {
        // Header for point, segment and strip records: the tag, then the meta.
        writer.writeInt(type);
        writeMeta(writer, geom, props);
    }

    /**
     * Meta layout: RGBA color as floats, the material object, edge width as a float, stipple as an
     * int, point size as a float and options as an int. With no explicit color, the material's
     * diffuse color with opacity is used.
     */
    private static void writeMeta(ObjectOutput writer, IGeom geom, IPrimProps props) throws IOException
    {
        Color color = props.getColor();
        IMaterial mat = props.getMaterial();
        
        if (color == null && mat != null)
            color = mat.getAttributes().getDiffuseColorWithOpacity();
        
        assert color != null || mat != null : "Either a material or a color must be specified.";

        write(writer, color);
        writer.writeObject(mat);
        writer.writeFloat((float) props.getEdgeWidth());
        writer.writeInt(props.getEdgeStipple());
        writer.writeFloat((float) props.getPointSize());
        int options = props.getOptions();
        
        /* Carry material option bit 2 over into the primitive options. */
        if (props.getMaterial() != null && (props.getMaterial().getAttributes().getOptions() & 2) != 0)
            options |= 2;
        writer.writeInt(options);
    }

    /**
     * Writes the color's components plus alpha as four floats, in the order getComponents returns
     * them.
     */
    private static void write(DataOutput writer, Color color) throws IOException
    {
        float[] comps = new float[4];
        color.getComponents(comps);
        writer.writeFloat(comps[0]);
        writer.writeFloat(comps[1]);
        writer.writeFloat(comps[2]);
        writer.writeFloat(comps[3]);
    }
    
    private static void writeTuple3dList(DataOutput writer, List<? extends Tuple3d> points)
    throws IOException
    {
        writeList(writer, GeomWriter::writeTuple3d, points);
    }

    /**
     * Writes a count, then three floats per point.
     */
    private static void writeArray(DataOutput writer, Tuple3d... points)
            throws IOException
    {
        writeArray(writer, GeomWriter::writeTuple3d, points);
    }
    
    /**
     * Writes the points back to back with no count, for records whose point count is fixed.
     */
    private static void write(DataOutput writer, Tuple3d... points) throws IOException
    {
        for (Tuple3d t : points)
            writeTuple3d(writer, t);
    }
    
    /**
     * Doubles are narrowed to float, so coordinates keep only single precision.
     */
    private static void writeTuple3d(DataOutput writer, Tuple3d t) throws IOException
    {
        writer.writeFloat((float) t.x);
        writer.writeFloat((float) t.y);
        writer.writeFloat((float) t.z);
    }
    
    private static void writeTuple2dList(DataOutput writer, List<? extends Tuple2d> tcoords) throws IOException
    {
        writeList(writer, GeomWriter::writeTuple2d, tcoords);
    }
    
    private static void writeTuple2d(DataOutput writer, Tuple2d p) throws IOException
    {
        writer.writeFloat((float) p.x);
        writer.writeFloat((float) p.y);
    }
    
    private static void writeArray(DataOutput writer, Tuple2d... tcoords) throws IOException
    {
        writeTuple2dList(writer, Arrays.asList(tcoords));
    }
       
    /**
     * Writes a length prefix, then each int.
     */
    private static void writeArray(DataOutput writer, int... vals) throws IOException
    {
        writer.writeInt(vals.length);
        for (int v : vals)
            writer.writeInt(v);
    }
    
    private static void writeBooleanList(DataOutput writer, List<Boolean> values) throws IOException
    {
        // Passes the stream's own writeBoolean as a one-argument consumer.
        writeList(writer, writer::writeBoolean, values);
    }
    
    private static void writeArray(DataOutput writer, Boolean... vals) throws IOException
    {
        writeArray(writer, writer::writeBoolean, vals);
    }
       
    private static void writeOrientList(DataOutput writer, List<Orient> orients) throws IOException
    {
        writeList(writer, GeomWriter::writeOrient, orients);
    }
    
    private static void writeArray(DataOutput writer, Orient... orients) throws IOException
    {
        writeArray(writer, GeomWriter::writeOrient, orients);
    }
       
    /**
     * Orientation is a single boolean: true for CCW and false for any other value.
     */
    private static void writeOrient(DataOutput writer, Orient orient) throws IOException
    {
        writer.writeBoolean(orient == Orient.CCW);
    }
    
    /**
     * Writes the count, then each value, for writers already bound to the stream.
     */
    private static <T> void writeList(DataOutput writer, ThrowableConsumer<T> vwriter, List<T> values)
        throws IOException
    {
        writer.writeInt(values.size());
        for (T v : values)
            vwriter.accept(v);
    }
    
    /**
     * Writes the count, then each value, for writers that take the stream as an argument.
     */
    private static <T> void writeList(DataOutput writer, ThrowableBiConsumer<DataOutput,T> vwriter, List<T> values)
        throws IOException
    {
        writer.writeInt(values.size());
        for (T v : values)
            vwriter.accept(writer, v);
    }
    
    private static <T> void writeArray(DataOutput writer, ThrowableConsumer<T> vwriter, T... vals)
            throws IOException
    {
        writer.writeInt(vals.length);
        for (T v : vals)
            vwriter.accept(v);
    }
    
    private static <T> void writeArray(DataOutput writer, ThrowableBiConsumer<DataOutput,T> vwriter, T... vals)
            throws IOException
    {
        writer.writeInt(vals.length);
        for (T v : vals)
            vwriter.accept(writer, v);
    }
    
    /**
     * A material is written only as its attribute set.
     */
    public static void write(ObjectOutput stream, IMaterial mat) throws IOException
    {
        stream.writeObject(mat.getAttributes());
    }
    
    /**
     * Channels are written in a fixed order, and bump and normal contribute only a texture.
     * Opacity always takes its color from attrs, while its texture and fade, like every other
     * non-diffuse value, follow ADVANCED_PARAMS_ENABLED.
     */
    public static void write(ObjectOutput stream, IMatAttrs attrs) throws IOException 
    {
        writeChannel(stream, attrs, MatChannel.AMBIENT);
        writeTexture(stream, attrs, MatChannel.BUMP);
        stream.writeFloat(get(attrs, IMatAttrs.BUMP_SCALE).floatValue());
        writeChannel(stream, attrs, MatChannel.DIFFUSE);
        writeChannel(stream, attrs, MatChannel.EMISSIVE);
        writeTexture(stream, attrs, MatChannel.NORMAL);
        writeChannel(stream, attrs, MatChannel.OPACITY, true);
        writeChannel(stream, attrs, MatChannel.REFLECTION);
        writeChannel(stream, attrs, MatChannel.SPECULAR);
        stream.writeFloat(get(attrs, IMatAttrs.SHININESS).floatValue());
        writeTexture(stream, attrs, MatChannel.SHININESS);
    }

    /**
     * Default attributes that supply every value the material is not allowed to provide.
     */
    private static final IMatAttrs s_defAttrs = new MatAttrs();
    
    private static void writeChannel(ObjectOutput stream, IMatAttrs attrs, MatChannel chnl) throws IOException
    {
        writeChannel(stream, attrs, chnl, false);
    }
    
    /**
     * Per channel: the color, the texture object and the fade as a float. allowAdvanced affects
     * only the color.
     */
    private static void writeChannel(ObjectOutput stream, IMatAttrs attrs, MatChannel chnl, boolean allowAdvanced) throws IOException
    {
        write(stream, getColor(attrs, chnl, allowAdvanced));
        writeTexture(stream, attrs, chnl);
        stream.writeFloat((float) getFade(attrs, chnl, false));
    }
    
    private static void writeTexture(ObjectOutput stream, IMatAttrs attrs, MatChannel chnl) throws IOException
    {
        stream.writeObject(getTexture(attrs, chnl, false));
    }
    
    /**
     * A null image writes a single null and nothing else. Otherwise the image, the mode ordinal
     * and the wrap ordinal follow, plus a border color only when the wrap mode requires one.
     */
    public static void write(ObjectOutput stream, Texture tex) throws IOException
    {
        if (tex.image == null)
            stream.writeObject(null);
        else
        {
            stream.writeObject(tex.image);
            stream.writeInt(tex.mode.ordinal());
            stream.writeInt(tex.wrap.ordinal());
            if (tex.wrap.requiresBorderColor)
                write(stream, tex.borderColor);
        }
    }
    
    /**
     * The diffuse color is always the material's own; any other channel uses the default unless
     * allowAdvanced or the global switch is set.
     */
    private static Color getColor(IMatAttrs attrs, MatChannel chnl, boolean allowAdvanced)
    {
        if (allowAdvanced || ADVANCED_PARAMS_ENABLED)
            return attrs.getColor(chnl);
        else
            switch (chnl)
            {
            case DIFFUSE:
                return attrs.getColor(chnl);
            case AMBIENT:
            case BUMP:
            case EMISSIVE:
            case NORMAL:
            case OPACITY:
            case REFLECTION:
            case SHININESS:
            case SPECULAR:
            default:
                return s_defAttrs.getColor(chnl);
            }
    }
    
    /**
     * Same rule as getColor, applied to textures.
     */
    private static Texture getTexture(IMatAttrs attrs, MatChannel chnl, boolean allowAdvanced)
    {
        if (allowAdvanced || ADVANCED_PARAMS_ENABLED)
            return attrs.getTexture(chnl);
        else
            switch (chnl)
            {
            case DIFFUSE:
                return attrs.getTexture(chnl);
            case AMBIENT:
            case BUMP:
            case EMISSIVE:
            case NORMAL:
            case OPACITY:
            case REFLECTION:
            case SHININESS:
            case SPECULAR:
            default:
                return s_defAttrs.getTexture(chnl);
            }
    }
    
    /**
     * Same rule as getColor, applied to fade values.
     */
    private static double getFade(IMatAttrs attrs, MatChannel chnl, boolean allowAdvanced)
    {
        if (allowAdvanced || ADVANCED_PARAMS_ENABLED)
            return attrs.getFade(chnl);
        else
            switch (chnl)
            {
            case DIFFUSE:
                return attrs.getFade(chnl);
            case AMBIENT:
            case BUMP:
            case EMISSIVE:
            case NORMAL:
            case OPACITY:
            case REFLECTION:
            case SHININESS:
            case SPECULAR:
            default:
                return s_defAttrs.getFade(chnl);
            }
    }
    
    /**
     * Scalar properties such as bump scale and shininess come from the material only when the
     * global switch is on.
     */
    private static <T> T get(IMatAttrs attrs, Prop<T> prop)
    {
        if (ADVANCED_PARAMS_ENABLED)
            return attrs.get(prop);
        else
            return s_defAttrs.get(prop);
    }


}
