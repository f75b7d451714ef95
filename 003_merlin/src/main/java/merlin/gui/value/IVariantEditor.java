package merlin.gui.value;

import merlin.data.value.IVariant;

import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;

/**
 * @param <ValType> The type of value that the edited variant holds.
 */
public
interface IVariantEditor <ValType>
{
 /**
  * Short summary of a variant for display; it may be null for kinds the editor does not handle.
  */
 String describe(IVariant<ValType> variant);

 guiPanel getEditorPanel(IUnitSrc timeUnit);

 /**
  * The panel passed here must come from this editor's getEditorPanel.
  */
 void load(guiPanel editorPanel,IVariant<ValType> variant);

 IVariant<ValType> save(guiPanel editorPanel);
}
