/*
 * Panel that edits a time-varying value as an initial value plus a table of time and value rows.
 * With a non-empty map of values to display aliases it works in discrete mode: a combo box holds
 * the initial value and table cells hold AliasedVal wrappers that show the alias. Otherwise a
 * formatted field holds the initial value and its filter checks the table. load empties the table
 * and refills it from an IVariant through VariantUtil, and save turns the initial value and the
 * rows back into a new variant. The two newPnl factories pick the mode.
 */
package merlin.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiFormattedFld;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.theUtil;

public
class DefaultVarEditorPnl <ValType>
         extends guiPanel
{
 /**
  * Table cell for discrete mode: it renders as its alias but compares equal by value alone, so two
  * wrappers of the same value match whatever their aliases.
  */
 private static
 class AliasedVal <ValType>
            implements Serializable
  {
   public final ValType value;
   public final String  alias;

   public AliasedVal(ValType value,String alias){ this.value=value; this.alias=alias; }

   public String  toString(){ return alias; }

   public boolean equals(Object obj)
    {
     return (obj==this
             ||
             (obj instanceof AliasedVal && theUtil.equal(((AliasedVal)obj).value,value))
            );
    }
  }

 /**
  * An empty map selects field mode, and whether it holds a null key decides if null values are
  * allowed.
  */
 private final Map<ValType,String>     d_discreteVals;
 /**
  * In discrete mode only the combo box is set; otherwise only the field is set.
  */
 private final guiFormattedFld<ValType> d_valFld;
 private final guiComboBox<ValType>    d_discreteValCB;
 private final guiTable                d_table;

 protected
 DefaultVarEditorPnl(IUnitSrc           timeUnit,
                     Class<ValType>     valType,
                     guiFormattedFld<ValType> valFld,
                     Map<ValType,String> discreteVals)
  {
   d_discreteVals = discreteVals;

   final String[] headers = {Intl.intl("Time"),Intl.intl("Value")};

   // In discrete mode the value column's class is AliasedVal, matching the wrappers that toValues
   // and setValue put into it.
   final Class<?> tblValType=( (discreteVals.size()>0)? AliasedVal.class : valType );
   final guiTableEditor ed = new guiTableEditor (guiTableUtil.fixedColumnTable(headers,new Class[]{UnitDouble.class,tblValType}),30);
   d_table = ed.getTable();
   d_table.setNullValuesAllowed(false);
   // Time cells are edited as unit doubles in the time source's unit.
   d_table.getColumnModel().getColumn(0).setCellEditor( new guiTable.UnitDoubleEditor(timeUnit.getUnit()));

   if (discreteVals.size()>0)
    {
     // The combo box holds raw values, so this renderer swaps each item's text for its alias; a
     // value with no alias keeps the default text.
     final DefaultListCellRenderer comboBoxRenderer = new DefaultListCellRenderer()
      {
       public Component
       getListCellRendererComponent(JList<?> list,Object value,int index,boolean isSelected,boolean cellHasFocus)
        {
         super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);

         final String alias = discreteVals.get(value);

         if (alias!=null) setText(alias);

         return this;
        }
      };

     d_table.setColumnOptions(1,toValues(discreteVals));

     d_discreteValCB = new guiComboBox<>(discreteVals.keySet());
     d_discreteValCB.setRenderer(comboBoxRenderer);
     d_valFld = null;
    }
   else
    {
     assert(valFld!=null);

     d_discreteValCB = null;
     d_valFld        = valFld;

     // For unit-double values the table edits column 1 in the same unit as the initial-value
     // field, whose format is cast to UnitDoubleFormat here.
     if (UnitDouble.class.isAssignableFrom(valType))
     {
      final UnitDoubleFormat udFormat = (UnitDoubleFormat)d_valFld.getFormat();

      d_table.getColumnModel().getColumn(1).setCellEditor( new guiTable.UnitDoubleEditor(udFormat.getUnitType().getUnit()));
     }
    }

   d_table.autoSizeColumns(500);
   d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
   d_table.getColumnModel().getColumn(1).setPreferredWidth(100);

   // The visible table area is as wide as the table and at most 500 pixels high.
   d_table.setPreferredScrollableViewportSize(new Dimension( d_table.getPreferredSize().width,Math.min(500,d_table.getPreferredSize().height)));

   final GridBagHelper gb = new GridBagHelper(this);

   final Component initComp = ((d_valFld!=null)? d_valFld : d_discreteValCB );

   gb.addRow( Intl.intl("Initial Value:"),initComp,0 );
   gb.addFilledRow( new TitleSeparator(Intl.intl("Timed Values")) );
   gb.addRow( ed,new double[]{1.,1.},new int[]{0,0} );

   gb.finalizeRows();
  }

 /**
  * One wrapper per map entry, in the map's iteration order.
  */
 private List<AliasedVal<ValType>>
 toValues( Map<ValType,String> map )
  {
   final List<AliasedVal<ValType>> values = new ArrayList<>( map.size() );

   for (Map.Entry<ValType,String> entry : map.entrySet())
   { values.add( new AliasedVal<ValType>(entry.getKey(),entry.getValue()) ); }

   return values;
  }

 public static
 <ValType>
 DefaultVarEditorPnl<ValType>
 newPnl(IUnitSrc  timeUnit,
        Map<ValType,String> discreteVals)
  {
   // The first key's runtime class becomes the value type, so the map needs at least one key and
   // that first key must not be null.
   assert(!discreteVals.isEmpty());

   final Class<ValType> valType = (Class<ValType>)discreteVals.keySet().iterator().next().getClass();

   return new DefaultVarEditorPnl<>(timeUnit,valType,null,discreteVals);
  }

 public static
 <ValType>
 DefaultVarEditorPnl<ValType>
 newPnl(IUnitSrc           timeUnit,
        Class<ValType>     valType,
        guiFormattedFld<ValType> initValEditor)
  { return new DefaultVarEditorPnl<>(timeUnit,valType,initValEditor,Collections.<ValType,String>emptyMap()); }

 private ValType
 getValue(int row)
  {
   final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
   final Object val   = model.getValueAt(row,1);
   // Unwrapping here lets callers see the raw value in either mode.
   return ((val instanceof AliasedVal)? ((AliasedVal<ValType>)val).value : (ValType)val);
  }

 private void
 setValue(int row,ValType value)
  {
   final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();

   // In discrete mode the value is wrapped with its alias from the map; a value missing from the
   // map gets a null alias.
   final Object val = ( ((!d_discreteVals.isEmpty()))? new AliasedVal<ValType>(value,d_discreteVals.get(value)) : value );

   model.setValueAt( val,row,1 );
  }

// guiPanel methods
 public boolean
 validateData(boolean showWarn,boolean allowModify)
  {
   // The table is checked only after the base panel's own checks pass.
   if (!super.validateData(showWarn,allowModify)) return false;

   // Only field mode can supply a filter; the scan below is skipped when filter is the same object
   // that acceptAll returns.
   Predicate<ValType> filter = Filters.<ValType>acceptAll();

   if (d_valFld!=null && d_valFld.getFilter()!=null)
   { filter = d_valFld.getFilter(); }

   if ( filter != Filters.<ValType>acceptAll() )
    {
     final int col=1;
     // The first rejected value ends the check; with showWarn the message counts row and column
     // from 1, so a bad value in the third row reads row 3, col 2, followed by the filter's text.
     for (int numRows=d_table.getModel().getRowCount(), row=0; row<(numRows); ++row)
      {
       final ValType val = getValue(row);

       if ( !filter.test(val) )
       {
        if (showWarn)
         {
          final String msg = String.format(Intl.intl("Error in table at row %d, col %d:%n%s"), row+1, col+1, filter.toString() );

          JOptionPane.showMessageDialog(this,msg,Intl.intl("Invalid Value"),JOptionPane.WARNING_MESSAGE);
         }

        return false;
       }
      }
    }

   return true;
  }

 public void
 load(IVariant<ValType> var)
  {
   ((guiDefaultTableModel)d_table.getModel()).setRowCount(0);
   // A null variant clears the initial value: the field is set to null, or the combo box selection
   // is removed.
   if (var==null)
    {
     if (d_valFld!=null)
      d_valFld.setValue(null);
     else
      d_discreteValCB.setSelectedIndex(-1);
     }
   else
    {
     // Initial value and timed entries are taken through VariantUtil whatever kind of variant is
     // given.
     final ValType initValue = VariantUtil.getInitialValue(var);
     final List<DiscreteVariant.Entry<ValType>> entries = VariantUtil.getDiscreteValues(var,false);

     if (d_valFld!=null)
     { d_valFld.setValue( initValue ); }
     else
     { d_discreteValCB.setSelectedItem( initValue ); }

     final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();

     // Row i is written for each entry into the table emptied above, so no earlier rows stay.
     for (int i=0; i<entries.size(); ++i)
      {
       final DiscreteVariant.Entry<ValType> scriptEvent = entries.get(i);

       model.setValueAt(scriptEvent.t,i,0);
       setValue(i,scriptEvent.val);
      }
    }

   // Loading counts as no edit, so the panel ends unmodified.
   setModified( false );
  }

 public IVariant<ValType>
 save()
  {
   final ValType initVal;

   if (d_valFld!=null)
   { initVal = (ValType)d_valFld.getValue(); }
   else
   { initVal = (ValType)d_discreteValCB.getSelectedItem(); }

   // With no initial value, save yields null unless null is an allowed discrete value.
   if (initVal==null && !isNullAllowed()) return null;

   final guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
   final int rows = model.getRowCount();
   final List<DiscreteVariant.Entry<ValType>> scriptEvents = new ArrayList<>(rows);

   for (int i=0; i<rows; ++i)
    {
     final UnitDouble t = ((UnitDouble)model.getValueAt(i,0));

     // Rows without a time are dropped, as are rows whose value is null when nulls are not
     // allowed.
     if (t==null) continue;
     
     final ValType val = getValue(i);

     if (val==null && !isNullAllowed()) continue;

     scriptEvents.add( new DiscreteVariant.Entry<ValType>(t,val) );
    }

   return VariantUtil.newVariant(initVal,scriptEvents);
  }

 /**
  * Nulls are allowed only in discrete mode and only when the map has a null key.
  */
 private boolean
 isNullAllowed()
  { return (d_valFld==null && d_discreteVals.containsKey(null)); }
}
