package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.TypeFilter;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

/**
 * A behavior is composed of a series of IBehaviorActions.
 */
public class Behavior extends GeomComposite<IBehaviorAction> {
    private static final long serialVersionUID = 1L;

    public static final Object PROP_INI_DELAY = "Behavior.INI_DELAY";
    public static final Set<Object> PROP_TYPES =
                    Sets.appendLHS(GeomComposite.PROP_TYPES, new Object[]{PROP_INI_DELAY, MerlinData.COLOR});

    /**
     * Mixed into the caller's seed so delay draws use a stream separate from other draws sharing
     * the same base seed.
     */
    private static final long s_delaySeed = 0xFAB88CC8DFA9L;

    private IDistributedVal<UnitDouble> d_initialDelay;
    private Color d_color;

	// Initial - no delay, no movement, no special actions


	public Behavior(String name) {
	    // The default initial delay is a constant of zero seconds.
	    this(name, new ConstantCurve(new UnitDouble(0, SI.SECOND)));
	}
	public Behavior(String name, IDistributedVal<UnitDouble> initialDelay) {
	    super(name);
	    d_initialDelay = initialDelay;
	    // Each new behavior gets a random color, so colors differ between runs.
	    d_color = MerlinUtil.newRandomOccColor();
	}
	public Behavior(String name, IBehaviorAction action) {
	    this(name);
	    add(action);
	}
	public Behavior(String name, IDistributedVal<UnitDouble> initialDelay, IBehaviorAction action) {
	    this(name, initialDelay);
	    add(action);
	}


	public Behavior(String name, Behavior baseBehavior) {
	    // The delay distribution object is shared with the base behavior, not copied.
	    this(name, baseBehavior.d_initialDelay);
	    for(ICompElement member : baseBehavior.getMembers()) {
	        if(member instanceof IBehaviorAction) {
	            // Actions are cloned so the new behavior can be edited without affecting the base.
	            // Other members are added as they are and then rejected by add.
	            member = (IBehaviorAction) ((IBehaviorAction) member).clone();
	        }
	        add(member);
	    }
	}


	private void readObject(ObjectInputStream in)
	                throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	    // Streams that have no stored color get a fresh random one after loading.
	    if(d_color == null) d_color = MerlinUtil.newRandomOccColor();
	}



	private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{IBehaviorAction.class});
	@Override
    public Predicate<ICompElement> getFilter() { return s_filter; }
	@Override
    public Composite<?> newGroup(String name) { return null; }



	/**
	 * Set the color of the behavior.
	 * If the given color is null, the color won't be set.
	 * @param color The new color
	 */
	public void setColor(Color color) {
	    // Fails with a null pointer if the current color is null. A null argument is ignored.
	    if(d_color.equals(color)) return;
	    else if(color == null) return;
	    d_color = color;
	    changedEvt(MerlinData.COLOR);
	}
	/**
	 * Get the color of the behavior
	 * @return The color
	 */
	public Color getColor() {
	    return d_color;
	}



	/**
	 * Get a delay value out of the initial delay distribution
	 * @param baseSeed The base seed for à la carte RNG
	 * @return The delay value
	 */
	public UnitDouble getDelayVal(Random rand, long baseSeed) {
	    // The RNG is reseeded on every call, so the same base seed always yields the same delay
	    // for this distribution.
	    long seed = baseSeed ^ s_delaySeed;
	    rand.setSeed(seed);
	    return d_initialDelay.getValue(rand);
	}


	@Override
	public void restoreFrom(Object obj) {
	    if(!(obj instanceof Behavior)) return;
	    Behavior behavior = (Behavior) obj;
	    pauseUpdates();
	    super.restoreFrom(obj);
	    d_initialDelay = behavior.d_initialDelay;
	    d_color = behavior.d_color;
	    resumeUpdates();
	}


	@Override
    public void add(ICompElement obj) {
	    // Non-action members are silently dropped to match the filter.
	    if(!(obj instanceof IBehaviorAction)) return;
	    super.add(obj);
	}

	@Override
    public void addAll(Collection<? extends ICompElement> objs) {
        super.addAll(theUtil.filter(objs, IBehaviorAction.class));
    }

    /**
	 * Get the initial delay distribution of the behavior
	 * @return The initial delay distribution
	 */
	public IDistributedVal<UnitDouble> getInitialDelay() {
	    return d_initialDelay;
	}

	/**
	 * Set the initial delay distribution of the behavior
	 * @param iniDelay The new initial delay distribution
	 */
	public void setInitialDelay(IDistributedVal<UnitDouble> iniDelay) {
	    d_initialDelay = iniDelay;
	    changedEvt();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
	    return PROP_TYPES;
	}
	@Override
	public Object getProperty(Object property) {
	    if(property == PROP_INI_DELAY) {
	        return getInitialDelay();
	    }
	    else if(property == MerlinData.COLOR) {
	        return getColor();
	    }
	    return super.getProperty(property);
	}
	@Override @SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
	    if(property == PROP_INI_DELAY) {
	        setInitialDelay((IDistributedVal<UnitDouble>) value);
	    }
	    else if(property == MerlinData.COLOR) {
	        setColor((Color) value);
	    }
	    else {
	        super.setProperty(property, value);
	    }
	}


	/**
	 * Whether or not the behavior contains a terminal action.
	 * @return Whether or not the behavior is terminal
	 */
	public boolean isTerminal() {
	    Collection<IBehaviorAction> terminalActions =
	            flatten(IBehaviorAction.class, IBehaviorAction::isTerminal);
	    return !terminalActions.isEmpty();
	}

	/**
	 * Gathers the set of all behaviors referenced by ChangeBehavior actions,
	 * outside the given collection of behaviors.
	 *
	 * @param allUsedBehaviors The Set which will contain all the referenced behaviors
	 */
	public void getReferencedBehaviors(Set<Behavior> allUsedBehaviors) {
        Collection<ChangeBehavior> changeBehaviorActions = flatten(ChangeBehavior.class);
        for(ChangeBehavior action : changeBehaviorActions) {
            for(Behavior b : action.getAllTargetBehaviors()) {
                // The check prevents infinite recursion on cyclic ChangeBehavior references. This
                // behavior itself is added only if some path refers back to it.
                if(allUsedBehaviors.contains(b)) continue;
                allUsedBehaviors.add(b);
                b.getReferencedBehaviors(allUsedBehaviors);
            }
        }
	}
	public <T> Collection<T> deepFlatten(Class<T> type) {
	    Set<T> result = new LinkedIdentityHashSet<T>();
	    deepFlatten(type, result);
	    return result;
	}
	public <T> void deepFlatten(Class<T> type, Collection<T> result) {
	    // Identity set: behaviors are deduplicated by reference. The root is added first so a
	    // cycle back to it is not walked twice.
	    Set<Behavior> behaviors = new IdentityHashSet<Behavior>();
	    behaviors.add(this);
	    getReferencedBehaviors(behaviors);
	    behaviors.forEach(b -> result.addAll(b.flatten(type)));
	}


	/**
	 * Returns true iff every possible path through the referenced behaviors contains
	 * action of the specified type.
	 *
	 * @param type The IBehaviorAction type to test within
	 * @return Whether every possible path contains the type
	 */
	public <T> boolean allPathsContain(Class<T> type) {
	    return pathsContain(type, this, true);
	}
	/**
	 * Returns true iff some possible path through the referenced behaviors contains
	 * action of the specified type.
	 *
	 * @param type The IBehaviorAction type to test within
	 * @return Whether any possible path contains the type
	 */
	public <T> boolean somePathsContain(Class<T> type) {
	    return pathsContain(type, this, false);
	}

	private static <T> boolean pathsContain(
	                Class<T> type, Behavior rootBehavior, boolean allPaths) {
	    Deque<Behavior> open = new ArrayDeque<>();
	    Set<Behavior> closed = new HashSet<>();
	    open.add(rootBehavior);
	    while(!open.isEmpty()) {
	        Behavior b = open.pop();
	        // A revisited behavior that can reach itself without the type is a cycle. For all-paths
	        // this counts as a path that never reaches the type.
	        if(closed.contains(b)) {
	            if(allPaths && b.flatten(type).isEmpty() && reachesItself(type, b)) return false; // loop case => infinite delay => as if terminal
                continue;
	        }
            closed.add(b);
            Collection<T> localActions = b.flatten(type);
            if(!localActions.isEmpty()) {
                // A behavior containing the type ends that path as satisfied, so its branches are
                // not followed.
                if(allPaths) continue;
                else return true;
            }

            Collection<ChangeBehavior> changeBehaviorActions = b.flatten(ChangeBehavior.class);
            // No branches and no matching action means the path ends without the type.
            if(changeBehaviorActions.isEmpty()) {
                if(allPaths) return false; // terminal state
                else continue;
            }
    	    for(ChangeBehavior changeBehavior : changeBehaviorActions) {
    	        changeBehavior.getAllTargetBehaviors().forEach(open::push);
            }
	    }
	    if(allPaths) return true;
	    else return false;
	}

	private static <T> boolean reachesItself(Class<T> type, Behavior start) {
	    Deque<Behavior> open = new ArrayDeque<>();
	    Set<Behavior> seen = new HashSet<>();
	    for(ChangeBehavior cb : start.flatten(ChangeBehavior.class)) {
	        cb.getAllTargetBehaviors().forEach(open::push);
	    }
	    while(!open.isEmpty()) {
	        Behavior b = open.pop();
	        if(b == start) return true;
	        if(!seen.add(b) || !b.flatten(type).isEmpty()) continue;
	        for(ChangeBehavior cb : b.flatten(ChangeBehavior.class)) {
	            cb.getAllTargetBehaviors().forEach(open::push);
	        }
	    }
	    return false;
	}


	public static class BehaviorNode {
	    public final BehaviorNode parent;
	    public final Behavior behavior;
	    public final IBehaviorAction action;

	    /**
                 * Iterator over remaining actions in this behavior (excluding
                 * the currently used action).
                 */
	    public final Iterator<IBehaviorAction> actionIt;

	    public BehaviorNode(BehaviorNode parent, Behavior behavior,
                            Iterator<IBehaviorAction> actionIt, IBehaviorAction action) {
	        this.parent = parent;
	        this.behavior = behavior;
	        this.action = action;
	        this.actionIt = actionIt;
        }
	}

	/**
	 * This method traces each possible execution path within the behavior,
	 * including branching ChangeBehavior paths.
	 * Calculation of every path will only stop when a non-null object is
	 * returned by <tt>getResult</tt>.
	 *
	 * @param getResult Calculation to perform on the current BehaviorNode
	 * @return The first non-null result discovered, otherwise null
	 */
	public <T> T tracePath(Function<BehaviorNode, T> getResult) {
	    Iterator<IBehaviorAction> actionIt = flatten(IBehaviorAction.class).iterator();
        if(!actionIt.hasNext()) return null;
	    Deque<BehaviorNode> open = new ArrayDeque<>();
	    Set<Behavior> closed = new HashSet<>();
	    // The first action is taken before pushing, so a node's iterator always holds only the
	    // actions after node.action.
	    open.push(new BehaviorNode(null, this, actionIt, actionIt.next()));
        // Each behavior is entered at most once per trace, even through different branches, so
        // cycles end.
        closed.add(this);
	    while(!open.isEmpty()) {
	        BehaviorNode b = open.pop();
	        T result = getResult.apply(b);
	        if(result != null) return result;

	        // The next sibling is pushed before branch targets, so branches are visited first
	        // because the deque is LIFO.
	        if(b.actionIt.hasNext()) {
	            open.push(new BehaviorNode(b.parent, b.behavior,
	                    b.actionIt, b.actionIt.next()));
	        }

	        if(b.action instanceof ChangeBehavior) {
	            ChangeBehavior cb = (ChangeBehavior) b.action;
            	    for(Behavior behavior : cb.getAllTargetBehaviors()) {
            	        // Targets with no actions are skipped, but they stay marked as visited.
            	        if(!closed.add(behavior)) continue;
                        Iterator<IBehaviorAction> nextActionIt =
                                behavior.flatten(IBehaviorAction.class).iterator();
                        if(!nextActionIt.hasNext()) continue;
            	        open.push(new BehaviorNode(b, behavior,
            	                nextActionIt, nextActionIt.next()));
                    }
            }
	    }
	    return null;
	}


}
