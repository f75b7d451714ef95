/*
 * A top-level composite of behaviors and nested behavior groups that also owns a separate
 * NO_CHANGE behavior, which is kept outside its members. The no-argument constructor seeds the
 * root with a default "Goto Any Exit" behavior. Named roots, which newGroup uses for groups, start
 * empty. Fixed Random seeds give both built-in behaviors the same color every time. reset and
 * restoreFrom put the default back whenever the root would otherwise be left empty.
 */
package merlin.data.egress.scripting;

import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.util.MerlinUtil;

import melvotra.util.TypeFilter;

public class BehaviorRoot extends GeomComposite<Behavior> {
	private static final long serialVersionUID = 1L;
	/**
	 * Not added as a member; every constructor path creates it, and restoreFrom takes the restored
	 * root's instance.
	 */
	public Behavior NO_CHANGE;

	public BehaviorRoot() {
	    // this(name) already creates NO_CHANGE, so only the default member is added here.
	    this(Intl.intl("Behaviors"));
	    addDefault();
	}
    public BehaviorRoot(String name) {
        super(name);
        initNoChangeBehavior();
    }

    // also used when reset
    public void addDefault() {
        Behavior defBehavior = new Behavior(Intl.intl("Goto Any Exit"), new GotoExits());
        // The fixed seed makes the default behavior's color reproducible across runs.
        defBehavior.setColor(MerlinUtil.newRandomOccColor(new Random(4930185321171587L)));
        add(defBehavior);
    }

    private void initNoChangeBehavior() {
        NO_CHANGE = new Behavior(Intl.intl("No Change"));
        NO_CHANGE.setColor(MerlinUtil.newRandomOccColor(new Random(38529902911L)));
    }


    public void restoreFrom(BehaviorRoot root) {
        super.restoreFrom(root);
        // After the restore, an empty root gets the default behavior again. The restored root's
        // NO_CHANGE is reused, and a fresh one is created only if it is null.
        if(isEmpty()) addDefault();
        NO_CHANGE = root.NO_CHANGE;
        if(NO_CHANGE == null) initNoChangeBehavior();
    }

    private static final Predicate<ICompElement> s_filter =
                    new TypeFilter(new Class[]{Behavior.class, BehaviorRoot.class});
    @Override
    public Predicate<ICompElement> getFilter() { return s_filter; }
    @Override
    public Composite<?> newGroup(String name) { return new BehaviorRoot(name); }

    public void reset() {
        // The clear and re-add run while updates are paused.
        pauseUpdates();
        clear();
        addDefault();
        resumeUpdates();
    }

    @Override
    public String getNewGroupName() { return Intl.intl("Behavior Group"); }


}
