/*
 * Holds an immutable set of rasterization flags that is shared as a value and changed only by
 * producing modified copies. The no-argument constructor takes immersedBoundary from the
 * EltaBex.FDS7 setting and fixed defaults for the rest. Deserialization overwrites that flag with
 * the current FDS7 setting. setImmersedBoundary clones the object and writes the final field on
 * the copy, so the receiver is not altered.
 */
package eltabex.domain.rasterization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.EltaBex;

import melvotra.util.theUtil;

public class RasterizationOptions implements Serializable, Cloneable {
    static final long serialVersionUID = 1;
    
    //!!!!! update equals if you change the fields !!!!!
    public final boolean immersedBoundary;
    public final boolean largeBlocks;
    public final boolean mergeIdentical;
    public final boolean separateDisconnected;
    public final boolean ignoreMergeNames;
    public final boolean forceThicken;
    public final boolean geomGroups;
    public final boolean rasterizeAligned;
    
    public RasterizationOptions() {
        // Defaults: immersedBoundary follows FDS7; largeBlocks, mergeIdentical,
        // separateDisconnected and geomGroups on; ignoreMergeNames, forceThicken and
        // rasterizeAligned off.
        this(EltaBex.FDS7, true, true, true, false, false, true, false);
    }

    public RasterizationOptions(boolean immersedBoundary, boolean largeBlocks,
                                boolean mergeIdentical, boolean separateDisconnected,
                                boolean ignoreMergeNames, boolean forceThicken, 
                                boolean geomGroups, boolean rasterizeAligned) {
        this.immersedBoundary = immersedBoundary;
        this.largeBlocks = largeBlocks;
        this.mergeIdentical = mergeIdentical;
        this.separateDisconnected = separateDisconnected;
        this.ignoreMergeNames = ignoreMergeNames;
        this.forceThicken = forceThicken;
        this.geomGroups = geomGroups;
        this.rasterizeAligned = rasterizeAligned;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // the stored value is replaced by the current FDS7 setting
        try {
            theUtil.assignFinalField(this, RasterizationOptions.class, "immersedBoundary", 
                                     Boolean.valueOf(EltaBex.FDS7));
        } catch ( Throwable t ) { 
            // A failure is printed, not thrown, so deserialization still completes with the value
            // read from the stream.
            t.printStackTrace(); //shouldn't happen
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if ( obj == this )
            return true;
        
        if ( !(obj instanceof RasterizationOptions) )
            return false;
        
        RasterizationOptions props = (RasterizationOptions) obj;
        // Compares all eight flags one by one.
        return immersedBoundary == props.immersedBoundary
               &&
               largeBlocks == props.largeBlocks
               &&
               mergeIdentical == props.mergeIdentical
               &&
               separateDisconnected == props.separateDisconnected
               &&
               ignoreMergeNames == props.ignoreMergeNames
               &&
               forceThicken == props.forceThicken
               &&
               geomGroups == props.geomGroups
               &&
               rasterizeAligned == props.rasterizeAligned;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    protected RasterizationOptions clone() {
        try {
            // A shallow copy is complete here because every field is a primitive boolean.
            return (RasterizationOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(); //shouldn't happen
            return null;
        }
    }

    public RasterizationOptions setImmersedBoundary(boolean immersedBoundary) {
        // Returns this when the value already matches, so callers may get the same instance back;
        // otherwise a clone has its final field overwritten through theUtil.assignFinalField,
        // leaving the receiver untouched for any other holders.
        if ( immersedBoundary == this.immersedBoundary )
            return this;
        
        RasterizationOptions options = clone();
        try {
            theUtil.assignFinalField(options, RasterizationOptions.class, 
                                     "immersedBoundary", Boolean.valueOf(immersedBoundary));
        } catch (Exception e) {
            // If the write fails with assertions off, the copy is still returned, holding the old
            // value.
            assert false;
            e.printStackTrace(); //shouldn't happen
        }
        return options;
    }
}
