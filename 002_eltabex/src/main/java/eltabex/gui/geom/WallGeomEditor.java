/*
 * Provides the Swing panel that edits wall geometry for a collection of geometry sources. The
 * panel has thickness and height fields, an alignment combo box and a point list that defines the
 * reference line. load reads the values from the sources into these widgets, and save writes the
 * widget values back through property helper classes, each of which replaces a source's local
 * WallGeom with a new one. getFaceNames and getNumFaces build a temporary wall from the current
 * points to describe its faces. The d_loadedClosed flag is set by load and read by toCurve, so
 * save only reproduces a closed reference line after a closed one was loaded.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.ClosedLinearCurve;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.ILinearCurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.WallGeom.Alignment;
import melvotra.geometry.objs.WallGeom.Face;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Pair;
import melvotra.util.PropertyUtil;
import melvotra.util.theUtil;

public class WallGeomEditor extends guiPanel implements IGeomEditor<WallGeom> {
    private static final long serialVersionUID = -4397271184479586500L;

    private final PointListEditor d_pointEditor;
    private final guiComboBox<WallGeom.Alignment> d_alignmentCB;
    private final ValueField<UnitDouble> d_heightFld;
    private final ValueField<UnitDouble> d_thicknessFld;
    /**
     * Set by load when the loaded reference curve is closed. toCurve wraps the edited points in a
     * ClosedLinearCurve only when this flag is set and the first and last points match within
     * 1.0e-9, so repeating the first point by hand does not close a line that was loaded open.
     */
    private boolean d_loadedClosed = false;

    public WallGeomEditor() {
        super(new GridBagLayout());

        d_alignmentCB = new guiComboBox<WallGeom.Alignment>(WallGeom.Alignment.values());
        // Shows localized names instead of enum constants, and sets a matching tooltip on the
        // combo box itself. A null value shows empty text and clears the tooltip; the default
        // branch covers every alignment other than LEFT and RIGHT.
        d_alignmentCB.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = -7671962728127094643L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                String name = "";
                String tooltip = null;
                if (value != null) {
                    switch ((WallGeom.Alignment)value) {
                    case LEFT:
                        name = Intl.intl("Left");
                        tooltip = Intl.intl("Align the wall to the left of the reference line");
                        break;
                    case RIGHT:
                        name = Intl.intl("Right");
                        tooltip = Intl.intl("Align the wall to the right of the reference line");
                        break;
                    default:
                        name = Intl.intl("Center");
                        tooltip = Intl.intl("Align the center of the wall with the reference line");
                        break;
                    }
                }
                d_alignmentCB.setToolTipText(tooltip);
                setText(name);
                return this;
            }
        });

        // A Floor with an empty name is built only to read its default wall height.
        Floor defFloor = new Floor("");

        d_pointEditor = new PointListEditor(false);

        d_heightFld = newField(defFloor.getWallHeight());
        // The default thickness is 0.2 metres.
        d_thicknessFld = newField(new UnitDouble(0.2, SI.METER));

        GridBagHelper gb = new GridBagHelper(this);

        gb.addRow(Intl.intl("Thickness:"), d_thicknessFld, 0);
        gb.addRow(Intl.intl("Height:"), d_heightFld, 0);
        gb.addRow(Intl.intl("Alignment:"), d_alignmentCB, 0);

        gb.addFilledRow(new TitleSeparator(Intl.intl("Reference Line")));
        gb.addIdentRow(d_pointEditor, new double[] {1.0, 1.0}, new int[] {0, 0});

        gb.finalizeRows();
    }

    /**
     * Accepts only values above 0.0 in the application's length unit. A blank field is allowed and
     * gives a null value.
     */
    private static ValueField newField(UnitDouble initVal) {
        ValueField<UnitDouble> fld = ValueFields.udFld(initVal, UnitDoubleVR.above(0.0,
                EltaBex.getApp().getUnitSystem().getLengthUnit(), true), UnitSystem.getSource(0));
        fld.setColumns(8);
        fld.setNullAllowed(true);
        return fld;
    }

    @Override
    public String getGeomName() {
        return Intl.intl("Wall");
    }

    @Override
    public guiPanel getPanel() {
        return this;
    }

    /**
     * Builds one name per face of the temporary wall. Each range holds a start index and a count,
     * and face types with a count of 0 are dropped. The remaining types are sorted by start index,
     * so the names follow face index order. For example, SIDE1 with range {2, 3} gives "Side 1
     * [1]", "Side 1 [2]" and "Side 1 [3]", while a count of 1 gives the plain "Side 1".
     */
    @Override
    public String[] getFaceNames() {
        WallGeom wg = getTempGeom();
        if (wg == null) {
            return new String[0];
        }

        List<Pair<WallGeom.Face, int[]>> faceRanges = new ArrayList<Pair<WallGeom.Face, int[]>>();
        for (WallGeom.Face face : WallGeom.Face.values()) {
            int[] range = wg.getFaceRange(face);
            if (range[1] > 0) {
                faceRanges.add(new Pair<Face, int[]>(face, range));
            }
        }
        Collections.sort(faceRanges, new Comparator<Pair<WallGeom.Face, int[]>>() {
            public int compare(Pair<Face, int[]> o1, Pair<Face, int[]> o2) {
                // Subtracting start indices is enough here, because face indices are small
                // non-negative counts.
                return o1.v2[0] - o2.v2[0];
            };
        });

        List<String> faceNames = new ArrayList<String>();
        for (Pair<WallGeom.Face, int[]> faceRange : faceRanges) {
            String baseName = getNameForFaceType(faceRange.v1);
            for (int i = 0; i < faceRange.v2[1]; i++) {
                String name = (faceRange.v2[1] > 1) ? String.format("%s [%d]", baseName, i + 1) : baseName;
                faceNames.add(name);
            }
        }

        return faceNames.toArray(new String[faceNames.size()]);
    }

    /**
     * Any face type not listed gets an empty name.
     */
    private static String getNameForFaceType(Face faceType) {
        switch (faceType) {
        case BOTTOM:
            return Intl.intl("Bottom");
        case TOP:
            return Intl.intl("Top");
        case ENDCAP_START:
            return Intl.intl("Endcap 1");
        case ENDCAP_END:
            return Intl.intl("Endcap 2");
        case SIDE1:
            return Intl.intl("Side 1");
        case SIDE2:
            return Intl.intl("Side 2");
        default:
            return "";
        }
    }

    /**
     * Returns -1 while fewer than two points are entered, because no temporary wall can be built.
     */
    @Override
    public int getNumFaces() {
        WallGeom wg = getTempGeom();
        if (wg == null) {
            return -1;
        }
        return wg.getNumPrims(1);
    }

    /**
     * The face order is always left to the caller; null is returned for every node.
     */
    @Override
    public int[] getFaceOrder(IGeomNode geom) {
        return null;
    }

    /**
     * Fewer than two points give null. Exactly two points give a LineSeg, and more give a
     * PolyLine. For example, four points whose first and last match, loaded from a closed curve,
     * give a ClosedLinearCurve wrapping a four-vertex PolyLine.
     */
    private ICurve toCurve(List<Point3d> points) {
        if (points.size() < 2) {
            return null;
        }

        ILinearCurve curve;
        if (points.size() == 2) {
            curve = new LineSeg(points.get(0), points.get(1));
        } else {
            curve = new PolyLine(theUtil.toArray(points, Point3d.class));
        }

        if (d_loadedClosed && points.get(0).epsilonEquals(points.get(points.size() - 1), 1.0e-9)) {
            curve = new ClosedLinearCurve(curve);
        }
        return curve;
    }

    /**
     * Only the point list and alignment are taken from the widgets, with LEFT as the fallback.
     * Thickness 0.2 and height 3.0 are fixed because the result is only used to count and name
     * faces, not saved.
     */
    private WallGeom getTempGeom() {
        List<Point3d> points = d_pointEditor.save();
        if (points == null || points.size() < 2) {
            return null;
        }

        Alignment alignment = d_alignmentCB.getSelectedItem();
        if (alignment == null) {
            alignment = Alignment.LEFT;
        }

        WallGeom wg = new WallGeom(toCurve(points), alignment, 0.2, 3.0);
        return wg;
    }

    /**
     * Rejects exactly one point only. A null list, an empty list, or two or more points all pass,
     * and save then skips the curve when toCurve returns null.
     */
    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        List<Point3d> points = d_pointEditor.save();
        if (points == null || points.size() != 1) {
            return true;
        }
        error(showWarn, Intl.intl("At least 2 points must be specified."));
        return false;
    }

    /**
     * The message is dropped silently when show is false, so callers still get the false result
     * without a dialog.
     */
    private void error(boolean show, String msg) {
        if (show) {
            JOptionPane.showMessageDialog(WallGeomEditor.this, msg, Intl.intl("Invalid Wall"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Maps thickness to data[0] and height to data[1]. This matches vals[0] and vals[1] in load
     * and the argument order in save.
     */
    private static class DataProp extends GeomGuiUtil.AGeomProp<WallGeom> {
        public DataProp() {
        }

        @Override
        protected WallGeom constructGeom(WallGeom geom, double[] data) {
            return new WallGeom(geom.refCurve, geom.alignment, data[0], data[1]);
        }

        @Override
        protected double[] saveData(WallGeom geom) {
            return new double[] {geom.thickness, geom.height};
        }
    }

    /**
     * Reads and replaces only the reference curve, keeping the alignment, thickness and height of
     * each source's wall.
     */
    private static class CurveProp extends WallProp<ICurve> {
        @Override
        protected Object get(WallGeom geom) {
            return geom.refCurve;
        }

        @Override
        protected WallGeom apply(IPyroGeomSrc obj, WallGeom geom, ICurve prop) {
            return new WallGeom(prop, geom.alignment, geom.thickness, geom.height);
        }

        /**
         * Linear curves are equal when they have the same closed flag, the same vertex count, and
         * vertices that pass equals at each index, with no tolerance. Any pair where either curve
         * is not an ILinearCurve compares as equal.
         */
        @Override
        public boolean equal(ICurve obj1, ICurve obj2) {
            if (obj1 instanceof ILinearCurve && obj2 instanceof ILinearCurve) {
                if (obj1.isClosed() != obj2.isClosed()) {
                    return false;
                }
                ILinearCurve lc1 = (ILinearCurve)obj1;
                ILinearCurve lc2 = (ILinearCurve)obj2;
                int numPoints = lc1.getNumVerts();
                if (numPoints != lc2.getNumVerts()) {
                    return false;
                }
                for (int i = 0; i < numPoints; i++) {
                    if (!lc1.getVert(i).equals(lc2.getVert(i))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Replaces only the alignment, keeping the curve, thickness and height.
     */
    private static class AlignmentProp extends WallProp<Alignment> {
        @Override
        protected WallGeom apply(IPyroGeomSrc obj, WallGeom geom, Alignment newVal) {
            return new WallGeom(geom.refCurve, newVal, geom.thickness, geom.height);
        }

        @Override
        protected Object get(WallGeom geom) {
            return geom.alignment;
        }
    }

    /**
     * Casts each source's local geometry to WallGeom. set never mutates the existing wall: it
     * builds a new WallGeom, applies it to the node through applyLocalGeom, and stores the
     * returned node with setGeom.
     */
    private static abstract class WallProp<T> extends PropertyUtil.AProp<IPyroGeomSrc, T> {
        public WallProp() {
            super(IPyroGeomSrc.class);
        }

        protected abstract Object get(WallGeom geom);

        protected abstract WallGeom apply(IPyroGeomSrc obj, WallGeom geom, T prop);

        @Override
        public Object get(IPyroGeomSrc obj) {
            WallGeom geom = (WallGeom)obj.getGeom().getLocalGeom();
            return get(geom);
        }

        @Override
        public void set(IPyroGeomSrc obj, T prop) {
            IGeomNode node = obj.getGeom();
            WallGeom geom = apply(obj, (WallGeom)node.getLocalGeom(), prop);
            obj.setGeom(node.applyLocalGeom(geom));
        }
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // Two values are requested in Geometry.LU: thickness first, then height, matching
        // DataProp.
        UnitDouble[] vals = GeomGuiUtil.getDataVals(geoms, new DataProp(), 2, Geometry.LU);
        d_thicknessFld.setValue(vals[0]);
        d_heightFld.setValue(vals[1]);

        // Anything other than a linear curve loads an empty point list.
        Object curve = PropertyUtil.getProperty(new CurveProp(), geoms);
        if (curve instanceof ILinearCurve) {
            d_pointEditor.load(getPoints((ILinearCurve)curve));
        } else {
            d_pointEditor.load(Collections.<Point3d>emptyList());
        }
        // Computed from the loaded curve rather than from the points, so a non-curve result gives
        // false.
        d_loadedClosed = (curve instanceof ICurve) && ((ICurve)curve).isClosed();

        Object alignment = PropertyUtil.getProperty(new AlignmentProp(), geoms);
        if (alignment instanceof Alignment) {
            d_alignmentCB.setSelectedItem(alignment);
        } else {
            // A null selection leaves the combo box empty, and save then keeps each source's
            // alignment unchanged.
            d_alignmentCB.setSelectedItem(null);
        }
    }

    /**
     * Copies the vertices in order into a list sized to the vertex count.
     */
    private List<Point3d> getPoints(ILinearCurve lc) {
        List<Point3d> points = new ArrayList<Point3d>(lc.getNumVerts());
        for (int i = 0; i < lc.getNumVerts(); i++) {
            points.add(lc.getVert(i));
        }
        return points;
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        // Thickness and height are written first and unconditionally; each of the other steps may
        // be skipped.
        GeomGuiUtil.setDataVals(geoms, new DataProp(), Geometry.LU, d_thicknessFld.getValue(), d_heightFld.getValue());

        // The curve is written only when the editor returns points that form a curve, meaning at
        // least two points.
        List<Point3d> points = d_pointEditor.save();
        if (points != null) {
            ICurve curve = toCurve(points);
            if (curve != null) {
                PropertyUtil.setProperty(new CurveProp(), curve, geoms);
            }
        }

        Alignment alignment = d_alignmentCB.getSelectedItem();
        if (alignment != null) {
            PropertyUtil.setProperty(new AlignmentProp(), alignment, geoms);
        }
    }
}
