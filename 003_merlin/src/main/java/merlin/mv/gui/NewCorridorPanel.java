/*
 * Assembles a stacked editor for a CorridorBuilder out of section panels, each of which writes its
 * fields into the builder in updateToProps and reads them back in updateFromProps. The constructor
 * picks sections from the Mode: ONE_POINT corridors get a single location and a
 * termination-criteria chooser, while other modes get two locations and no chooser. Termination
 * choices come as ITermInfo objects that pair a criteria class with the field that edits it. This
 * pairing lets the chooser map a selected radio button to a criteria object, and a builder's
 * criteria back to a button. Points cross between Point3d in Geometry.LENGTH_UNIT and UnitPoint3D
 * through the two convert helpers.
 */
package merlin.mv.gui;

import static merlin.builders.CorridorBuilder.DOOR1_WIDTH_CHANGED;
import static merlin.builders.CorridorBuilder.DOOR2_WIDTH_CHANGED;
import static merlin.builders.CorridorBuilder.POINT_SET;
import static merlin.builders.CorridorBuilder.TERM_CRITERIA_CHANGED;
import static merlin.builders.CorridorBuilder.VALIDITY_CHANGES;
import static merlin.builders.CorridorBuilder.WIDTH_CHANGED;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorBuilder.Mode;
import merlin.builders.CorridorUtil.ITermCriteria;
import merlin.builders.CorridorUtil.LengthTermCrit;
import merlin.builders.CorridorUtil.RiseTermCrit;
import merlin.builders.CorridorUtil.RunTermCrit;
import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

public class NewCorridorPanel<T extends CorridorBuilder> extends
            APropEditPanel<T>
{
    /**
     * Only the constructor in this class reads the mode, to decide which location and termination
     * sections to build.
     */
    private Mode d_mode;
    
    // ITermCriteria-specific GUI components
    protected interface ITermInfo<TermT extends ITermCriteria, CompT extends JComponent> {
        CompT getComponent();
        void load(TermT crit);
        TermT save(NewCorridorPanel<?> pnl);
        Class<TermT> getType();
        String getDesc();
    }
    /**
     * Keeps the type, component and label fixed at construction, so each concrete criterion only
     * has to supply load and save.
     */
    protected static abstract class ATermInfo<T extends ITermCriteria, CompT extends JComponent> implements ITermInfo<T, CompT> {
        private final Class<T> d_type;
        private final CompT d_component;
        private final String d_desc;
        
        public ATermInfo(Class<T> type, CompT component, String desc) {
            d_type = type; d_component = component; d_desc = desc;
        }
        
        public Class<T> getType() {
            return d_type;
        }
        public CompT getComponent() {
            return d_component;
        }
        public String getDesc() {
            return d_desc;
        }
    }
    protected static class RiseTerm extends ATermInfo<RiseTermCrit, guiUnitDoubleField> {
        public RiseTerm() {
            super(RiseTermCrit.class, new MerlinUDF(3, DoubleVR.above(0, false),SI.METER),Intl.intl("Total Rise:"));
            getComponent().setColumns(6);

        }
        /**
         * Each term editor converts between the field's unit-bearing value and a plain double in
         * Geometry.LENGTH_UNIT. Save reads the field in that unit, and load wraps the stored
         * number back in it, so the stored criterion is always a length in that unit whatever unit
         * the field shows.
         */
        @Override
        public RiseTermCrit save(NewCorridorPanel<?> pnl) {
            return new RiseTermCrit(getComponent().getValue().getValue(Geometry.LENGTH_UNIT));
        }
        @Override
        public void load(RiseTermCrit crit) {
            getComponent().setValue(new UnitDouble(crit.d_rise,Geometry.LENGTH_UNIT));
        }
    }
    /**
     * Same pattern as RiseTerm, bound to RunTermCrit and its d_maxRun value.
     */
    protected static class RunTerm extends ATermInfo<RunTermCrit, guiUnitDoubleField> {
        public RunTerm() {
            super(RunTermCrit.class, new MerlinUDF(5, DoubleVR.above(0, false),SI.METER),Intl.intl("Total Run:"));
            getComponent().setColumns(6);

        }
        @Override
        public RunTermCrit save(NewCorridorPanel<?> pnl) {
            return new RunTermCrit(getComponent().getValue().getValue(Geometry.LENGTH_UNIT));
        }
        @Override
        public void load(RunTermCrit crit) {
            getComponent().setValue(new UnitDouble(crit.d_maxRun,Geometry.LENGTH_UNIT));
        }
    }
    /**
     * Same pattern as RiseTerm, bound to LengthTermCrit and its d_maxLength value.
     */
    protected static class LengthTerm extends ATermInfo<LengthTermCrit, guiUnitDoubleField> {
        public LengthTerm() {
            super(LengthTermCrit.class, new MerlinUDF(5, DoubleVR.above(0, false),SI.METER),Intl.intl("Total Length:"));
            getComponent().setColumns(6);

        }
        @Override
        public LengthTermCrit save(NewCorridorPanel<?> pnl) {
            return new LengthTermCrit(getComponent().getValue().getValue(Geometry.LENGTH_UNIT));
        }
        @Override
        public void load(LengthTermCrit crit) {
            getComponent().setValue(new UnitDouble(crit.d_maxLength,Geometry.LENGTH_UNIT));
        }
    }
    
    /**
     * Builds new instances on each call, in Run, Rise, Length order. When such a list is passed as
     * termInfos, that order fixes the button order and the grid layout, and Run, being first,
     * becomes the default selection.
     */
    protected List<ATermInfo<? extends ITermCriteria, guiUnitDoubleField>> getTermInfos() {
        return Arrays.asList(new RunTerm(),new RiseTerm(),new LengthTerm());
    }
    
    
    
    /**
     * Sections are collected into a list in which null marks a separator, then added in order. For
     * ONE_POINT the order is location, width, each extra panel, termination, then create. For
     * other modes the single location becomes two (X1/Y1/Z1 then X2/Y2/Z2) and the termination
     * section is left out, so termInfos is read only in ONE_POINT mode.
     */
    public NewCorridorPanel(Mode mode, List<? extends APropEditPanel<T>> addnlPanels, List<? extends ITermInfo> termInfos) {
        d_mode = mode;
        
        List<APropEditPanel<T>> panels = new ArrayList<APropEditPanel<T>>();
        if (d_mode == Mode.ONE_POINT) {
            panels.add(new Loc1Panel());
        } else {
            panels.add(new Loc1Panel(Intl.intl("X1"),Intl.intl("Y1"),Intl.intl("Z1")));
            panels.add(new Loc2Panel());
        }
        panels.add(null);
        panels.add(new WidthPanel());
        for (APropEditPanel<T> addPanel : addnlPanels) {
            panels.add(null);
            panels.add(addPanel);            
        }
        if (d_mode == Mode.ONE_POINT) {
            panels.add(null);
            panels.add(new TerminationPanel(termInfos));
        }
        panels.add(null);
        panels.add(new CreatePanel());
        
        // A separator always sits between two sections and never before the first one.
        for (APropEditPanel<T> pnl : panels)
            if (pnl == null) addSeparator();
            else addSection(pnl);
        
        
        
    }
    /**
     * Holds only the Create button. It is registered with VALIDITY_CHANGES, enabled while the
     * builder reports isValid, and pressing it passes the button to props().finish.
     */
    private class CreatePanel extends APropEditPanel<T> {
        private final JButton d_createButton = new JButton(Intl.intl("Create"));
        public CreatePanel() {
            super(VALIDITY_CHANGES);
            d_createButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    props().finish(d_createButton);
                }
            });
            add(d_createButton);
        }
        @Override
        public void updateFromProps(T props) {
            d_createButton.setEnabled(props.isValid());
        }
        @Override
        public void updateToProps(T props) {
            
        }
        
    }
    
    
    
    /**
     * Shows one radio button per ITermInfo, each linked to that info's component, all in one
     * button group. A button's index in d_rButtons equals its info's index in d_termInfos, and
     * both update methods rely on that.
     */
    private class TerminationPanel extends APropEditPanel<T> {
        private final List<? extends ITermInfo> d_termInfos;
        private final List<guiRadioButton> d_rButtons;
        public TerminationPanel(List<? extends ITermInfo> termInfos) {
            super(TERM_CRITERIA_CHANGED);
            d_termInfos = termInfos;
            d_rButtons = new ArrayList<guiRadioButton>(termInfos.size());
            for (ITermInfo ti : termInfos) {
                guiRadioButton btn = initButton(new guiRadioButton(ti.getDesc()));
                d_rButtons.add(btn);
                LinkStatus.link(btn,ti.getComponent());
                if (ti.getComponent() instanceof guiValueField) initValueField((guiValueField)ti.getComponent());
            }
            new guiButtonGroup(d_rButtons.toArray(new guiRadioButton[d_rButtons.size()]));
            // Selects the first option so that a criterion is chosen from the start; this requires
            // termInfos to have at least one entry.
            d_rButtons.get(0).setSelected(true);
            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 3;
            // Lays the options out as a near-square grid of (button, field) pairs, filled row by
            // row. For three infos, numRows = ceil(sqrt 3) = 2 and numCols = ceil(3/2) = 2, so the
            // first row gets entries 0 and 1 and the second row gets entry 2.
            int numRows = (int)Math.ceil(Math.sqrt(d_termInfos.size()));
            int numCols = (int)Math.ceil(((double)d_termInfos.size())/numRows);
            assert(numRows*numCols >= d_termInfos.size());
            int remaining = d_termInfos.size();
            for (int row = 0; row < numRows; row++) {
                // offset is the index of the first info placed on this row, and count keeps the
                // last, shorter row from running past the end of the list.
                int offset = d_termInfos.size() - remaining;
                int count = Math.min(remaining,numCols);
                for (int col = 0; col < count; col++) {
                    // The wider spacing before each button separates one pair from the next, while
                    // the narrower spacing keeps each field close to its own button.
                    gb.d_colSpace = 9;
                    gb.addCol(d_rButtons.get(offset + col));
                    gb.d_colSpace = 3;
                    gb.addCol(d_termInfos.get(offset + col).getComponent());
                }
                gb.nextRow();
                remaining -= count;
            }
        }
        /**
         * Saves only the first selected option. If no button is selected, the builder's criteria
         * are left as they were.
         */
        @Override
        protected void updateToProps(T props) {
            assert(props.getMode() == Mode.ONE_POINT);
            ITermCriteria term = null;
            for (int m = 0; m < d_rButtons.size(); m++) {
                if (d_rButtons.get(m).isSelected()) {
                    term = d_termInfos.get(m).save(NewCorridorPanel.this);
                    break;
                }
            }
            if (term != null) props.setTermCriteria(term);
        }
        /**
         * Selects and loads every info whose type matches the builder's current criteria. A null
         * criterion matches none, so the buttons and fields keep their current state.
         */
        @Override
        protected void updateFromProps(T props) {
            assert(props.getMode() == Mode.ONE_POINT);
            ITermCriteria term = props.getTermCriteria();
            for (int m = 0; m < d_termInfos.size(); m++) {
                ITermInfo ti = d_termInfos.get(m);
                if (ti.getType().isInstance(term)) {
                    d_rButtons.get(m).setSelected(true);
                    ti.load(term);
                }
            }
        }
    }
    
    /**
     * Edits the corridor width and the two door widths, all entered in inches.
     */
    private class WidthPanel extends APropEditPanel<T> {
        private final guiUnitDoubleField d_width;
        private final guiUnitDoubleField d_door1Width;
        private final guiUnitDoubleField d_door2Width;
        
        public WidthPanel() {
            super(WIDTH_CHANGED,DOOR1_WIDTH_CHANGED,DOOR2_WIDTH_CHANGED);
            d_width = initValueField(new MerlinUDF(48, NonSI.INCH));
            d_door1Width = initValueField(new MerlinUDF(1, NonSI.INCH));
            // The value EgressCorridor.DOOR_STAIR_WIDTH is shown as the label WIDTH instead of a
            // number, and each door field starts at that value.
            d_door1Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH,Intl.intl("WIDTH"),"");
            d_door1Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
            
            d_door2Width = initValueField(new MerlinUDF(1,NonSI.INCH));
            d_door2Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH,Intl.intl("WIDTH"),"");
            d_door2Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);

            

            d_width.setColumns(9);
            d_door1Width.setColumns(9);
            d_door2Width.setColumns(9);
            
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Width:"),d_width);
            gb.addRow(Intl.intl("Door1 Width:"),d_door1Width);
            gb.addRow(Intl.intl("Door2 Width:"),d_door2Width);
            
            
        }
        @Override
        protected void updateToProps(T props) {
            // The three setters sit between pause() and resume() so the builder can treat them as
            // a single change.
            props.pause();
            props.setWidth(d_width.getValue());
            props.setDoor1Width(d_door1Width.getValue());
            props.setDoor2Width(d_door2Width.getValue());
            props.resume();
        }
        @Override
        protected void updateFromProps(T props) {
            d_width.setValue(props.getWidth());
            d_door1Width.setValue(props.getDoor1Width());
            d_door2Width.setValue(props.getDoor2Width());
        }
    }
    
    /**
     * Both converters pass null through; otherwise coordinates are taken to be in
     * Geometry.LENGTH_UNIT.
     */
    private static UnitPoint3D convert(Point3d p) {
        return p == null ? null : new UnitPoint3D(p.x,p.y,p.z,Geometry.LENGTH_UNIT);
    }
    private static Point3d convert(UnitPoint3D p) {
        return p == null ? null : p.getValue(Geometry.LENGTH_UNIT);
    }
    
    /**
     * Edits builder point 0; it is used alone in ONE_POINT mode and as the first point in the
     * other modes.
     */
    private class Loc1Panel extends LocationPanel<T> {
        public Loc1Panel() {
            this(Intl.intl("X"),Intl.intl("Y"),Intl.intl("Z"));
        }
        public Loc1Panel(String x, String y, String z) {
            super(x,y,z,POINT_SET);
        }
        @Override
        public void updateFromProps(T props) {
            // A null point leaves the field's current contents in place.
            UnitPoint3D pt = convert(props.getPoint(0));
            if (pt != null)
                setValue(pt);
        }
        @Override
        public void updateToProps(T props) {
            props.setPoint(0, convert(getValue()), true);
        }
    }

    /**
     * Edits builder point index 2, not 1, and asserts TWO_POINT mode in both directions.
     */
    private class Loc2Panel extends LocationPanel<T> {

        public Loc2Panel() {
            super(Intl.intl("X2"),Intl.intl("Y2"),Intl.intl("Z2"),POINT_SET);
        }
        
        @Override
        public void updateFromProps(T props) {
            assert(props.getMode() == Mode.TWO_POINT);
            UnitPoint3D p2 = convert(props.getPoint(2));
            if (p2 != null) {
                setValue(p2);
            }
        }
        
        @Override
        public void updateToProps(T props) {
            assert(props.getMode() == Mode.TWO_POINT);
            UnitPoint3D p2 = getValue();
            props.setPoint(2, convert(p2), true);
        }
    }
}
