/*
 * Defines a wait action whose duration is a distributed value held in TIME, inheriting storage and
 * the remaining wait properties from AWaitAction. The read-only NAME is computed by getName from
 * the wait time and lists TIME as its input. getWaitTime and setWaitTime read and write TIME
 * directly, and the constructor sets it.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Instructs the occupant to wait for a given duration.
 */
public class Wait extends AWaitAction {
  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
  static final long serialVersionUID = -7002352485265400649L;
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<Wait> PROP_TYPES =
          PropertyDefs.defsInheritStorageAndProps(Wait.class, null, AWaitAction.PROP_TYPES,
            Filters.reject(NamedMerlinObj.NAME));

  /**
   * TIME has no default, so it is null until set by the constructor or setWaitTime. getName calls
   * toString on it, which makes a set time a precondition for naming.
   */
  public static final DisplayProp<IDistributedVal<UnitDouble>> TIME =
          DisplayProps.build("Wait.TIME",
            theUtil.<IDistributedVal<UnitDouble>>makeGeneric(IDistributedVal.class),
            null, Intl.intl("Wait Time"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValueWithToString()
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.factory().distributedValue(1))
        .attrFinish();

  /**
   * Binds the stored name to getName with TIME as its input, so the name follows the wait time.
   */
  public static final DisplayProp<String> NAME
          = PROP_TYPES.<String>storeAsReadOnly(NamedMerlinObj.NAME)
            .attrGetter(Wait::getName, TIME)
          .attrFinish();

  //</editor-fold>

  public Wait(IDistributedVal<UnitDouble> time) {
    set(TIME, time);
  }

  /**
   * Performs only the default deserialization, with no legacy migration.
   */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }

  //<editor-fold defaultstate="collapsed" desc="IBehaviorAction">
  @Override
  public boolean mustBeLast() {
    return false;
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public String getName() {
    // Embeds the time's own text; for instance, a time whose toString is "30 s" gives "Wait (30
    // s)".
    var time = getWaitTime().toString();
    return String.format(Intl.intl("Wait (%s)"), time);
  }

  @Override
  public void setName(String name) {
    // not implemented; read-only
  }

  /**
   * Gets the amount of time to wait.
   */
  public IDistributedVal<UnitDouble> getWaitTime() {
    return get(TIME);
  }

  /**
   * Sets the waiting time.
   */
  public void setWaitTime(IDistributedVal<UnitDouble> time) {
    set(TIME, time);
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="UTILITIES">
  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }

  //</editor-fold>
}
