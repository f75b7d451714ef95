package eltabex.geom;

import java.util.function.Consumer;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;

/** Interface for source of <b>DisplayableGeometry</b>. Also used for picking APIs. */

public interface IGeomSource extends IDisplayableGeomSrc, IPickable {
    
    /** Delegates to the static <b>IPickable.getAll</b> for this object. */
    
    @Override
    default void getAll(Consumer<Object> result, IIsectFilter filter) { IPickable.getAll(this, result, filter); }    
}
