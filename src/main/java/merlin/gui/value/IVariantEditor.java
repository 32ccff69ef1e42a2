package merlin.gui.value;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.value.IVariant;

/**
 * Interface for editing IVariants.
*/
public interface IVariantEditor<ValType> {
  /**
   * Get a short-form description of the value suitable for a button face.
  */
  public String describe(IVariant<ValType> value);

  /**
  * Create the editor panel.
  * Need to inject a time unit source to edit quantities by flowrate.
  */
  public guiPanel getEditorPanel(IUnitSrc timeUnit);

  /**
   * Load value into editor.
  */
  public void load(guiPanel editorPanel,IVariant<ValType> value);

  /**
   * Returns null if currently not valid.
  */
  public IVariant<ValType> save(guiPanel editorPanel);
}
