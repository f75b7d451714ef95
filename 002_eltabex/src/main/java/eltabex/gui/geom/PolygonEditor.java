/*
 * Edits a geometry's local polygon as its first loop, shown in a point table that offers to drop a
 * closing duplicate point. load reads the selection's polygon through polyProp and fills the
 * table, or empties it when the value is not a polygon. validateData runs the table's own checks,
 * then demands complete cells, at least three points and coplanarity. save builds a polygon from
 * the rows and writes it to the given geometries through polyProp, writing nothing when the table
 * is empty or incomplete.
 */
package eltabex.gui.geom;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.util.PropertyUtil;

/**
 * Edits one planar polygon (a single loop) as a table of points.
 */
public class PolygonEditor extends guiPanel implements IGeomEditor<IPolygon> {
    private static final long serialVersionUID = -1833260233512519406L;

    private final PointListEditor d_pointEditor;

    /**
     * Reads and writes a geometry's polygon in its local frame; equal defers to
     * PolyUtil.polysEqual.
     */
    private static final PropertyUtil.IProp<IPyroGeomSrc, IPolygon> polyProp = new PropertyUtil.AProp<IPyroGeomSrc, IPolygon>(IPyroGeomSrc.class) {
        public Object get(IPyroGeomSrc obj) {
            return obj.getGeom().getLocalGeom();
        }

        public boolean equal(IPolygon obj1, IPolygon obj2) {
            return PolyUtil.polysEqual(obj1, obj2);
        }

        public void set(IPyroGeomSrc obj, IPolygon prop) {
            obj.setGeom(obj.getGeom().applyLocalGeom(prop));
        }
    };

    public PolygonEditor() {
        super(new GridBagLayout());
        setMinimumSize(new Dimension(350, 180));
        d_pointEditor = new PointListEditor(true);
        GridBagUtil.add(this, d_pointEditor, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
    }

    public int getNumSides() {
        return d_pointEditor.getNumPoints();
    }

    @Override
    public String getGeomName() { return Intl.intl("Polygon"); }

    @Override
    public guiPanel getPanel() { return this; }

    @Override
    public int getNumFaces() { return 0; }

    @Override
    public String[] getFaceNames() { return new String[0]; }

    @Override
    public int[] getFaceOrder(IGeomNode geom) { return null; }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        // The point table's check comes first, so duplicates the user agreed to remove are already
        // gone when the points are counted: rows A, B, C, A become A, B, C and pass the
        // three-point rule.
        if (!validateData(showWarn, allowModify) || !d_pointEditor.validateData(showWarn, allowModify))
            return false;
        // a mixed selection shows no points and changes none
        if (d_pointEditor.getNumPoints() == 0)
            return true;
        List<Point3d> points = d_pointEditor.save();
        if (points == null) {
            error(showWarn, Intl.intl("Empty cells are not permitted."));
            return false;
        }
        if (points.size() < 3) {
            error(showWarn, Intl.intl("Polygons must have at least 3 points."));
            return false;
        }
        // The returned indices are table rows, because the array follows the table's row order;
        // the tolerance is 1e-6.
        int non[] = Util3D.getNonCoplanar(1e-6, points.toArray(new Point3d[points.size()]));
        if (non.length > 0) {
            if (allowModify)
                d_pointEditor.markRows(non);
            error(showWarn, Intl.intl("All points must be coplanar."));
            return false;
        }
        return true;
    }

    /**
     * Shows msg in an error dialog only when show is set; the caller fails validation either way.
     */
    private void error(boolean show, String msg) {
        if (show)
            JOptionPane.showMessageDialog(javax.swing.SwingUtilities.getWindowAncestor(this), msg, Intl.intl("Invalid Polygon"), JOptionPane.ERROR_MESSAGE);
    }

    public void load(IPolygon polygon) {
        if (polygon == null) {
            d_pointEditor.load(Collections.<Point3d>emptyList());
            return;
        }
        // Only loop 0 is loaded, so any further loops of the polygon never reach the table.
        d_pointEditor.load(Arrays.asList(PolyUtil.getLoop(polygon, 0, false)));
    }

    /** @return the edited polygon, or null when the table is empty or incomplete */
    public IPolygon save() {
        List<Point3d> points = d_pointEditor.save();
        if (points == null || points.isEmpty())
            return null;
        return PolyUtil.newPoly(points.toArray(new Point3d[points.size()]));
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        Object poly = PropertyUtil.getProperty(polyProp, geoms);
        load(poly instanceof IPolygon ? (IPolygon) poly : null);
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        IPolygon poly = save();
        // A null polygon, from an empty or incomplete table, leaves the geometries as they were.
        if (poly != null)
            PropertyUtil.setProperty(polyProp, poly, geoms);
    }
}
