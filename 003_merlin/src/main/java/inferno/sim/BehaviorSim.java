package inferno.sim;

import inferno.data2.Tag;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;

public class BehaviorSim implements Serializable, Iterable<IGoal> {

    static final long serialVersionUID = 1L;

    private static final long s_delaySeed = 275670542901161l;

    public final List<IGoal> goals;
    public final String name;
    public final Color color;

    public BehaviorSim(String name, Color color, List<IGoal> goals) {
        this.name = name;
        this.goals = goals;
        this.color = color;
    }

    public List<IGoal> copyGoals() {
        return new ArrayList<>(goals);
    }

    public IGoal get(int ix) {
        return goals.get(ix);
    }

    public boolean isEmpty() {
        return goals.isEmpty();
    }

    public int size() {
        return goals.size();
    }

    @Override
    public Iterator<IGoal> iterator() {
        return goals.iterator();
    }

    @Override
    public String toString() {
        return goals.toString();
    }


    /**
     * Keeps only the last goal in the list whose tags include "last_goal_started" and drops every
     * earlier one; other goals keep their order. Example: such tags at indices 1, 4 and 6 leave
     * only index 6.
     */
    private static List<IGoal> removeDuplicateTags(List<IGoal> goals) {
        Set<Integer> toRemove = new HashSet<>();
        List<IGoal> result = new ArrayList<>();
        boolean lastGoalStartedSeen = false;
        // Walking backwards means the first match found is the last in list order, so that is the
        // one kept.
        for (int i = goals.size() - 1; i >= 0; i--) {
            IGoal goal = goals.get(i);
            if (goal instanceof ChangeTagGoal) {
                ChangeTagGoal changeTag = (ChangeTagGoal) goal;
                boolean containsLastGoal = false;
                for (Tag tag : changeTag.tags) {
                    if (tag.name.equals("last_goal_started")) {
                        containsLastGoal = true;
                        break;
                    }
                }
                if (containsLastGoal) {
                    if (!lastGoalStartedSeen) {
                        lastGoalStartedSeen = true;
                    } else {
                        toRemove.add(i);
                    }
                }
            }
        }
        // Second pass rebuilds the list in the original order, skipping the marked indices.
        for (int i = 0; i < goals.size(); i++) {
            if (!toRemove.contains(i)) {
                result.add(goals.get(i));
            }
        }
        return result;
    }


    public Set<BehaviorSim> getReferencedBehaviors() {
        // Identity-based so behaviors are told apart by reference, not equals, and kept in
        // insertion order.
        Set<BehaviorSim> result = new LinkedIdentityHashSet();
        getReferencedBehaviors(result);
        return result;
    }

    /** Adds all behaviors referenced (directly or indirectly) by this behavior to the given set.
        @param allUsedBehaviors Any stuff which was added to this set will not be re-searched. */
    public void getReferencedBehaviors(Set<BehaviorSim> allUsedBehaviors) {
        for (IGoal goal : goals) {
            if (goal instanceof ChangeBehaviorGoal) {
                for (BehaviorSim b: ((ChangeBehaviorGoal) goal).getAllTargetBehaviors()) {
                    // The set doubles as the visited set, so cycles between behaviors end here
                    // instead of recursing forever.
                    if (allUsedBehaviors.contains(b)) continue;
                    allUsedBehaviors.add(b);
                    b.getReferencedBehaviors(allUsedBehaviors);
                }
            }
        }
    }

    /** Passes all profiles referenced by the goals of this behavior to the given consumer.
        @param visitedBehaviors Any stuff which was added to this set will not be re-searched. */
    public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, Consumer<? super OccProfileSim> allUsedProfiles) {
        // Marks this behavior before visiting its goals so a goal that leads back here stops at
        // once.
        if (!visitedBehaviors.add(this)) return; // Block re-visit (but not visit)!
        for (IGoal goal : goals) {
            goal.getReferencedProfiles(visitedBehaviors, allUsedProfiles);
        }
    }

    /** Passes all future values of the given property for this behavior to the given consumer.
        @param visitedBehaviors Any stuff which was added to this set will not be re-searched. */
    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        if (!visitedBehaviors.add(this)) return; // Block re-visit
        for (IGoal goal : goals) {
            goal.getFutureProfileValues(visitedBehaviors, prop, result);
        }
    }
    

    /**
     * Deeply flattens this behavior, collecting goals of the given type from this behavior and all behaviors it references.
     */
    public <T extends IGoal> Collection<T> deepFlatten(Class<T> type) {
        // Starts at goal 0 of this behavior with no filter and collects every match.
        return deepFlatten(type, this, 0, Predicates.alwaysTrue(), false);
    }

    public Collection<IGoal> deepFlatten() {
        return deepFlatten(IGoal.class);
    }

    /** Return true if this sub-tree contains at least one object of the given type. */
    public <T extends IGoal> boolean deepContainsAny(Class<T> type) {
        // findAny stops the walk at the first match, so this never builds the full collection.
        return !deepFlatten(type, this, 0, Predicates.alwaysTrue(), true).isEmpty();
    }

    /** Performs a deep flatten, starting from a specific behavior and goal index. */
    public <T extends IGoal> Collection<T> deepFlatten(Class<T> type, BehaviorSim startingBehavior, int startingGoalIndex, Predicate<T> filter, boolean findAny) {
        Set<T> result = new LinkedIdentityHashSet();
        Deque<Node> open = new ArrayDeque<Node>();
        Set<BehaviorSim> closed = new IdentityHashSet();
        // The root has no siblings and no parent.
        open.push(new Node(this, Collections.emptySet(), null));
        boolean behaviorStarted = false;
        boolean indexStarted = false; // Once past the starting behavior, every goal index counts
        while (!open.isEmpty()) {
            Node n = open.pop();
            BehaviorSim b = n.behavior;
            // Skips behaviors already expanded, which also breaks cycles.
            if (!closed.add(b)) continue;
            if (!behaviorStarted &&  b == startingBehavior) {
                // Skip the siblings of the starting behavior and of all its ancestors
                for (Node curNode = n; curNode != null; curNode = curNode.parent) closed.addAll(curNode.siblings);
                behaviorStarted = true;
            }
            if (behaviorStarted) {
                int ix = 0;
                for (IGoal g : b) {
                    if ((indexStarted || ix >= startingGoalIndex) && type.isAssignableFrom(g.getClass()) && filter.test((T)g))  {
                        result.add((T)g);
                        if (findAny) return result;
                    }
                    ix++;
                }
            }
            // Set only after the starting behavior's goals were scanned, so the index limit
            // applies to that behavior alone.
            indexStarted |= behaviorStarted;
            // Children are pushed even before the start is reached, because the start may lie
            // below this behavior.
            for (IGoal g : b) {
                if (g instanceof ChangeBehaviorGoal) {
                    Set<BehaviorSim> children = ((ChangeBehaviorGoal) g).getAllTargetBehaviors();
                    // All targets of one goal share a single siblings set, which the skip above
                    // relies on.
                    children.forEach(c -> open.push(new Node(c, children, n)));
                }
            }
        }
        return result;
    }
    
    public static class BehaviorInProgress implements Serializable {

        static final long serialVersionUID = 1L;

        public final BehaviorSim behavior;

        /** The goal index within the behavior. */
        public final int goalIndex;

        public BehaviorInProgress(BehaviorSim behavior, int goalIndex) {
            this.behavior = behavior;
            this.goalIndex = goalIndex;
        }

        public BehaviorInProgress(BehaviorSim behavior) {
            this(behavior, 0);
        }
    }

    /** A node of the behavior tree walk in deepFlatten. */
    private static class Node {
        public final BehaviorSim behavior;
        public final Set<BehaviorSim> siblings;
        public final Node parent;

        public Node(BehaviorSim behavior, Set<BehaviorSim> siblings, Node parent) {
            this.behavior = behavior;
            this.siblings = siblings;
            this.parent = parent;
        }
    }
}
