/*
 * Editor with no fields whose saveValue always returns the value fixed at construction, which may
 * be null.
 */
package merlin.gui.value;

import melvotra.gui.GridBagHelper;

public
class FixedValEditor <T>
          extends AValEditor<T>
{
 private final T d_value;

 public
 FixedValEditor(Class<T> type,T value)
  {
   super(type);
   d_value = value;
  }

 public void add(GridBagHelper gb){ }
 protected void loadValue(T value){ }
 protected T saveValue(){ return d_value; }
}
