/*
 * Keeps the faces exploded from surface objects' flattened geometry for at most MAX_CACHE_SIZE
 * objects, reusing them until domain events show an object removed or changed. getFaces moves each
 * hit to the end of the map's order, so the first key is the one evicted when a new entry would
 * exceed the limit.
 */
package eltabex.mv.tools;

import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.geom.ISurfObj;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.legacy.v1.util.LinkedIdentityHashMap;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;

public class FaceCache implements IEventObserver {
    public static final int MAX_CACHE_SIZE = 20;

    private final Map<ISurfObj, Faces> d_faceCache;

    public FaceCache(PyroMod domain) {
        d_faceCache = new LinkedIdentityHashMap<>();
        domain.getEvents().addObserver(this);
    }

    @Override
    public void update(Events events) {
        // Changes that are only selection or visibility events keep the cached faces; any other
        // change, or a removal, drops the entry.
        IEventRecord<ISurfObj> oevts = events.getEvents(ISurfObj.class);
        d_faceCache.keySet().removeAll(oevts.getRemovedObjs());
        d_faceCache.keySet().removeAll(
            oevts.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED));
    }

    public Faces getFaces(ISurfObj obst) {
        Faces faces = d_faceCache.get(obst);
        if (faces == null) {
            // Faces come from the flattened node's local geometry, and the node's local elements
            // are stored alongside them.
            IGeomNode fnode = obst.getGeom().flatten();
            List<IFace> flist = GeomUtil.explode(fnode.getLocalGeom(), IFace.class);
            faces = new Faces(flist.toArray(new IFace[flist.size()]), fnode.getLocalElements());
            // evict the least recently used entry
            if (d_faceCache.size() == MAX_CACHE_SIZE)
                d_faceCache.remove(d_faceCache.keySet().iterator().next());
            // Evicting at exactly MAX_CACHE_SIZE before the put keeps the cache at no more than 20
            // entries.
            d_faceCache.put(obst, faces);
        } else {
            // re-insert to mark as most recently used
            d_faceCache.remove(obst);
            d_faceCache.put(obst, faces);
        }
        return faces;
    }

    public void clear() {
        d_faceCache.clear();
    }

    /**
     * Holds one object's face array together with the element properties of its flattened
     * geometry.
     */
    public static class Faces {
        public final IFace[] faces;
        public final IPropertySet elems;

        public Faces(IFace[] faces, IPropertySet elems) {
            this.faces = faces;
            this.elems = elems;
        }
    }

}
