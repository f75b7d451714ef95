/*
 * Turns the distribution chosen in a NewChangeProfilePnl into a ChangeProfile action. It is always
 * valid and keeps no state to reset.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;

public class ChangeProfileActionBuilder extends ABehaviorActionBuilder {

    private NewChangeProfilePnl d_changeProfilePnl;

    public ChangeProfileActionBuilder(MerlinData md, NewChangeProfilePnl changeProfilePnl) {
        super(md);
        d_changeProfilePnl = changeProfilePnl;
    }

   
    
    @Override
    protected IBehaviorAction create() {
        // The distribution is read from the panel each time an action is created, not stored in
        // the builder.
        return new ChangeProfile(d_changeProfilePnl.getDistribution());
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
