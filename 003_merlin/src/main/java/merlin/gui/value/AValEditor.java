/*
 * Base for value editors built on guiPanel: it keeps the current value and, whenever a registered
 * child editor fires a "value" property change, validates the panel without warnings, rebuilds the
 * value with saveValue and stores it with setValue. setValue shows the value through loadValue,
 * marks the panel modified and fires its own "value" change, so these editors can be nested by
 * registering one inside another. Subclasses supply loadValue and saveValue.
 */
package merlin.gui.value;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JComponent;

import melvotra.gui.guiPanel;

public abstract
class AValEditor <T>
         extends guiPanel
      implements IValEditor<T>,PropertyChangeListener
{
 private final Class<T> d_type;

 private T       d_value;
 private boolean d_modified = false;

 @SuppressWarnings("unchecked")
 public
 AValEditor(Class<?> type)
  {
   d_type = (Class<T>)type;
  }

// IValEditor methods
 public JComponent getComponent() { return this; }

 public Class<T>   getType(){ return d_type; }

// guiPanel methods
 public void
 setModified( boolean modified )
  {
   d_modified = modified;
   super.setModified(modified);
  }

 public boolean
 isModified()
  {
   // Reports modified if either this flag or the base panel's own state is set.
   return (d_modified || super.isModified());
  }

 protected <Comp>
 Comp
 registerEd(Comp editor)
  {
   // Components are heard through their "value" property and other IValEditor objects through
   // addValueListener; anything else is returned with no listener added.
   if (editor instanceof Component)
   { ((Component)editor).addPropertyChangeListener("value",this); }
   else if (editor instanceof IValEditor)
   { ((IValEditor)editor).addValueListener(this); }

   return editor;
  }

 protected <Comp>
 Comp
 unregisterEd(Comp editor)
  {
   if (editor instanceof Component)
   { ((Component)editor).removePropertyChangeListener("value",this); }
   else if (editor instanceof IValEditor)
   { ((IValEditor)editor).removeValueListener(this); }

   return editor;
  }

 public void
 setValue(T value)
  {
   // An equal value, two nulls included, returns before any reload, modified flag or event.
   if (Objects.equals(value,d_value)) return;

   final T oldVal = d_value;
   d_value = value;

   loadValue(d_value);
   setModified(true);

   fireValueChange(oldVal,d_value);
  }

 public T getValue(){ return d_value; }

 protected abstract void loadValue(T value);
 protected abstract T saveValue();

 protected void
 updateValue()
  {
   if (validateData(false,false))
   { setValue(saveValue()); }
  }

 public void
 propertyChange(PropertyChangeEvent evt)
  {
// a registered child editor's value changed: if all data is valid,
// rebuild our value from the child editors and propagate it

   updateValue();
  }

 protected void
 fireValueChange(T oldValue,T newValue)
  { firePropertyChange("value",oldValue,newValue); }
}
