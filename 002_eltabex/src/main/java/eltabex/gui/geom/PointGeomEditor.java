/*
 * Edits the location of point geometries through one three-coordinate panel. load pulls the x, y
 * and z of the given geometries through pointProp into the panel, and validateData defers to the
 * panel. save pushes the panel's three values back through the same property in the model length
 * unit Geometry.LU. Points have no faces, so the face queries return zero, an empty array and
 * null.
 */
package eltabex.gui.geom;

import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Edits the location of point geometry.
 */
public class PointGeomEditor extends guiPanel implements IGeomEditor<Point> {
    private static final long serialVersionUID = -2217407051536604811L;

    private final Point3DPanel d_locPanel;

    /** Data layout: x, y, z */
    private static final GeomGuiUtil.AGeomProp<Point> pointProp = new GeomGuiUtil.AGeomProp<Point>() {
        @Override
        protected double[] saveData(Point geom) {
            return new double[] { geom.loc.x, geom.loc.y, geom.loc.z };
        }

        // Ignores baseGeom: the new point is built only from data[0], data[1] and data[2], so
        // nothing of the old point but its location survives a save.
        @Override
        protected Point constructGeom(Point baseGeom, double[] data) {
            return new Point(new javax.vecmath.Point3d(data[0], data[1], data[2]));
        }
    };

    public PointGeomEditor() {
        d_locPanel = new Point3DPanel(Intl.intl("Location"), true);
        GridBagHelper gb = new GridBagHelper(this);
        d_locPanel.addToPanel(gb);
        gb.finalizeRows();
    }

    @Override
    public String getGeomName() { return Intl.intl("Point"); }

    @Override
    public guiPanel getPanel() { return this; }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        return d_locPanel.validateData(showWarn, allowModify);
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // Three values are read in Geometry.LU, in the order saveData packs them: x, y, z.
        UnitDouble[] data = GeomGuiUtil.getDataVals(geoms, pointProp, 3, Geometry.LU);
        d_locPanel.setX(data[0]);
        d_locPanel.setY(data[1]);
        d_locPanel.setZ(data[2]);
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        GeomGuiUtil.setDataVals(geoms, pointProp, Geometry.LU, d_locPanel.x(), d_locPanel.y(), d_locPanel.z());
    }

    @Override
    public int getNumFaces() { return 0; }

    @Override
    public String[] getFaceNames() { return new String[0]; }

    @Override
    public int[] getFaceOrder(IGeomNode geom) { return null; }
}
