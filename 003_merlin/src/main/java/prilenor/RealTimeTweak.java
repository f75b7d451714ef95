package prilenor;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.EstimateRealtime;
import inferno.test.Tweaks;

import merlin.data.MerlinData;

public class RealTimeTweak implements Tweaks.ITweak {

    @Override
    public void tweak(final KB kb) {
        kb.setForceIdle(true);
        kb.getParams().shutdown_empty = false;
        kb.getParams().realtime = true;
        kb.getParams().dt_snapshot = 0.0;
        kb.getParams().max_time = 0.0;
        // Runs with no end time and keeps going when empty, which suits an interactive server.
        kb.getParams().dt_init = 0.1;

        //Set animation ids so the client can find the correct
        //node when the geometry during animatable door vertex
        //updates. Must assign a unique id to each node. So
        //find an id not being used.
        {
            // New ids start above the largest existing id. Example: existing ids up to 4 mean new
            // doors get 5, 6 and so on, so they never collide with an assigned id.
            int maxAnimId = -1;
            for (final ANode node : kb.getNodes()) {
                int animId = node.getAnimationId();
                if (animId > maxAnimId) { maxAnimId = animId; }
            }
            int animId = maxAnimId + 1;
            for (final ANode node : kb.getNodes()) {
                if (isAnimatableNode(node)) {
                    node.setAnimationId(animId++);
                }
            }
        }

        /*
         * Use realtime path estimates.
         */

        kb.setPathEstimates(new EstimateRealtime(kb));
    }

    @Override
    public void tweak(final MerlinData kb) {
        // Not supported.
    }

    /**
     * Max angle a door can be from horizontal and still be animatable.
     */
    private static final double MAX_ANIMATABLE_DOOR_ANGLE = Math.toRadians(5.0);
    /**
     * Corresponding slope to MAX_ANIMATABLE_DOOR_ANGLE.
     * Doors having triangle slopes > this value will not be animatable.
     */
    private static final double MAX_ANIMATABLE_DOOR_SLOPE = Util.getSlope(MAX_ANIMATABLE_DOOR_ANGLE);

    private static boolean isAnimatableNode(final ANode node) {
        // Only a door that has no id yet qualifies. It must not touch stair nodes, and every
        // triangle adjacent to its edges must be within the 5-degree slope limit.
        if (node.isDoor() && node.getAnimationId() < 0) {
            //exclude door nodes adjacent to nodes with stair data
            for (final ANode adjNode : node.getAdjacentNodes()) {
                if (adjNode.stairData != null) { return false; }
            }

            //exclude door nodes adjacent to non-horizontal triangles
            for (final WingedEdge e : node.getDoorEdges()) {
                for (final Tri t : e.getAdjTris()) {
                    if (t.actualSlope > MAX_ANIMATABLE_DOOR_SLOPE) { return false; }
                }
            }
            return true;
        }
        return false;
    }
}
