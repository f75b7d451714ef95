/*
 * Marks a spherical region with one of three damage levels under an integer id; the sphere is kept
 * through its IGeom type.
 */
package inferno.data2;

import java.io.Serializable;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Sphere;

public class AppearanceMod implements Serializable, IAnimSrc, IIdentifiable {
    static final long serialVersionUID = 1L;

    public static enum Type { DAMAGE_SLIGHT, DAMAGE_MODERATE, DAMAGE_SEVERE }

    public final int id;
    public final Type type;
    public final IGeom region;

    public AppearanceMod(int id, Type type, Sphere region){
        this.id = id;
        this.type = type;
        this.region = (IGeom) region;
    }

    @Override
    public int getId() { return id; }
}
