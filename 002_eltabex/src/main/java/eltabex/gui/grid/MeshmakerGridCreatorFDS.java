/*
 * Lets the user give a mesh's cells as lists of relative widths per axis, typed into three text
 * fields. setValues writes a mesh's divisions into the fields, and parse turns a field back into
 * positive numbers. validateData refuses the first axis that does not parse, and createGrid scales
 * each list so it exactly fills the requested bounds. createGrid needs every field to parse, so
 * validateData must pass first.
 */
package eltabex.gui.grid;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Gives a mesh's cells as explicit cell widths along each axis (a non-uniform
 * mesh, as FDS's stretched meshes), in the model's length unit, separated by
 * spaces. The widths are scaled to fill the mesh's bounds.
 */
public class MeshmakerGridCreatorFDS extends MeshmakerGridCreator {
    private static final String[] AXES = { "X", "Y", "Z" };

    private final guiPanel d_panel = new guiPanel(new GridBagLayout());
    private final guiTextField[] d_widths = new guiTextField[3];

    public MeshmakerGridCreatorFDS(GridPanel gp) {
        GridBagHelper gb = new GridBagHelper(d_panel);
        gb.addRow(new guiLabel(Intl.intl("Cell widths along each axis, separated by spaces:")), GridBagHelper.REMAINING);
        for (int m = 0; m < 3; ++m) {
            d_widths[m] = new guiTextField("", 30);
            gb.addRow(AXES[m] + ":", d_widths[m], 1.0);
        }
        gb.finalizeRows();
    }

    @Override
    public guiPanel getPanel() { return d_panel; }

    @Override
    public String getPanelName() { return Intl.intl("Non-uniform Cells"); }

    @Override
    public void setValues(Grid g) {
        for (int m = 0; m < 3; ++m) {
            if (g == null) {
                d_widths[m].setText("");
                continue;
            }
            // Each axis's divisions are written in Geometry.LU, separated by single spaces; for
            // example, three 0.5 cells give "0.5 0.5 0.5".
            UnitDouble[] divs = m == 0 ? g.getXDivisions() : m == 1 ? g.getYDivisions() : g.getZDivisions();
            StringBuilder sb = new StringBuilder();
            for (UnitDouble w : divs) {
                if (sb.length() > 0)
                    sb.append(' ');
                sb.append(w.getValue(Geometry.LU));
            }
            d_widths[m].setText(sb.toString());
        }
    }

    /** @return the widths of the axis, or null when the text is not a list of positive numbers */
    private double[] parse(int axis) {
        // Splits on runs of whitespace, commas or semicolons, so "1, 2;3" gives 1, 2 and 3.
        // Trimming first keeps the split from yielding a leading empty part.
        String[] parts = d_widths[axis].getText().trim().split("[\\s,;]+");
        // Blank text splits into a single empty part, which is the case caught here.
        if (parts.length == 0 || parts[0].isEmpty())
            return null;
        double[] w = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; ++i) {
                w[i] = Double.parseDouble(parts[i]);
                // The negated test also rejects NaN, which a plain w[i] <= 0 would let through.
                if (!(w[i] > 0))
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return w;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        for (int m = 0; m < 3; ++m) {
            if (parse(m) == null) {
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(d_panel,
                            String.format(Intl.intl("The %s cell widths must be positive numbers."), AXES[m]));
                // Only the first bad axis is reported and, when changes are allowed, given focus.
                if (allowModify)
                    d_widths[m].requestFocusInWindow();
                return false;
            }
        }
        return true;
    }

    @Override
    public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt) {
        double[] min = { minPt.xu().getValue(Geometry.LU), minPt.yu().getValue(Geometry.LU), minPt.zu().getValue(Geometry.LU) };
        double[] max = { maxPt.xu().getValue(Geometry.LU), maxPt.yu().getValue(Geometry.LU), maxPt.zu().getValue(Geometry.LU) };
        UnitDouble[][] divs = new UnitDouble[3][];
        for (int m = 0; m < 3; ++m) {
            double[] w = parse(m);
            double sum = 0;
            for (double v : w)
                sum += v;
            // Scaling keeps the typed proportions: widths 1 1 2 over bounds 0 to 8 give a sum of
            // 4, a scale of 2 and cells of 2, 2 and 4.
            double scale = (max[m] - min[m]) / sum;
            List<UnitDouble> list = new ArrayList<>();
            for (double v : w)
                list.add(new UnitDouble(v * scale, Geometry.LU));
            divs[m] = list.toArray(new UnitDouble[list.size()]);
        }
        return new Grid("Mesh", minPt, maxPt, divs[0], divs[1], divs[2]);
    }
}
