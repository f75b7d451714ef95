package eltabex.mv.snappers;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.IPickable;

/**
 * Something the drawing and editing tools snap to: it is found through the
 * model's geometry locator and picked like geometry, but is not a model object.
 */
public interface ISnapper extends IDisplayableGeomSrc, IPickable {
}
