/*
 * Extends the planar-geometry panel with controls for building a polygon point by point: X and Y
 * fields and buttons to add a point, close the polygon or cancel it. These controls exist only
 * when options contain PANEL_ADD_POINT, and they sit after the parent's optional Z section. The
 * Add Point button and Enter in either field both reach addPoint through AddPtCmd, which converts
 * the values to Geometry.LENGTH_UNIT before handing them to the builder. Close and Cancel are
 * enabled from canClosePoly and canCancelPoly, re-checked on setProps and when a point is added or
 * removed or the polygon completes or is cancelled.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.PolyBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

/**
 * Panel for editing a PolyBuilder
 */
public class NewPolyPanel extends NewPlanarGeomPanel<PolyBuilder> {
    
    /** Option: Add a panel for adding a point to a polygon */
    public static final int PANEL_ADD_POINT  = 8;
    
    // Add point ui
    private guiUnitDoubleField d_x;
    /**
     * Like every add-point control, stays null unless PANEL_ADD_POINT was requested.
     */
    private guiUnitDoubleField d_y;
    private JButton d_addPointBtn;
    private JButton d_closePolyBtn;
    private JButton d_cancelPolyBtn;

    public NewPolyPanel(MerlinData md, int options) {
        super(md, options);
        if (testOption(options, PANEL_ADD_POINT)) {
            addSeparator();
            addAddPointPanel();
        }
        
        // Enter in either coordinate field adds the point
        if (d_x != null) {
            // The null check on d_x stands in for all add-point controls, which are always created
            // together. The stroke fires on key press, and the default input map only applies
            // while that field has focus.
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
            d_x.getInputMap().put(stroke, "AddPtCmd");
            d_x.getActionMap().put("AddPtCmd", new AddPtAction());
            d_y.getInputMap().put(stroke, "AddPtCmd");
            d_y.getActionMap().put("AddPtCmd", new AddPtAction());
        }
    }

    private void addAddPointPanel() {
        d_x = initValueField(new MerlinUDF(0.0, SI.METER));
        d_y = initValueField(new MerlinUDF(0.0, SI.METER));
        // AddPtCmd ignores its component and hardValidate arguments; addPoint always validates
        // hard.
        d_addPointBtn = initButton(new JButton(Intl.intl("Add Point")), new AddPtCmd());
        d_closePolyBtn = initButton(new JButton(Intl.intl("Close Polygon")), new IPropEditCommand() {
            @Override
            public void updateProp(Component c, boolean hardValidate) {
                closePoly();
            }
        });
        d_cancelPolyBtn = initButton(new JButton(Intl.intl("Cancel Polygon")), new IPropEditCommand() {
            @Override
            public void updateProp(Component c, boolean hardValidate) {
                // Cancel goes straight to the builder without validating the fields, unlike Close.
                props().cancel();
            }
        });
        
        JPanel fldsPanel = new JPanel(new GridBagLayout());
        GridBagUtil.add(fldsPanel, new guiLabel(Intl.intl("X:")),
                0, 0, 1, 1,
                0, 0,
                3, 3, 0,
                0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(fldsPanel, d_x,
                1, 0, 1, 1,
                0, 0,
                3, 3, 0,
                0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(fldsPanel, new guiLabel(Intl.intl("Y:")),
                0, 1, 1, 1,
                0, 0,
                3, 3, 0,
                0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(fldsPanel, d_y,
                1, 1, 1, 1,
                0, 0,
                0, 3, 0,
                0.0, 0.0, GridBagConstraints.WEST);
        
        JPanel btnsPanel = new JPanel(new GridBagLayout());
        GridBagUtil.add(btnsPanel, d_addPointBtn,
                0, 0, 1, 1,
                0, 0,
                3, 0, GridBagConstraints.HORIZONTAL,
                1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(btnsPanel, d_closePolyBtn,
                0, 1, 1, 1,
                0, 0,
                3, 0, GridBagConstraints.HORIZONTAL,
                1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(btnsPanel, d_cancelPolyBtn,
                0, 2, 1, 1,
                0, 0,
                0, 0, GridBagConstraints.HORIZONTAL,
                1.0, 0.0, GridBagConstraints.WEST);
        
        //
        // put add point controls into a horizontal panel
        //
        JPanel locPanel = new JPanel(new GridBagLayout());
        // Coordinate fields go in the left column and the buttons in the right; both columns
        // stretch horizontally with equal weight.
        GridBagUtil.add(locPanel, fldsPanel,
                0, 0, 1, 1,
                0, 0,
                0, 0, GridBagConstraints.HORIZONTAL,
                1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(locPanel, btnsPanel,
                1, 0, 1, 1,
                0, 0,
                0, 0, GridBagConstraints.HORIZONTAL,
                1.0, 0.0, GridBagConstraints.WEST);
        addSection(locPanel);
    }
    
    @Override
    public void setProps(PolyBuilder props) {
        super.setProps(props);
        // Runs after super.setProps, which has already stored the props and filled the Z field;
        // both button checks read props().
        updateClosePolyCtrls();
        updateCancelPolyCtrls();
    }
    
    @Override
    public void update(Observable o, Object arg) {
        // The parent's early returns for null or self-originated changes end only its own work, so
        // the check below still runs afterwards.
        super.update(o, arg);
        if (aPropChanged(PolyBuilder.POINT_ADDED, PolyBuilder.COMPLETED, PolyBuilder.CANCELLED, PolyBuilder.POINT_REMOVED)) {
            updateClosePolyCtrls();
            updateCancelPolyCtrls();
        }
    }
    
    private void addPoint() {
        // Any validation failure aborts without adding a point.
        if (!validateData(true, true)) {
            return;
        }
        UnitDouble x = (UnitDouble) d_x.getValue();
        UnitDouble y = (UnitDouble) d_y.getValue();
        // Converts the field's value into the geometry unit; for example, 250 cm becomes 2.5 if
        // LENGTH_UNIT is the metre.
        double xm = UnitDouble.convert(x.getValueNoUnit(), x.getUnit(), Geometry.LENGTH_UNIT);
        double ym = UnitDouble.convert(y.getValueNoUnit(), y.getUnit(), Geometry.LENGTH_UNIT);
        // The fields are not cleared, so pressing Enter again adds the same point again.
        props().addPoint(new Point2d(xm, ym));
    }
    
    private void closePoly() {
        if (!validateData(true, true)) {
            return;
        }
        // Passes this panel as the source of the close.
        props().closePoly(this);
    }

    private void updateClosePolyCtrls() {
        if (d_closePolyBtn != null) {
            // Needs non-null props; skipped when the add-point controls were not built.
            d_closePolyBtn.setEnabled(props().canClosePoly());
        }
    }
    
    private void updateCancelPolyCtrls() {
        if (d_cancelPolyBtn != null) {
            d_cancelPolyBtn.setEnabled(props().canCancelPoly());
        }
    }
    
    private class AddPtCmd implements IPropEditCommand {
        @Override
        public void updateProp(Component c, boolean hardValidate) {
            addPoint();
        }
    }
    
    private class AddPtAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            AddPtCmd cmd = new AddPtCmd();
            // Each Enter press creates a fresh command and runs it with hard validation against
            // this panel.
            cmd.updateProp(NewPolyPanel.this, true);
        }
    }
}
