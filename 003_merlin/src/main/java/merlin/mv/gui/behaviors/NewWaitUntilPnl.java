/*
 * Builds the editor for a wait-until action as three sections: the behavior settings, a single
 * link-style field that opens a dialog to edit the wait source, and the action-creation controls.
 * The wait source moves between the builder and the field through updateFromProps and
 * updateToProps.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.WaitUntilActionBuilder;
import merlin.gui.APropEditPanel;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;

/**
 * A panel for editing the properties of waiting for a specific time.
 */
public class NewWaitUntilPnl extends APropEditPanel<WaitUntilActionBuilder> {

    private final WaitUntilSrcPnl d_waitEditor = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));

    /**
     * Creates a new panel for editing a wait-until action.
     */
    public NewWaitUntilPnl() {
        super(WaitUntilActionBuilder.TRIGGER_TIME_CHANGED);
        // Registers the field with the base panel's default listener, so a source chosen in its
        // dialog is seen as a change to this panel.
        addDefaultListener(d_waitEditor);

        guiPanel propsPnl = new guiPanel();

        GridBagHelper gbh = new GridBagHelper(propsPnl, false);
        gbh.addRow(Intl.intl("Wait Until Time:"), d_waitEditor, 1.0, 0);

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(propsPnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    protected void updateFromProps(WaitUntilActionBuilder props) {
        d_waitEditor.setValue(props.getWaitSrc());
    }

    @Override
    protected void updateToProps(WaitUntilActionBuilder props) {
        props.setWaitSrc(d_waitEditor.getValue());
    }
}
