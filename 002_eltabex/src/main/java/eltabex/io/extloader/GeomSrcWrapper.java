/*
 * Adapts a domain object into an IPyroGeomSrc for external loaders. The constructor resolves the
 * display geometry and surface list once, and the getters answer from those fields through the
 * shared DataStore. A Grid is replaced by box geometry with its colour and default surface.
 * Composites yield child wrappers filtered through the store. Colours and primitive properties
 * collapse to a single entry when uniform, and texture coordinates are rebuilt as a shared UV
 * table with per-vertex indexes.
 */
package eltabex.io.extloader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import teltaria.IPyroGeom;
import teltaria.IPyroGeomNode;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroPrimProps;
import teltaria.IPyroSurface;
import teltaria.PyroPoint2d;

import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.theUtil;

/**
 * Wraps a EltaBex domain object so that it returns values consumable by external loaders.
 */
public class GeomSrcWrapper implements IPyroGeomSrc {
    private final DataStore d_store;
    private final IPyroObject d_geom;
    private final DisplayGeom d_dispGeom;
    private final Surface[] d_surfs;

    public GeomSrcWrapper(final DataStore store, final IPyroObject geom) {
        d_store = store;

        d_geom = geom;
        // A Grid gets box geometry built from its bounds, while keeping the local element sources
        // of its own display node.
        if (geom instanceof Grid) {
            Grid grid = (Grid) geom;
            DisplayGeom dg = grid.getDisplayGeom(d_store.getDisplayProps());
            AABox box = grid.getBounds();

            // use the grid's bounding box as placeholder geometry
            Surface mat = (grid.getDomain() != null) ? grid.getDomain().getSimParams().getMisc().getSurfDefault() : null;
            IPrimProps fprops = FDSUtil.newObstFaceProps(grid.getColor(), mat, 0);

            d_dispGeom = new DisplayGeom(
                    GeomNodeUtil.newNode(new AABoxGeom(box), dg.node.getLocalElements()),
                    new UniformProps(fprops));
            d_surfs = (mat != null) ? new Surface[] { mat } : new Surface[0];
        } else {
            // Objects that are not ISurfObj report no surfaces, and objects that are not display
            // sources fall back to DisplayGeom.EMPTY.
            if (geom instanceof ISurfObj) {
                d_surfs = ((ISurfObj) geom).getSurfaces();
            } else {
                d_surfs = new Surface[0];
            }

            if (geom instanceof eltabex.domain.IPyroGeomSrc) {
                d_dispGeom = ((eltabex.domain.IPyroGeomSrc) geom).getDisplayGeom(d_store.getDisplayProps());
            } else {
                d_dispGeom = DisplayGeom.EMPTY;
            }
        }
    }

    @Override
    public int getType() {
        // The first matching test wins, so an object that passes several of these instanceof
        // checks gets the code of the earliest one.
        if (d_geom instanceof Vent) {
            return 2;
        } else if (d_geom instanceof IObstruction) {
            return 3;
        } else if (d_geom instanceof IHole) {
            return 4;
        } else if (d_geom instanceof Grid) {
            return 5;
        } else if (d_geom instanceof ModelComposite) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String getName() {
        return (d_geom instanceof INamed) ? ((INamed) d_geom).getName() : "";
    }

    @Override
    public Collection<IPyroGeomSrc> getChildren() {
        // Non-composites return null rather than an empty collection. Members rejected by
        // d_store.include are left out, so the child count can be smaller than the member count.
        if (d_geom instanceof ModelComposite) {
            ModelComposite group = (ModelComposite) d_geom;
            ArrayList<IPyroGeomSrc> children = new ArrayList<>(group.getMembers().size());
            for (IPyroObject obj : group.getMembers()) {
                if (!d_store.include(obj)) {
                    // this object has been culled.
                    continue;
                }
                children.add(new GeomSrcWrapper(d_store, obj));
            }
            return children;
        } else {
            return null;
        }
    }

    @Override
    public Color[] getColors() {
        // When getUniformCount(0, numPrims) equals numPrims, only the first prim's colour is
        // returned; e.g. six faces sharing props give one colour. Zero prims give an empty array.
        int numPrims = d_dispGeom.node.getNumPrims(7);
        if (numPrims > 0 && d_dispGeom.props.getUniformCount(0, numPrims) == numPrims) {
            numPrims = 1;
        }
        Color[] colors = new Color[numPrims];
        for (int m = 0; m < numPrims; m++) {
            colors[m] = d_dispGeom.props.get(m).getColor();
        }
        return colors;
    }

    @Override
    public IPyroSurface[] getSurfaces() {
        // Each Surface is converted through the store, keeping the constructor's order.
        Surface[] surfs = d_surfs;
        IPyroSurface[] result = new IPyroSurface[surfs.length];
        for (int m = 0; m < surfs.length; m++) {
            result[m] = d_store.getSurface(surfs[m]);
        }
        return result;
    }

    @Override
    public IPyroPrimProps[] getPrimProps() {
        int numPrims = d_dispGeom.node.getNumPrims(7);
        // Returning early on zero prims avoids calling getUniformCount on an empty range;
        // otherwise this mirrors getColors and collapses uniform props to a single entry.
        if (numPrims == 0) {
            return new IPyroPrimProps[0];
        }
        if (d_dispGeom.props.getUniformCount(0, numPrims) == numPrims) {
            numPrims = 1;
        }
        IPyroPrimProps[] resultProps = new IPyroPrimProps[numPrims];
        for (int m = 0; m < numPrims; m++) {
            IPrimProps pprops = d_dispGeom.props.get(m);
            resultProps[m] = d_store.getProps(pprops);
        }
        return resultProps;
    }

    @Override
    public IPyroGeomNode getGeomRoot() {
        return d_store.getNode(d_dispGeom.node);
    }

    @Override
    public TexCoords getTexCoords() {
        // collect the per-prim uvs into a list of unique uvs plus per-vertex indexes into it
        IGeomNode fnode = d_dispGeom.node.flatten();
        // Prims are exploded from the flattened node, so their order matches the props iterator
        // passed to the UV extraction.
        List<IPrimitive> prims = GeomUtil.explode(fnode.getLocalGeom(), IPrimitive.class);
        PyroPoint2d[][] uvs = GeomNodeWrapper.getElements(d_store, fnode, prims,
                IPyroGeomNode.UV,
                d_dispGeom.props.iterator());

        int[][] ixes = new int[uvs.length][];
        Map<PyroPoint2d, Integer> uvixMap = new LinkedHashMap<>();
        for (int m=0; m<uvs.length; m++) {
            PyroPoint2d[] primuv = uvs[m];
            if (primuv != null) {
                int[] ix = new int[primuv.length];
                ixes[m] = ix;
                for (int n=0; n<primuv.length; n++) {
                    // Each new UV gets the current map size as its index; LinkedHashMap keeps
                    // insertion order so keySet lines up with those indexes. For example, rows
                    // [a,b,c] and [c,b,d] give table [a,b,c,d] and indexes [[0,1,2],[2,1,3]].
                    int pix = uvixMap.computeIfAbsent(primuv[n], uv -> uvixMap.size());
                    ix[n] = pix;
                }
            }
        }

        // Primitives without UVs keep a null entry in the index array.
        return new TexCoords(theUtil.toArray(uvixMap.keySet(), PyroPoint2d.class), ixes);
    }

    @Override
    public IPyroGeom getGeom() {
        // Uses the same display node as getGeomRoot, but the store returns it in its geometry
        // form.
        return d_store.getNodeAsGeom(d_dispGeom.node);
    }
}
