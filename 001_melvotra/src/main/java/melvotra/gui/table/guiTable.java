package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.Application;
import melvotra.gui.Command;
import melvotra.gui.CommandAction;
import melvotra.gui.ContextMenu;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.Modifiable;
import melvotra.gui.Validateable;
import melvotra.gui.WaitCursorMgr;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUtil;
import melvotra.io.ObjectSelection;
import melvotra.units.UnitDouble;
import melvotra.util.BitOptions;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.Pair;

/** Extends JTable to provide the following features:
 * <OL>
 * <LI>A final, blank row allows the user to easily enter new values without
 *     using the "add" button.</LI>
 * <LI>Keyboard shortcuts for Cut/Copy/Paste/Delete.</LI>
 * <LI>An optional column for row headers.</LI>
 * <LI>An optional popup menu with clipboard and row commands.</LI>
 * <LI>Added support for values entered in the table to be easily validated.</LI>
 * <LI>Automatically sorts the table when the column headers are clicked.</LI>
 * <LI>The blank row on the bottom of the table is not part of the model.
 *     <code>getRowData()</code> returns its temporary values, and
 *     <code>getRowCount()</code> includes it in the count of rows as viewed
 *     by the user.
 * </OL>
 *
 * The table model never receives strings with length==0 as cell values.
 * These are silently converted to <code>null</code> when the value is set.
 */
public class guiTable extends JTable implements ContextMenuModel, Modifiable, Validateable
{
  public static final CustomHeader HEADER_UP = new CustomHeader("graphics/SpinUp.gif");
  public static final CustomHeader HEADER_DOWN = new CustomHeader("graphics/SpinDown.gif");

  public static final String COMMIT_ADD_ROW_ACTION = "CommitAddRow";

  public static final String CUT_ACTION = "Cut";
  public static final String COPY_ACTION = "Copy";
  public static final String PASTE_ACTION = "Paste";
  public static final String DELETE_ACTION = "Delete";

  public static final KeyStroke PASTE_ACCEL =
      KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
  public static final KeyStroke COPY_ACCEL =
      KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
  public static final KeyStroke CUT_ACCEL =
      KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
  public static final KeyStroke DELETE_ACCEL =
      KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

  private static final int ROW_UP = -1;
  private static final int ROW_DOWN = 1;

  public static final int CAN_SORT_NONE = 1;
  public static final int CAN_SORT_ASCENDING = 1 << 1;
  public static final int CAN_SORT_DESCENDING = 1 << 2;
  /**
   * CAN_SORT_ALL is 1 + 2 + 4 = 7, the three sort bits together. It excludes CAN_ADD_ROW and the
   * higher bits.
   */
  public static final int CAN_SORT_ALL = CAN_SORT_NONE + CAN_SORT_ASCENDING + CAN_SORT_DESCENDING;
  public static final int CAN_ADD_ROW = 1 << 3;
  public static final int SHOW_ROW_HEADERS = 1 << 4;
  public static final int CAN_REMOVE_ROW = 1 << 5;

  public static final int ASCENDING = 1;
  public static final int DESCENDING = 2;
  public static final int NONE = 0;

  private static DataFlavor GUITABLE_DATA_FLAVOR =
    new DataFlavor(TableObjectSelection.class, "guiTable Object Selection");

  private RemoveRowCmd d_removeRowCmd;
  private InsertRowCmd d_insertRowCmd;
  private MoveRowUpCmd d_moveRowUpCmd;
  private MoveRowDownCmd d_moveRowDownCmd;
  private EnableSortCmd d_enableSortCmd;
  private CutCmd d_cutCmd;
  private CopyCmd d_copyCmd;
  private PasteCmd d_pasteCmd;
  private DeleteCmd d_deleteCmd;

  private TableModel d_baseModel;
  private SortMod d_sortMod;
  private HashMap<TableColumn,guiTableClipboard> d_clipboards;
  private guiTableClipboard d_defaultClipboard;
  private TableModelValidator d_validator;

  private boolean d_canAddRow;
  private boolean d_showRowHeaders;
  private JTable d_rowHeader;
  private boolean d_canResize;

  //this row is where we will internally keep track of the
  //user's input in the add-row.
  private Object[] d_tempRowValues;
  private boolean d_addRowModified;

  private int d_sortOptions;
  private int d_lastSortColumn;
  private boolean d_delaySort;
  private int d_rowLimit;
  private boolean d_popup;
  private boolean d_nullValuesAllowed;
  private boolean d_isModified;

  private final BitOptions d_options;
  private Set<Integer> d_uneditableCols;
  /** Character inserted between columns when represented as a string. */
  public static final String COL_SEPARATOR = "\t";
  /** Character inserted between rows when represented as a string. */
  public static final String ROW_SEPARATOR = "\n";

  /** Constructs a default <code>guiTable</code> that is initialized with a
   *  default data model, a default column model, and a default selection
   *  model.
   */
  public guiTable()
  {
    this(new guiDefaultTableModel(), CAN_SORT_ASCENDING | CAN_SORT_DESCENDING);
  }

  /** A table of the model with the default options whose columns keep their default widths. */
  public static guiTable newDefaultColumnWidthInstance(TableModel model)
  {
    return new guiTable(model, CAN_SORT_ASCENDING | CAN_SORT_DESCENDING);
  }

  /**
   * Constructs a default <code>guiTable</code> that is initialized with the
   * specified data model, a default column model, and a default selection
   * model.
   *
   * @param model  The data model for the table.
   * @param options Options for the table specified as bitwise ORed flags.
   */
  public guiTable(TableModel model, int options)
  {
    super(model);
    d_rowLimit = Integer.MAX_VALUE;
    d_sortMod = new SortMod();
    d_options = new BitOptions(options);
    d_nullValuesAllowed = true;
    d_uneditableCols = new HashSet<Integer>();

    getTableHeader().setReorderingAllowed(false);

    setColumnSelectionAllowed(true);
    d_canAddRow = ( (options & CAN_ADD_ROW) > 0);
    // By this point d_canResize is already set: the JTable constructor calls the overridden
    // setModel, which records whether the model is a ResizableTableModel. The field has no
    // initializer, so that value survives into this constructor body.
    if(d_canAddRow && !d_canResize)
      throw new IllegalArgumentException
(
  "model must implement ResizableTableModel if canAddRow==true"
);

    if (d_canAddRow)
      getTableHeader().setReorderingAllowed(false);

    d_rowHeader = new guiRowHeader(this);
    d_showRowHeaders = ( (options & SHOW_ROW_HEADERS) > 0);
    // Only the three sort bits are kept. A value of 0 means no sort listener is installed and
    // updateColumnHeaders does nothing.
    d_sortOptions = options & CAN_SORT_ALL;
    if (d_sortOptions > 0)
      getTableHeader().addMouseListener(new SortListener(this));

    addMouseListener(new ContextMenuListener(this));
    d_clipboards = new HashMap<TableColumn,guiTableClipboard>();
    d_defaultClipboard = new DefaultTableClipboard();
    d_validator = null;

    //set up guiTable's default capabilities
    allocateTempRowValues();
    d_popup = true;
    setDefaultEditor(Double.class, new guiDoubleEditor());
    setDefaultRenderer(Double.class, new guiDoubleRenderer());
    setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
    ColorTableCell colorCell = new ColorTableCell();
    setDefaultRenderer(Color.class, colorCell);
    setDefaultEditor(Color.class, colorCell);

    //init actions
    d_removeRowCmd = new RemoveRowCmd();
    d_insertRowCmd = new InsertRowCmd();
    d_moveRowUpCmd = new MoveRowUpCmd();
    d_moveRowDownCmd = new MoveRowDownCmd();
    d_enableSortCmd = new EnableSortCmd();
    d_cutCmd = new CutCmd();
    d_copyCmd = new CopyCmd();
    d_pasteCmd = new PasteCmd();
    d_deleteCmd = new DeleteCmd();

    //set up the sort direction and column
    setSortOrder(getNextAllowedSortOption(true));

    //set up keystrokes/actions
    InputMap im = getInputMap();
    ActionMap am = getActionMap();

    im.put((KeyStroke)getPasteCommand().getValue("AcceleratorKey"),
      PASTE_ACTION);
    am.put(PASTE_ACTION, getPasteCommand());

    im.put((KeyStroke)getCopyCommand().getValue("AcceleratorKey"),
      COPY_ACTION);
    am.put(COPY_ACTION, getCopyCommand());

    im.put((KeyStroke)getCutCommand().getValue("AcceleratorKey"),
      CUT_ACTION);
    am.put(CUT_ACTION, getCutCommand());

    im.put((KeyStroke)getDeleteCommand().getValue("AcceleratorKey"),
      DELETE_ACTION);
    am.put(DELETE_ACTION, getDeleteCommand());
  }

  @Override
  public void addNotify()
  {
    super.addNotify();
    updateColumnHeaders();
  }

  /** Forces the column headers to be updated to reflect the true sort condition. */
  public void forceColumnUpdate()
  {
    updateColumnHeaders();
    super.configureEnclosingScrollPane();
    return;
  }

  /** Specifies whether null values are permitted to be entered into the table.
   *  Note that empty strings will never be entered for a value. These will
   *  automatically be converted to null values. By default, null values are
   *  allowed.
   *
   * @param allowed If <code>false</code>, validation of the table fails on
   *                any null entry.
   */
  public void setNullValuesAllowed(boolean allowed)
  {
    d_nullValuesAllowed = allowed;
    return;
  }

  /** Returns true if null values are permitted to be entered into the table. By
   * default, null values are allowed.
   */
  public boolean getNullValuesAllowed()
  {
    return d_nullValuesAllowed;
  }

  /** Resets the add row to a fresh, unmodified row of empty values. */
  private void allocateTempRowValues()
  {
    d_tempRowValues = allocateRow();
    d_addRowModified = false;
    return;
  }

  private Object[] allocateRow()
  {
    int numCols = getColumnModel().getColumnCount();
    return new Object[numCols];
  }

  /** Adjusts the width of all of the columns in the table to fit the greatest
 * of: the column header size, or the largest value that will be displayed
 * in any of the rows.
 *
 * The preferred scrollable viewport size is also adjusted to the preferred
 * table width, keeping the current viewport height.
 *
 * Note that this function will go through the entire guiTable checking for
 * renderer/editor components. This may be very slow if the guiTable is large and
 * the table column components are complex.
 *
 * @return The new preferred width of the guiTable.
 */
public int autoSizeColumns()
{
    return autoSizeColumns(true, getPreferredScrollableViewportSize().height);
}

public int autoSizeColumns(int preferredScrollHeight)
{
    return autoSizeColumns(true, preferredScrollHeight);
}

  /** Adjusts the width of all of the columns in the table to fit the greatest
 * of: the column header size, or the largest value that will be displayed
 * in any of the rows.
 *
 * Note that this method might be very slow in tables with many rows or complex
 * renderers or editors. The preferred scrollable viewport size is also adjusted
 * to the preferred table width, keeping the current viewport height.
 *
 * @param includeTableValues If true, the renderer component and editor component
 *         for each cell in the table will be checked to see if it exceeds the
 *         length of the column header. The greatest of the bunch is the new column
 *         size. This can be quite slow if the table contains a lot of rows.
 *         If false, only the length of the column header is checked.
 *
 * @return The new preferred width of the guiTable.
 */
public int autoSizeColumns(boolean includeTableValues)
{
    return autoSizeColumns(includeTableValues, getPreferredScrollableViewportSize().height);
}

public int autoSizeColumns(boolean includeTableValues, int preferredScrollHeight)
{
  JLabel tempLabel = new JLabel();
  TableColumn tc;
  Component c;
  Object headerObject;
  Object value;
  TableCellRenderer renderer;
  TableCellEditor editor;
  TableCellRenderer headerRenderer;
  int preferredWidth;

  for (int col = 0; col < getColumnCount(); col++)
  {
    tc = getColumnModel().getColumn(col);

    /* Measures the column header. Note that we use a dummy JLabel to make
       sure that if the header has any borders or padding, it will be
       figured into the preferred column width. */

    headerRenderer = tc.getHeaderRenderer();
    headerObject = tc.getHeaderValue();
    preferredWidth = 0;

    if (headerRenderer != null)
    {
      // The header renderer is called with no table and row/column 0, so only its preferred size
      // is used.
      c = headerRenderer.getTableCellRendererComponent(null,
                                                       tc.getHeaderValue(),
                                                       false,
                                                       false,
                                                       0,
                                                       0);
      preferredWidth = c.getPreferredSize().width;
    }

    else if (headerObject instanceof String)
    {
      tempLabel.setText((String)headerObject);
      // The 20 pixels are padding added to the bare label width. Cell widths below use the same
      // margin.
      preferredWidth = tempLabel.getPreferredSize().width + 20;
    }

    if (includeTableValues)
    {
      //Next, check every cell's renderer or editor. If it is bigger,
      //then set that bigger width to be the minimum column size.
      for (int row = 0; row < getRowCount(); row++)
      {
        value = getValueAt(row, col);
        renderer = getCellRenderer(row, col);

        if (renderer != null)
        {
          c = renderer.getTableCellRendererComponent(this,
                                                     value,
                                                     false,
                                                     false,
                                                     row,
                                                     col);
          if (c != null)
            preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);
        }

        // Editor components are measured as well, because an editor can be wider than the renderer
        // for the same value.
        editor = getCellEditor(row, col);
        if (editor != null)
        {
          c = editor.getTableCellEditorComponent(this,
                                                value,
                                                false,
                                                row,
                                                col);

          if (c != null)
            preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);
        }
      }
    }
    tc.setPreferredWidth(preferredWidth);
  }

  //adjust default vp size
  setPreferredScrollableViewportSize(new Dimension(getPreferredSize().width,
                                                   preferredScrollHeight));
  return getPreferredSize().width;
}

  /** Returns a single row of the table. For all rows in the model, return the
   *  row requested. For the blank row at the end of the table, return its
   *  temporary values. Returns null for rows outside the table.
   *
   * @param row An int representing the row to return. This value is in terms
   *            of the sorted indices of the table model.
   */
  public Object[] getRowData(int row)
  {
    if (isAddRow(row))
      return d_tempRowValues;
    else if (row < 0 || row >= getRowCount())
      return null;
    else
    {
      // Returns a copy of the view values. For the add row, the returned array is the live
      // temporary row itself.
      Object[] result = new Object[getColumnCount()];
      int numCols = result.length;
      for (int i = 0; i < numCols; i++)
        result[i] = getValueAt(row, i);

      return result;
    }
  }

  /** Returns a boolean corresponding to whether or not <code>row</code> is the
   *  addrow (the blank row at the bottom of the table).
   */
  public boolean isAddRow(int row)
  {
    int modelRows = super.getRowCount();
    // The blank add row exists only when adding is enabled, the index is exactly one past the last
    // model row, the model can still grow, and the index is below the row limit. Example: a model
    // with 3 rows and maxRows 5 has its add row at index 3. With maxRows 3 there is no add row.
    return d_canAddRow && (row == modelRows) &&
           ( ( (ResizableTableModel)d_baseModel).getMaxRows() > modelRows) &&
           row < d_rowLimit;
  }

  public void setRowLimit(int rowLimit)
  {
    d_rowLimit = rowLimit;
    return;
  }

  @Override
  public void setModel(TableModel model)
  {
    // setModel runs from inside the JTable constructor, before this class's fields are assigned,
    // so d_sortMod can still be null here. The guiTable constructor later assigns a fresh SortMod
    // to d_sortMod.
    if(d_sortMod == null)
        d_sortMod = new SortMod();

    d_baseModel = model;
    d_canResize = (d_baseModel instanceof ResizableTableModel);
    //Must use resort instead of resortDir
    //to take the model passed in as an argument
    resort();
    super.setModel(d_baseModel);
    return;
  }

  @Override
  protected void configureEnclosingScrollPane()
  {
    super.configureEnclosingScrollPane();
    if (!d_showRowHeaders)
      return;

    //get the scrollpane we want
    Container p = getParent();
    if (p instanceof JViewport)
    {
      Container gp = p.getParent();
      if (gp instanceof JScrollPane)
      {
        JScrollPane scrollPane = (JScrollPane) gp;
        JViewport viewport = scrollPane.getViewport();
        // The row header is installed only when this table is the viewport's view.
        if (viewport == null || viewport.getView() != this)
          return;

        //show the row header alongside this table
        scrollPane.setRowHeaderView(getRowHeader());
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    if (d_rowHeader != null)
      d_rowHeader.setEnabled(enabled);
    if (getTableHeader() != null)
      getTableHeader().setEnabled(enabled);
    super.setEnabled(enabled);
    return;
  }

  @Override
  public Color getBackground()
  {
    if (isEnabled())
      return super.getBackground();
    else
    {
      Container parent = getParent();
      // While disabled, the table takes its parent's background, or null when it has no parent.
      return (parent != null ? parent.getBackground() : null);
    }
  }

  @Override
  /** Coordinates this change with the rowHeader.
   */
  public void setRowHeight(int row, int rowHeight)
  {
    super.setRowHeight(row, rowHeight);
    if(d_rowHeader != null)
        d_rowHeader.setRowHeight(row, rowHeight);
    return;
  }

  @Override
  /** Coordinates this change with the rowHeader.
   */
  public void setRowHeight(int rowHeight)
  {
    super.setRowHeight(rowHeight);
    if(d_rowHeader != null)
        d_rowHeader.setRowHeight(rowHeight);
    return;
  }

  @Override
  /** Coordinates this change with the rowHeader.
   */
  public void setRowMargin(int rowMargin)
  {
    super.setRowMargin(rowMargin);
    if(d_rowHeader != null)
        d_rowHeader.setRowMargin(rowMargin);
    return;
  }

  @Override
  public JPopupMenu getContextMenu(MouseEvent e)
  {
    if (!isEnabled() || !d_popup)
      return null;

    int row = rowAtPoint(e.getPoint());
    int col = columnAtPoint(e.getPoint());

    //If we're not right clicking on a selected cell,
    //update the newly selected cell
    if (row >= 0 && col >= 0 &&
        !isCellSelected(row, col))
    {
      setRowSelectionInterval(row, row);
      setColumnSelectionInterval(col, col);
    }

    List<Command> commands = new ArrayList<Command>();

    commands.add(d_cutCmd);
    commands.add(d_copyCmd);
    commands.add(d_pasteCmd);

    if (canAddRow())
    {
      commands.add(d_insertRowCmd);
      commands.add(d_removeRowCmd);
      commands.add(d_moveRowUpCmd);
      commands.add(d_moveRowDownCmd);
    }
    else if (d_options.get(CAN_REMOVE_ROW))
    {
      commands.add(d_removeRowCmd);
    }
    return ContextMenu.menuFromCommands(commands.toArray(new Command[commands.size()]));
  }

  public void setAllowPopup(boolean b)
  {
    d_popup = b;
    return;
  }

  public boolean canAddRow()
  {
    return d_canAddRow;
  }

  public Component getRowHeader()
  {
      return d_rowHeader;
  }

   /** Returns the number of rows in the model, including the blank row
    *  on the bottom if <code>canAddRow()</code> returns true.
    */
   @Override
   public int getRowCount()
   {
     // The view row count is the model count plus one when the add row is present. Every loop
     // bounded by getRowCount therefore also visits the add row.
     int numRows = super.getRowCount();
     if (isAddRow(numRows))
       ++numRows;
     return numRows;
   }

   /** @return Returns value normally, unless the value corresponds to the
    *          add row, in which case a temporary value is returned.
    */
   @Override
   public Object getValueAt(int row, int col)
   {
     // Add-row cells are never in the model. Reads and writes for them go to d_tempRowValues,
     // indexed by the view column.
     if ( isAddRow(row))
       return d_tempRowValues[col];
     else
       return super.getValueAt(row, col);
   }

   /** Sets the value as usual, unless the value corresponds to the add row,
    *  in which case a temporary value corresponding to that cell is set
    *  instead.
    */
   @Override
   public void setValueAt(Object value, int row, int col)
   {
     // Empty strings become null before they reach the model or the add row, so the model never
     // stores "".
     if (value instanceof String)
     {
       if( ( (String) value).length() == 0)
         value = null;
     }

     if (isAddRow(row))
     {
       d_tempRowValues[col] = value;
       // The modified flag is set while any add-row cell holds a value.
       d_addRowModified = Arrays.stream(d_tempRowValues).anyMatch(v -> v != null);
       repaint(getCellRect(row, col, true));
     }
     else
     {
       super.setValueAt(value, row, col);
     }
   }

   @Override
   public int convertColumnIndexToModel(int viewColumnIndex)
   {
     // For resizable models, a view column beyond the column model is passed through unchanged
     // rather than delegated to JTable.
     if (viewColumnIndex >= getColumnModel().getColumnCount() && d_canResize)
       return viewColumnIndex;
     else
       return super.convertColumnIndexToModel(viewColumnIndex);
   }

   /** Allows the user to easily remove rows. */
   public RemoveRowCmd getRemoveRowCommand()
   {
      return d_removeRowCmd;
   }

   /** Allows the user to easily insert rows. */
   public InsertRowCmd getInsertRowCommand()
   {
     return d_insertRowCmd;
   }

   /** Allows the user to easily move rows up in the table. */
   public MoveRowUpCmd getMoveRowUpCommand()
   {
     return d_moveRowUpCmd;
   }

   /** Allows the user to easily move rows down in the table. */
   public MoveRowDownCmd getMoveRowDownCommand()
   {
     return d_moveRowDownCmd;
   }

   /** Allows the sorting of the table to be enabled or diabled by the user. */
   public EnableSortCmd getEnableSortCommand()
   {
     return d_enableSortCmd;
   }

   private Object[][] convertToObjArr2(int[][] values)
   {
     // A null first row produces rows of length 0. Otherwise the width of every row is taken from
     // the first row.
     if (values == null || values.length == 0)
       return new Integer[0][0];
     else if (values[0] == null)
     {
       Integer[][] out = new Integer[values.length][0];
       return out;
     }
     else
     {
       Integer[][] out =
         new Integer[values.length][values[0].length];
       for (int i = 0; i < out.length; i++)
       {
         for (int j = 0; j < out[0].length; j++)
           out[i][j] = Integer.valueOf(values[i][j]);
       }
       return out;
     }
   }

   private Object[][] convertToObjArr2(double[][] values)
   {
     if (values == null || values.length == 0)
       return new Double[0][0];
     else if (values[0] == null)
     {
       Double[][] out = new Double[values.length][0];
       return out;
     }
     else
     {
       Double[][] out =
         new Double[values.length][values[0].length];
       for (int i = 0; i < out.length; i++)
       {
         for (int j = 0; j < out[0].length; j++)
           out[i][j] = Double.valueOf(values[i][j]);
       }
       return out;
     }
   }

   /** Transposes a two-dimensional double array. Must be properly formed, i.e.
    *  not a jagged array, or this will throw an exception.
    *
    *  @return An array of dimensions [values[0].length][values.length] with
    *          the data from <code>values</code> transposed.
    */
   public static double[][] transpose(double[][] values)
   {
     // A null outer array, or a null first row, is returned as is. An empty outer array throws
     // when values[0] is read.
     if(values == null || values[0] == null)
        return values;

     double[][] tmp = new double[values[0].length][values.length];
     for(int i=0; i<values.length; i++)
     {
        for(int j=0; j<values[0].length; j++)
            tmp[j][i] = values[i][j];
     }

     return tmp;
   }

   protected void lockSort()
   {
     d_delaySort = true;
   }

   protected void freeSort()
   {
     d_delaySort = false;
   }

   class InsertRowCmd extends AbstractCommand
   {
    public InsertRowCmd()
    {
      super
      (
        Intl.intl("Insert Row"),
        "graphics/RowInsertBefore16.gif"
      );
    }

    @Override
    public boolean isEnabled()
    {
      return guiTable.this.isEnabled() && guiTable.this.getSortOrder() == NONE;
    }

    @Override
    public void execute()
    {
      if (!isEnabled())
        return;

      guiTable.this.requestFocus();
      // The insert happens at the selected row, pushing it down. With no selection, it happens at
      // the last row, or at 0 for an empty table.
      int insertRow = 0;
      if(!guiTable.this.d_canResize)
          return;

      insertRow = guiTable.this.getSelectedRow();
      //if the addrow is going to be pushed down...
      if (guiTable.this.isAddRow(insertRow) &&
          (guiTable.this.d_addRowModified || guiTable.this.isEditing()))
      {
        guiTable.this.validateData(false, true);
        insertRow = guiTable.this.getRowCount() - 1;
      }
      else
      {
        if (insertRow < 0)
        {
          if (guiTable.this.getRowCount() == 0)
            insertRow = 0;
          else
            insertRow = guiTable.this.getRowCount()-1;
        }
        TableCellEditor e = guiTable.this.getCellEditor();

        if (e != null)
          guiTable.this.getCellEditor().stopCellEditing();

        ((ResizableTableModel)guiTable.this.d_baseModel).insertRow
          (insertRow, guiTable.this.allocateRow());
        guiTable.this.setRowSelectionInterval(insertRow, insertRow);
      }
    }
  }

  class RemoveRowCmd extends AbstractCommand
  {
    public RemoveRowCmd()
    {
      super
      (
        Intl.intl("Remove Row"),
        "graphics/RowDelete16.gif"
      );
    }

    @Override
    public boolean isEnabled()
    {
      return guiTable.this.isEnabled();
    }

    @Override
    public void execute()
    {
      if (!isEnabled()) return;
      guiTable.this.requestFocus();
      guiTable.this.removeSelectedRows();
    }
  }

  class MoveRowUpCmd extends AbstractCommand
  {
    public MoveRowUpCmd()
    {
      super(Intl.intl("Move Up"), "graphics/Up16.gif");
    }

    @Override
    public boolean isEnabled()
    {
      return guiTable.this.isEnabled() && guiTable.this.getSortOrder() == NONE;
    }

    @Override
    public void execute()
    {
      if (!isEnabled()) return;
      guiTable.this.requestFocus();
      guiTable.this.moveRows(ROW_UP);
    }
  }

  /** Moves all selected rows one row up or down in the table. */
  public void moveRows(int direction)
  {
    int[] rows = getSelectedRows();
    int numRows = rows.length;

    if (numRows == 0) //only move if rows are selected
      return;

    int lastRow = numRows - 1;
    Object[][] rowData = new Object[numRows][];
    Arrays.sort(rows);

    // Moving stops when any selected row would leave the range. Moving up stops at the first row.
    // Moving down stops at the last row, or when the next row is the add row, which cannot be
    // swapped into.
    if (direction == ROW_UP && rows[0] == 0 ||
        direction == ROW_DOWN && (rows[lastRow] == getRowCount() - 1 ||
                                  isAddRow(rows[lastRow] + 1)))
      return;

    int currRow;
    if (d_canResize)
    {
      ResizableTableModel mod = (ResizableTableModel) d_baseModel;
      // The add row is not in the model, so it is dropped from the rows to move.
      if (isAddRow(rows[lastRow])) //the add row is not part of the model
        --lastRow;

      // Removing from the highest index down keeps the lower indices valid. Reinserting in
      // ascending order at index plus direction restores the block shifted by one. Example: moving
      // rows 2 and 3 down removes 3, then 2, then inserts at 3 and 4.
      for (currRow = lastRow; currRow >= 0; --currRow)
      {
        rowData[currRow] = getRowData(rows[currRow]);
        mod.removeRow(rows[currRow]);
      }

      for (currRow = 0; currRow <= lastRow; ++currRow)
        mod.insertRow(rows[currRow] + direction, rowData[currRow]);

      ListSelectionModel lsm = getSelectionModel();
      int mode = lsm.getSelectionMode();
      // The selection is rebuilt to follow the moved rows, using whatever each selection mode
      // allows.
      if (mode == ListSelectionModel.SINGLE_SELECTION)
        setRowSelectionInterval(rows[0] + direction, rows[0] + direction);
      else if (mode == ListSelectionModel.SINGLE_INTERVAL_SELECTION)
        setRowSelectionInterval(rows[0] + direction,
                                rows[lastRow] + direction);
      else if (mode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
      {
        for (int i = 0; i <= lastRow; i++)
          lsm.addSelectionInterval(rows[i] + direction,
                                   rows[i] + direction);

      }
    }
    else
    {
      throw new RuntimeException
        ("It should be possible to move rows on a non-resizable guiTable, "
         + "but that option is not currently implemented.");
    }
    return;
  }

  class MoveRowDownCmd extends AbstractCommand
  {
    public MoveRowDownCmd()
    {
      super(Intl.intl("Move Down"), "graphics/Down16.gif");
    }

    @Override
    public boolean isEnabled()
    {
      return guiTable.this.isEnabled() && guiTable.this.getSortOrder() == NONE;
    }

    @Override
    public void execute()
    {
      if (!isEnabled()) return;
      guiTable.this.requestFocus();
      guiTable.this.moveRows(ROW_DOWN);
    }
  }

  class EnableSortCmd extends AbstractCommand
  {
    private boolean d_sortAllowed;
    public EnableSortCmd()
    {
      super("Sort", null);
      // This reads d_sortOptions of the outer table. That works because the command is built after
      // d_sortOptions is assigned in the constructor.
      d_sortAllowed = ( (d_sortOptions & (CAN_SORT_ASCENDING | CAN_SORT_DESCENDING))
                        > 0);
    }

    @Override
    public boolean isSelected()
    {
      return d_sortAllowed;
    }

    @Override
    public boolean isEnabled()
    {
      return guiTable.this.isEnabled();
    }

    @Override
    public void execute()
    {
      if (!isEnabled()) return;
      guiTable.this.requestFocus();
      if (d_sortAllowed)
      {
        d_sortAllowed = false;
        // Only the NONE bit remains, so every later setSortOrder call except NONE is ignored until
        // sorting is re-enabled.
        d_sortOptions = CAN_SORT_NONE;
        setSortOrder(NONE);
      }
      else
      {
        d_sortAllowed = true;
        // Re-enabling sets all three bits, whatever options the table was constructed with.
        d_sortOptions = d_sortOptions | CAN_SORT_ALL;
      }
      guiTable.this.repaint();
    }
  }

  private abstract class TableCommand extends CommandAction
  {
      private final BiConsumer<ActionEvent, guiTable> d_action;
      public TableCommand(String title, String icon, KeyStroke accel, BiConsumer<ActionEvent, guiTable> action)
      {
          super(title, icon);
          putValue(ACCELERATOR_KEY, accel);
          d_action = action;
      }

      @Override
      public boolean isEnabled()
      {
        return guiTable.this.isEnabled();
      }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (!isEnabled()) return;
        
        WaitCursorMgr wcursor = new WaitCursorMgr(guiTable.this);
        wcursor.beginWaitCursor();
        try
        {
            d_action.accept(e, guiTable.this);
            guiTable.this.requestFocus();
        }
        finally
        {
            wcursor.endWaitCursor();
        }
      }
  }
    
  private class DeleteCmd extends TableCommand
  {
    public DeleteCmd()
    {
        super(Intl.intl("Delete"), "graphics/RowDelete16.gif",
            DELETE_ACCEL, (e,t) -> t.delete());
    }
  }

  private class CutCmd extends TableCommand
  {
    public CutCmd()
    {
        super(Intl.intl("Cut"), "graphics/Cut16.gif",
            CUT_ACCEL, (e, t) -> t.cut());
    }
  }

  private class CopyCmd extends TableCommand
  {
    public CopyCmd()
    {
        super(Intl.intl("Copy"), "graphics/Copy16.gif",
            COPY_ACCEL, (e, t) -> t.copy());
    }
  }

  private class PasteCmd extends TableCommand
  {
    public PasteCmd()
    {
        super(Intl.intl("Paste"), "graphics/Paste16.gif",
            PASTE_ACCEL, (e, t) -> t.paste());
    }
  }

  /** Each column can have it's own custom clipboard-reading and writing
   * capabilities. This allows the class type to be known before the objects
   * are written to the clipboard so that they can later be cast back as the
   * correct type.
   * @param viewColumn Column in view coordinates corresponding to the clipboard
   *          that is desired (from a JTable's perspective).
   * @return If a user has added a custom clipboard using
   *         <code>setClipboard()</code>, that clipboard is returned. Otherwise,
   *         a default clipboard will be returned.
   */
  public guiTableClipboard getClipboard(int viewColumn)
  {
      // Assertions enforce the view column range only when they are enabled. Otherwise getColumn
      // rejects a bad index.
      assert viewColumn>=0 && viewColumn<getColumnCount();
      TableColumn column =
              getColumnModel().getColumn(viewColumn);

      guiTableClipboard cb = d_clipboards.get(column);
      if (cb == null)
        return d_defaultClipboard;
      else
        return cb;
  }

  /** Sets the clipboard of the columns that have none of their own. */
  public void setClipboard(guiTableClipboard cb)
  {
      d_defaultClipboard = cb;
  }

  /** Each column can have it's own custom clipboard-reading and writing
   * capabilities. This allows the class type to be known before the objects
   * are written to the clipboard so that they can later be cast back as the
   * correct type.
   *
   * @param columnClass Column corresponding to the class type of cb. Any
   *          available columns matching the signature of <code>columnClass</code>
   *          will be assigned to the new clipboard.
   * @param cb Custom clipboard to use when cutting&pasting.
   */
  public void setClipboard(Class columnClass, guiTableClipboard cb)
  {
      for(int m=0; m<getColumnCount(); m++)
      {
          if(getColumnClass(m).equals(columnClass))
            setClipboard(m, cb);
      }
  }

  /** Each column can have it's own custom clipboard-reading, writing, and
   *   pasting capabilities. This allows the class type to be known before the
   *   objects are written to the clipboard so that they can later be cast back
   *   as the correct type. Setting the clipboard to <code>null</code> will
   *   cause the default clipboard capabilities to be used.
   *
   * @param viewColumn Column in view coordinates corresponding to the
   *          column for which the caller desires to set the clipboard.
   *          (from a JTable's perspective).
   * @param cb Custom clipboard to use when cutting&pasting.
   *
   */
  public void setClipboard(int viewColumn, guiTableClipboard cb)
  {
      assert viewColumn>=0 && viewColumn<getColumnCount();
      TableColumn column =
              getColumnModel().getColumn(viewColumn);
      // Clipboards are keyed by the TableColumn object, so they follow a column even if its view
      // position changes.
      d_clipboards.put(column, cb);
  }

  public <T> void setColumnOptions(int column, @SuppressWarnings("unchecked") T... options)
  {
      setColumnOptions(column, Arrays.asList(options));
  }

  public <T> void setColumnOptions(int column, Collection<T> options)
  {
      @SuppressWarnings("unchecked")
      ComboBoxTableCell<T> cell = new ComboBoxTableCell<T>(options);
      // The combo column also gets a clipboard restricted to the same options.
      setClipboard(column, new LimitedTableClipboard(options));
      getColumnModel().getColumn(column).setCellRenderer(cell);
      getColumnModel().getColumn(column).setCellEditor(cell);
  }

  /** Provides a representation of a table model selection as a two-dimensional
   * matrix of serializable objects.
   */
  protected static class TableObjectSelection implements java.io.Serializable
  {
    static final long serialVersionUID = 1L;

    private final TreeMap<Integer,Map<Integer,Serializable>> d_rowMap;

      public TableObjectSelection()
      {
          d_rowMap = new TreeMap<Integer,Map<Integer,Serializable>>();
      }

    public void setObject( int row, int col, Serializable obj )
    {
        Map<Integer,Serializable> colMap = d_rowMap.get(Integer.valueOf(row));
        if(colMap == null)
        {
            colMap = new TreeMap<Integer,Serializable>();
            d_rowMap.put(Integer.valueOf(row), colMap);
        }
        colMap.put(Integer.valueOf(col), obj);
    }

    /** Gets the rows for which columns are availble for object returns (in order). */
    public Set<Integer> getAvailableRows()
    {
        return d_rowMap.keySet();
    }

    /** Gets a mapping specifying all of the columns available for the given row in increasing order. */
    public Map<Integer,Serializable> getObjectsForRow(int row)
    {
        return d_rowMap.get(Integer.valueOf(row));
    }
  }

  protected static TableObjectSelection  getClipboardContents(
      Transferable contents) {
      TableObjectSelection data = null;

      try {
          // The table's own object flavor is preferred. If the clipboard content came from
          // elsewhere, its plain text is parsed as tab- and newline-separated cells.
          data = (TableObjectSelection) contents.getTransferData(GUITABLE_DATA_FLAVOR);
      } catch (IOException ioe) {
          ioe.printStackTrace();
      } catch (UnsupportedFlavorException udfe) {
        // Try to parse the content of the clipboard as a string instead

        try {
          String clipboardText =
            (String) contents.getTransferData(DataFlavor.stringFlavor);
          data = parsePastedString(clipboardText);
        } catch (IOException ioe) {
          ioe.printStackTrace();
        } catch (UnsupportedFlavorException udfe2) {
          udfe2.printStackTrace();
        }
      }

      return data;
  }

  private static TableObjectSelection parsePastedString(String str) {
      TableObjectSelection objSel = new TableObjectSelection();

      int rowIx = 0;
      // String.split drops trailing empty strings, so the newline that copy appends after the last
      // row does not create an extra empty row.
      for (String row : str.split(ROW_SEPARATOR) ) {
          parsePastedRowString(objSel, row, rowIx);
          rowIx++;
      }

      return objSel;
  }

  private static void parsePastedRowString(TableObjectSelection objSel,
                               String str, int row){
      int col = 0;
      String lastColToken = "";
      String currColToken = "";

      // Must set returnDelims == true since this is needed to distinguish
      // between empty columns and other columns.
      StringTokenizer columns =
          new StringTokenizer(str, COL_SEPARATOR, true);
      while (columns.hasMoreTokens()) {
          currColToken = columns.nextToken();
          if (currColToken.equals(COL_SEPARATOR)) {
              // Place a String in the column if there was an empty column
              if (lastColToken.equals(COL_SEPARATOR))
                  objSel.setObject(row, col, "");
              else
                  objSel.setObject(row, col, lastColToken);
              col++;
          }
          lastColToken = currColToken;
      }

      // The final token is stored only if it is text. A row ending in a separator has already
      // stored its last cell.
      if (!lastColToken.equals(COL_SEPARATOR))
          objSel.setObject(row, col, lastColToken);
  }

  /** Copies the selection to the clipboard and returns a
   * boolean corresponding to whether the action was successful.
   */
  public boolean copy()
  {
    int[] selCols = getSelectedColumns();
    int[] selRows = getSelectedRows();

    if (selCols.length == 0 || selRows.length==0) {
      return false;
    }

    Arrays.sort(selRows);
    Arrays.sort(selCols);

    int row;
    int col;

    TableObjectSelection objRep = new TableObjectSelection();
    for(int r: selRows) {
      for(int c: selCols) {
          row = r;
          col = c;
          Object value = getValueAt(row, col);
          // Non-serializable values are left out of the object form, but they still appear in the
          // text form below.
          if (value instanceof Serializable || value == null) {
            objRep.setObject(row, col, (Serializable) value);
          }
        }
      }

    StringBuilder strRep = new StringBuilder();
    int firstRow = selRows[0];
    int lastRow = selRows[selRows.length-1];
    int firstCol = selCols[0];
    int lastCol = selCols[selCols.length-1];

    // The text form covers the whole rectangle from the first to the last selected row and column,
    // including unselected cells in gaps. Each cell is followed by a tab, and each row by a
    // newline.
    for (row = firstRow; row <= lastRow; ++row) {
      for(col = firstCol; col <= lastCol; ++col)
      {
        Object value = getValueAt(row, col);
        if (value != null)
          strRep.append(value);
        strRep.append(COL_SEPARATOR);
      }
      strRep.append(ROW_SEPARATOR);
    }

    ObjectSelection sel = new ObjectSelection(objRep, strRep.toString(),
        GUITABLE_DATA_FLAVOR);

    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    try {
      cb.setContents(sel, sel);
      return true;
    } catch (IllegalStateException e) {
      guiUtil.showError(Application.getApp(),
          Intl.intl("Clipboard Unavailable"),
          Intl.intl("The clipboard is unavailable."), e);
      return false;
    }
  }

    /** Performs a copy, then programatically deletes every cell in the
     * selection that can be editted.
     *
     * @return true if the cut was successful.
     */
    public boolean cut()
    {
      // The delete runs only when the copy succeeded.
      if (!copy())
        return false;
      delete();
      return true;
    }

  /** Pastes copied data from system clipboard to this clipboard. */
  public void paste()
  {
    int pasteRow = getSelectedRow();
    int pasteCol = getSelectedColumn();

    if(pasteRow<0)
        pasteRow = 0;
    if(pasteCol<0)
        pasteCol = 0;

    // Every path out of the try must call freeSort. Otherwise later model changes would stop
    // triggering resorts.
    lockSort();
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    try {
      TableObjectSelection objSel =
          getClipboardContents(clipboard.getContents(this));

      if (objSel == null) {
        freeSort();
        return;
      }

      Set<Integer> rows = objSel.getAvailableRows();
      if( rows.isEmpty() ) {
        freeSort();
        return;
      }

      Collection<Integer[]> noPasteCells = new Vector<Integer[]>();

      // Values to shift the rows and columns that the data is pasted into
      int firstRow = rows.iterator().next().intValue();
      int firstCol = objSel.getObjectsForRow(firstRow).keySet().iterator().next().intValue();

      for( int row : rows )
      {
        Map<Integer,Serializable> colMap = objSel.getObjectsForRow(row);
        Iterator<Integer> colIt = colMap.keySet().iterator();
        // Keys and values are walked in parallel. This relies on both views of the same TreeMap
        // iterating in ascending column order.
        for( Serializable obj : colMap.values() )
        {
          int col = colIt.next().intValue();
          int curPasteRow = row - firstRow + pasteRow;
          int curPasteCol = col - firstCol + pasteCol;

          // Cells that fall past the table's edge, or onto non-editable cells, are skipped
          // silently. Only pastes that the clipboard rejects are reported.
          if (curPasteRow < getRowCount() &&
              curPasteCol < getColumnCount() &&
              isCellEditable(curPasteRow, curPasteCol)) {

            boolean pasted = pasteData(obj, curPasteRow, curPasteCol);

            if (!pasted) {
              noPasteCells.add(new Integer[]{curPasteRow, curPasteCol});
            }
          }
        }
      }

      revalidate();
      repaint();

      // Generate a message box informing the user that certain cells were
      // not pasted
      if (!noPasteCells.isEmpty()) {
        String[] messages = new String[noPasteCells.size()];
        int index = 0;
        for (Integer[] cell : noPasteCells) {
          assert cell.length == 2;
          messages[index++] = formatCellName(cell[0], cell[1]);
        }

        Arrays.sort(messages);

        StringBuilder message = new StringBuilder(
            Intl.intl("The copied values could not be "
            + "pasted into the following cells:") + ROW_SEPARATOR);
        for (String mes : messages) {
          message.append(mes);
          message.append(ROW_SEPARATOR);
        }

        Window parent = (Window)SwingUtilities.getAncestorOfClass
            (Window.class, this);
        JOptionPane.showMessageDialog
          (parent,
           message.toString(),
           Intl.intl("Paste Warning"),
           JOptionPane.WARNING_MESSAGE);
      }

      freeSort();
      resort();
    }
    catch (IllegalStateException e)
    {
      freeSort();
      guiUtil.showError(Application.getApp(),
          Intl.intl("Clipboard Unavailable."),
          Intl.intl("The clipboard is unavailable."), e);
      return;
    }

  }

  // helper method, converts row and column indices
  // into a readable name of a cell.
  private String formatCellName(int row, int col) {
    try {
      // the column-header from the column-model from the user-view
      Object headerVal = getColumnModel().getColumn(col).getHeaderValue();
      // If the header lookup throws, the cell name falls back to 1-based column and row numbers.
      return String.format(Intl.intl("Column \"%s\", Row %d"),
                           headerVal, row+1);
    } catch (Exception e) {
      return String.format(Intl.intl("Column %1$d, Row %2$d"), col+1, row+1);
    }
  }

  // Returns true if the pasted data is succefully pasted into the table model.
  private boolean pasteData(Object data, int row, int col)
  {
    // With a fixed-size model, a target outside the table counts as success, so it is not reported
    // as a failed paste.
    if (!d_canResize && !isInTable(row, col))
      return true;

    guiTableClipboard cb = getClipboard(col);
    return cb.pasteObject(this, data, row, col);
  }

  private boolean isInTable(int row, int col) {
    return row >= 0 && row < getRowCount() &&
           col >= 0 && col < getColumnCount();
  }

  public DeleteCmd getDeleteCommand()
  {
      return d_deleteCmd;
  }

  public CutCmd getCutCommand()
  {
    return d_cutCmd;
  }

  public CopyCmd getCopyCommand()
  {
    return d_copyCmd;
  }

  public PasteCmd getPasteCommand()
  {
    return d_pasteCmd;
  }

  /* Row index conversion goes through the sort mapping. */
  @Override
  public int convertRowIndexToView(int modelRowIndex)
  {
    return d_sortMod.getSortIndex(modelRowIndex);
  }

  @Override
  public int convertRowIndexToModel(int viewRowIndex)
  {
    return d_sortMod.getModelIndex(viewRowIndex);
  }

  public int getSortOrder()
  {
    return d_sortMod.getSortOrder();
  }

  public void setSortOrder(int sortOrder)
  {
    if(isSortOrderAllowed(sortOrder))
    {
      resortDir(sortOrder);
      updateColumnHeaders();
    }
  }

  /** Determines whether the order specified by
   * <code>sortOrder</code> is allowed, or at least whether it
   * should be allowed according to the options specified during
   * construction.
   *
   * @param sortOrder Sort order to test one of
   *    <code>NONE</code>, <code>ASCENDING</code>, or
   *    <code>DESCENDING</code>.
   */
  public boolean isSortOrderAllowed(int sortOrder)
  {
     return sortOrder == NONE && (d_sortOptions & CAN_SORT_NONE) > 0 ||
            sortOrder == ASCENDING && (d_sortOptions & CAN_SORT_ASCENDING) > 0 ||
            sortOrder == DESCENDING &&  (d_sortOptions & CAN_SORT_DESCENDING) > 0;
  }

  public boolean setSortColumn(int colIndex)
  {
    if (!getCanSortColumn(colIndex))
      return false;

    d_lastSortColumn = d_sortMod.getSortColumn();
    resortCol(colIndex);
    updateColumnHeaders();
    return true;
  }

  public boolean getCanSortColumn(int colIndex)
  {
    Class clazz = getColumnClass(colIndex);
    return Comparable.class.isAssignableFrom(clazz);
  }

  public int getSortColumn()
  {
    return d_sortMod.getSortColumn();
  }

  private void updateColumnHeaders()
  {
    if (d_sortOptions == 0)
      return;

    if (getTableHeader() == null)
    {
      System.out.println("Warning: null TableHeader, can't update.");
      return;
    }
    // d_lastSortColumn holds the previous sort column, so its arrow header can be cleared before
    // the new one is drawn.
    int oldViewCol = convertColumnIndexToView(d_lastSortColumn);
    int viewCol = convertColumnIndexToView(d_sortMod.getSortColumn());
    if (oldViewCol >= 0)
    {
      TableColumn column = getColumnModel().getColumn(oldViewCol);
      column.setHeaderRenderer(null);
    }

    if (viewCol >= 0)
    {
      TableColumn column = getColumnModel().getColumn(viewCol);
      if (d_sortMod.getSortOrder() == ASCENDING)
        column.setHeaderRenderer(HEADER_UP);
      else if (d_sortMod.getSortOrder() == DESCENDING)
        column.setHeaderRenderer(HEADER_DOWN);
    }
    getTableHeader().repaint();
  }

  /* Resorts 'd_baseModel' with the current sort column and order.
   */
  private void resort()
  {
    resort(d_baseModel, d_sortMod.getSortColumn(), d_sortMod.getSortOrder());
  }

  private void resortCol(int col)
  {
    resort(d_baseModel, col, d_sortMod.getSortOrder());
  }

  private void resortDir(int dir)
  {
    resort(d_baseModel, d_sortMod.getSortColumn(), dir);
  }

  /**
   * The selection is converted to a model index before sorting and back to a view index
   * afterwards, so the same data row stays selected after reordering.
   */
  private void resort(TableModel mod, int column, int dir)
  {
    int oldSelection = getSelectedRow();
    oldSelection = convertRowIndexToModel(oldSelection);
    d_sortMod.sort(mod, column, dir);

    if (oldSelection >= 0)
    {
      int newRow = convertRowIndexToView(oldSelection);

      // A valid model index can still map to nothing, for example after rows were removed. The
      // selection is then left alone.
      if (newRow >= 0 && getRowCount() > 0) //to avoid really rare error.
        super.setRowSelectionInterval(newRow, newRow);
    }
  }

  private int getNextAllowedSortOption(boolean reset)
  {
    int currOption = getSortOrder();
    if (reset) currOption = NONE;
    int nextOption = getNextSortOption(currOption);
    // The cycle is NONE, ASCENDING, DESCENDING, NONE. The loop stops after one full round back to
    // the start, so it always ends, and falls back to NONE when nothing else is allowed.
    while (nextOption != currOption)
    {
      if (isSortOrderAllowed(nextOption))
        return nextOption;
      else
        nextOption = getNextSortOption(nextOption);
    }
    return NONE;
  }

  private int getNextSortOption(int currOption)
  {
    if (currOption == NONE)
      return ASCENDING;
    else if (currOption == ASCENDING)
      return DESCENDING;
    else
      return NONE;
  }

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
                                      int condition, boolean pressed)
  {
    //Enter, or Tab on the last column, commits a modified add row
    if ( (e.getKeyCode() == KeyEvent.VK_ENTER ||
          (e.getKeyCode() == KeyEvent.VK_TAB &&
           getSelectedColumn() == getColumnCount() - 1)) &&
        !ks.isOnKeyRelease() &&
        isAddRow(getSelectedRow()) &&
        (addRowIsModified() || isEditing())
        )
    {
      validateData(false, true);
      return true;
    }
    return super.processKeyBinding(ks, e, condition, pressed);
  }

  /**
   * "Deletes" the editable table entries selected by the user, setting
   * them to <code>null</code>.
   * Resort causes row ordering to change immediately.
   */
  public void delete()
  {
    requestFocus();
    lockSort();
    boolean modified = false;

    int[] selRows = getSelectedRows();
    int[] selCols = getSelectedColumns();

    for(int r: selRows) {
      for(int c: selCols) {
        if(isCellEditable(r, c))
        {
          // Only cells that actually hold a value count as modified, so deleting blanks does not
          // trigger a resort.
          Object existing = getValueAt(r,c);
          if (existing != null)
          {
            modified = true;
            setValueAt(null, r, c);
          }
        }
      }
    }
    freeSort();
    if(modified)
        resort();
  }

  /** All columns are editable by default */
  public void setColumnEditable(int col, boolean editable)
  {
    if(editable == false)
        d_uneditableCols.add(Integer.valueOf(col));
    else
        d_uneditableCols.remove(Integer.valueOf(col));
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
      return super.isCellEditable(row, column) &&
              !d_uneditableCols.contains(Integer.valueOf(column));
  }

  private boolean addRowIsModified()
  {
    return d_addRowModified;
  }

  /* Clears all table data, including the add row.
   */
  public void clearRows()
  {
      if(isEditing())
          removeEditor();

      int[] rowIxs = IntStream.range(0, getRowCount()).toArray();
      removeRows(rowIxs);
  }

  public void removeRowsGreaterThan(int row, boolean inclusive)
  {
    int start = inclusive? row : row+1;
    int numRows = getRowCount();
    int[] rowIxs = IntStream.range(start, numRows).toArray();
    removeRows(rowIxs);
  }


  /** Removes all supplied row indices. Indices are in terms of the view of the
   * JTable.
   */
  public void removeRows(int[] rows)
  {
    if (!d_canResize)
      return;
    ResizableTableModel mod = (ResizableTableModel) d_baseModel;
    if(rows.length == 0)
      return;
    // Indices are sorted so the add row, if selected, is last. It is then only reset to blank
    // rather than removed from the model.
    Arrays.sort(rows);
    int currRow = rows.length - 1;
    int editingRow = getEditingRow();

    if (isAddRow(rows[currRow]))
    {
      allocateTempRowValues();
      repaint();
      --currRow;
    }

    int[] modelRows = new int[currRow + 1];
    for (int i = 0; i < modelRows.length; i++)
    {
      // View indices must be mapped through the sort order before any removal. The model indices
      // are then sorted and removed from the highest down, so earlier removals do not shift the
      // ones still pending.
      modelRows[i] = convertRowIndexToModel(rows[i]);

      //if we are editing the row that is about to be deleted, cancel editing
      if(rows[i] == editingRow)
          getCellEditor().cancelCellEditing();
    }
    Arrays.sort(modelRows);

    for (; currRow >= 0; --currRow)
      mod.removeRow(modelRows[currRow]);

    // After deletion, the first removed position is reselected if it still exists.
    if (rows[0] >= 0 && rows[0] < getRowCount())
      setRowSelectionInterval(rows[0], rows[0]);

    resort();
  }

  /** Removes the selected rows. */
  public void removeSelectedRows()
  {
      removeRows(getSelectedRows());
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify)
  {
    if (allowModify)
    {
      TableCellEditor ed = getCellEditor();
      // Editing must be stopped first so that the edited value is in the model before it is
      // checked. A rejected value leaves the editor open and fails validation.
      if (ed != null && !ed.stopCellEditing())
      {
        int r = getEditingRow();
        int c = getEditingColumn();
        String msg = String.format(Intl.intl("Invalid value in cell, [%s]."),
                                   formatCellName(r, c));
        flagInvalidCell(r, c, showWarn, allowModify, msg);
        return false;
      }

      if (d_canAddRow && d_canResize && d_addRowModified)
      {
        ResizableTableModel mod = (ResizableTableModel) d_baseModel;
        // getRowCount() - 1 is the add row's index, which equals the model row count. The
        // temporary values are therefore appended as a new last model row, and the add row is then
        // reset to blank.
        mod.insertRow(getRowCount() - 1, d_tempRowValues);
        allocateTempRowValues();
        setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
        // After committing from the last column, the cursor returns to the first column of the new
        // add row.
        if (getSelectedColumn() == getColumnCount() - 1)
          setColumnSelectionInterval(0, 0);
      }
    }

    // This null check scans the model only, so blank cells in the add row never fail it.
    if(d_nullValuesAllowed == false)
    {
      TableModel model = getModel();
      for(int row=0; row<model.getRowCount(); row++)
      {
          for(int col=0; col<model.getColumnCount(); col++)
          {
            Object value = model.getValueAt(row, col);
            if(value == null)
            {
              String msg = String.format(Intl.intl("Error: Blank value in cell, [%s]."),
                                         formatCellName(row, col));
              flagInvalidCell(row, col, showWarn, allowModify, msg);
              return false;
            }
          }
      }
    }
    return true;
  }

  @Override
  public void tableChanged(TableModelEvent e)
  {
    super.tableChanged(e);
    // A HEADER_ROW event means the column structure may have changed, so the add row is
    // reallocated to the new column count and its values are discarded.
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
      allocateTempRowValues();

    // While sorting is locked, bulk operations such as paste and delete avoid resorting after
    // every cell. They resort once when finished.
    if (!d_delaySort)
      resort();

    //notify row header that it may need to change its height
    if (d_rowHeader != null)
    {
      d_rowHeader.revalidate();
      d_rowHeader.repaint();
    }
    // Any model change marks the table modified until setModified(false) is called.
    d_isModified = true;
  }

  @Override
  public void setRowSelectionInterval(int index0, int index1)
  {
    super.setRowSelectionInterval(index0, index1);
    return;
  }

  @Override
  public Component prepareEditor(TableCellEditor editor, int row, int column)
  {
    Component c = super.prepareEditor(editor, row, column);
    if (c instanceof JTextComponent)
      ( (JTextComponent) c).selectAll();

    // Editors and renderers follow the table's enabled state, so a disabled table shows disabled
    // cells.
    c.setEnabled(isEnabled());

    return c;
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row,
                                   int column)
  {
    Component c = super.prepareRenderer(renderer, row, column);
    c.setEnabled(isEnabled());
    return c;
  }
  
  @Override
  public boolean getSurrendersFocusOnKeystroke()
  {
      // Only combo editors take focus on the first keystroke. Text editors leave focus with the
      // table.
      return getEditorComponent() instanceof JComboBox;
  }

  public static class guiDoubleEditor extends DefaultCellEditor
  {
    Object value;

    public guiDoubleEditor()
    {
      super(new JTextField());
      ( (JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
    }

    @Override
    public boolean stopCellEditing()
    {
      // An empty text commits null. Unparsable text gets a red border and keeps the editor open.
      String s = (String) super.getCellEditorValue();
      if ("".equals(s))
      {
        value = null;
        return super.stopCellEditing();
      }
      try
      {
        value = Global.parseDouble(s);
      }
      catch (ParseException e)
      {
        ( (JComponent) getComponent()).setBorder(new LineBorder(Color.red));
        return false;
      }
      return super.stopCellEditing();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
        Object value,
        boolean isSelected,
        int row,
        int column)
    {
        JTextField c = (JTextField) getComponent();

        this.value = value;
        // Existing values are formatted the same way as guiDoubleRenderer shows them, so entering
        // the editor does not change the displayed text.
        c.setText(value != null ? Global.format(((Double)value).doubleValue()) : "");
        c.setBorder(new LineBorder(Color.black));
        return c;
    }

    @Override
    public Object getCellEditorValue()
    {
        return value;
    }
  }

  public static class guiDoubleRenderer extends DefaultTableCellRenderer
  {
    public guiDoubleRenderer()
    {
      super();
      setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public void setValue(Object value)
    {
      setText( (value == null) ? "" :
              Global.format(((Double)value).doubleValue()));
    }
  }
  
  public static class UnitDoubleRenderer extends DefaultTableCellRenderer
  {
      public UnitDoubleRenderer()
      {
          super();
          setHorizontalAlignment(SwingConstants.RIGHT);
      }
      
      @Override
      protected void setValue(Object value)
      {
          UnitDouble ud = (UnitDouble)value;
          String text = (ud == null) ? "" : Global.format(ud);
          setText(text);
      }
  }
  
  public static class UnitDoubleEditor extends DefaultCellEditor
  {
      private final Unit d_unit;
      private UnitDouble d_ud;
      private Predicate<UnitDouble> d_filter;
      private boolean d_nullAllowed;
      
      public UnitDoubleEditor(Unit unit)
      {
          this(unit, Filters.acceptAll(), true);
      }
      
      public UnitDoubleEditor(Unit unit, Predicate<UnitDouble> filter,
              boolean nullAllowed)
      {
          super(new JTextField());
          d_unit = unit;
          d_filter = filter;
          d_nullAllowed = nullAllowed;
          ((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
      }
      
      public void setNullAllowed(boolean allowed)
      {
          d_nullAllowed = allowed;
      }
      
      public void setFilter(Predicate<UnitDouble> filter)
      {
          d_filter= filter;
      }
      
      public Unit getDefaultUnit()
      {
          return d_unit;
      }
      
      @Override
      public Component getTableCellEditorComponent(JTable table,
        Object value,
        boolean isSelected,
        int row,
        int column)
      {
          UnitDouble ud = (UnitDouble) value;
          d_ud = ud;
          String text = (ud == null) ? "" : Global.format(ud);
          JComponent c = (JComponent)super.getTableCellEditorComponent(table, text, isSelected, row, column);
          c.setBorder(new LineBorder(Color.black));
          c.setToolTipText(null);
          return c;
      }
      
      @Override
      public boolean stopCellEditing()
      {
          // The error border and tooltip from an earlier failed attempt are cleared before the new
          // text is checked.
          JComponent c = (JComponent)getComponent();
          c.setBorder(new LineBorder(Color.black));
          c.setToolTipText(null);
          
          String s = (String) super.getCellEditorValue();
          
          try
          {
              UnitDouble ud;
              if("".equals(s))
              {
                  ud = null;
              }
              else
              {
                  ud = Global.parseUnitDouble(s, d_unit);
              }

              // The empty check runs before the filter, and the filter is applied only to non-null
              // values.
              if(ud == null && !d_nullAllowed)
              {
                  throw new ParseException(Intl.intl("Empty values are not allowed."), 0);
              }
              
              if(ud != null && !d_filter.test(ud))
              {
                  // The filter's toString becomes the tooltip that explains the rejection.
                  throw new ParseException(d_filter.toString(), 0);
              }
              
              d_ud = ud;
          }
          catch(ParseException e)
          {
              c.setBorder(new LineBorder(Color.red));
              c.setToolTipText(e.getLocalizedMessage());
              return false;
          }
          return super.stopCellEditing();
      }

      @Override
      public Object getCellEditorValue()
      {
          return d_ud;
      }
      
  }

  public void flagInvalidCell(int row, int col, boolean showWarn,
                              boolean allowModify, String msg)
  {
    if (allowModify)
    {
      // The tab holding this table is brought to the front so that the flagged cell is visible.
      Pair<JTabbedPane,Component> tabPane = guiUtil.findTab(this);
      if (tabPane != null)
        tabPane.v1.setSelectedComponent(tabPane.v2);

      requestFocus();
      if (getRowSelectionAllowed())
      {
        // An index of -1 selects every row or column. Other out-of-range indices change no
        // selection.
        if (row == -1) //-1 flags every row
          setRowSelectionInterval(0, getRowCount() - 1);
        else if (row >= 0 && row < getRowCount())
          setRowSelectionInterval(row, row);
      }

      if (getColumnSelectionAllowed())
      {
        if (col == -1) //-1 flags every column
          setColumnSelectionInterval(0, getColumnCount() - 1);
        else if (col >= 0 && col < getColumnCount())
          setColumnSelectionInterval(col, col);
      }
    }

    if (showWarn)
    {
      Window parent = (Window)SwingUtilities.getAncestorOfClass
          (Window.class, this);

      guiDialog.showInvalidEntryMessage(parent, msg);
    }
  }

  class SortListener extends MouseAdapter
  {
      private guiTable d_guiTable;

      public SortListener(guiTable table)
      {
          d_guiTable = table;
      }

      @Override
      public void mouseClicked(MouseEvent e)
      {
          if (!d_guiTable.isEnabled())
            return;
          
          // The pending edit or add row must be committed and valid before the rows are reordered.
          // Otherwise the click is ignored.
          if (!guiTable.this.validateData(true, true))
            return;
          
          int sortColIndex = d_guiTable.getSortColumn();
          int viewCol =
                  d_guiTable.getColumnModel().getColumnIndexAtX(e.getX());
          int modCol = d_guiTable.convertColumnIndexToModel(viewCol);
          if (d_guiTable.setSortColumn(modCol))
          {
              // Clicking a different column restarts the cycle from NONE, so it usually begins
              // ascending. Clicking the same column advances to the next allowed order.
              d_guiTable.setSortOrder(d_guiTable.getNextAllowedSortOption(modCol != sortColIndex));
              d_guiTable.repaint();
          }
      }
  }

  /** Causes a property change event to be fired when a value of any
   * of the cells in the table is changed. The <code>prop</code>
   * string gives the property change to be displayed.
   */
  public void addValueChangedListener(final String prop)
  {
      // The listener is attached to the model current at this call. A later setModel does not
      // carry it over.
      getModel().addTableModelListener( (e) ->
      {
          firePropertyChange(prop, null, null);
      } );
  }

  @Override
  public boolean isModified()
  {
    return d_isModified;
  }

  @Override
  public void setModified(boolean modified)
  {
    d_isModified = modified;
  }
}
