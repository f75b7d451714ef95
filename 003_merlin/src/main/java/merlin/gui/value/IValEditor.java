/*
 * Contract for value editors: typed get and set of a value, a Swing component and grid placement,
 * with default listener methods that map onto the component's "value" property changes.
 */
package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import melvotra.gui.GridBagHelper;

public
interface IValEditor <T>
{
 Class<T>  getType();
 T         getValue();
 void      setValue(T value);

 JComponent getComponent();

 void add(GridBagHelper gb);

 default void addValueListener(PropertyChangeListener listener){ getComponent().addPropertyChangeListener("value",listener); }
 default void removeValueListener(PropertyChangeListener listener){ getComponent().removePropertyChangeListener("value",listener); }
 default PropertyChangeListener[] getValueListeners(){ return getComponent().getPropertyChangeListeners("value"); }
}
