/*
 * Reads an old serialized material and answers attribute queries by building current material
 * attributes from its stored fields each time; it serves as its own attribute set and refuses
 * changes.
 */
package melvotra.legacy.v10.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.Texture;
import melvotra.util.IPropertySet;

/**
 * Old (version 10) serialized material: the attributes and the material in one object (models of
 * that time referenced it from their props). After loading it is replaced by current material
 * attributes (toMatAttrs).
 */
public class DefMaterial
    implements IMatAttrs, IMaterial, Serializable
{
    static final long serialVersionUID = 1L;

    private Color d_diffuseColor;
    private Texture d_diffuseTex;
    private double d_diffuseFade = 1.0;
    private Color d_specularColor;
    private double d_shininess;

    public IMatAttrs toMatAttrs() {
        // Null colours fall back to each property's default, while the texture is passed on as
        // stored, null included.
        return new MatAttrs( DIFFUSE_COLOR, d_diffuseColor != null ? d_diffuseColor : DIFFUSE_COLOR.defVal,
                             DIFFUSE_TEXTURE, d_diffuseTex,
                             DIFFUSE_FADE, d_diffuseFade,
                             SPECULAR_COLOR, d_specularColor != null ? d_specularColor : SPECULAR_COLOR.defVal,
                             SHININESS, d_shininess );
    }

    @Override
    public IMatAttrs getAttributes() {
        return this;
    }

    @Override
    public <T> T get( IPropertySet.Prop<T> prop ) {
        // A new MatAttrs is built on every call, so each lookup and definedness check costs a full
        // conversion of the stored fields.
        return toMatAttrs().get( prop );
    }

    @Override
    public <T> boolean isDefined( IPropertySet.Prop<T> prop ) {
        return toMatAttrs().isDefined( prop );
    }

    @Override
    public <T> void set( IPropertySet.Prop<T> prop, T val ) {
        // The stored fields are the only source of values, so both changing and removing an
        // attribute are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> void remove( IPropertySet.Prop<T> prop ) {
        throw new UnsupportedOperationException();
    }
}
