package melvotra.geometry;

import java.io.Serializable;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A search region given by an axis aligned box, grown by a tolerance.
 */
public class AABoxTest implements ITest<AABox>, Serializable
{
    static final long serialVersionUID = 1L;

    public final AABox box;
    public final double tol;

    public AABoxTest(AABox box, double tol)
    {
        // The box is kept by reference, not copied.
        this.box = box;
        this.tol = tol;
    }

    @Override
    public Containment test(AABox bounds)
    {
        // The box does the test; the tolerance is passed through unchanged.
        return box.test(bounds, tol);
    }
}
