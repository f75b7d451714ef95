/*
 * Edits the location, orientation vector and rotation of free-point geometry, either for a single
 * FreePointLoc or for a collection of geometry sources. The collection path reads each value
 * across all sources through small property adapters (LocProp, OrientProp, RotProp) and
 * GeomGuiUtil, then writes them back the same way. Each adapter rebuilds a whole FreePointGeom
 * with only its own part changed, so writing the location leaves orientation and rotation intact.
 * The single-location path reads a FreePointLoc straight into the fields and builds one from them.
 * The constructor creates the fields and then fills them from a default location.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.geom.FreePointLoc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.PropertyUtil;

public class FreePointGeomEditor extends guiPanel implements IGeomEditor<FreePointGeom>
{
    private static final long     serialVersionUID = 7556093351826105101L;
    /**
     * Location fields; both load paths give it values in Geometry.LU, and getFreePointLoc reads it
     * back in that same unit.
     */
    private Point3DPanel    d_locPanel;
    private ValueField<UnitDouble>  d_rotation;
    /**
     * Orientation vector components, kept as plain doubles with no unit.
     */
    private ValueField<Double>     d_xOrien;
    private ValueField<Double>     d_yOrien;
    private ValueField<Double>     d_zOrien;
    
    /**
     * Constructs a FreePointGeomEditor editor.
     */
    public FreePointGeomEditor()
    {
        this.setLayout(new GridBagLayout());
        // Grid row counter: the location panel takes the first row, the orientation label and its
        // three X/Y/Z label-field pairs share the next, and rotation takes the one after.
        int row = 0;
        
        final guiLabel     orientationLab = new guiLabel(Intl.intl("Orientation"));
        final guiLabel     rotationLab    = new guiLabel(Intl.intl("Rotation")+":");
        this.d_rotation = ValueFields.udFld(UnitSystem.getSource(29));
        this.d_locPanel = new Point3DPanel(Intl.intl("Location"));
        final guiLabel xOrienLab = new guiLabel(Intl.intl("X:"));
        final guiLabel yOrienLab = new guiLabel(Intl.intl("Y:"));
        final guiLabel zOrienLab = new guiLabel(Intl.intl("Z:"));
        
        this.d_xOrien   = ValueFields.doubleFld();
        this.d_yOrien   = ValueFields.doubleFld();
        this.d_zOrien   = ValueFields.doubleFld();
        
        // Attach the controls to the panel starting with the location data
        this.d_locPanel.addToPanel(this, 0, row++);
        GridBagUtil.add(this, orientationLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, xOrienLab,      1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, this.d_xOrien,    2, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, yOrienLab,      3, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, this.d_yOrien,    4, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, zOrienLab,      5, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, this.d_zOrien,    6, row++, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        
        GridBagUtil.add(this, rotationLab,    0, row, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        // The rotation field sits in column 2, the same column as the X orientation field, so
        // column 1 is empty on this row.
        GridBagUtil.add(this, this.d_rotation,  2, row, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
        
        // Fills the fields from a default-constructed FreePointLoc so the panel opens with values;
        // load asserts that its geometry is a Point.
        this.load(new FreePointLoc());
    }
    
    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms,
            boolean showWarn, boolean allowModify)
    {
        // No checks are made, so any combination of field values is accepted.
        return true;
    }

    @Override
    public guiPanel getPanel()
    {
        return this;
    }

    @Override
    public String getGeomName()
    {
        return Intl.intl("Location");
    }

    @Override
    public int getNumFaces()
    {
        // A free point has no faces, so the face name and face order queries below return null.
        return 0;
    }

    @Override
    public String[] getFaceNames()
    {
        return null;
    }

    @Override
    public int[] getFaceOrder(IGeomNode geom)
    {
        return null;
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms)
    {
        // Each getter asks GeomGuiUtil for indices 0 to 2 of the property across all sources. An
        // index whose result isn't a Double comes back as null, which leaves that field empty.
        // Location values are wrapped in Geometry.LU, while orientation stays unitless.
        final UnitDouble[] loc     = GeomGuiUtil.<FreePointGeom>getDataVals(geoms, new LocProp(), 3, Geometry.LU);
        final Double[] orient   = GeomGuiUtil.getDoubleDataVals(geoms, new OrientProp(), 3);
        Object             rot   = PropertyUtil.getProperty(new RotProp(), geoms);
        
        // A rotation result that isn't a UnitDouble, null included, clears the rotation field
        // instead of failing the cast below.
        if (rot instanceof UnitDouble == false) rot = null;

        this.d_locPanel.setX(loc[0]);
        this.d_locPanel.setY(loc[1]);
        this.d_locPanel.setZ(loc[2]);
        
        this.d_xOrien.setValue(orient[0]);
        this.d_yOrien.setValue(orient[1]);
        this.d_zOrien.setValue(orient[2]);
        this.d_rotation.setValue((UnitDouble) rot);
    }
    
    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms)
    {
        // Collected in x, y, z order to match the data indices used by LocProp and OrientProp.
        final UnitDouble[] loc = {d_locPanel.x(), d_locPanel.y(), d_locPanel.z()};
        final Double[] orient = {d_xOrien.getValue(), d_yOrien.getValue(), d_zOrien.getValue()};
        final UnitDouble       rot     = this.d_rotation.getValue();
                
        // setDataVals and setDoubleDataVals skip null entries, so a null component leaves that
        // coordinate on every source as it was. Location values are converted to Geometry.LU
        // before they are written.
        GeomGuiUtil.<FreePointGeom>setDataVals(geoms, new LocProp(), Geometry.LU, loc);
        GeomGuiUtil.<FreePointGeom>setDoubleDataVals(geoms, new OrientProp(), orient);
        PropertyUtil.setProperty(new RotProp(), rot, geoms);
    }
    
    /**
     * Maps data indices 0, 1 and 2 to the point's x, y and z. AGeomProp.set reads all three
     * through saveData, replaces the one at the current index and calls constructGeom. For
     * example, setting index 1 to 5.0 on point (1, 2, 3) gives (1, 5, 3) with the old orientation
     * and rotation.
     */
    private static class LocProp extends GeomGuiUtil.AGeomProp<FreePointGeom>
    {
        @Override
        protected FreePointGeom constructGeom(FreePointGeom geom, double[] data)
        {
            FreePointLoc loc   = new FreePointLoc(new Point(new Point3d(data[0], data[1], data[2])),
                                          geom.loc.d_orientation, geom.loc.d_rotation);
            
            return new FreePointGeom(loc);
        }

        @Override
        protected double[] saveData(FreePointGeom geom)
        {
            FreePointLoc loc   = geom.loc;
            // Only Point-based locations are handled; the cast below would fail on any other
            // geometry.
            assert loc.d_geom instanceof Point;
            Point3d point = ((Point)geom.loc.d_geom).loc;
            
            return new double[] {point.x, point.y, point.z};
        }
    } 

    /**
     * Same pattern as LocProp, applied to the orientation vector: indices 0 to 2 are its x, y and
     * z, and the point and rotation are carried over unchanged.
     */
    private static class OrientProp extends GeomGuiUtil.AGeomProp<FreePointGeom>
    {

        @Override
        protected FreePointGeom constructGeom(FreePointGeom geom, double[] data)
        {
            FreePointLoc loc = new FreePointLoc(geom.loc.d_geom,
                                        new Vector3d(data[0], data[1], data[2]),
                                        geom.loc.d_rotation);
             
            return new FreePointGeom(loc);
        }

        @Override
        protected double[] saveData(FreePointGeom geom)
        {
            FreePointLoc loc = geom.loc;
            double[]  vals = new double[3];
            // Vector3d.get copies x, y and z into the array in that order.
            loc.d_orientation.get(vals);
            return vals;
        }
    } 

    /**
     * Rotation is a single UnitDouble, so it uses the plain property adapter instead of the
     * indexed AGeomProp.
     */
    private static class RotProp extends PropertyUtil.AProp<IPyroGeomSrc, UnitDouble>
    {
        public RotProp()
        {
            super(IPyroGeomSrc.class);
        }

        @Override
        public Object get(IPyroGeomSrc obj)
        {
            // Casts each source's local geometry to FreePointGeom, so every source passed in must
            // hold one.
            return ((FreePointGeom) obj.getGeom().getLocalGeom()).loc.d_rotation;
        }

        @Override
        public void set(IPyroGeomSrc obj, UnitDouble prop)
        {
            FreePointLoc old = ((FreePointGeom) obj.getGeom().getLocalGeom()).loc;
            FreePointLoc newLoc = new FreePointLoc( old.d_geom, old.d_orientation,
                                              prop); 
 
            // Rebuilds the location with the old point and orientation, wraps the new geometry in
            // a node from GeomNodeUtil.newNode, and stores that node on the source.
            obj.setGeom(GeomNodeUtil.newNode(new FreePointGeom(newLoc)));
        }
    }
    
    /**
     * Loads the display with the data from the given free point location.
     * 
     * @param fpl the <code>FreePointLoc</code>
     */
    public void load(FreePointLoc fpl)
    {
        assert fpl.d_geom instanceof Point;
        // Wraps the point's coordinates as a UnitPoint3D in Geometry.LU so the panel shows them in
        // that unit.
        this.d_locPanel.load(new UnitPoint3D(((Point)fpl.d_geom).loc,
                                             Geometry.LU));
        this.d_xOrien.setValue(fpl.d_orientation.x);
        this.d_yOrien.setValue(fpl.d_orientation.y);
        this.d_zOrien.setValue(fpl.d_orientation.z);
        this.d_rotation.setValue(fpl.d_rotation);
    }
    
    public FreePointLoc getFreePointLoc()
    {
        final UnitPoint3D   p3d   = this.d_locPanel.save();
        // Each orientation field's value is unboxed with doubleValue, so each field must hold a
        // number when this is called.
        final Vector3d      v3d   = new Vector3d(this.d_xOrien.getValue().doubleValue(),
                                                 this.d_yOrien.getValue().doubleValue(),
                                                 this.d_zOrien.getValue().doubleValue());

        // Converts the panel's location back to Geometry.LU, the same unit load used, before
        // building the Point.
        return new FreePointLoc(new Point(p3d.getPoint3dValue(Geometry.LU)),
                                v3d, this.d_rotation.getValue());
    }
}
