package melvotra.geometry.objs.elem;

/**
 * Builders of the common elements.
 */
public class ElementBuilders
{
    public static ElementBuilder<Boolean> crease()
    {
        // Starts from the no-crease default, so untouched primitives get no crease.
        return new ElementBuilder<>(Elements.CREASE.defVal);
    }
}
