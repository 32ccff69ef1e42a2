/*
 * Edits UnitDouble variants through a DefaultVarEditorPnl seeded by a prototype ValueField.
 * describe takes its unit type from the field's UnitDoubleFormat, so the field must carry that
 * format. The messages collected through addAdditionalMessage go to every panel that
 * getEditorPanel creates. As in the number editor, load and save only accept panels that came from
 * getEditorPanel.
 */
package merlin.gui.value;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * Generic number editor.
*/
public class UDVarEditor implements IVariantEditor<UnitDouble> {
  private final ValueField<UnitDouble> d_protoField;
  private final List<String> d_additionalMessages=new ArrayList<>();

  public UDVarEditor(ValueField<UnitDouble> protoField) {
    d_protoField=protoField;
    ((guiFormattedFld.Formatter<?>)d_protoField.getFormatter()).setNullAllowed(true); // need to indicate to editor panel that a null entry is possible
  }

  @Override
  public String describe(IVariant<UnitDouble> variant) {
    return VariantUtil.describeUDVariant(variant,getUnitType());
  }

  private IUnitSrc getUnitType() {
    // A field whose format is not a UnitDoubleFormat fails here with ClassCastException.
    UnitDoubleFormat udFormat=(UnitDoubleFormat)(Object)d_protoField.getFormat();
    return udFormat.getUnitType();
  }

  public void addAdditionalMessage(String message) {
    // The list itself is handed to each panel, so only messages added before getEditorPanel are
    // sure to reach that panel.
    d_additionalMessages.add(message);
  }

  @Override
  public guiPanel getEditorPanel(IUnitSrc timeUnit) {
    return DefaultVarEditorPnl.newPnl(timeUnit,UnitDouble.class,d_protoField,d_additionalMessages);
  }

  @Override
  public void load(guiPanel editorPanel,IVariant<UnitDouble> variant) {
    DefaultVarEditorPnl<UnitDouble> epnl=(DefaultVarEditorPnl<UnitDouble>)editorPanel;
    epnl.load(variant);
  }

  @Override
  public IVariant<UnitDouble> save(guiPanel editorPanel) {
    DefaultVarEditorPnl<UnitDouble> epnl=(DefaultVarEditorPnl<UnitDouble>)editorPanel;
    return epnl.save();
  }
}
