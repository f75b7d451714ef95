/*
 * Builds the settings panel for a uniform mesh, where three integer fields hold the cell counts
 * along X, Y and Z. Any change to those fields or to the bounds held by the GridPanel calls
 * updateWarnings, which refreshes the per-axis ratio labels, the cell size link and the cell
 * totals. Clicking the cell size label opens a small dialog, and the size typed there is divided
 * into the bounds to set new counts. setValues loads counts from an existing Grid or from
 * defaults, and createGrid builds a Grid from the current counts. Static helpers test whether a
 * Grid's divisions are all equal within a tolerance.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IntVR;
import melvotra.util.theUtil;

public class RegularGridCreator implements GridCreator
{
    private static final DecimalFormat FMT1 = new DecimalFormat("0.0");
    private static final DecimalFormat FMT2 = new DecimalFormat("0.00");
    private static final DecimalFormat FMT3 = new DecimalFormat("0.000");
    private static final DecimalFormat FMT4 = new DecimalFormat("0.0000");
    /**
     * Icons for the ratio labels: none before a valid ratio is computed, good up to 1.25, maybe
     * above 1.25 and below 2, bad at 2 or more.
     */
    private static final Icon ICON_GOOD = PyroGuiUtil.loadEltaBexIcon("good.png");
    private static final Icon ICON_MAYBE = PyroGuiUtil.loadEltaBexIcon("maybe.png");
    private static final Icon ICON_BAD = PyroGuiUtil.loadEltaBexIcon("bad.png");
    private static final Icon ICON_NONE = PyroGuiUtil.loadEltaBexIcon("none.png");
    private PyroMod d_pyMod;
    private guiLabel d_labX;
    private guiLabel d_labY;
    private guiLabel d_labZ;
    private ValueField<Integer> d_fldX;
    private ValueField<Integer> d_fldY;
    private ValueField<Integer> d_fldZ;
    private guiLabel d_labWarnRatioX;
    private guiLabel d_labWarnRatioY;
    private guiLabel d_labWarnRatioZ;
    private MultiLineLabel d_warningLabel;
    private guiLabel d_labCellsForGrid;
    private guiLabel d_labTotalCells;
    private guiLabel d_labCellSz;
    /**
     * Grid being edited, or null for a new one; updateTotalCells leaves it out of the model sum so
     * that the field values replace its count instead of being added to it.
     */
    private Grid d_currentGrid;
    private guiPanel d_panel;
    private GridPanel d_gp;


    public RegularGridCreator(GridPanel gp)
    {
        // createPanel must run before setValues, because setValues writes into the fields that
        // createPanel creates.
        PyroMod mod = EltaBex.getApp().getMediator();
        
        d_pyMod = mod;
        d_gp = gp;
        d_panel = createPanel();
        setValues(null);
        updateWarnings();
    }

    public guiPanel getPanel()
    {
        return d_panel;
    }


    private guiPanel createPanel()
    {
        guiPanel panel = new guiPanel();
        panel.setLayout(new GridBagLayout());
        // X is given a higher lower limit than Y and Z.
        d_fldX = ValueFields.intFld(IntVR.above(3, true));
        d_fldY = ValueFields.intFld(IntVR.above(1, true));
        d_fldZ = ValueFields.intFld(IntVR.above(1, true));

        int row = 0;
        d_labX = new guiLabel(Intl.intl("X Cells") + ":");
        d_labWarnRatioX = mkRatioWarningLabel();
        GridBagUtil.add(panel, d_labX, 0, row, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_fldX, 1, row, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_labWarnRatioX, 2, row, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        row++;
        
        d_labY = new guiLabel(Intl.intl("Y Cells") + ":");
        d_labWarnRatioY = mkRatioWarningLabel();
        GridBagUtil.add(panel, d_labY, 0, row, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_fldY, 1, row, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_labWarnRatioY, 2, row, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        row++;
        

        d_labZ = new guiLabel(Intl.intl("Z Cells") + ":");
        d_labWarnRatioZ = mkRatioWarningLabel();
        GridBagUtil.add(panel, d_labZ, 0, row, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_fldZ, 1, row, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_labWarnRatioZ, 2, row, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);

        d_labCellSz = new guiLabel();
        d_labCellSz.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    // The dialog is owned by whichever window holds the label, so it opens over
                    // the panel.
                    CellSizeEditorDlg dlg = new CellSizeEditorDlg(SwingUtilities.getWindowAncestor(d_labCellSz));
                    int res = dlg.doModal();

                    // Only result 1 goes on; any other result leaves the counts as they were.
                    if (res != 1)
                        return;

                    try
                    {
                        // The typed size and the bound spans are read in the same display unit, so
                        // their ratio is a plain cell count.
                        Unit dispUnit = UnitSystem.getSource(0).getUnit();
                        double newSize = dlg.getSizeValue().get(dispUnit);

                        if (newSize <= 0)
                            return;

                        double dx = d_gp.tryGetMaxX().sub(d_gp.tryGetMinX()).get(dispUnit);
                        double dy = d_gp.tryGetMaxY().sub(d_gp.tryGetMinY()).get(dispUnit);
                        double dz = d_gp.tryGetMaxZ().sub(d_gp.tryGetMinZ()).get(dispUnit);

                        // Rounds to the nearest count: a 10 span with size 0.3 gives 33.33, so 33
                        // cells.
                        int numX = (int)Math.round(dx / newSize);
                        int numY = (int)Math.round(dy / newSize);
                        int numZ = (int)Math.round(dz / newSize);
                        d_fldX.setValue(numX);
                        d_fldY.setValue(numY);
                        d_fldZ.setValue(numZ);
                        // The counts set from the typed size are an edit of the mesh.
                        d_panel.setModified(true);
                    }
                    catch (Exception exception)
                    {
                        // Failures, such as bounds that cannot be read, are only printed.
                        exception.printStackTrace();
                    }
                }
        });
        // Placeholder text; updateTotalCells replaces it with the real counts.
        d_labCellsForGrid = new guiLabel(Intl.intl("Number of cells for %s: %d"));
        d_labTotalCells = new guiLabel(Intl.intl("Total number of cells: %d"));


        row++;
        GridBagUtil.add(panel, d_labCellSz, 0, row, 6, 1, 0, 0, 12, 5, 0, 0, 0, GridBagConstraints.WEST);
        row++;
        GridBagUtil.add(panel, d_labCellsForGrid, 0, row, 6, 1, 0, 0, 12, 5, 0, 0, 0, GridBagConstraints.WEST);
        row++;
        GridBagUtil.add(panel, d_labTotalCells, 0, row, 6, 1, 0, 0, 12, 5, 0, 0, 0, GridBagConstraints.WEST);

        row++;
        d_warningLabel = new MultiLineLabel(Intl.intl("The number of cells is potentially inefficient. For maximum efficiency, the number should be factorable by 2, 3 and 5."));
        d_warningLabel.setColumns(40);
        d_warningLabel.setForeground(Color.blue);
        d_warningLabel.setVisible(false);
        GridBagUtil.add(panel, d_warningLabel, 0, row, 6, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.addGlue(panel);

        // One listener serves all three fields and the bounds, so a change to any of them
        // refreshes every label.
        UpdateComponentsListener ucl = new UpdateComponentsListener();
        d_fldX.addValueChangeListener(ucl);
        d_fldY.addValueChangeListener(ucl);
        d_fldZ.addValueChangeListener(ucl);
        d_gp.addBoundsValueChangeListener(ucl);
        
        // The width is measured with the longest warning (ratio 10000 and 10000 suggested cells)
        // and shared by all three labels, so the column does not resize as the warnings change.
        Dimension minSize = calcMinWarningLblSize(d_labWarnRatioX);
        d_labWarnRatioX.setPreferredSize(minSize);
        d_labWarnRatioY.setPreferredSize(minSize);
        d_labWarnRatioZ.setPreferredSize(minSize);
        return panel;
    }

    /**
     * Each update reads the fields and bounds on its own, so the three calls do not depend on one
     * another's results.
     */
    public void updateWarnings()
    {
        updateRatioWarnings();
        updateCellSz();
        updateTotalCells();
    }

    private guiLabel mkRatioWarningLabel()
    {
        guiLabel labWarn = new guiLabel(Intl.intl("Cell Size Ratio: %r"));
        labWarn.setIcon(ICON_NONE);
        String base = Intl.intl("<html>Ratio of this cell dimention to the shortest.<br>For best results, use cubic cells (ratio of 1.0).");
        labWarn.setToolTipText(base);
        return labWarn;
    }

    /**
     * The long casts keep the product from overflowing int: 2000 × 2000 × 2000 = 8e9 is above the
     * int maximum.
     */
    private static long countCells(Grid g)
    {
        return (long)g.getXDivisions().length * (long)g.getYDivisions().length * (long)g.getZDivisions().length;
    }

    /**
     * Adds up every grid in the model except the one being edited, then adds the counts from the
     * fields; text that will not parse, or a value below 1, counts as 1. For example, if the other
     * grids hold 1000 cells and the fields hold 20, 20 and 6, the labels show 2400 for the mesh
     * and 3400 in total.
     */
    public void updateTotalCells()
    {
        long cellsTotal = 0;

        for (Grid g : d_pyMod.getGridManager().flatten())
        {
            if (d_currentGrid == g)
                continue;

            cellsTotal += countCells(g);
        }

        long x, y, z;

        try
        {
            x = Math.max(1, Integer.parseInt(d_fldX.getText()));
        }
        catch (Throwable t)
        {
            x = 1;
        }

        try
        {
            y = Math.max(1, Integer.parseInt(d_fldY.getText()));
        }
        catch (Throwable t)
        {
            y = 1;
        }

        try
        {
            z = Math.max(1, Integer.parseInt(d_fldZ.getText()));
        }
        catch (Throwable t)
        {
            z = 1;
        }

        long cellsGrid = x * y * z;
        cellsTotal += cellsGrid;

        String gridText = String.format(Intl.intl("Number of cells for mesh: %s"),
                NumberFormat.getNumberInstance(Locale.getDefault()).format(cellsGrid));
        d_labCellsForGrid.setText(gridText);

        // The model total is shown only when there is more than one grid; otherwise it would
        // repeat the mesh count.
        if (d_pyMod.getGridManager().flatten().size() > 1)
        {
            String totText = String.format(Intl.intl("Total number of cells in model: %s"),
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(cellsTotal));
            d_labTotalCells.setText(totText);
        }
        else
        {
            d_labTotalCells.setText("");
        }
    }

    /**
     * Scales each value by 10^n and returns true if any value differs from its rounded scaled form
     * by more than tol, meaning n decimals cannot show it. For n=2, 0.125 scales to 12.5, which is
     * 0.5 away from 13, so the result is true.
     */
    private boolean isSensitiveToNDigits(int n, double tol, double... values)
    {
        int mult = 1;

        for (int i = 0; i < n; i++)
            mult *= 10;

        for (double value : values)
        {
            int ival = (int)Math.round(value * mult);
            double dval = value * mult;

            if (tol < Math.abs(dval - ival))
                return true;
        }

        return false;
    }

    public void updateCellSz()
    {
        Unit dispUnit;
        int x;
        int y;
        int z;
        double dx;
        double dy;
        double dz;

        try
        {
            dispUnit = UnitSystem.getSource(0).getUnit();
            x = Integer.parseInt(d_fldX.getText());
            y = Integer.parseInt(d_fldY.getText());
            z = Integer.parseInt(d_fldZ.getText());

            // A count below 1, text that will not parse, or an empty or inverted bound leaves the
            // previous label text in place.
            if (x < 1 || y < 1 || z < 1)
                return;

            dx = d_gp.tryGetMaxX().get(dispUnit) - d_gp.tryGetMinX().get(dispUnit);
            dy = d_gp.tryGetMaxY().get(dispUnit) - d_gp.tryGetMinY().get(dispUnit);
            dz = d_gp.tryGetMaxZ().get(dispUnit) - d_gp.tryGetMinZ().get(dispUnit);

            if (dx <= 0 || dy <= 0 || dz <= 0)
                return;
        }
        catch (Throwable t)
        {
            return;
        }

        double szX = dx / x;
        double szY = dy / y;
        double szZ = dz / z;

        final double tol = 1e-6;
        DecimalFormat fmt;

        // Picks the fewest decimals, from 1 to 4, that show every size within tol. Sizes of 0.125
        // need more than 2 decimals but not more than 3, so FMT3 gives "0.125"; a size of 0.5 gets
        // FMT1.
        if (isSensitiveToNDigits(3, tol, szX, szY, szZ))
            fmt = FMT4;
        else if (isSensitiveToNDigits(2, tol, szX, szY, szZ))
            fmt = FMT3;
        else if (isSensitiveToNDigits(1, tol, szX, szY, szZ))
            fmt = FMT2;
        else
            fmt = FMT1;

        String sz = fmt.format(dx / x) + " x " + fmt.format(dy / y) + " x " + fmt.format(dz / z);
        // sizes are rendered as a link; clicking the label opens the cell size editor
        String text = "<html>" + String.format(Intl.intl("Cell Size (%1$s): "), d_gp.getUnit().toString()) + "<a href=\"BLAH\">" + sz + "</a></html>";
        d_labCellSz.setText(text);
    }

    /**
     * Dark orange text, set only for a bad ratio; updateRatioWarnings first resets every label to
     * the normal foreground colour.
     */
    private static final Color ORANGE_TEXT = Color.ORANGE.darker().darker().darker().darker();

    public void updateRatioWarnings()
    {
        // The labels are cleared first, so when the inputs are invalid and the method returns
        // early, they show no text and the neutral icon.
        d_labWarnRatioX.setText("");
        d_labWarnRatioY.setText("");
        d_labWarnRatioZ.setText("");
        d_labWarnRatioX.setIcon(ICON_NONE);
        d_labWarnRatioY.setIcon(ICON_NONE);
        d_labWarnRatioZ.setIcon(ICON_NONE);
        d_labWarnRatioX.setForeground(d_labTotalCells.getForeground());
        d_labWarnRatioY.setForeground(d_labTotalCells.getForeground());
        d_labWarnRatioZ.setForeground(d_labTotalCells.getForeground());

        Unit dispUnit;
        int x;
        int y;
        int z;
        double dx;
        double dy;
        double dz;

        try
        {
            dispUnit = UnitSystem.getSource(0).getUnit();
            x = Integer.parseInt(d_fldX.getText());
            y = Integer.parseInt(d_fldY.getText());
            z = Integer.parseInt(d_fldZ.getText());

            if (x < 1 || y < 1 || z < 1)
                return;

            dx = d_gp.tryGetMaxX().get(dispUnit) - d_gp.tryGetMinX().get(dispUnit);
            dy = d_gp.tryGetMaxY().get(dispUnit) - d_gp.tryGetMinY().get(dispUnit);
            dz = d_gp.tryGetMaxZ().get(dispUnit) - d_gp.tryGetMinZ().get(dispUnit);

            if (dx <= 0 || dy <= 0 || dz <= 0)
                return;
        }
        catch (Throwable t)
        {
            return;
        }

        if (dx <= 0 || dy <= 0 || dz <= 0)
            return;

        double szX = dx / x;
        double szY = dy / y;
        double szZ = dz / z;

        // Each axis is compared against the smallest cell dimension. Bounds of 10, 10 and 2 with
        // counts 20, 20 and 6 give sizes 0.5, 0.5 and 0.333, so the ratios are 1.5, 1.5 and 1.0.
        double smallCell = min(szX, szY, szZ);
        updateRatioWarning(d_labWarnRatioX, x, szX, smallCell);
        updateRatioWarning(d_labWarnRatioY, y, szY, smallCell);
        updateRatioWarning(d_labWarnRatioZ, z, szZ, smallCell);
    }

    /**
     * Sets the label text only long enough to measure it, then restores the original text.
     */
    private static Dimension calcMinWarningLblSize(guiLabel sampleLbl)
    {
        String txt = sampleLbl.getText();
        String warning = getWarning(10000, 10000);
        sampleLbl.setText(warning);
        Dimension size = sampleLbl.getPreferredSize();
        sampleLbl.setText(txt);
        return size;
    }

    /**
     * The suggested cell count is appended only when the ratio is above 1.25, the same limit at
     * which updateRatioWarning stops showing the good icon.
     */
    private static String getWarning(int cellsWanted, double ratio)
    {
        String warnBase = Intl.intl("Cell Size Ratio: %r");
        String strRat = FMT2.format(ratio);
        warnBase = warnBase.replaceFirst("%r", strRat);

        if (ratio > 1.25)
        {
            String subBase = " " + Intl.intl("(suggested cells: %s)");
            subBase = subBase.replaceFirst("%s", Integer.toString(cellsWanted));
            warnBase += subBase;
        }

        return warnBase;
    }

    private static void updateRatioWarning(guiLabel lbl, int count, double sz, double smallCell)
    {
        // want is the count that would bring this axis's cells down to the smallest size,
        // truncated toward zero: a ratio of 1.5 on 20 cells suggests 30.
        double ratio = sz / smallCell;
        int want = (int)(ratio * count);
        String warning = getWarning(want, ratio);
        lbl.setText(warning);

        // Ratios of 2 or more get the bad icon and orange text; ratios above 1.25 get the maybe
        // icon and keep the text colour that was reset earlier.
        if (ratio >= 2)
        {
            lbl.setIcon(ICON_BAD);
            lbl.setForeground(ORANGE_TEXT);
        }
        else if (ratio > 1.25)
        {
            lbl.setIcon(ICON_MAYBE);
        }
        else
        {
            lbl.setIcon(ICON_GOOD);
        }
    }

    /**
     * Takes the first value separately so that at least one value is always given.
     */
    private double min(double v1, double...vals)
    {
        double min = v1;

        for (double v : vals)
            min = Math.min(min, v);

        return min;
    }

    /**
     * Both listener interfaces lead to the same full refresh.
     */
    private class UpdateComponentsListener implements PropertyChangeListener, ItemListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateWarnings();
        }

        public void itemStateChanged(ItemEvent e)
        {
            updateWarnings();
        }
        
    }

    /**
     * Defaults used by setValues when no grid is given: 20 × 20 × 6.
     */
    public int getDefaultDivsX()
    {
        return 20;
    }

    public int getDefaultDivsY()
    {
        return 20;
    }

    public int getDefaultDivsZ()
    {
        return 6;
    }

    public String getPanelName()
    {
        return Intl.intl("Uniform");
    }

    /**
     * Records the grid before setting the fields, so the refresh triggered by the field listeners
     * already leaves this grid out of the model total; the final updateWarnings refreshes the
     * labels once more.
     */
    public void setValues(Grid g)
    {
        d_currentGrid = g;

        if (g != null)
        {
            d_fldX.setValue(g.getXDivisions().length);
            d_fldY.setValue(g.getYDivisions().length);
            d_fldZ.setValue(g.getZDivisions().length);
        }
        else
        {
            d_fldX.setValue(getDefaultDivsX());
            d_fldY.setValue(getDefaultDivsY());
            d_fldZ.setValue(getDefaultDivsZ());
        }

        updateWarnings();
    }

    /**
     * The only count rejected is exactly 2 Y cells; showWarn only decides whether the message is
     * shown.
     */
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (d_fldY.getValue() == 2)
        {
            if (showWarn)
            {
                guiDialog.showInvalidEntryMessage(d_panel, Intl.intl("Invalid Y cells, must use at least 3 cells for 3-D simulations."));
            }

            return false;
        }
        
        return true;
    }

    public int getNumX()
    {
        return d_fldX.getValue();
    }

    public int getNumY()
    {
        return d_fldY.getValue();
    }

    public int getNumZ()
    {
        return d_fldZ.getValue();
    }

    public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt)
    {
        // Builds the grid from the field values as they stand, always under the name "Mesh"; it
        // does not call validateData.
        return new Grid("Mesh", minPt, maxPt, getNumX(), getNumY(), getNumZ());
    }

    public static boolean isGridRegular(Grid g)
    {
        return isUniform(g.getXDivisions()) && isUniform(g.getYDivisions()) && isUniform(g.getZDivisions());
    }

    /**
     * Each size is compared with the first one rather than with its neighbour, so small
     * differences cannot build up along the array. An empty array counts as uniform.
     */
    public static boolean isUniform(UnitDouble[] sizes)
    {
        if (sizes.length == 0)
            return true;

        double v1 = sizes[0].getValue(Geometry.LU);

        for (int m = 1; m < sizes.length; m++)
        {
            double v2 = sizes[m].getValue(Geometry.LU);

            if (!theUtil.eq(v1, v2, MeshmakerGridCreator.TOL))
                return false;
        }

        return true;
    }

    public void calcCellSizes()
    {
        // nothing
    }

    /**
     * Modal dialog for one cell size, prefilled with 0.25 m in the display unit system; the click
     * handler reads it only after a result of 1.
     */
    private class CellSizeEditorDlg extends guiDialog
    {
        private static final long serialVersionUID = 4953734602941220191L;
        private ValueField<UnitDouble> d_sizeFld =
                ValueFields.udFld(new UnitDouble(0.25, SI.METER), UnitSystem.getSource(0));

        public CellSizeEditorDlg(Window owner)
        {
            super(owner, "Set cell size", 9);

            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.add(new guiLabel(Intl.intl("Cell Size:")), d_sizeFld);
            gbh.finalizeRows();
        }

        public UnitDouble getSizeValue()
        {
            return d_sizeFld.getValue();
        }
    }

}
