/*
 * Two Point3DPanel rows edit a segment's end points, and the panel is itself the editor's panel.
 * segProp flattens a LineSeg into six doubles and rebuilds one from them; load and save move those
 * six values through GeomGuiUtil in Geometry.LU length units. Segments have no faces.
 */
package eltabex.gui.geom;

import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Edits the two end points of line segment geometry (e.g. the beam of a beam detector).
 */
public class LineSegGeomEditor extends guiPanel implements IGeomEditor<LineSeg> {
    private static final long serialVersionUID = 1L;

    private final Point3DPanel d_p1Panel;
    private final Point3DPanel d_p2Panel;

    /** Data layout: x1, y1, z1, x2, y2, z2 */
    private static final GeomGuiUtil.AGeomProp<LineSeg> segProp = new GeomGuiUtil.AGeomProp<LineSeg>() {
        // Layout p1 then p2: the segment (0,0,0)-(1,0,0) gives {0, 0, 0, 1, 0, 0}.
        @Override
        protected double[] saveData(LineSeg geom) {
            return new double[] { geom.p1.x, geom.p1.y, geom.p1.z, geom.p2.x, geom.p2.y, geom.p2.z };
        }

        @Override
        protected LineSeg constructGeom(LineSeg baseGeom, double[] d) {
            return new LineSeg(new Point3d(d[0], d[1], d[2]), new Point3d(d[3], d[4], d[5]));
        }
    };

    public LineSegGeomEditor() {
        d_p1Panel = new Point3DPanel(Intl.intl("Point 1"), true);
        d_p2Panel = new Point3DPanel(Intl.intl("Point 2"), true);
        GridBagHelper gb = new GridBagHelper(this);
        d_p1Panel.addToPanel(gb);
        d_p2Panel.addToPanel(gb);
        gb.finalizeRows();
    }

    @Override
    public String getGeomName() { return Intl.intl("Line"); }

    @Override
    public guiPanel getPanel() { return this; }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        // The && stops at the first failing point, so at most one warning is shown; the geometries
        // are not inspected.
        return d_p1Panel.validateData(showWarn, allowModify) && d_p2Panel.validateData(showWarn, allowModify);
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // The count 6 must match segProp's layout, and d[0..5] map in the same p1, p2 order.
        UnitDouble[] d = GeomGuiUtil.getDataVals(geoms, segProp, 6, Geometry.LU);
        d_p1Panel.setX(d[0]);
        d_p1Panel.setY(d[1]);
        d_p1Panel.setZ(d[2]);
        d_p2Panel.setX(d[3]);
        d_p2Panel.setY(d[4]);
        d_p2Panel.setZ(d[5]);
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        // The six values are passed in the order constructGeom reads them.
        GeomGuiUtil.setDataVals(geoms, segProp, Geometry.LU, d_p1Panel.x(), d_p1Panel.y(), d_p1Panel.z(),
                d_p2Panel.x(), d_p2Panel.y(), d_p2Panel.z());
    }

    @Override
    public int getNumFaces() { return 0; }

    @Override
    public String[] getFaceNames() { return new String[0]; }

    /**
     * Returns null, unlike getFaceNames, which returns an empty array.
     */
    @Override
    public int[] getFaceOrder(IGeomNode geom) { return null; }
}
