/*
 * A pick filter built from four public predicates, one per filter question, each accepting
 * everything until it is replaced. acceptGeomTypes builds a geometry-type predicate that matches
 * by identity against a fixed list of types.
 */
package eltabex.mv.tools;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Predicates;

public class DefaultIsectFilter implements IIsectFilter
{
    public Predicate<Class> objType = Predicates.alwaysTrue();
    public Predicate<Object> obj = Predicates.alwaysTrue();
    public BiPredicate<Object, GeomType> geomType =
        (o, t) -> true;
    public Predicate<IsectInfo> isect = Predicates.alwaysTrue();
    
    @Override
    public boolean acceptPickObjType(Class pickObjectType) {
        return objType.test(pickObjectType);
    }

    @Override
    public boolean acceptPickObject(Object pickObject) {
        return obj.test(pickObject);
    }

    @Override
    public boolean acceptGeomType(Object obj, GeomType typ) {
        return geomType.test(obj, typ);
    }

    @Override
    public boolean acceptIntersection(IsectInfo info) {
        return isect.test(info);
    }

    /**
     * Ignores the object and accepts a type only if it is the same instance as one of acceptTypes;
     * an empty list rejects every type.
     */
    public static BiPredicate<Object, GeomType> acceptGeomTypes(GeomType... acceptTypes)
    {
        return (o, typ) -> {
            for (GeomType t : acceptTypes) {
                if (t == typ)
                    return true;
            }
            return false;
        };
    }
}
