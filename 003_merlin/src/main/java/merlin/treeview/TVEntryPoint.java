/*
 * Bundles the callbacks that tell the tree view how to show and edit objects of one type T. These
 * cover name and renaming, errors, icon, font, visibility, enabled state, forced auto-expansion,
 * leaf status, children and parent. Most public methods forward to their Getter or Setter with the
 * data and the object. getIcons and getFont add derived presentation on top: a cached disabled
 * copy of the icon, and strikethrough for disabled objects. Model relies on getChildren,
 * getParent, isLeaf and setName to build and edit the tree.
 */
package merlin.treeview;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JLabel;

import merlin.EntryPoint.Getter;
import merlin.EntryPoint.Setter;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;

public class TVEntryPoint<T>
{
   /**
    * Shared by all entry points and keyed weakly by base icon. Each base icon gets one disabled
    * copy, and the entry can be reclaimed once the base icon is no longer referenced.
    */
   private static final Map<Icon, Icon>                                                         s_disabledIcons  = new WeakHashMap<>();

   private final Getter<T, Collection<? extends SimError>> getErrors;
   private final Getter<T, String>                         getName;
   private final Setter<T, String>                         setName;
   private final Getter<T, Boolean>                        canRename;
   
   private final Getter<T, Icon>                           getIcon;
   private final Getter<T, Font>                                base;
   private final Getter<T, Boolean>                                isVisible;
   private final Getter<T, Boolean>                                isEnabled;
   private final Getter<T, Boolean>                                getForcedAutoexpand;
   private final Getter<T, Boolean>                                isLeaf;
   private final Getter<T, Collection<?>>                               children;
   /**
    * Despite the plural name, it supplies the single parent returned by getParent.
    */
   private final Getter<T, Object>                                      parents;

   public TVEntryPoint(Getter<T, Collection<? extends SimError>> _errors,
                       Getter<T, String> _getName,
                       Setter<T, String> _setName,
                       Getter<T, Boolean> _canRename,
                       Getter<T, Icon> _icon,
                       Getter<T, Font> _base,
                       Getter<T, Boolean> _isVisible,
                       Getter<T, Boolean> _isEnabled,
                       Getter<T, Boolean> _getForcedAutoexpand,
                       Getter<T, Boolean> _isLeaf,
                       Getter<T, Collection<?>> _children,
                       Getter<T, Object> _parents)
   {
      getErrors = _errors;
      getName = _getName;
      setName = _setName;
      canRename = _canRename;
      getIcon = _icon;
      base = _base;
      isVisible = _isVisible;
      isEnabled = _isEnabled;
      getForcedAutoexpand = _getForcedAutoexpand;
      isLeaf = _isLeaf;
      children = _children;
      parents = _parents;
   }

   public Collection<? extends SimError> getErrors(final MerlinData md, final T obj)
   {
      return getErrors.get(md, obj);
   }

   public String getName(final MerlinData md, final T obj)
   {
      return getName.get(md, obj);
   }

   public void setName(final MerlinData md, final T obj, final String newText)
   {
      setName.set(md, obj, newText);
   }

   public boolean canRename(final MerlinData md, final T obj)
   {
      // The Boolean result is unboxed, so a getter returning null throws NullPointerException. The
      // same holds for the other boolean methods.
      return canRename.get(md, obj);
   }

   protected Icon getIcon(final MerlinData md, final T obj)
   {
      return getIcon.get(md, obj);
   }

   public Icon[] getIcons(final MerlinData md, final Component comp, final T obj)
   {
      Icon baseIcon = getIcon(md, obj);
      // The disabled copy is created on the first request for a base icon, using comp, and reused
      // afterwards. Repeated calls therefore return the same disabled icon object.
      Icon disabledIcon = s_disabledIcons.get(baseIcon);
      if (disabledIcon == null)
      {
         disabledIcon = guiUtil.createDisabledIcon(baseIcon, comp);
         s_disabledIcons.put(baseIcon, disabledIcon);
      }
      return new Icon[] { baseIcon, disabledIcon };
   }

   public Font getBaseFont(final MerlinData md, final T obj)
   {
      return base.get(md, obj);
   }

   public Font getFont(final MerlinData md, final T obj)
   {
      // include strikethrough if disabled
      Font base = null;
      try
      {
         // If the base font getter throws, the default font of a fresh JLabel is used instead.
         base = getBaseFont(md, obj);
      }
      catch (Exception e)
      {
         // this isn't fatal and doesn't even warrant a log message.
         base = (new JLabel()).getFont();
      }
      // isEnabled is called outside the try block, so its exceptions propagate to the caller.
      if (!isEnabled(md, obj))
      {
         // The attributes are copied and a new font is derived with strikethrough on. The font
         // from the getter is left unchanged.
         Map<TextAttribute, Object> attribs = new HashMap<TextAttribute, Object>(base.getAttributes());
         attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
         base = base.deriveFont(attribs);
      }
      return base;
   }

   public boolean isVisible(final MerlinData md, final T obj)
   {
      return isVisible.get(md, obj);
   }

   public boolean isEnabled(final MerlinData md, final T obj)
   {
      return isEnabled.get(md, obj);
   }

   public boolean getForcedAutoexpand(final MerlinData md, final T obj)
   {
      return getForcedAutoexpand.get(md, obj);
   }

   public boolean isLeaf(final MerlinData md, final T obj)
   {
      return isLeaf.get(md, obj);
   }

   public Collection<?> getChildren(final MerlinData md, final T obj)
   {
      return children.get(md, obj);
   }
   
   public Object getParent(final MerlinData md, final T obj)
   {
      return parents.get(md, obj);
   }
}
