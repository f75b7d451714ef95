/*
 * Builds, fills, lays out and applies property editors for a composite element. getEditorMap picks
 * one editor per property from the runtime type of the property's current value, with two floor
 * filter properties handled specially. loadValues copies the element's values into those editors.
 * getEditorPanel and getEditorDialog place the editors one per grid row, and saveData writes only
 * the changed values back. A plain Double is wrapped as a unitless UnitDouble on the way in and
 * unwrapped on the way out, so loadValues and saveData are meant to receive a map built by
 * getEditorMap.
 */
package merlin.data;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IPropEditor;
import melvotra.gui.PropEditors;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.theUtil;

public class CompElementUtil
{
    @SuppressWarnings("unchecked")
    public static Map<Object, IPropEditor<?>> getEditorMap(ICompElement ce)
    {
        // Options 0 sets neither flag that Composite.getPropTypes tests (1 or 2), so a Composite
        // returns the union of its members' property types plus its own local ones.
        Set<Object> propTypes = ce.getPropTypes(0);
        Map<Object, IPropEditor<?>> editors = new Hashtable<>();
        for(Object propID : propTypes)
        {
            Object val = ce.getProperty(propID);
            String label = propID.toString();
            IPropEditor<?> editor = null;

            // Value types are checked before the floor filter IDs, so a floor filter property gets
            // its aliased editor only when its current value is none of the types tested above.
            if(val instanceof UnitDouble)
            {
                UnitDouble udVal = (UnitDouble)val;
                // The editor keeps the value's own unit and has no range limit.
                editor =
                    new PropEditors.UnitDoublePropEditor(label,
                        new MerlinUDF(udVal.getUnit(), UnitDoubleVR.UNBOUNDED));
            }
            else if(val instanceof Double)
            {
                // A raw Double is treated as dimensionless (Unit.ONE) so it can reuse the
                // UnitDouble editor, and saveData converts it back.
                UnitDouble udVal = new UnitDouble(((Double)val).doubleValue(), Unit.ONE);
                editor =
                    new PropEditors.UnitDoublePropEditor(label,
                        new MerlinUDF(udVal.getUnit(), UnitDoubleVR.UNBOUNDED));
            }
            else if(val instanceof String)
            {
                editor = new PropEditors.StringPropEditor(label);
            }
            else if(val instanceof Point3d)
            {
                Unit u = Geometry.LENGTH_UNIT;
                editor = new PropEditors.Point3dPropEditor(label, u, MerlinUDF.class);
            }
            else if(val instanceof Boolean)
            {
                editor = new PropEditors.BoolPropEditor(label);
            }
            // special case code for floor filter
            // zmax
            else if(propID == Floor.ZMAX_FILTER)
            {
                MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
                // The Floor.NEXT_FLOOR sentinel gets a localized alias in this editor's format,
                // and ZMIN below does the same for Floor.CURR_FLOOR.
                udf.aliasValue(Floor.NEXT_FLOOR, Intl.intl("NEXT_FLOOR"));
                editor = new PropEditors.UnitDoublePropEditor(label, udf);
            }
            // zmin
            else if(propID == Floor.ZMIN_FILTER)
            {
                MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
                udf.aliasValue(Floor.CURR_FLOOR, Intl.intl("CURR_FLOOR"));
                editor = new PropEditors.UnitDoublePropEditor(label, udf);
            }
            else
                System.err.printf("no editor for [%s,%s]\n", propID.toString(), val);
            // Properties with no matching editor are only logged, so the map can hold fewer
            // entries than getPropTypes returned.
            if(editor != null)
                editors.put(propID, editor);
        }
        return editors;
    }

    public static void loadValues(ICompElement ce, Map<Object, IPropEditor<Object>> edMap)
    {
        for(Object prop : edMap.keySet())
        {
            IPropEditor<Object> ed = edMap.get(prop);
            Object val = ce.getProperty(prop);
            // This applies the same unitless wrapping as getEditorMap, so each editor receives the
            // value type it was built for.
            if(val instanceof Double)
                val = new UnitDouble(((Double)val).doubleValue(), Unit.ONE);
            ed.setValue(val);
        }
    }

    /**
     * These side indices are used only as arguments to insetFor.
     */
    private static final int U = 0, L = 1, B = 2, R = 3;

    /**
     * Only the bottom and right sides get a gap of 12, and only when the cell is not in the last
     * row or column. This spaces cells apart but adds nothing at the panel edges. For example,
     * with three single-component editors, rows 0 and 1 get bottom 12 and right 0, and row 2 gets
     * 0 on all sides.
     */
    private static int insetFor(int side, boolean rowLast, boolean colLast)
    {
        switch(side)
        {
        case U:
            return 0;
        case L:
            return 0;
        case B:
            return rowLast ? 0 : 12;
        case R:
            return colLast ? 0 : 12;
        default:
            return 0;
        }
    }

    public static JComponent getEditorPanel(List<IPropEditor<?>> eds)
    {
        guiPanel edPanel = new guiPanel(new GridBagLayout());
        // Row r holds editor r, and each of its components takes column c with that component's
        // own width, anchored west with zero weights.
        for(int r = 0; r < eds.size(); r++)
        {
            IPropEditor<?> ed = eds.get(r);
            boolean rowLast = (r == eds.size() - 1);
            for(int c = 0; c < ed.getNumComponents(); c++)
            {
                boolean colLast = (c == ed.getNumComponents() - 1);
                GridBagUtil.add(edPanel, ed.getEditorComponent(c), c, r, ed.getComponentWidth(c), 1, insetFor(U,
                    rowLast, colLast), insetFor(L, rowLast, colLast), insetFor(B, rowLast, colLast),
                    insetFor(R, rowLast, colLast), 0, 0.0, 0.0, GridBagConstraints.WEST);
            }
        }
        GridBagUtil.addGlue(edPanel);
        return edPanel;
    }

    public static guiDialog getEditorDialog(JFrame owner, List<IPropEditor<?>> eds)
    {
        int options = 9;
        guiDialog dlg = new guiDialog(owner, "Editor", options);
        Container content = dlg.getDialogPane();
        content.setLayout(new BorderLayout());
        JComponent edPanel = getEditorPanel(eds);
        content.add(edPanel, BorderLayout.CENTER);
        return dlg;
    }

    @SuppressWarnings("unchecked")
    public static void saveData(ICompElement ce, Map<Object, IPropEditor<?>> edMap)
    {
        for(Object prop : edMap.keySet())
        {
            IPropEditor<?> ed = edMap.get(prop);
            Object oldVal = ce.getProperty(prop);
            Object newVal = ed.getValue();
            // When the stored value was a Double, the editor holds the UnitDouble made in
            // loadValues, so it is unwrapped to a bare number before comparing. A stored 2.0 shows
            // as UnitDouble(2.0, ONE) and an unedited value compares equal again.
            if(oldVal instanceof Double)
                newVal = ((UnitDouble)newVal).getValueNoUnit();
            // Writing only differing values matters because setProperty on a Composite pushes the
            // value to every member and fires a change event.
            if(!theUtil.equal(oldVal, newVal))
                ce.setProperty(prop, newVal);
        }
    }
}
