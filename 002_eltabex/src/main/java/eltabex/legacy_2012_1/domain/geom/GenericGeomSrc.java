/*
 * Holds a geometry, a texture coordinate generator, display properties, a visibility flag and two
 * flags, each returned as stored by a read-only getter. Nothing in this class assigns the fields,
 * so an object read without them returns null or false.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.melvotra.scene3d.geom.ITexCoordGenerator;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.GenericGeomSrc}, as read from old model files. */
@Deprecated
public class GenericGeomSrc extends NamedPyroObject implements IModelObj
{
   private static final long serialVersionUID = 1L;
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   private ITexCoordGenerator d_texCoordGen;
   public ITexCoordGenerator getTexCoordGen() { return d_texCoordGen; }
   private IPropsSrc d_displayProps;
   public IPropsSrc getDisplayProps() { return d_displayProps; }
   /**
    * Defaults to false when nothing sets it, so a source that was read without this field counts
    * as hidden.
    */
   private boolean d_visible;
   public boolean isVisible() { return d_visible; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
