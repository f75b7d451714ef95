/*
 * Builds a door editor from three sections separated by rules: a location field bound to the
 * DoorBuilder's P1, minimum and maximum width and maximum depth fields, and a Create Door button.
 * Each section copies its fields into the builder and back. The button stays enabled only while
 * the builder reports isValidDoor.
 */
package merlin.mv.gui;

import static merlin.builders.DoorBuilder.DEPTH_CHANGED;
import static merlin.builders.DoorBuilder.LOC_CHANGED;
import static merlin.builders.DoorBuilder.WIDTH_CHANGED;

import java.awt.Component;
import java.util.Observable;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiUnitDoubleField;

public class NewDoorPanel extends APropEditPanel<DoorBuilder> {
    private final PropPanel d_prop;
    private final CenterPanel d_center;
    private final CreatePanel d_create;

    public NewDoorPanel() {
        super();
        d_prop = new PropPanel();
        addSection(d_prop);
        addSeparator();
        d_center = new CenterPanel();
        addSection(d_center);
        addSeparator();
        d_create = new CreatePanel();
        addSection(d_create);
    }
    
    /**
     * Reads and writes through props(), not through the props argument. All three fields start at
     * zero inches.
     */
    private static class CenterPanel extends APropEditPanel<DoorBuilder> {
        private final guiUnitDoubleField d_minWidth;
        private final guiUnitDoubleField d_maxWidth;
        private final guiUnitDoubleField d_maxDepth;

        public CenterPanel() {
            super(WIDTH_CHANGED, DEPTH_CHANGED);
            d_minWidth  = initValueField(new MerlinUDF(0.0, NonSI.INCH));
            d_maxWidth  = initValueField(new MerlinUDF(0.0, NonSI.INCH));
            d_maxDepth  = initValueField(new MerlinUDF(0.0, NonSI.INCH));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Min Width:"),d_minWidth);
            gb.addRow(Intl.intl("Max Width:"),d_maxWidth);
            gb.addRow(Intl.intl("Max Depth:"),d_maxDepth);
        }
        
        protected void updateFromProps(DoorBuilder props) {
            d_minWidth.setValue(props().getMinWidth());
            d_maxWidth.setValue(props().getMaxWidth());
            d_maxDepth.setValue(props().getMaxDepth());
        }
        protected void updateToProps(DoorBuilder props) {
            props().setMinWidth(d_minWidth.getValue());
            props().setMaxWidth(d_maxWidth.getValue());
            props().setMaxDepth(d_maxDepth.getValue());
        }
    }

    private static class PropPanel extends LocationPanel<DoorBuilder> {
        
        /**
         * Passes 6 and LOC_CHANGED to LocationPanel; the location value is the builder's P1.
         */
        public PropPanel() { super(6,LOC_CHANGED); }
        
        protected void updateFromProps(DoorBuilder props) {
            setValue(props().getP1());
        }
        protected void updateToProps(DoorBuilder props) {
            props().setP1(getValue());

        }
    }

    private static class CreatePanel extends APropEditPanel<DoorBuilder> {
        private final JButton d_createBtn;
        public CreatePanel() {
            super();
            // The command validates first, passing hardValidate for both flags, and adds a door
            // only if validation succeeds, handing addDoor the component that triggered it.
            d_createBtn = initButton(new JButton(Intl.intl("Create Door")), new IPropEditCommand() {
                public void updateProp(Component c, boolean hardValidate) {
                    if (!validateData(hardValidate, hardValidate)) return;
                    props().addDoor(c);
                }
            });
            add(d_createBtn);
        }
        /**
         * Enabled state is refreshed in two places: from the passed builder in propsChanged, and
         * from props() on each Observable update. Either way the button follows isValidDoor.
         */
        protected void propsChanged(DoorBuilder newProps) {
            d_createBtn.setEnabled(newProps.isValidDoor());
        }
        public void update(Observable o, Object arg) {
            d_createBtn.setEnabled(props().isValidDoor());
        }
    }
}
