/*
 * Turns the distribution chosen in a NewChangeBehaviorPnl into a ChangeBehavior action. It is
 * always valid and keeps no state to reset.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;

public class ChangeBehaviorActionBuilder extends ABehaviorActionBuilder {

    private NewChangeBehaviorPnl d_changeBehaviorPnl;

    public ChangeBehaviorActionBuilder(MerlinData md, NewChangeBehaviorPnl changeBehaviorPnl) {
        super(md);
        d_changeBehaviorPnl = changeBehaviorPnl;
    }

    @Override
    protected IBehaviorAction create() {
        // The distribution is read from the panel each time an action is created, not stored in
        // the builder.
        return new ChangeBehavior(d_changeBehaviorPnl.getDistribution());
    }

    @Override
    protected void reset() {
        // do nothing
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
