package eltabex.mv.tools.popupmenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.constraint.ConstantConstraintGen;
import eltabex.mv.tools.constraint.IConstraintGen;

import melvotra.gui.BooleanAction;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Builds a menu in which a tool's 'snap mode' can be set.
 * 
 * In its two-argument form, the first argument is a label; the second
 *  is an ISnapConstraint
 *  or IConstraintGen object.
 *
 * In its list form, every alternate item is a label; every other
 *  alternate argument is either an ISnapConstraint or IConstraintGen.
 */
public class SnapConstraintMenuBuilder implements IPopupMenuBuilder {
    public final List<Pair<Object, IConstraintGen>> d_constraints;

    /**
     * Uses the array from Arrays.asList directly, so the list is fixed in size.
     */
    @SuppressWarnings("unchecked")
	public SnapConstraintMenuBuilder(Pair<Object, IConstraintGen> ... constraints) {
        d_constraints = Arrays.asList(constraints);
    }

    public SnapConstraintMenuBuilder(Collection<Pair<Object, IConstraintGen>> constraints) {
        d_constraints = new ArrayList<Pair<Object,IConstraintGen>>(constraints);
    }

    /**
     * Reads args two at a time. Within each pair, the order of label and constraint does not
     * matter, and a bare ISnapConstraint is wrapped in a ConstantConstraintGen.
     */
    public SnapConstraintMenuBuilder(Object ... args) {
        d_constraints = new ArrayList<Pair<Object,IConstraintGen>>(args.length / 2);

        // in setting up snap-constraints, we allow the user to specify either constraints or constraint-generators.
        int i = 0;
        while (i < args.length) {
            Object name = null;
            IConstraintGen constraint = null;

            // read parameters for this constraint.
            for (int j = 0; j < 2 && j + i < args.length; j++) {
                Object arg = args[i + j];

                if (arg instanceof IConstraintGen)
                    constraint = (IConstraintGen) arg;
                else if (arg instanceof ISnapConstraint)
                    constraint = new ConstantConstraintGen((ISnapConstraint) arg);
                else
                    name = arg;
            }

            // incomplete pairs are skipped
            if (name != null && constraint != null)
                d_constraints.add(new Pair<Object, IConstraintGen>(name, constraint));

            // Always steps by two, so a single malformed pair cannot shift the pairs after it.
            i += 2;
        }
    }

    public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
        List<ConstraintAction> actions = new ArrayList<ConstraintAction>(d_constraints.size());

        for (Pair<Object, IConstraintGen> constraint : d_constraints)
            actions.add(new ConstraintAction(tool, constraint.v1.toString(), constraint.v2));

        menuBuilder.addMutuallyExclusive(actions);
    }

    protected static class ConstraintAction extends BooleanAction {
        private static final long serialVersionUID = -7014485830040692107L;

        private final IPyroTool d_tool;
        private final IConstraintGen d_constraint;

        public ConstraintAction(IPyroTool tool, String name, IConstraintGen constraint) {
            // The entry starts checked when the tool's current generator equals this one, with
            // nulls tolerated.
            super(name, theUtil.equal(tool.getConstraintGen(), constraint));

            d_tool = tool;
            d_constraint = constraint;
        }

        protected void stateChanged() {
            if (isSelected()) {
                d_tool.setConstraintGen(d_constraint);
                d_tool.repaintSurface();
            }
        }
    }

    /**
     * Moves to the next constraint in list order, wrapping from the last back to the first.
     * Returns false when the current generator is not in the list.
     */
    public boolean toggleCurrentConstraint(IPyroTool tool) {
        // find current constraint, if any.
        IConstraintGen currConstraint = tool.getConstraintGen();
        for (int i = 0; i < d_constraints.size(); i++) {
            // Calls equals on the tool's generator, so a null current generator throws here when
            // the list is non-empty.
            if (currConstraint.equals(d_constraints.get(i).v2)) {
                currConstraint = d_constraints.get((i + 1) % d_constraints.size()).v2;
                tool.setConstraintGen(currConstraint);
                tool.repaintSurface();
                return true;
            }
        }

        return false;
    }
}
