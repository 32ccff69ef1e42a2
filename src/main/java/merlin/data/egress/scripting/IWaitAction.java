/*
 * Extends the behavior-action contract for waiting actions. It inherits the base property set,
 * adds a scenario-level wait mode that defaults to AVOID, and fixes isImmediate to false.
 */
package merlin.data.egress.scripting;

import common.data.WaitMode;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;

public interface IWaitAction extends IBehaviorAction {
  static final PropertyDefs<IWaitAction> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(
      IWaitAction.class,
      PropertyDefs.none(),
      IBehaviorAction.PROP_TYPES);

  /**
   * The display text is each mode's name field, and the editor offers every WaitMode value.
   */
  static final DisplayProp<WaitMode> MODE = DisplayProps.build("IWaitAction.MODE", 
      WaitMode.class,
      WaitMode.AVOID, Intl.intl("Wait Mode"),
      Intl.intl("Defines how the occupant will wait during this action."))
      .attrAddMarkers(MerlinData.SCENARIO_MARKER)
      .attrFormatValue(val -> val.name)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrComparisonEditor(PropComparisons.factory().options(WaitMode.values()))
      .attrFinish();

  @Override
  default boolean isImmediate() {
    return false;
  }
}
