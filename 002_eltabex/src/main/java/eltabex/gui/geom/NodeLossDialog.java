package eltabex.gui.geom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacNode;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * The Node Loss Editor dialog
 */
public class NodeLossDialog extends guiDialog {
  private static final long serialVersionUID = -9104088842241941997L;

  private final guiTable d_lossTable;
  protected final guiTableEditor d_editor;
  private String[] d_colHeader;


  /** Creates the dialog with one row and one loss column per duct. */
  public NodeLossDialog(Window owner, String[] columnHeader, Class[] columnClasses) {
    super(owner, Intl.intl("Node Loss Editor"), 9);
    d_colHeader = columnHeader;
    // Row count is one less than the column count because column 0 holds the row labels; with
    // headers {"", A, B} the table is 2 rows by 3 columns.
    d_lossTable = createTable(columnHeader, columnClasses, columnHeader.length - 1);
    d_lossTable.setColumnEditable(0, false);

    guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem()
        .getUnitlessUnit());
    d_lossTable.setDefaultEditor(UnitDouble.class, cellEditor);

    // Writes each duct name into column 0 of its own row, so row i is labelled by header i+1.
    if (columnHeader.length > 1) {
      for (int i = 0; i < columnHeader.length - 1; i++)
        d_lossTable.setValueAt(columnHeader[i + 1], i, 0);
    }
    // Seeds the diagonal (row i, column i+1) with a zero. When i reaches the last row index, the
    // column index is the last column.
    for (int i = 0; i < columnHeader.length - 1; i++)
      d_lossTable.setValueAt(new UnitDouble(0, Unit.ONE), i, i + 1);

    d_editor = new guiTableEditor(d_lossTable, 0);

    // layout the dialog
    GridBagHelper gb = new GridBagHelper(getDialogPane(), true);
    gb.addRow(d_editor);
    gb.addRow(new guiLabel(Intl.intl("Losses are read from column to row.")));
  }

  /**
   * Create the table.
   * @param columnHeaders coumn header names.
   * @param columnClasses the column classes.
   * @param rows the number of rows to create.
   * @return the newly created table.
   */
  private static guiTable createTable(String[] columnHeaders, Class[] columnClasses, int rows) {
    if ( columnHeaders.length != columnClasses.length )
      throw new IllegalArgumentException("Must have same number of column headers as column classes.");

    guiDefaultTableModel model = new guiDefaultTableModel(rows, columnHeaders.length, false,
        rows, false, columnHeaders.length) {
      private static final long serialVersionUID = 1036391040630374576L;

      @Override
      public boolean isCellEditable(int row, int column) {
        // Row i belongs to the duct in column i+1, so the cell at column row+1 is a duct's loss to
        // itself and stays read-only. Column 0 is made read-only separately in the constructor.
        return row + 1 != column;
      }
    };

    final NoDiagEditsRenderer rend = new NoDiagEditsRenderer();

    guiTable table = new guiTable(model, 0) {
      private static final long serialVersionUID = 2639925487622037469L;

      @Override
      public TableCellRenderer getCellRenderer(int row, int column) {
        // A single shared renderer wraps whichever default renderer the table picks for this cell.
        // It is reassigned on every call, so it only holds for the cell currently being painted.
        TableCellRenderer defaultRenderer = super.getCellRenderer(row, column);
        rend.setDefaultRenderer(defaultRenderer);
        return rend;
      }
    };

    // setup the view of the model
    TableColumnModel tcm = table.getColumnModel();
    for ( int i = 0; i < columnHeaders.length; i++ ) {
      tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
      model.setColumnClass(i, columnClasses[i]);
    }
    return table;
  }


  /**
   * Intercepts the renderer calls and always returns non-editable cell
   * renderer for the diagonals and a regular one for off-diagonals.
   */
  private static class NoDiagEditsRenderer implements TableCellRenderer {
    private TableCellRenderer d_defaultRenderer;
    /** Editable / background then Non-editable / background */
    Color[] d_colors;

    public void setDefaultRenderer(TableCellRenderer rend) {
      d_defaultRenderer = rend;
    }

    /** Ctor */
    public NoDiagEditsRenderer() {
      guiTextField fld = new guiTextField();
      // Captures the look-and-feel colours of an editable and a read-only text field, so diagonal
      // cells match disabled inputs.
      d_colors = new Color[4];
      d_colors[0] = fld.getForeground();
      d_colors[1] = fld.getBackground();
      fld.setEditable(false);
      d_colors[2] = fld.getForeground();
      d_colors[3] = fld.getBackground();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      Component rend = null;
      if (row + 1 != column) {
        rend = d_defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        rend.setForeground(d_colors[0]);
        rend.setBackground(d_colors[1]);
      } else {
        // Diagonal cells are drawn with a null value and no focus, so the seeded zero never shows
        // and the cell looks like a read-only field.
        rend = d_defaultRenderer.getTableCellRendererComponent(table, null, isSelected, false, row, column);
        rend.setForeground(d_colors[2]);
        rend.setBackground(d_colors[3]);
      }
      return rend;
    }
  }



  public void loadLosses(ModelComposite ductRoot, List<HvacDuctLoss> losses) {
    guiDefaultTableModel mod = (guiDefaultTableModel) d_lossTable.getModel();
    // With no stored losses the table keeps the zeros it was built with.
    if (losses.isEmpty())
      return;

    //  speedup searching:
    Map<Pair<HvacDuct, HvacDuct>, UnitDouble> lossMap = new HashMap<Pair<HvacDuct, HvacDuct>, UnitDouble>();
    for (HvacDuctLoss hdl : losses) {
      // Each stored loss fills two directed entries: duct1 to duct2 uses fwdLoss, and the reverse
      // uses revLoss.
      lossMap.put(new Pair<HvacDuct, HvacDuct>(hdl.duct1, hdl.duct2), hdl.fwdLoss);
      lossMap.put(new Pair<HvacDuct, HvacDuct>(hdl.duct2, hdl.duct1), hdl.revLoss);
    }

    for (int i = 1; i < d_colHeader.length; i++) { // to-
      HvacDuct toDuct = findDuctByName(ductRoot, d_colHeader[i]);
      for (int j = 1; j < d_colHeader.length; j++) { // from-
        HvacDuct fromDuct = findDuctByName(ductRoot, d_colHeader[j]);
        // missing losses are shown as zero
        Pair<HvacDuct, HvacDuct> key = new Pair<HvacDuct, HvacDuct>(fromDuct, toDuct);
        UnitDouble loss = lossMap.get(key);
        if ( loss == null )
          loss = new UnitDouble(0, Unit.ONE);
        // Row i-1 is the "to" duct and column j is the "from" duct, which matches the "read from
        // column to row" label.
        mod.setValueAt(loss, i - 1, j);
      }
    }
  }


  public List<HvacDuctLoss> getLosses(ModelComposite ductRoot, HvacNode node) {
    List<HvacDuctLoss> losses = new ArrayList<HvacDuctLoss>();

    guiDefaultTableModel mod = (guiDefaultTableModel) d_lossTable.getModel();
    for (int i = 1; i < d_colHeader.length; i++) { // to-
      HvacDuct toDuct = findDuctByName(ductRoot, d_colHeader[i]);
      // j = i + 1 so that each pair of ducts is visited only once
      for (int j = i + 1; j < d_colHeader.length; j++) {  // from-
        HvacDuct fromDuct = findDuctByName(ductRoot, d_colHeader[j]);

        // retrieve loss from 2 directions and then handle case when neither is set.
        UnitDouble fwdValue = (UnitDouble) mod.getValueAt(i - 1, j);
        // The mirror cell across the diagonal holds the opposite direction for the same pair of
        // ducts.
        UnitDouble revValue = (UnitDouble) mod.getValueAt(j - 1, i);

        // 2 losses; one for each direction.
        if (isLoss(fwdValue) || isLoss(revValue) )
          losses.add(new HvacDuctLoss(node, fromDuct, toDuct, finalizeLoss(fwdValue), finalizeLoss(revValue)));
      }
    }
    return losses;
  }


  private static HvacDuct findDuctByName(ModelComposite hvacs, String ductName) {
    return hvacs.find(ductName, HvacDuct.class, true);
  }

  private static boolean isLoss(UnitDouble val) {
    // A null value or an exact zero both count as no loss.
    return val != null && val.getValueNoUnit() != 0.;
  }

  /** Ensure that null losses are treated like zero */
  private static UnitDouble finalizeLoss(UnitDouble val) {
    return val == null ? new UnitDouble(0, Unit.ONE) : val;
  }


}
