/*
 * Adapts a fixed set of discrete values with display aliases to IVariantEditor: describe
 * summarizes a variant by the alias of its constant or initial value, and the panel methods create
 * a DefaultVarEditorPnl in discrete mode and pass load and save on to it.
 */
package merlin.gui.value;

import java.util.LinkedHashMap;
import java.util.Map;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;

import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;

public
class DiscreteVarEditor <ValType>
           implements IVariantEditor<ValType>
{
 private final Map<ValType,String> d_vals;

 public
 DiscreteVarEditor(Object... args)
  { this( toMap(args) ); }

 public
 DiscreteVarEditor(Map<ValType,String> vals)
  { d_vals = vals; }

 /**
  * Arguments are read in pairs, value then alias; the LinkedHashMap keeps the given order, and a
  * repeated value keeps its first place but takes the last alias. For example (0, "Off", 1, "On")
  * maps 0 to Off and 1 to On.
  */
 private static
 <ValType>
 Map<ValType,String>
 toMap(Object... args)
  {
   assert(args.length%2==0);

   final Map<ValType,String> map = new LinkedHashMap<>();

   for (int i=0;i<args.length;)
    {
     final ValType val = (ValType)args[i++];
     final String alias = (String)args[i++];

     map.put(val,alias);
    }

   return map;
  }

// IVariantEditor methods
 public String
 describe(IVariant<ValType> variant)
  {
   if (variant instanceof ConstVariant)
    {
     final ConstVariant<ValType> cvar = (ConstVariant<ValType>)variant;
     // A value missing from the map is formatted as the text null.
     return String.format(Intl.intl("Always %s"),d_vals.get(cvar.value));
    }
   else if (variant instanceof DiscreteVariant)
    {
     final DiscreteVariant<ValType> dvar = (DiscreteVariant<ValType>)variant;

     return String.format(Intl.intl("t(0) = %s, ..."),d_vals.get(dvar.initVal));
    }

   // Variants that are neither constant nor discrete get no description.
   return null;
  }

 public guiPanel
 getEditorPanel(IUnitSrc timeUnit)
  { return DefaultVarEditorPnl.newPnl(timeUnit,d_vals); }

 public void
 load(guiPanel editorPanel,IVariant<ValType> variant)
  {
   // The panel must be one made by getEditorPanel, or this cast fails.
   final DefaultVarEditorPnl<ValType> pnl = (DefaultVarEditorPnl<ValType>)editorPanel;
   pnl.load(variant);
  }

 public IVariant<ValType>
 save(guiPanel editorPanel)
  {
   final DefaultVarEditorPnl<ValType> pnl = ( DefaultVarEditorPnl<ValType> )editorPanel;
   return pnl.save();
  }
}
