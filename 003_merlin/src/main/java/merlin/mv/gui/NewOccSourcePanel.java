/*
 * Lets the user pick one of three ways to make an occupant source (a rectangle, a door, or an
 * occupiable component) and shows the matching sub-panel in a card layout. Three radio buttons
 * share one listener. It switches the visible card, resizes the card panel to that card and writes
 * the chosen option into the props' state. setProps keeps the props behind a weak reference and
 * pushes them into the sub-panel that matches props.state. The door and room cards create a source
 * as soon as their Create button is pressed, by running an undoable write operation on the model.
 */
package merlin.mv.gui;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.OccSourceProps;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.util.Predicates;

/**
 * A panel for controlling where a new {@link OccSourceObj} will be created from
 */
public class NewOccSourcePanel extends APropEditPanel<OccSourceProps> {
    
    /** Represents what kind of occupancy source will be created */
    public enum NewOccSourcePanelOptions {
        /** From the specified rectangle */                         FROM_RECTANGLE,
        /** From the specified door */                              FROM_DOOR,
        /** From the specified room or collection of other comps */ FROM_ROOM
    }
    
    /**
     * Rectangle card. It is the only card that receives the whole props object in updateFromProps;
     * the two component cards only have their combo selection set.
     */
    private final NewRectPanel d_rectPanel;
    private final CompPanel<EgressDoor> d_doorPanel;
    /**
     * Offers only IEgressOccupiable components that pass OccSourceObj.occsAllowedFilter, while the
     * door card lists every EgressDoor through an always-true filter.
     */
    private final CompPanel<IEgressOccupiable> d_roomPanel;
    
    private final guiRadioButton d_boxRB;
    private final guiRadioButton d_doorRB;
    private final guiRadioButton d_roomRB;
    
    /**
     * props() reads from here. The radio-button listener calls props().setState without a null
     * check, so non-null props must be set before the user switches options.
     */
    private final MerlinProps.WeakRef<OccSourceProps> d_props = new MerlinProps.WeakRef<>(this);
    
    public NewOccSourcePanel(MerlinData md) {
        super(OccSourceProps.COMP_SET);
        d_rectPanel = new NewRectPanel(md);
        d_doorPanel = new CompPanel<>(md, EgressDoor.class);
        d_roomPanel = new CompPanel<>(md, IEgressOccupiable.class, OccSourceObj.occsAllowedFilter());
        
        guiPanel optionPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(optionPnl);
        
        // Rectangle starts selected, which matches the first card added below; CardLayout shows
        // the first added card until show() is called.
        d_boxRB = new guiRadioButton(Intl.intl("From rectangle"), true);
        d_doorRB = new guiRadioButton(Intl.intl("From door"), false);
        d_roomRB = new guiRadioButton(Intl.intl("From room"), false);
        // The listener's if/else chain assumes exactly one of these three buttons is selected at
        // any time.
        guiUtil.group(new AbstractButton[]{d_boxRB, d_doorRB, d_roomRB});
        
        gb.addRow(d_boxRB);
        gb.addRow(d_doorRB);
        gb.addRow(d_roomRB);
        
        CardLayout cardLayout = new CardLayout();
        guiPanel cardPanel = new guiPanel(cardLayout);
        // Card names are the enum constants' toString values, the same strings the listener passes
        // to CardLayout.show, so the two sides must stay identical.
        cardPanel.add(d_rectPanel, NewOccSourcePanelOptions.FROM_RECTANGLE.toString());
        cardPanel.add(d_doorPanel, NewOccSourcePanelOptions.FROM_DOOR.toString());
        cardPanel.add(d_roomPanel, NewOccSourcePanelOptions.FROM_ROOM.toString());
        // One listener serves all three buttons; it ignores which button fired and reads the
        // current selection instead.
        NewOccSourceActionListener actionListener = new NewOccSourceActionListener(d_boxRB, d_doorRB, d_roomRB, cardLayout, cardPanel);
        d_boxRB.addActionListener(actionListener);
        d_doorRB.addActionListener(actionListener);
        d_roomRB.addActionListener(actionListener);
        
        addSection(optionPnl);
        addSeparator();
        addSection(cardPanel);
    }
    
    @Override
    public void setProps(OccSourceProps props) {
        // Stored before the null check, so setProps(null) clears the reference but leaves the
        // widgets showing their old values.
        d_props.set(props);
        if (props == null) {
            return;
        }
        // Update GUI from props
        updateFromProps(props);
    }
    
    @Override
    public OccSourceProps props() {
        return d_props.val();
    }
    
    @Override
    protected void updateFromProps(OccSourceProps props) {
        // Only the card for the current state is refreshed; the other two cards keep whatever they
        // last showed.
        switch(props.state) {
        case FROM_RECTANGLE:
            d_rectPanel.setProps(props);
            break;
            
        case FROM_DOOR:
            d_doorPanel.compCB.setSelectedItem(props.component);
            break;
            
        case FROM_ROOM:
            d_roomPanel.compCB.setSelectedItem(props.component);
            break;
        default:
            break;
        }
    }
    
    /** A combo box of components with a button that creates an occupant source from the selected one */
    private class CompPanel<T extends IEgressComp> extends guiPanel {

        /**
         * Left package-visible so the outer updateFromProps can set its selection directly.
         */
        MerlinComboBox<T> compCB;

        public CompPanel(MerlinData md, Class<T> clazz) {
            this( md, clazz, Predicates.<T>alwaysTrue() );
        }
        public CompPanel(MerlinData md, Class<T> clazz, Predicate<? super T> filter) {
            super();

            compCB = new MerlinComboBox<>(md, clazz, filter);
            Dimension psCB = compCB.getPreferredSize();
            // Width is pinned at 100 pixels while the computed height is kept, so long component
            // names do not widen the panel.
            psCB.width = 100;
            compCB.setPreferredSize(psCB);

            JButton createBtn = new JButton(Intl.intl("Create"));
            Dimension ps = createBtn.getPreferredSize();
            ps.height -= 4;
            createBtn.setPreferredSize(ps);
            createBtn.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Unchecked cast; the combo box was built from clazz and filter for type T.
                    @SuppressWarnings("unchecked")
                    final T selectedComp = (T) compCB.getSelectedItem();
                    // With nothing selected the button does nothing and no operation is queued.
                    if (selectedComp == null) {
                        return;
                    }
                    final AMerlinOp modOp = new AMerlinOp() {

                        @Override
                        public void run(final MerlinApp app, final MerlinData md) {
                            // run takes the write lock before opening the undo group and releases
                            // it after closing it. The nested finally blocks make Undo.end and
                            // endWrite run even if addOccSources throws.
                            final INameGenerator nameGenerator = md.occSourceNameGen;
                            md.beginWrite();
                            try {
                                Undo.begin(Intl.intl("New Occupants Source"));
                                try {
                                    // The selected component is wrapped in a one-element set, and
                                    // the model's occSourceNameGen is handed over for naming the
                                    // new source.
                                    AddOccupantSourceAction.addOccSources(md, nameGenerator, Collections.singleton( selectedComp ));
                                } finally {
                                    Undo.end(md);
                                }
                            } finally {
                                md.endWrite();
                            }
                        }
                    };
                    // The operation is not run here directly; it is passed to UIHook.run together
                    // with a label naming this call site.
                    UIHook.run(null, "NewOccSourcePanel.addOccSource", modOp, 6);
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(compCB, createBtn);
        }
    }
    
    /**
     * Keeps the three buttons, the layout and the card container so one instance can serve every
     * button.
     */
    private class NewOccSourceActionListener implements ActionListener {

        private final guiRadioButton boxRB;
        private final CardLayout cardLayout;
        private final guiPanel cardPanel;
        private final guiRadioButton doorRB;
        private final guiRadioButton roomRB;

        public NewOccSourceActionListener(guiRadioButton boxRB, guiRadioButton doorRB,
                guiRadioButton roomRB, CardLayout cardLayout, guiPanel cardPanel) {
            this.boxRB = boxRB;
            this.doorRB = doorRB;
            this.roomRB = roomRB;
            this.cardLayout = cardLayout;
            this.cardPanel = cardPanel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (boxRB.isSelected()) {
                cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_RECTANGLE.toString());
                // The preferred size follows the visible card, because CardLayout would otherwise
                // report the largest card's size, such as the rectangle panel's while the smaller
                // door card is showing.
                cardPanel.setPreferredSize(d_rectPanel.getPreferredSize());
                // Recording the state lets a later updateFromProps refresh the card the user
                // chose.
                props().setState(NewOccSourcePanelOptions.FROM_RECTANGLE);
            }
            else if (doorRB.isSelected()) {
                cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_DOOR.toString());
                cardPanel.setPreferredSize(d_doorPanel.getPreferredSize());
                props().setState(NewOccSourcePanelOptions.FROM_DOOR);
            }
            else {
                // Any case where neither of the other buttons is selected lands here; the assert
                // checks this only when assertions are enabled.
                assert roomRB.isSelected();
                cardLayout.show(cardPanel, NewOccSourcePanelOptions.FROM_ROOM.toString());
                cardPanel.setPreferredSize(d_roomPanel.getPreferredSize());
                props().setState(NewOccSourcePanelOptions.FROM_ROOM);
            }
        }
    }
}
