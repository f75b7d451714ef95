package melvotra.cad.in;

import java.awt.Color;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.Converter;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.io.IOUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.util.ColorPool;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.StringPool;
import melvotra.util.theUtil;

/**
 * Class for accumulating the various pieces of imported data (materials, model mesh/matrices, geometry, nodes),
 * converting them to their native counterparts, and finally organizing them into the model graph (view DAG) on demand.
 * 
 *
 */
public class GeomImportSession implements IGeomImportSession {

    /**
     * Placeholder type for stubbing in transient nodes/geometry
     */
    private enum Placeholder {
        NODE, GEOM
    }

    public static final IPropertySet.Prop<Boolean> COMBINE_NODES = new IPropertySet.Prop<>("GeomImportSession.COMBINE_NODES",false);

    /**
     *  Supplied import parameters.
     */
    private final IPropertySet d_importProps;

    /** True to simplify graph (collapse nodes when no informational value (name,dg,data)) */
    private final boolean d_combineNodes;

    /** OS callback/listener for requesting resources/events. */
    private final ICallback d_callback;

    /** Converter for transforming length values w/reference to given units to reference to model units */
    private final Converter d_lengthUnitConverter;

    /** Length scaling factor equivalent to what the unit conversion would produce (used for node length properties) */
    private final double d_lengthScale;

    /** Vertex dedup/pool */
    private final IPointOptimizer d_pointPool;

    /** Set of all finished materials (key is material ID). */
    private final Map<Integer,Pair<Material,IMaterial>> d_materials;

    /** Global map of all unique-to-session materials (used to avoid data duplication) */
    private final Map<IMatAttrs,IMaterial> d_uniqueMats;

    /** Stack of building materials */
    private final Deque<Material> d_matlStack;

    /** Stack of building nodes */
    private final Deque<NodeBuilder> d_nodes;

    /** List mapping import IDs to objects taken from the session (nodes, display geometry) */
    private final List<Object> d_idObjs;

      
    public GeomImportSession(ICallback callback, IPropertySet props) {
        d_importProps = props;
        d_combineNodes = props.get(COMBINE_NODES);
        d_callback = callback;
        // The optimizer property holds a supplier, so each session gets whatever point pool that
        // supplier returns.
        d_pointPool = props.get(POINT_OPTIMIZER).get();

        // Both unit properties are read here, so the property set must supply source and
        // destination length units before the session is built.
        d_lengthUnitConverter = props.get(SRC_LENGTH_UNIT).getConverterTo(props.get(DST_LENGTH_UNIT));
        d_materials = new LinkedHashMap<>();
        d_uniqueMats = new HashMap<>();
        d_matlStack = new ArrayDeque<>();
        d_idObjs = new ArrayList<>();
        d_nodes = new ArrayDeque<>();

        // The converter is sampled at 1.0 to get a plain factor, which only holds when the
        // conversion is linear with no offset, as length conversions are.
        double scale = d_lengthUnitConverter.convert(1.0);
        d_lengthScale = scale;
        ITransform rootXform = TransformUtil.scale(scale, scale, scale);
        // The root node carries the unit scale as its transform, so every child built under it
        // (and every geometry transform inherited from it) ends up in model units; a
        // source-to-model factor of 0.0254 gives a root transform of uniform scale 0.0254.
        beginNode("root", new NodeProps(), rootXform);
    }

    /**
     * Returns the callback object given for new objects.
     */
    public ICallback getCallback() {
        return d_callback;
    }

    /**
     * Returns the points pool used by the session.
     */
    public IPointOptimizer getPointPool() {
        return d_pointPool;
    }

    /**
     * Returns the unit converter (from source length units to model length units).
     */
    public Converter getUnitConverter() {
        return d_lengthUnitConverter;
    }

    /**
     * Returns the finished native materials.
     * 
     */
    @Override
    public Collection<IMaterial> getMaterials() {
        return theUtil.map(d_materials.values(), p -> p.v2);
    }

    /** Returns material with the given ID loaded from the file or null if not present. */
    public IMaterial getMaterial(int id) {
        Pair<Material,IMaterial> result = d_materials.get(id);
        return result != null ? result.v2 : null;
    }

    /**
     * Material callbacks apply to the innermost open material; calling them with no beginMaterial
     * open throws because the stack is empty.
     */
    protected Material currMaterial() {
        return d_matlStack.getLast();
    }

    @Override
    public void beginMaterial(int id, String name, boolean twoSided) {
        Material matl = new Material(id, name, twoSided);
        d_matlStack.addLast(matl);
    }

    /** Returns true if the given material is a SimLab material (these are autogenerated material names for unnamed materials) */
    private static boolean isSimLabMat(Material mat) {
        String prefix = "Material~";

        if(!mat.name.startsWith(prefix))
            return false;

        try {
            Integer.parseInt(mat.name.substring(prefix.length()));
            return true;
        } catch(Throwable t) {
            return false;
        }
    }

    @Override
    public void endMaterial() {
        // Materials close in reverse order of opening, so nested begin/end pairs must balance.
        Material matl = d_matlStack.removeLast();

        IMaterial nmat = matl.finish(d_callback, d_importProps);

        // A null result means the material is dropped: it is never stored, so getMaterial returns
        // null for its id and geometry that asks for it gets an empty pair.
        if(nmat != null) {
            if(d_importProps.get(REPLACE_IDENTICAL_MATERIALS)) {
                // With replacement on, the first material whose attributes equal an earlier one
                // reuses that earlier instance; the map key relies on IMatAttrs equality and
                // hashing.
                IMaterial existing = d_uniqueMats.putIfAbsent(nmat.getAttributes(), nmat);
                if(existing != null)
                    nmat = existing;
            }
            // A repeated id replaces the earlier entry but keeps its original position in the
            // insertion-ordered map.
            d_materials.put(matl.id,new Pair<>(matl,nmat));
        }
    }

    @Override
    public void setMatlChnlColor(int chnl, double r, double g, double b) {
        // The int channel is an ordinal of MatlChannel; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        currMaterial().setMatlChnlColor(MatlChannel.values()[chnl], r, g, b);
    }

    @Override
    public void setMatlChnlMap(int chnl, double blendFactor, int uTiling, int vTiling, String filename, String uvSet) {
        currMaterial().setMatlChnlMap(MatlChannel.values()[chnl], blendFactor, uTiling, vTiling, filename, uvSet);
    }

    @Override
    public void setMatlChnlParams(int chnl, double... params) {
        currMaterial().setMatlChnlParams(MatlChannel.values()[chnl], params);
    }

    @Override
    public void pushModelTransform(double[] matData) {
        // The 16 values are read in the row-major order used by the Matrix4d array constructor.
        Matrix4d mat = new Matrix4d(matData);

        ITransform xform;
        // An exact identity matrix maps to the shared identity so that later isIdentity checks can
        // skip creating sub-nodes.
        if(GeomConstants.IDENTITY4d.equals(mat))
            xform = TransformUtil.IDENTITY;
        else
            xform = new MatrixXform(mat);

        currBuilder().pushModelTransform(xform);
    }

    @Override
    public void popModelTransform() {
        currBuilder().popModelTransform();
    }

    @Override
    public void setCurrentColor(int r, int g, int b, int a) {
        currGeom().setCurrentColor(ColorPool.get(new Color(r, g, b, a)));
    }

    @Override
    public void setCurrentMatl(int id) {
        currGeom().setCurrentMatl(id);
    }

    @Override
    public void polygonOut(double[] flatverts, double[] texuv, double[] normal) {
        currGeom().polygonOut(flatverts, texuv, normal);
    }

    @Override
    public void polylineOut(double[] flatverts) {
        currGeom().polylineOut(flatverts);
    }

    @Override
    public void shellProc(int faceOrient, double[] flatverts, int[] faceList, double[] uvs, String[] uvSetNames, int[] uvSets,
                          int normalMapping, double[] flatNormals, int[] normalFaceList, int creaseMapping, boolean[] creases,
                          int[] creaseFaceList, int[] materials) {
        // faceOrient, normalMapping and creaseMapping are enum ordinals and throw when out of
        // range.
        currGeom().shellProc(FaceOrient.values()[faceOrient], flatverts, faceList, uvs, uvSetNames, uvSets,
                MeshElementMapping.values()[normalMapping], flatNormals, normalFaceList, MeshElementMapping.values()[creaseMapping], creases,
                creaseFaceList, materials);
    }

    @Override
    public void meshProc(int faceOrient, int rows, int cols, double[] flatverts, boolean[] creases) {
        currGeom().meshProc(FaceOrient.values()[faceOrient], rows, cols, flatverts, creases);
    }

    @Override
    public boolean circleProc(double[] center, double radius, double[] normal, double[] extrusion) {
        return currGeom().circleProc(center, radius, normal, extrusion);
    }

    @Override
    public void metafileProc(double[] origin, double[] u, double[] v) {
        currGeom().metafileProc(origin, u, v);
    }
    
    @Override
    public boolean circularArcProc(double[] center, double radius, double[] normal, double[] startVector,
            double sweepAngle, int arcType, double[] extrusion) {

        return currGeom().circularArcProc(center, radius, normal, startVector, sweepAngle, arcType, extrusion);
    }

    @Override
    public boolean circularArcProc(double[] firstPoint, double[] secondPoint, double[] thirdpoint,
            int arcType, double[] extrusion) {
        return currGeom().circularArcProc(firstPoint, secondPoint, thirdpoint, arcType, extrusion);
    }

    @Override
    public boolean ellipticalArcProc(double[] center, double[] majorAxis, double majorRadius, double[] minorAxis,
            double minorRadius, double[] normal, double startAngle, double endAngle, double[] endPointOverrides,
            int arcType, double[] extrusion) {
        return currGeom().ellipticalArcProc(center, majorAxis, majorRadius, minorAxis, minorRadius, normal, startAngle,
                endAngle, endPointOverrides, arcType, extrusion);
    }

    @Override
    public boolean plineProc(double elevation, double[] verts2d, double[] bulges, double[] widths, int[] segTypes,
            double thickness, double[] normal, boolean isClosed, double[] planeXform, int segStart, int numSegs) {
        return currGeom().plineProc(elevation, verts2d, bulges, widths, segTypes, thickness, normal, isClosed, planeXform, segStart, numSegs);
    }

    @Override
    public boolean textProc(double[] position, double[] direction, double[] upVector,
            String msg, boolean raw, int style, double[] extrusion) {
        return currGeom().textProc(position, direction, upVector, msg, raw, style, extrusion);
    }

    /**
     * Ids are list indices handed out in call order; the slot holds a placeholder until the node
     * or geometry is committed, so a reference to an id that is still open fails the
     * insertReference assertion.
     */
    protected int newId(Placeholder type) {
        int id = d_idObjs.size();
        d_idObjs.add(type);
        return id;
    }

    protected void commitId(int id, Object obj) {
        d_idObjs.set(id,obj);
    }


    /**
     * Returns resulting list of top-level nodes from processed data stream.
     * If the root node has no display geometry of its own, its children are returned instead
     * (with the root transform applied to them when it is not the identity).
     */
    @Override
    public Collection<Node> finalizeGeom() {
        assert !d_nodes.isEmpty();
        // The root is the only node left when every beginNode has a matching endNode; with
        // unbalanced calls this pops an inner node instead.
        NodeBuilder root = d_nodes.pop();
        Node rnode = root.toNode();
        // The identity check compares with the shared EMPTY instance, so this depends on toDisplay
        // returning that instance for empty results.
        if( rnode.dg == DisplayGeom.EMPTY ) {
            if( rnode.transform.isIdentity() )
                return rnode.children;

            // Propagate the change down to the top-level, rather than adding dummy layer
            List<Node> result = new ArrayList<>( rnode.children.size() );
            for(Node child : rnode.children) {
                // Each child's transform is prefixed with the root's, so a scaled root still
                // applies to the returned top-level nodes.
                Node newNode = new Node( child.id, child.name, rnode.transform.concatenate( child.transform ), child.props, child.dg, child.children );
                result.add( newNode );
            }
            return result;
        }

        return Collections.singleton(rnode);
    }

    @Override
    public long beginNode(String name, NodeProps props) {
        assert !d_nodes.isEmpty();

        // child node should inherit parent node transform
        return beginNode(name,props,d_nodes.peek().currTransform());
    }

    private long beginNode(String name, NodeProps props, ITransform xform) {
        NodeBuilder builder = new NodeBuilder(newId(Placeholder.NODE), StringPool.get(name),props,xform);
        d_nodes.push(builder);
        return builder.nodeId;
    }

    @Override
    public void endNode() {
        NodeBuilder builder = d_nodes.pop();
        Node node = builder.toNode();
        // A node with no geometry and no children is not attached to its parent, but its id is
        // still committed so later references resolve to it.
        if(node.dg != DisplayGeom.EMPTY || !node.children.isEmpty())
            d_nodes.peek().addChild(node);
        commitId(builder.nodeId,node);
    }

    protected NodeBuilder currBuilder() {
        return d_nodes.peek();
    }

    @Override
    public void insertReference(long id) {
        // Ids come from newId, so they fit in an int and the cast below is exact.
        assert id < d_idObjs.size() && id >= 0;

        Object ref = d_idObjs.get((int) id);
        assert (ref instanceof Node) || (ref instanceof DisplayGeom);

        if(ref instanceof Node) {
            Node node = (Node) ref;
            currBuilder().addNodeRef(node);
        } else if(ref instanceof DisplayGeom) {
            currBuilder().addGeomRef(id,(DisplayGeom) ref);
        }
    }

    @Override
    public long beginGeom() {
        return currBuilder().beginGeom();
    }

    @Override
    public void endGeom() {
        currBuilder().endGeom();
    }

    protected GeomImportHelper currGeom() {
        return currBuilder().currGeom();
    }

    @Override
    public void endSession() {
        // nothing, for now?
    }


    /**
     * Builds one node: it keeps the finished geometries, the child nodes, a model transform stack
     * and a separate transform stack used while an explicit geometry block is open.
     */
    private class NodeBuilder {
        public final int nodeId;
        public final String name;
        public final NodeProps props;

        private final ITransform d_transform;
        private final List<DisplayGeom> d_finishedGeoms;
        private final List<Node> d_children;
        private final Deque<ITransform> d_xformStack;
        private final Deque<ITransform> d_geomXformStack;
        // class for building geometry from accumulated import data
        // (new one created for each new node, since it combines materials,
        // geometry, etc together).


        private int d_geomId = -1;
        private GeomImportHelper d_geomBuilder;

        public NodeBuilder(int id, String name, NodeProps props, ITransform xform) {
            nodeId = id;
            this.name = name;
            this.props = props;
            d_transform = xform;
            d_finishedGeoms = new ArrayList<>();
            d_children = new ArrayList<>();
            d_xformStack = new ArrayDeque<>();
            // Each stack starts with one identity entry so that peek always returns a transform,
            // provided pushes and pops balance.
            d_xformStack.push(TransformUtil.IDENTITY);
            d_geomXformStack = new ArrayDeque<>();
            d_geomXformStack.push(TransformUtil.IDENTITY);

            resetGeom();
        }

        private void resetGeom() {
            assert d_geomBuilder == null;

            Supplier<ITransform> transformSrc = this::currGeomTransform;
            // Unknown or dropped material ids give a pair of two nulls, never null itself, so the
            // helper can read both parts without a null check on the pair.
            IntFunction<Pair<Material,IMaterial>> matMap = i -> {
                Pair<Material,IMaterial> pair = d_materials.get(i);
                if(pair==null)
                    return new Pair<Material,IMaterial>(null,null);
                return pair;
            };

            d_geomBuilder = new GeomImportHelper(transformSrc, getPointPool(), props.solid, matMap, d_importProps);
        }

        /**
         * Converts active geometry into a DisplayGeom, adds it to the current node and returns it.
         */
        private DisplayGeom commitGeom() {
            // Committing twice in a row is harmless; the second call finds no builder and returns
            // EMPTY.
            if(d_geomBuilder == null)
                return DisplayGeom.EMPTY;

            // create DisplayGeom and add it to current node
            DisplayGeomBuilder.Rep rep = d_geomBuilder.finish();

            DisplayGeom dg = rep.toDisplay();
            if(dg!=DisplayGeom.EMPTY) {
                // Only geometry inside an explicit block with a non-identity transform gets its
                // own child node (reusing the geometry id); everything else is merged into this
                // node's geometry.
                if(d_geomId != -1) {
                    // handle subnode for geom transform
                    ITransform xform = currTransform();
                    if(!xform.isIdentity()) {
                        // create a sub-node as child of current node
                        Node child = new Node(d_geomId,name,xform,props,dg,Collections.emptyList());
                        addChild(child);
                    } else {
                        d_finishedGeoms.add(dg);
                    }
                } else {
                    d_finishedGeoms.add(dg);
                }
            }

            // The builder is cleared so the next primitive or beginGeom starts a fresh helper.
            d_geomBuilder = null;

            return dg;
        }

        public int beginGeom() {
            // Loose primitives collected before the block are committed first so they don't merge
            // into the block's geometry.
            commitGeom();

            d_geomId = newId(Placeholder.GEOM);
            resetGeom();

            return d_geomId;
        }

        public void endGeom() {
            assert d_geomBuilder != null;
            DisplayGeom dg = commitGeom();
            // The id slot is filled even when the geometry is EMPTY, so a later reference finds an
            // EMPTY DisplayGeom.
            commitId(d_geomId,dg);
            d_geomId = -1;
        }

        public GeomImportHelper currGeom() {
            if(d_geomBuilder == null)
                resetGeom();

            return d_geomBuilder;
        }

        public Node toNode() {
            // merge all geoms together and return node.
            commitGeom();

            DisplayGeom dg = finalizeNodeGeom(d_finishedGeoms);

            // With combining on, an empty node whose single child has the same name collapses into
            // that child, whose transform gets this node's transform prefixed.
            if(d_combineNodes && dg==DisplayGeom.EMPTY && d_children.size()==1 && name.equals(d_children.get(0).name)) {
                // discard child node, combine into parent
                Node child = d_children.get(0);

                long id = (nodeId==-1) ? child.id : nodeId;

                return new Node( id, name, d_transform.concatenate(child.transform), child.props, child.dg, child.children );
            }

            // convert from source length units to our units
            DoubleUnaryOperator convertLength = slen -> {
                // NaN marks an unset size and is kept as NaN; for example, a door width of 36 at a
                // scale of 0.0254 becomes 0.9144.
                if(Double.isNaN(slen))
                    return slen;
                return d_lengthScale*slen;
            };

            NodeProps nprops = props;
            // The properties are cloned before conversion so that the caller's NodeProps object is
            // not changed.
            if(!Double.isNaN(props.doorWidth) || !Double.isNaN(props.doorHeight)) {
                nprops = props.clone();
                nprops.doorWidth = convertLength.applyAsDouble(nprops.doorWidth);
                nprops.doorHeight = convertLength.applyAsDouble(nprops.doorHeight);
            }

            return new Node(nodeId,name,d_transform,nprops,dg,d_children);
        }

        public void addChild(Node child) {
            d_children.add(child);
        }

        public void addNodeRef(Node node) {
            ITransform xform = currTransform();
            if(!xform.isIdentity()) {
                // The reference is either given a copy with the transform folded in or wrapped in
                // a new empty node that holds the transform; the referenced node itself is shared,
                // never changed.
                if(d_combineNodes) {
                    // combine child node into current node
                    node = new Node( node.id, node.name, xform.concatenate( node.transform ), node.props, node.dg, node.children );
                } else {
                    // enclose in parent
                    node = new Node( node.id, node.name, xform, node.props, DisplayGeom.EMPTY, Collections.singleton( node ) );
                }
            }
            addChild(node);
        }

        public void addGeomRef(long id, DisplayGeom dg) {
            // Pending loose geometry is committed first so that the referenced geometry keeps its
            // place in order.
            commitGeom();

            // Referenced geometry must be flat (no local transform, no children) to be merged or
            // wrapped here.
            assert dg.node.getLocalTransform().isIdentity() && dg.node.getChildren().isEmpty();

            ITransform xform = currTransform();
            if(!xform.isIdentity()) {
                // create a sub-node as child of current node
                Node child = new Node(id, name, xform, props, dg, Collections.emptyList());
                addChild(child);
            } else {
                d_finishedGeoms.add(dg);
            }
        }

        public void pushModelTransform(ITransform xform) {
            ITransform nxform = currTransform().concatenate(xform);
            d_xformStack.push(nxform);

            // The geometry stack is changed only while a block is open, so pushes and pops must
            // not cross a beginGeom or endGeom boundary.
            if(d_geomId != -1) {
                ITransform gxform = currGeomTransform().concatenate(xform);
                d_geomXformStack.push(gxform);
            }
        }

        /**
         * Pops current model transform off stack
         */
        public void popModelTransform() {
            d_xformStack.pop();
            if(d_geomId != -1)
                d_geomXformStack.pop();
        }

        /**
         * Returns current model transform on top of stack.
         */
        public ITransform currTransform() {
            return d_xformStack.peek();
        }

        /** If currently processing geom, returns geom-specific transform, otherwise node transform */
        private ITransform currGeomTransform() {
            // Inside a block the geometry stack starts at identity, so block vertices stay local
            // and currTransform is applied later by a sub-node; outside a block vertices are baked
            // with the node transform.
            return (d_geomId != -1) ? d_geomXformStack.peek() : currTransform();
        }

        /**
         * Merges display geoms together into one, like a node display geom with no local transform
         */
        private DisplayGeom finalizeNodeGeom(Collection<DisplayGeom> dgeoms) {
            List<DisplayGeomBuilder.Rep> reps = new ArrayList<>(dgeoms.size());
            for(DisplayGeom dg : dgeoms) {
                assert dg.node.getLocalTransform().isIdentity() && dg.node.getChildren().isEmpty();
                reps.add( new DisplayGeomBuilder.Rep( dg.node.getLocalGeom(), dg.node.getLocalElements(), dg.props ) );
            }
            return DisplayGeomBuilder.merge(reps).toDisplay();
        }
    }


    /**
     * Class for accumulating various pieces of material data.
     * Converts to native format on call to finish() (provided resource manager does not return null).
     * 
     */
    public static class Material {
        public final int id;
        public final String name;
        public final boolean twoSided;

        public Color ambColor;
        public Texture ambTex;

        public Color diffColor;
        public Texture diffTex;

        public Texture normTex;
        public double normStrength;

        public Texture bumpTex;
        public double bumpIndirectBumpScale;

        public Color specColor;
        public Texture specTex;
        public double shininess;
        public Texture shininessTex;

        public Color reflColor;
        public Texture reflTex;
        public double reflReflectanceScale;
        public double reflReflectivity;

        public Texture refrTex;
        public double refrRefractionIndex;

        public Color transpColor;
        public Texture opacityTex;
        public double transpFactor;

        public double translucenceFactor;
        public double transmittanceScale;

        public Color emissionColor;
        public Texture emissionTex;
        public double luminance;

        public Material(int id, String name, boolean twoSided) {
            this.id = id;
            this.name = name;
            this.twoSided = twoSided;
            // A white transparency color lets transpFactor alone decide the opacity when no color
            // is given.
            transpColor = Color.WHITE;  // transparent color defaults to white (so no color effect)
            transpFactor = 0;
        }

        /** Set non-map component of channel using color (r,g,b assumed to be in 0-1 range) */
        public void setMatlChnlColor(MatlChannel chnl, double r, double g, double b) {
            Supplier<Color> toColor = () -> {
                double re = Util.clampT(r, 0.0, 1.0);
                double gr = Util.clampT(g, 0.0, 1.0);
                double bl = Util.clampT(b, 0.0, 1.0);
                return new Color((float)re, (float)gr, (float)bl);
            };

            switch(chnl) {
            case AMBIENT:
                ambColor = toColor.get();
                break;
            case DIFFUSE:
                diffColor = toColor.get();
                break;
            case SPECULAR:
                specColor = toColor.get();
                break;
            case SHININESS:
                // should probably convert to 0-1 value?
                shininess = r;
                break;
            case ILLUMINATION:
                emissionColor = toColor.get();
                break;
            case TRANSPARENCY:
                transpColor = toColor.get();
                break;
            case REFLECTION:
                reflColor = toColor.get();
                break;
            default:
                // not other color channels
            }
        }

        /** Set map component of channel using filename with u/v tiling (1=Tile,2=Crop,3=Clamp,4=Mirror) */
        public void setMatlChnlMap(MatlChannel chnl, double blendFactor, int uTiling, int vTiling, String filename, String uvSet) {
            Texture tex = toTex(blendFactor,uTiling,vTiling,filename,uvSet);
            switch(chnl) {
            case AMBIENT:
                ambTex = tex;
                break;
            case DIFFUSE:
                diffTex = tex;
                break;
            case SPECULAR:
                specTex = tex;
                break;
            case SHININESS:
                shininessTex = tex;
                break;
            case ILLUMINATION:
                emissionTex = tex;
                break;
            case TRANSPARENCY:
                opacityTex = tex;
                break;
            case REFLECTION:
                reflTex = tex;
                break;
            case BUMP:
                bumpTex = tex;
                break;
            case NORMAL:
                normTex = tex;
                break;
            case REFRACTION:
                refrTex = tex;
                break;
            default:
                // not other color channels
            }
        }

        private static Texture toTex(double blendFactor, int uTiling, int vTiling, String filename, String uvSet) {
            return new Texture(filename, toTiling(uTiling), toTiling(vTiling), blendFactor, uvSet);
        }

        private static Tiling toTiling(int tiling) {
            switch(tiling) {
                case 1: return Tiling.TILE;
                case 2: return Tiling.CROP;
                case 3: return Tiling.CLAMP;
                case 4: return Tiling.MIRROR;
                // Codes other than 1 to 4 fall back to tiling.
                default: return Tiling.TILE;
            }
        }


        /**
         * Set other channel params, as indicated.
         */
        public void setMatlChnlParams(MatlChannel chnl, double... params) {
            // this sets extra parameter settings for certain channels
            switch(chnl) {
            case ILLUMINATION:
                // Each channel reads a fixed number of params; fewer values throw
                // ArrayIndexOutOfBoundsException, for example TRANSPARENCY needs three.
                luminance = params[0];
                break;
            case TRANSPARENCY:
                transpFactor = params[0];
                translucenceFactor = params[1];
                transmittanceScale = params[2];
                break;
            case REFLECTION:
                reflReflectanceScale = params[0];
                reflReflectivity = params[1];
                break;
            case BUMP:
                bumpIndirectBumpScale = params[0];
                break;
            case NORMAL:
                normStrength = params[0];
                break;
            case REFRACTION:
                refrRefractionIndex = params[0];
                break;
            default:
                // not other color channels   
            }
        }

        /**
         * Convert accumulated properties to native material or returns null
         * if we should ignore this material.
         * (This method takes care of internal conversions to native resource format).
         */
        public IMaterial finish(ICallback callback, IPropertySet props) {
            IMatAttrs attrs = toNativeMatl(callback,props);
            if(attrs==null)
                return null;

            return callback.createMaterial(this,attrs);
        }

        private IMatAttrs toNativeMatl(ICallback callback, IPropertySet iprops) {
            // set MatAttrs object with properties and return it.
            
            // use diff as diff, amb if no diff, or default if no amb or diff.
            Color dcolor = null;
            if(diffColor != null) {
                dcolor = diffColor;
            } else if(ambColor != null) {
                dcolor = ambColor;
            } // else dcolor = default

            melvotra.scene3d.geom.Texture dtex = toNativeTex(callback, diffTex);
            if(dcolor==null)
                dcolor = IMatAttrs.DIFFUSE_COLOR.defVal;

            // Opacity color: either the transparency color scaled by the transparency factor and inverted,
            // or a gray level derived from the transparency factor alone.
            Color ocolor;

            float tr,tg,tb;
            // Opacity is the complement of the transparency color times the factor: color
            // (1,0.5,0) with factor 0.4 gives opacity (0.6,0.8,1.0); in gray mode factor 0.4 gives
            // 0.6 on every channel.
            if(!iprops.get(IGNORE_TRANSPARENCY_COLOR)) {
                float tcomps[] = new float[3];
                float tfactor = (float) transpFactor;
                transpColor.getColorComponents(tcomps);
                float r = tcomps[0], g = tcomps[1], b = tcomps[2];
                tr = r*tfactor;
                tg = g*tfactor;
                tb = b*tfactor;
                final float transparency = (0.3F*tr + 0.59F*tg + 0.11F*tb);
                final float opacity = 1 - transparency;
                ocolor = new Color(1-tr,1-tg,1-tb);
            } else {
                float opacity = 1 - (float) transpFactor;
                ocolor = new Color(opacity,opacity,opacity);
            }

            melvotra.scene3d.geom.Texture stex = toNativeTex(callback,specTex);
            melvotra.scene3d.geom.Texture shtex = toNativeTex(callback,shininessTex);

            melvotra.scene3d.geom.Texture atex = toNativeTex(callback,ambTex);
            melvotra.scene3d.geom.Texture btex = toNativeTex(callback,bumpTex);
            melvotra.scene3d.geom.Texture ntex = toNativeTex(callback,normTex);
            melvotra.scene3d.geom.Texture otex = toNativeTex(callback,opacityTex);
            melvotra.scene3d.geom.Texture etex = toNativeTex(callback,emissionTex);
            melvotra.scene3d.geom.Texture rtex = toNativeTex(callback,reflTex);

            BiPredicate<melvotra.scene3d.geom.Texture,melvotra.scene3d.geom.Texture> tImagesEqual = (t1,t2) -> {
                if(t1==t2) return true;
                if(t1==null || t2==null) return false;
                return t1.image == t2.image;
            };
            // Images are compared by reference, so this only matches when the image manager hands
            // back the same image object for the same file.
            if(otex!=null && (tImagesEqual.test(otex,dtex) || tImagesEqual.test(otex,atex))) {
                // opacity texture matches main texture, assume that one of the standard channels
                // is using the opacity map for other purposes (ex. using a single transparency map
                // as diffuse)

                otex = null; // ignore separate opacity map
            }
            
            int options = 0;
            // Bit 0x2 of the options turns on back-face culling, so one-sided materials hide back
            // faces.
            if(!twoSided)
                options |= 0x2; // cull-back-face

            List<Object> attrs = new ArrayList<>();
            addParam(attrs,MatAttrs.AMBIENT_COLOR,ambColor);
            addParam(attrs,MatAttrs.AMBIENT_TEXTURE,atex);
            addParam(attrs,MatAttrs.BUMP,btex);
            // Primitive doubles are always boxed to non-null values, so the scale, shininess and
            // options entries are always written, even when they are 0.
            addParam(attrs,MatAttrs.BUMP_SCALE,bumpIndirectBumpScale);
            addParam(attrs,MatAttrs.DIFFUSE_COLOR,dcolor);
            addParam(attrs,MatAttrs.DIFFUSE_TEXTURE,dtex);
            addParam(attrs,MatAttrs.EMISSIVE_COLOR,emissionColor);
            addParam(attrs,MatAttrs.EMISSIVE_TEXTURE,etex);
            addParam(attrs,MatAttrs.NORMAL,ntex);
            addParam(attrs,MatAttrs.OPACITY_COLOR,ocolor);
            addParam(attrs,MatAttrs.OPACITY_TEXTURE,otex);
            addParam(attrs,MatAttrs.REFLECTION_COLOR,reflColor);
            addParam(attrs,MatAttrs.REFLECTION_TEXTURE,rtex);
            addParam(attrs,MatAttrs.SPECULAR_COLOR,specColor);
            addParam(attrs,MatAttrs.SPECULAR_TEXTURE,stex);
            addParam(attrs,MatAttrs.SHININESS,shininess);
            addParam(attrs,MatAttrs.SHININESS_TEXTURE,shtex);
            addParam(attrs,MatAttrs.OPTIONS,options);

            return new MatAttrs(attrs);
        }

        private static <T> void addParam(List<Object> props, IPropertySet.Prop<T> prop, T val) {
            if(val==null)
                return;

            props.add(prop);
            props.add(val);
        }

        private melvotra.scene3d.geom.Texture toNativeTex(ICallback callback, Texture tex) {
            return (tex == null) ? null : tex.toNativeTex(callback);
        }


        public enum Tiling { TILE, CROP, CLAMP, MIRROR };
        /** Texture map reference of an imported material (file name, tiling, blending and UV set). */
        public static class Texture {
            public final String filename;
            public final Tiling uTiling;
            public final Tiling vTiling;
            public final double blendFactor;
            public final String uvSet;

            public Texture(String filename, Tiling uTiling, Tiling vTiling, double blendFactor, String uvSet) {
                this.filename = filename;
                this.uTiling = uTiling;
                this.vTiling = vTiling;
                this.blendFactor = blendFactor;
                this.uvSet = uvSet;
            }

            public melvotra.scene3d.geom.Texture toNativeTex(ICallback callback) {
                File file = callback.resolvePath(filename);
                if(file==null) {
                    System.err.println("Could not resolve image path for " + filename);
                    return null;
                }

                IImage img = ImageManager.getImage(file.getAbsolutePath());
                if(img==null) {
                    System.err.println("Could not get image for " + file.getAbsolutePath());
                    return null;
                }

                // TODO: support non-symmetric tiling...
                switch(uTiling) {
                case CLAMP:
                    return melvotra.scene3d.geom.Texture.clampedToEdge(img,uvSet);
                case CROP:
                    // Crop is mapped to clamping against a black border.
                    return melvotra.scene3d.geom.Texture.clampedToBorder(img,Color.BLACK,uvSet);
                default:
                case MIRROR:
                case TILE:
                    return melvotra.scene3d.geom.Texture.repeated(img,uvSet);
                }
            }
        }
    }


  
    /**
     * Callback (usually from main application) for handling requests/events from session.
     * 
     */
    public static interface ICallback {

        /** Converts from in-progress material to final IMaterial representation */
        public IMaterial createMaterial(Material matl, IMatAttrs attrs);

        /** Requests the full local path for the given filename (or null if not found). */
        public File resolvePath(String path);
    }
    public static abstract class ACallback implements ICallback {

        private final List<File> d_libDirs;

        public ACallback( File... libDirs ) {
            // The list is copied so that addLibDir can grow it; the array given is not changed.
            d_libDirs = new ArrayList<>( Arrays.asList( libDirs ) );
            if( libDirs.length > 0 ) {
                System.out.println( "Searching for resources in:" );
                for( File libDir : libDirs ) {
                    System.out.println( "\t" + libDir.getAbsolutePath() );
                }
            }
        }

        public void addLibDir( File dir ) {
            d_libDirs.add( dir );
        }

        @Override
        public File resolvePath(String path) {
            // Directories are searched in the order they were added, and the first match wins.
            for( File dir : d_libDirs ) {
                File result = IOUtil.resolvePath( path, dir, null );
                if( result != null )
                    return result;
            }

            return null;
        }
    }
}
