/*
 * Builds the editor panel for an assisted-evacuation action as three stacked sections: the common
 * behavior settings, a chooser for the assisting teams, and the action-creation controls. The
 * nested TeamsPanel keeps the chooser and the builder's TEAMS property in step. updateFromProps
 * copies the builder's teams into the chooser, and updateToProps copies them back. An observer on
 * the chooser pushes each change through the panel's update command.
 */
package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;

public class NewWaitForAssistancePnl extends APropEditPanel<AssistedEvacActionBuilder> {

    public NewWaitForAssistancePnl() {
        super();
        MerlinData md = MerlinApp.getApp().getData();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TeamsPanel(md));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
    
    private static class TeamsPanel extends APropEditPanel<AssistedEvacActionBuilder> {

        private final AETeamsChooser d_chooser;

        public TeamsPanel(MerlinData md) {
            // The base panel is given both the TYPE and TEAMS keys of the builder it edits.
            super(AssistedEvacActionBuilder.TYPE,
                    AssistedEvacActionBuilder.TEAMS);

            d_chooser = new AETeamsChooser(md);
            d_chooser.addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // Without this observer, a change of team selection would reach the builder
                    // only on the next updateToProps call.
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            guiLabel lbl = new guiLabel(Intl.intl("Assisting Teams:"));
            lbl.setToolTipText(Intl.intl("The teams that will assist the occupant."));
            gb.addRow(lbl, d_chooser);
        }

        @Override
        protected void updateFromProps(AssistedEvacActionBuilder props) {
            d_chooser.setTeams(props.get(AssistedEvacActionBuilder.TEAMS));
        }

        @Override
        protected void updateToProps(AssistedEvacActionBuilder props) {
            props.set(AssistedEvacActionBuilder.TEAMS,
                    d_chooser.getTeams());
        }
    }
}
