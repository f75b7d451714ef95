/*
 * Builds MultiValEditor instances for a Function1dProp, with one entry for each way of entering
 * the function: each predefined function, a constant, or a table. The types bit mask selects which
 * kinds appear, and nullable puts an extra null entry before them. Each entry pairs an editor with
 * a predicate on functions, a boolean edit hook and a converter into the entry's own type; the
 * constant and table converters replace a null function with the supplier's default. format builds
 * the escaped labels shown by the popup table editor.
 */
package merlin.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.SIUS;
import melvotra.util.BitOptions;

public
class Function1dEditorFactory
{
 /**
  * Bit flags for the types mask; for example TYPE_CONSTANT | TYPE_VARYING is 3 and offers constant
  * and table entries but no predefined ones.
  */
 public static final int TYPE_CONSTANT = 1<<0;
 public static final int TYPE_VARYING  = 1<<1;
 public static final int TYPE_PREDEF   = 1<<2;

 public static final int ALL_TYPES     = TYPE_CONSTANT | TYPE_VARYING | TYPE_PREDEF;

 public static IValEditor<IFunction1d>
 nonNullable(Function1dProp prop,boolean verbose,Supplier<IFunction1d> nullConverter,int types)
  {
   return new MultiValEditor<>(IFunction1d.class,getEntries(prop,verbose,nullConverter,types),false);
  }

 public static IValEditor<IFunction1d>
 nullable(Function1dProp prop, boolean verbose, String nullName, String nullDesc, Supplier<IFunction1d> nullConverter, int types)
  {
   final List<MultiValEditor.Entry<IFunction1d,?extends IFunction1d>> entries = new ArrayList<>();

   // The null entry's editor always yields null, its predicate accepts only null, and its
   // converter maps every function to null.
   final FixedValEditor<IFunction1d> nullEditor = new FixedValEditor<>(IFunction1d.class,null);
   final MultiValEditor.Entry<IFunction1d,IFunction1d> nullEntry =
    new MultiValEditor.Entry<>(nullName,
                                nullDesc,
                                nullEditor,
                                f ->(f==null),
                                ()-> true,
                                f -> null);

   entries.add( nullEntry );
   entries.addAll( getEntries(prop,verbose,nullConverter,types) );

   return new MultiValEditor<>(IFunction1d.class,entries,false);
  }

 public static List<MultiValEditor.Entry<IFunction1d,?extends IFunction1d>>
 getEntries(Function1dProp prop, boolean verbose, Supplier<IFunction1d> nullSupplier, int types)
  {
   final List<MultiValEditor.Entry<IFunction1d,?extends IFunction1d>> entries = new ArrayList<>();

   final BitOptions btypes = new BitOptions(types);

   // Entries are added in this fixed order, predefined then constant then table, whatever bits are
   // set.
   if (btypes.get(TYPE_PREDEF))    getPredefEntries(prop,entries);
   if (btypes.get(TYPE_CONSTANT))  entries.add( getConstEntry(prop,nullSupplier) );
   // verbose false makes the table entry a popup.
   if (btypes.get(TYPE_VARYING))   entries.add( getPiecewiseEntry(prop,!verbose,nullSupplier) );

   return entries;
  }

 private static
 void
 getPredefEntries(Function1dProp prop,
                  List<MultiValEditor.Entry<IFunction1d,?extends IFunction1d>> entries)
  {
   for (Function1dProp.PredefFunction predef : prop.predef)
   {
    // predef.func is called with a null Component; its result is both the fixed value and, through
    // safeEquals, what an incoming function is compared with.
    final FixedValEditor<IFunction1d> editor = new FixedValEditor<>(IFunction1d.class, predef.func.apply(null));
    final MultiValEditor.Entry<IFunction1d,IFunction1d> entry =
     new MultiValEditor.Entry<>(predef.shortDesc,
                                predef.longDesc,
                                editor,
                                f->safeEquals(predef.func,f),
                                ()->true,
                                f -> predef.func.apply(null));

    entries.add( entry );
   }
  }

 /**
  * The predefined function is called again for each comparison, so it must give an equal result
  * every time it is called with null; a null result matches only a null f.
  */
 private static
 boolean
 safeEquals(Function<Component,IFunction1d> func,IFunction1d f)
  {
   final IFunction1d other = func.apply(null);

   if (other==null) return f==null;

   return other.equals(f);
  }

 private static
 MultiValEditor.Entry<IFunction1d,PiecewiseFunction1d>
 getPiecewiseEntry( final Function1dProp prop,
                    final boolean popup,
                    final Supplier<IFunction1d> nullSupplier )
  {
   final IValEditor<PiecewiseFunction1d> editor;
   final BooleanSupplier edit;

   // In popup mode the table editor sits inside a PopupValEditor whose HTML text comes from
   // format, and the edit hook calls editValue; inline, the hook just returns true.
   if (popup)
    {
     final PopupValEditor<PiecewiseFunction1d> popupEditor = new PopupValEditor<>(PopupValEditor.Mode.HTML,
                                                                                             PiecewiseFunction1d.class,
                                                                                             prop.desc,
                                                                                             ()->new PiecewiseFunction1dEditor(prop),
                                                                                             (f)->format(prop, f));

     edit = ()->popupEditor.editValue();
     editor = popupEditor;
    }
   else
    {
     editor = new PiecewiseFunction1dEditor(prop);
     edit = ()->true;
    }

   // In the description %1$s takes the y description and %2$s the x description.
   return new MultiValEditor.Entry<>(Intl.intl("From Table"),
                                    "<html>" +
                                     String.format(Intl.intl("Enter <b>%1$s</b> as a function of <b>%2$s</b>."),
                                                   prop.y.desc, prop.x.desc),
                                    editor,
                                    v -> (v!=null),
                                    edit,
                                    f ->{
                                         // A null current function is first replaced by the
                                         // supplier's default.
                                         if (f==null) f = nullSupplier.get();

                                         // Tables pass through unchanged; any kind other than
                                         // table or constant hits the assertion and yields null.
                                         if (f instanceof PiecewiseFunction1d)
                                          return (PiecewiseFunction1d)f;
                                         else if (f instanceof ConstFunction1d)
                                          {
                                           final ConstFunction1d cfunc = (ConstFunction1d)f;
                                           // A constant c becomes a two-point table at x = 0 and x
                                           // = 1 in the x unit type, so a constant 5 gives points
                                           // (0, 5) and (1, 5).
                                           return PiecewiseFunction1d.newFunction(SIUS.newud(0.,prop.x.unitType),cfunc.val,
                                                                                  SIUS.newud(1.,prop.x.unitType),cfunc.val);
                                          }
                                         else { assert(false); return null; }
                                        } );
  }

 private static
 MultiValEditor.Entry<IFunction1d,ConstFunction1d>
 getConstEntry( final Function1dProp prop, final Supplier<IFunction1d> nullSupplier )
  {
   final IValEditor<ConstFunction1d> editor = new ConstFunction1dEditor(prop);

   return new MultiValEditor.Entry<>(Intl.intl("Constant"),
                                  "<html>" +
                                   String.format(Intl.intl("Enter <b>%s</b> as a constant value."),
                                                 prop.y.desc),
                                  editor,
                                  v -> (v!=null),
                                  ()->true,
                                  f -> {
                                        // Null is handled as in the table entry.
                                        if (f==null) f = nullSupplier.get();

                                        if (f instanceof PiecewiseFunction1d)
                                         {
                                          final PiecewiseFunction1d cfunc = (PiecewiseFunction1d)f;
                                          // A table becomes a constant equal to its first point's
                                          // y, so points (0, 2) and (5, 7) give 2; the table needs
                                          // at least one point.
                                          return new ConstFunction1d(cfunc.entries[0].y);
                                         }
                                        else if (f instanceof ConstFunction1d)
                                         return (ConstFunction1d)f;
                                        else { assert(false); return null; }
                                       } );
  }

 public static
 String
 format(Function1dProp prop, IFunction1d val){
  // Null shows as mixed, a function equal to a predefined one shows that one's short description
  // in angle brackets, and anything else shows edit; the brackets are escaped because the text is
  // shown as HTML.
  if (val == null) return Intl.intl("&lt;mixed&gt;");
  for (Function1dProp.PredefFunction predef : prop.predef)
    if (safeEquals(predef.func, val))
      return "&lt;" + predef.shortDesc + "&gt;";
  return Intl.intl("&lt;edit&gt;");
 }
}
