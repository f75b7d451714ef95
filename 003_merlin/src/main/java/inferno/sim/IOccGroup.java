/*
 * Declares what an occupant group offers: updating, dynamic joining, ID, leadership, distancing,
 * behavior and display color.
 */
package inferno.sim;

import java.awt.Color;

public interface IOccGroup {
    void update(KB kb);
    void joinDynamically(OccAgent a);
    int getID();
    boolean requiresLeader();
    boolean respectSocialDist();
    BehaviorSim getBehavior();
    double getMaxDistance();
    double getCurrentMaxDist();
    double getSlowdownTime();
    Color getColor();
}
