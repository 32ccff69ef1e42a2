/*
 * Adapts a number ValueField into an IVariantEditor. The constructor switches the prototype
 * field's formatter to accept null, and describe uses that formatter to render values. The same
 * field seeds the DefaultVarEditorPnl built by getEditorPanel. load and save cast their panel back
 * to DefaultVarEditorPnl, so they expect a panel obtained from getEditorPanel.
 */
package merlin.gui.value;

import java.util.Collections;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * Generic number editor.
*/
public class NumberVarEditor<T extends Number> implements IVariantEditor<T> {
  private final Class<T> d_type;
  private final ValueField<T> d_protoField;

  public NumberVarEditor(Class<T> type,ValueField<T> protoField) {
    d_type=type;
    d_protoField=protoField;
    // Allowing null on the shared formatter lets an empty entry through.
    this.getFormatter().setNullAllowed(true);
  }

  private guiFormattedFld.Formatter<T> getFormatter() {
    return (guiFormattedFld.Formatter<T>)d_protoField.getFormatter();
  }

  @Override
  public String describe(IVariant<T> variant) {
    guiFormattedFld.Formatter<T> format=getFormatter();
    return VariantUtil.describeVariant(variant,format::valueToString);
  }

  @Override
  public guiPanel getEditorPanel(IUnitSrc timeUnit) {
    // Unlike UDVarEditor, this passes an empty list of additional messages.
    return DefaultVarEditorPnl.newPnl(timeUnit,d_type,d_protoField,Collections.emptyList());
  }

  @Override
  public void load(guiPanel editorPanel,IVariant<T> variant) {
    DefaultVarEditorPnl<T> epnl=(DefaultVarEditorPnl<T>)editorPanel;
    epnl.load(variant);
  }

  @Override
  public IVariant<T> save(guiPanel editorPanel) {
    DefaultVarEditorPnl<T> epnl=(DefaultVarEditorPnl<T>)editorPanel;
    return epnl.save();
  }
}
