/*
 * Turns source geometries with per-face properties into FDSObject fragments through an
 * IFragGenerator. The constructor passes every geometry through fragGen.transformGeom once, so
 * later calls work on the transformed shapes. Fragments can then be built one per geometry, either
 * as a collection or wrapped in a ModelComposite, or as a single fragment over all geometry whose
 * face properties are laid out face by face.
 */
package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.util.Pair;

public class FDSObjectRasterization {
    public final IFragGenerator fragGen;
    public final List<FDSObject> sources;
    
    /**
     * Each geometry is paired with its face properties: either one entry shared by all faces or
     * one entry per face.
     */
    public final Pair<IGeom, FaceProps[]>[] geoms;
    
    public FDSObjectRasterization(IFragGenerator fragGen, List<FDSObject> sources, Pair<IGeom, FaceProps[]>[] geoms) {
        this.fragGen = fragGen;
        this.sources = sources;
        
        this.geoms = new Pair[geoms.length];
        for ( int m = 0; m < geoms.length; ++m ) {
            IGeom oldGeom = geoms[m].v1;
            IGeom newGeom = fragGen.transformGeom(oldGeom);
            // Keeps the original pair object when the transform returns the same geometry
            // instance, allocating a new pair only for changed geometry.
            this.geoms[m] = newGeom == oldGeom ? geoms[m] : new Pair<IGeom, FaceProps[]>(newGeom, geoms[m].v2);
        }
    }
    
    /**
     * Without grouping: null for no fragments, the lone fragment for one, otherwise a
     * ModelComposite named after the first source, which needs sources to be non-empty in that
     * case.
     */
    public IPyroObject getFrags(boolean asGeomGroup) {
        if ( !asGeomGroup ) {
            Collection<FDSObject> coll = getFragsAsCollection();
            if ( coll.isEmpty() )
                return null;
            if ( coll.size() == 1 )
                return coll.iterator().next();
            
            ModelComposite group = new ModelComposite(sources.get(0).getName());
            group.addAll(coll);
            return group;
        }
        
        return getFragsAsComposite();
    }
    
    public Collection<FDSObject> getFragsAsCollection() {
        ArrayList<FDSObject> frags = new ArrayList<FDSObject>(geoms.length);
        for ( Pair<IGeom, FaceProps[]> pair : geoms ) {
            FDSObject frag = fragGen.generateFrag(pair.v1, pair.v2);
            frags.add(frag);
        }
        
        // A single fragment keeps its generated name; with several, each gets the localized
        // segment suffix.
        if ( frags.size() > 1 ) {
            for ( FDSObject obj : frags )
                obj.setName( String.format(Intl.intl("%s [Segment]"), obj.getName()) );
        }
        
        return frags;
    }
    
    public FDSObject getFragsAsComposite() {
        int totalNumFaces = 0;
        // primitive kind 1 = faces
        for ( Pair<IGeom, FaceProps[]> pair : geoms )
            totalNumFaces += pair.v1.getNumPrims(1);
        // No faces across all geometry means nothing to generate, so null is returned.
        if ( totalNumFaces == 0 )
            return null;
        
        List<IGeom> allGeom = new ArrayList<IGeom>(geoms.length);
        FaceProps[] allProps = new FaceProps[totalNumFaces];
        
        int faceix = 0;
        for ( Pair<IGeom, FaceProps[]> pair : geoms ) {
            allGeom.add(pair.v1);
            int numFaces = pair.v1.getNumPrims(1);
            // A one-element props array is repeated for every face of that geometry; otherwise
            // props are taken by face index and need at least numFaces entries. Example: 3 faces
            // with [p] then 2 faces with [q, r] give allProps [p, p, p, q, r].
            if ( pair.v2.length == 1 ) {
                for ( int m = 0; m < numFaces; ++m )
                    allProps[faceix++] = pair.v2[0];
            } else {
                for ( int m = 0; m < numFaces; ++m )
                    allProps[faceix++] = pair.v2[m];
            }
        }
        
        // A lone geometry is passed as is rather than wrapped in a GeomGroup.
        IGeom groupGeom = allGeom.size() == 1 ? allGeom.get(0) : new GeomGroup(allGeom);
        return fragGen.generateFrag(groupGeom, allProps);
    }
}
