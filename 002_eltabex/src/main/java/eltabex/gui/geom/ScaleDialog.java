/*
 * Builds a dialog that scales the given objects about a base point, with one scale factor per
 * axis, on top of the copy/move mode and preview handling of TransformDialog. The constructor
 * creates the six value fields and lays them out beneath the inherited mode panel. Only after that
 * does it call init, which fills the base fields from the objects' center through the setBase
 * override. Whenever the superclass needs a task, taskTransform reads the current field values
 * into a new ScaleTask, so the fields are the only state and no result is cached.
 */
package eltabex.gui.geom;

import static eltabex.Intl.intl;

import java.util.Collection;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.ScaleTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

/**
 * Dialog for scaling one or more objects.
 */
public class ScaleDialog extends TransformDialog {
    private static final long serialVersionUID = 1518400242791892604L;
    
    /**
     * Base point coordinates (d_b*) and per-axis scale factors (d_s*); the base fields hold plain
     * numbers that are read as lengths in d_lu.
     */
    private final ValueField<Double> d_bx, d_by, d_bz;
    private final ValueField<Double> d_sx, d_sy, d_sz;
    /**
     * Length unit of the application's unit system, read once at construction and used by the
     * base-point title, getBasePoint and setBase, so shown and stored values agree.
     */
    private final Unit d_lu;
    
    public ScaleDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
        super(intl("Scale Objects"),mediator,objs,true,true);
        final UnitSystem currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
        d_lu = currentUS.getLengthUnit();
        
        // All three scale factors share one range with a lower bound of zero. They start at 1.0,
        // so an untouched dialog leaves sizes unchanged; the base fields get no range.
        DoubleVR scaleRange = DoubleVR.above(0.0,false);
        d_sx = ValueFields.doubleFld(1.0,scaleRange);
        d_sy = ValueFields.doubleFld(1.0,scaleRange);
        d_sz = ValueFields.doubleFld(1.0,scaleRange);
        
        d_bx = ValueFields.doubleFld(0.0);
        d_by = ValueFields.doubleFld(0.0);
        d_bz = ValueFields.doubleFld(0.0);
        
        final int numCols = 6;
        d_sx.setColumns(numCols);
        d_sy.setColumns(numCols);
        d_sz.setColumns(numCols);
        
        d_bx.setColumns(numCols+4);
        d_by.setColumns(numCols+4);
        d_bz.setColumns(numCols+4);
        
        guiLabel sxLab = new guiLabel("X:");
        guiLabel syLab = new guiLabel("Y:");
        guiLabel szLab = new guiLabel("Z:");
        guiLabel bxLab = new guiLabel("X:");
        guiLabel byLab = new guiLabel("Y:");
        guiLabel bzLab = new guiLabel("Z:");
        
        final guiPanel scalePanel = new guiPanel();
        scalePanel.setLayout(new MigLayout("insets 3 0 3 0"));
        scalePanel.add(sxLab,"gapleft 10");
        scalePanel.add(d_sx);
        scalePanel.add(syLab);
        scalePanel.add(d_sy);
        scalePanel.add(szLab);
        scalePanel.add(d_sz);
        
        final guiPanel basePanel = new guiPanel(new MigLayout("insets 3 0 0 0"));
        basePanel.add(bxLab,"gapleft 10");
        basePanel.add(d_bx,"gapleft 1, wrap");
        basePanel.add(byLab,"gapleft 10");
        basePanel.add(d_by,"gapleft 1, wrap");
        basePanel.add(bzLab,"gapleft 10");
        basePanel.add(d_bz,"gapleft 1, wrap");
        // "skip" leaves the label column empty so the Use Center button lines up under the
        // coordinate fields.
        basePanel.add(getCenterForBaseButton(),"skip");
        
        guiPanel dlgPane = super.getDialogPane();
        dlgPane.setLayout(new MigLayout("insets 5"));
        dlgPane.add(getModePanel(),"span");
        dlgPane.add(new TitleSeparator(intl("Scale")),"growx, span");
        dlgPane.add(scalePanel,"growx, span");
        dlgPane.add(new TitleSeparator(intl("Base Point")+
                " (" + d_lu + ")"),"growx, span");
        dlgPane.add(basePanel,"growx, span");
        
        // Must come last: init calls setBase, which writes to the base fields assigned above.
        super.init();
    }
    
    /**
     * A copy count above zero means copy mode is selected in the inherited mode panel.
     */
    protected @Override String getTaskDesc() {
        return getNumCopies() > 0
            ? intl("Copy/Scale Objects")
            : intl("Scale Objects");
    }
    
    private UnitPoint3D getBasePoint() {
        return new UnitPoint3D(
                d_bx.getValue().doubleValue(),
                d_by.getValue().doubleValue(),
                d_bz.getValue().doubleValue(),
                d_lu
        );
    }
    
    private Tuple3d getScale() {
        return new Vector3d(
            d_sx.getValue().doubleValue(),
            d_sy.getValue().doubleValue(),
            d_sz.getValue().doubleValue()
        );
    }
    
    /**
     * Called with the objects' center by init and by the Use Center button; each coordinate is
     * read in d_lu before it is shown.
     */
    protected @Override void setBase(final UnitPoint3D base) {
        d_bx.setValue(base.x(d_lu));
        d_by.setValue(base.y(d_lu));
        d_bz.setValue(base.z(d_lu));
    }
    
    /**
     * Builds a fresh task from the current field values on every call; the base point carries
     * d_lu, so the task gets both the numbers and their unit.
     */
    protected @Override TransformTask taskTransform(final Collection<? extends IPyroObject> objs) {
        final UnitPoint3D basePoint = getBasePoint();
        final Tuple3d scale = getScale();
        
        return new ScaleTask(
            getMediator(),
            objs,getNumCopies(),
            basePoint,scale
        );
    }
    

}
