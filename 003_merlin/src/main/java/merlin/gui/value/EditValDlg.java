/*
 * Dialog that places an IValEditor's component in the centre of its pane; init sets the editor's
 * value and getCurve reads it back.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import melvotra.gui.guiDialog;

public
class EditValDlg <T>
         extends guiDialog
{
 private final IValEditor<T> d_editor;

 public
 EditValDlg(Window owner,String title,IValEditor<T> editor)
  {
   super(owner,title,9);

   d_editor = editor;

   final Container content = getDialogPane();
   content.setLayout( new BorderLayout() );

   content.add( d_editor.getComponent(), BorderLayout.CENTER );
  }

 public T   getCurve( ){ return d_editor.getValue(); }

 public void
 init(T c){ d_editor.setValue(c); }
}
