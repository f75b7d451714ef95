/*
 * Edits a piecewise one-dimensional function as a two-column table of x and y quantities, with a
 * graph beside it and one button per predefined function of the property. loadValue fills the
 * table in the current unit system's units and, on the first non-null value, plots it once as the
 * red previous-values series. Every table change redraws a blue series of the rows when they
 * validate and, outside a load, pushes the new value through updateValue. saveValue turns the
 * filled rows into sorted entries, and a single-permit semaphore keeps loadValue's own row edits
 * from feeding back as user changes.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.gui.Graph;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LWSeries;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.theUtil;

public class PiecewiseFunction1dEditor extends AValEditor<PiecewiseFunction1d> {
  private final Function1dProp d_prop;
  private final guiTable d_table;
  private final Graph d_graph;
  /**
   * Series of the first non-null value loaded; it is created only once and stays on the graph for
   * comparison.
   */
  private LWSeries d_loadedSeries;
  /**
   * Held by loadValue while it rewrites the table, so the table listener that calls updateValue
   * skips those row changes.
   */
  private final Semaphore d_valLock;
  
  public PiecewiseFunction1dEditor(Function1dProp prop) {
    super(PiecewiseFunction1d.class);
    d_prop = prop;
    d_valLock = new Semaphore(1);
    
    String[] headers = {prop.x.desc,prop.y.desc};
    guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers,new Class[]{UnitDouble.class,UnitDouble.class}),30);
    d_table = ed.getTable();
    d_table.setNullValuesAllowed(true);
    
    List<JButton> loadBtns = new ArrayList<>(prop.predef.length);
    // Each button asks before overwriting, cancels any open cell edit so the pending edit is
    // discarded, and passes the clicked button, or the active frame, to the predefined function; a
    // null result loads nothing.
    for (Function1dProp.PredefFunction predefFunc : prop.predef) {
      JButton btn = new JButton(predefFunc.longDesc);
      btn.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          int sel = JOptionPane.showConfirmDialog(PiecewiseFunction1dEditor.this,
            Intl.intl("The current values will be overwritten. Do you want to continue?"),
            Intl.intl("Reset Values?"),JOptionPane.YES_NO_OPTION);
          if (sel == JOptionPane.YES_OPTION) {
            TableCellEditor ced = d_table.getCellEditor();
            if (ced != null)
              ced.cancelCellEditing();
            Component c = evt.getSource() instanceof Component ? (Component)evt.getSource() : Application.getApp().getActiveFrame();
            IFunction1d func = predefFunc.func.apply(c);
            if (func != null)
              setValue(func.toPiecewise(UnitSystem.getType(prop.x.unitType,false).getUnit()));
          }
        }
      });
      loadBtns.add(btn);
    }
    
    UnitSystem us = MerlinApp.getApp().getUnitSystem();
    Unit xUnit = us.getUnit(prop.x.unitType), yUnit = us.getUnit(prop.y.unitType);
    // Cells are edited in the units of the current unit system, the same units loadValue converts
    // into.
    d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(xUnit));
    d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(yUnit));
    d_table.autoSizeColumns(700);
    d_table.getColumnModel().getColumn(0).setPreferredWidth(100); //idk why autoSizeColumns() doesnt do this
    d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
    // The table's viewport is at least 300 pixels tall.
    d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,Math.max(300,d_table.getPreferredSize().height)));
    
    d_graph = new Graph();
    d_graph.setTitle(prop.desc);
    d_graph.setAutoRangeX(true);
    d_graph.setAutoRangeY(true);
    d_graph.setLegendVisible(true);
    
    // An axis title gets its unit in parentheses unless the unit prints as empty, so a description
    // Time with unit s becomes Time (s).
    d_graph.setXTitle(xUnit.toString().isEmpty() ? prop.x.desc : String.format("%s (%s)", prop.x.desc,xUnit.toString()));
    d_graph.setYTitle(yUnit.toString().isEmpty() ? prop.y.desc : String.format("%s (%s)", prop.y.desc,yUnit.toString()));
    
    guiPanel graphComp = new guiPanel();
    graphComp.add(d_graph,BorderLayout.CENTER);
    graphComp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    // Width is one and a half times the table editor's preferred width; the preferred height is
    // just 1 pixel.
    graphComp.setPreferredSize(new Dimension(ed.getPreferredSize().width*3/2,1));
    
    // One-element array so the listener below can replace the series it last drew.
    LWSeries[] currSeries = {null};
    // Redraws only when the rows validate without warnings or changes; this listener is not
    // guarded by the lock, so it also redraws during loadValue.
    d_table.getModel().addTableModelListener(e -> {
      if (!validateData(false,false))
        return;
      PiecewiseFunction1d func = saveValue();
      removeSeries(currSeries[0]);
      currSeries[0] = toSeries(prop,func,Intl.intl("New Values"),Color.BLUE);
      addSeries(currSeries[0]); //remove current, add new, repeat
    });
    
    // During loadValue the lock is taken, so rows written by the load are not reported as an edit.
    d_table.getModel().addTableModelListener(e -> {
      if (d_valLock.tryAcquire()) {
        updateValue();
        d_valLock.release();
      }
    });
    
    GridBagHelper gb = new GridBagHelper(this);
    gb.addRow(new Object[]{ed,new double[]{0,1},new int[]{1,1},graphComp,new double[]{1,1},new int[]{1,1}});
    
    guiPanel btnPnl = new guiPanel();
    GridBagHelper gb2 = new GridBagHelper(btnPnl);
    for (JButton btn : loadBtns)
      gb2.addRow(new Object[]{btn, 1.0, 0});
    gb2.finalizeRows();
    gb.addRow(new Object[]{btnPnl,0});
  }

  @Override
  public void add(GridBagHelper gb) {
    gb.addRow(new Object[]{this,1.0});
  }
  
  
  //TODO: factor out all graph functionality
  private void removeSeries(LWSeries series) {
    if (series == null)
      return;
    d_graph.removeSeries(series);
    // The series is taken off the graph at once, while closing it and repainting wait for the
    // event queue.
    EventQueue.invokeLater(() -> series.close());
    EventQueue.invokeLater(() -> d_graph.repaint());
  }
  
  private void addSeries(LWSeries series) {
    if (series == null)
      return;
    series.open();
    d_graph.addSeries(series);
    EventQueue.invokeLater(() -> d_graph.repaint());
  }
  
  /**
   * Builds a series with two extra points, one far before the first entry and one far after the
   * last, each repeating the nearest entry's y. Example: entries (1,5) and (3,7) give xrange 2 and
   * an offset of 2e6, so the points are (1-2e6,5), (1,5), (3,7), (3+2e6,7) and maxx is 3+0.2=3.2.
   * It reads the first and last entry, so at least one is needed.
   */
  private static LWSeries toSeries(Function1dProp prop,PiecewiseFunction1d func, String name, Color color) {
    UnitSystem us = MerlinApp.getApp().getUnitSystem();
    Unit xUnit = us.getUnit(prop.x.unitType), yUnit = us.getUnit(prop.y.unitType);
    UnitDouble xrange = func.entries[func.entries.length-1].x.sub(func.entries[0].x);
    
    Supplier<IntStream> ixes = () -> IntStream.range(0, func.entries.length+2); //extra point before the first and after the last entry
    Supplier<IntToDoubleFunction> x = () -> {
      UnitDouble inc = xrange.scale(1e6); //well, if its 1meter, that would span over a mile.. thats enough, right?
      return i -> {
        UnitDouble v = i!=0 && i!=func.entries.length+1 ? func.entries[i-1].x : i==0 ? func.entries[0].x.sub(inc) : func.entries[func.entries.length-1].x.add(inc);
        return v.get(xUnit);
      };
    };
    Supplier<IntToDoubleFunction> y = () -> i -> {
      if (i==0) i++;
      else if (i==func.entries.length+1) i--;
      return func.entries[i-1].y.get(yUnit);
    }; //extra first and last points repeat the first/last entry's value
    
    // The plotted x range runs from 0 to a tenth of the data range past the last x, and y starts
    // at 0.
    double xscale = xrange.get(xUnit)*0.1; //add/subtract these amounts prevent dots from lying on graph perimiter
    final double maxx = func.entries[func.entries.length-1].x.get(xUnit)+xscale;
    return new LWSeries(ixes,x,y,name,color,14,0,1)
    {public double getMinX() { return 0; }
    public double getMaxX() { return maxx; }
    public double getMinY() { return 0; }};
  }
  
  /**
   * Reads and writes target the y column only, by model row index.
   */
  private UnitDouble getValue(int row) {
    guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
    Object val =  model.getValueAt(row, 1);
    return (UnitDouble)val;
  }
  
  private void setValue(int row, UnitDouble value) {
    guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
    model.setValueAt(value, row, 1);
  }
  
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify))
      return false;
    
    guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
    int numRows = model.getRowCount();
    
    //only check values if it may be invalid
    if (d_prop.x.filter != Filters.acceptAll(UnitDouble.class) || d_prop.y.filter != Filters.acceptAll(UnitDouble.class))
      for (int row=0;row<numRows;row++)
        for (int col=0;col<2;col++) {
          UnitDouble val = (UnitDouble)model.getValueAt(row, col);
          // Empty cells are skipped here; they are also ignored by the duplicate and count checks
          // and by saveValue.
          if (val != null) {
            Predicate<UnitDouble> filter = col==0 ? d_prop.x.filter : d_prop.y.filter;
            if (!filter.test(val)) {
              // With allowModify the offending cell is selected, with showWarn it is flagged with
              // the failing filter's text, and either way validation stops at the first bad cell.
              if (allowModify) {
                d_table.setRowSelectionInterval(row, row);
                d_table.setColumnSelectionInterval(col, col);
              }
              if (showWarn) {
                String msg = String.format(Intl.intl("Error in table at row %d, col %d:%n%s"), row+1,col+1,filter.toString());
                d_table.flagInvalidCell(row,col,showWarn,allowModify,msg);
              }
              return false;
            }
          }
        }
        
    // A repeated x is allowed only with the same y: rows (1,2), (1,2), (3,4) pass with two
    // distinct points, while (1,2), (1,5) fail at the second row.
    Map<UnitDouble,UnitDouble> vals = new HashMap<>(); //no duplicates for x-value allowed // FIXME: is the set duplicate checking correct?
    for (int row=0;row<numRows;row++) {
      UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
      UnitDouble y = (UnitDouble)model.getValueAt(row, 1);
      if (x!=null && y!=null) {
        if (vals.get(x) != null && !vals.get(x).equals(y)) {
          String msg = String.format(Intl.intl("Multiple values specified for %1$s=%2$s"),d_prop.x.desc, MerlinUtil.format(x,d_prop.x.unitType));
          d_table.flagInvalidCell(row,0,showWarn,allowModify,msg);
          return false;
        } else {
          vals.put(x,y);
        }
      }
    }
    
    // Rows collapse to distinct x values before counting, so two identical rows still count as one
    // entry.
    if (vals.size()<2) {
      if (showWarn)
        JOptionPane.showMessageDialog(this,Intl.intl("There must be at least two entries."),Intl.intl("Not Enough Entries"),JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    return true;
  }

  @Override
  protected void loadValue(PiecewiseFunction1d value) {
    if (!d_valLock.tryAcquire())
      return;
    
    // Only the first non-null load draws the previous-values series; later loads leave it
    // unchanged.
    if (d_loadedSeries == null && value != null) {
      d_loadedSeries = toSeries(d_prop,value,Intl.intl("Previous Values"),Color.RED);
      addSeries(d_loadedSeries);
    }
    
    guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
    int count = model.getRowCount();
    // Rows are removed from the last one down so the remaining indexes stay valid.
    for (int row=count-1;row>=0;row--)
      model.removeRow(row);
    if (value != null) {
      PiecewiseFunction1d.Entry[] entries = value.entries;
      for (int i=0;i<entries.length;i++) {
        PiecewiseFunction1d.Entry entry = entries[i];
        //TODO: autosize columns, focus first editor in first column
        Unit ux = MerlinApp.getApp().getUnitSystem().getUnit(d_prop.x.unitType);
        Unit uy = MerlinApp.getApp().getUnitSystem().getUnit(d_prop.y.unitType);
        model.setValueAt(entry.x.convert(ux), i, 0);
        model.setValueAt(entry.y.convert(uy), i, 1);
      }
    }
    
    // The freshly loaded rows are marked unmodified so only later user edits count.
    setModified(false);
    d_valLock.release();
  }

  @Override
  protected PiecewiseFunction1d saveValue() {
    guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
    int rows = model.getRowCount();

    // Only rows with both cells filled are kept; for a repeated x the later row's y wins, though
    // validateData rejects differing values.
    Map<UnitDouble,UnitDouble> vals = new HashMap<>(); //no duplicates for x-value allowed // FIXME: is the set duplicate checking correct?
    for (int row=0;row<rows;row++) {
      UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
      UnitDouble y = (UnitDouble)model.getValueAt(row, 1);
      if (x!=null && y!=null)
        vals.put(x,y);
    }
    
    // The map has no order, so the entries are sorted by their natural ordering before the
    // function is built.
    List<PiecewiseFunction1d.Entry> entries = new ArrayList<>(theUtil.map(vals.entrySet(), e->new PiecewiseFunction1d.Entry(e.getKey(),e.getValue())));
    Collections.sort(entries);
    return new PiecewiseFunction1d((PiecewiseFunction1d.Entry[])theUtil.toArray(entries, PiecewiseFunction1d.Entry.class));
  }

}
