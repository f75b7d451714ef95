package melvotra.geometry.objs.elem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/**
 * Builds the elements of a run of primitives from the elements of its parts, as when nodes are
 * flattened into one. Parts are added either as whole element sets (add(elements, count)) or
 * property by property, each batch closed by next(count).
 */
public class ElementsBuilder
{
    /**
     * Properties are kept in the order they first appear. Each builder is padded up to d_count
     * before a batch is added, so a property first seen in a later part gets its default value for
     * all earlier primitives.
     */
    private final Map<Elements.ElemProp<?>, ElementBuilder<?>> d_props = new LinkedHashMap<>();
    private final Map<String, ElementBuilder<Point2d>> d_uv = new LinkedHashMap<>();
    // number of primitives of the batches closed so far
    private int d_count;

    /** Adds count primitives with the given elements. */
    public void add(IPropertySet elements, int count)
    {
        // A zero or negative count adds nothing and does not advance d_count.
        if (count <= 0) {
            return;
        }
        for (Elements.ElemProp<?> p : Elements.FIXED) {
            if (elements.isDefined(p)) {
                addProp(p, elements, count);
            }
        }
        for (Map.Entry<String, IElemSource<Point2d>> e : elements.get(Elements.UV).entrySet()) {
            addUV(e.getKey(), e.getValue(), count);
        }
        next(count);
    }

    private <T> void addProp(Elements.ElemProp<T> p, IPropertySet elements, int count)
    {
        // The property is read from the same set it was checked in, so its element type matches
        // the key's type.
        add(p, elements.get(p), count);
    }

    /** Adds the elements of a property for the current batch of count primitives. */
    @SuppressWarnings("unchecked")
    public <T> void add(Elements.ElemProp<T> prop, IElemSource<?> src, int count)
    {
        // The unchecked casts rely on src giving elements of the property's own type.
        final ElementBuilder<T> b = (ElementBuilder<T>) d_props.computeIfAbsent(prop,
                p -> new ElementBuilder<>(prop.defVal));
        // For example, a property first seen after parts of 5 and 3 primitives gets 8 default
        // elements here before its own.
        b.pad(d_count);
        b.add((IElemSource<T>) src, count);
    }

    /** Adds the texture coordinates of a uv set for the current batch of count primitives. */
    public void addUV(String uvset, IElemSource<Point2d> src, int count)
    {
        // Each uv set is padded on its own, with NO_UV for primitives of parts that lacked the
        // set.
        final ElementBuilder<Point2d> b = d_uv.computeIfAbsent(uvset, k -> new ElementBuilder<>(Elements.NO_UV));
        b.pad(d_count);
        b.add(src, count);
    }

    /** Closes the current batch of count primitives. */
    public void next(int count)
    {
        // add(prop, src, count) and addUV do not advance the count, so each batch they build must
        // be closed here with the same count.
        d_count += count;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public IPropertySet finish()
    {
        final PropertySet r = new PropertySet();
        for (Map.Entry<Elements.ElemProp<?>, ElementBuilder<?>> e : d_props.entrySet()) {
            // This pads up to the final total, so properties missing from the last parts get
            // defaults at the end too.
            e.getValue().pad(d_count);
            r.setIfNotDefault((Elements.ElemProp) e.getKey(), e.getValue().finish());
        }
        final Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>();
        for (Map.Entry<String, ElementBuilder<Point2d>> e : d_uv.entrySet()) {
            e.getValue().pad(d_count);
            uv.put(e.getKey(), e.getValue().finish());
        }
        // UV is set only when some part had a uv set.
        if (!uv.isEmpty()) {
            r.set(Elements.UV, uv);
        }
        return Elements.finalizeElements(r);
    }
}
