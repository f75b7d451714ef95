/*
 * Describes which transforms a geometry accepts, as a test on a TransformInfo together with
 * user-facing descriptions of the rules. Four constants cover any transform, none, invertible
 * transforms and axis-preserving ones. group merges several into one that accepts only what every
 * one of them accepts.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;

import melvotra.Intl;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * Degrees of freedom: which transforms a geometry accepts.
 */
public interface IDOF
{
    boolean accept(TransformInfo ti);

    /** Adds to rules a user-facing description of the transforms accepted. */
    void describeRules(Set<String> rules);

    /** Any transform. */
    IDOF FREE = new IDOF() {
        @Override public boolean accept(TransformInfo ti) { return true; }
        @Override public void describeRules(Set<String> rules) {}
    };

    /** No transform but the identity. */
    IDOF NONE = new IDOF() {
        @Override public boolean accept(TransformInfo ti) { return ti.isIdentity(); }
        @Override public void describeRules(Set<String> rules)
        {
            rules.add(Intl.intl("The object cannot be transformed."));
        }
    };

    /** Transforms that can be undone. */
    IDOF INVERTIBLE = new IDOF() {
        @Override public boolean accept(TransformInfo ti)
        {
            final Matrix3d m = new Matrix3d();
            // Only the 3x3 rotation and scale part is checked; translation never matters. A
            // determinant near zero, such as a scale of 0 along one axis, is rejected.
            ti.getMatrix().getRotationScale(m);
            return Math.abs(m.determinant()) > 1e-12;
        }
        @Override public void describeRules(Set<String> rules)
        {
            rules.add(Intl.intl("The object cannot be flattened."));
        }
    };

    /** Transforms keeping axis aligned objects axis aligned. */
    IDOF ALIGNED = new IDOF() {
        @Override public boolean accept(TransformInfo ti)
        {
            final Matrix4d m = ti.getMatrix();
            final double[][] r = {{m.m00, m.m01, m.m02}, {m.m10, m.m11, m.m12}, {m.m20, m.m21, m.m22}};
            // each column (image of an axis) must lie along an axis
            for (int c = 0; c < 3; c++) {
                int nonzero = 0;
                for (int row = 0; row < 3; row++) {
                    // For example, a 90 degree turn about z has columns (0,1,0), (-1,0,0), (0,0,1)
                    // and passes. A 45 degree turn puts two nonzero entries in the x column and
                    // fails. Any nonzero scale along an axis passes.
                    if (Math.abs(r[row][c]) > 1e-9) {
                        nonzero++;
                    }
                }
                if (nonzero != 1) {
                    return false;
                }
            }
            return true;
        }
        @Override public void describeRules(Set<String> rules)
        {
            rules.add(Intl.intl("Rotation must be by a multiple of 90 degrees about an axis."));
        }
    };

    /**
     * @return the DOF accepting what all of the given ones accept
     */
    static IDOF group(Collection<IDOF> dofs)
    {
        // A single DOF is returned as it is, without wrapping.
        if (dofs.size() == 1) {
            return dofs.iterator().next();
        }
        final List<IDOF> all = new ArrayList<>(dofs);
        // FREE adds no limit, so it is dropped; for example, {FREE, ALIGNED} gives ALIGNED. Next,
        // NONE overrides everything else.
        all.remove(FREE);
        if (all.isEmpty()) {
            return FREE;
        }
        if (all.contains(NONE)) {
            return NONE;
        }
        if (all.size() == 1) {
            return all.get(0);
        }
        // With two or more limits left, a transform must pass each of them, and the rule
        // descriptions are gathered from all of them.
        return new IDOF() {
            @Override public boolean accept(TransformInfo ti)
            {
                return all.stream().allMatch(d -> d.accept(ti));
            }
            @Override public void describeRules(Set<String> rules)
            {
                all.forEach(d -> d.describeRules(rules));
            }
        };
    }
}
