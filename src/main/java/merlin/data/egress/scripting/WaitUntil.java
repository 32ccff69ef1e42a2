package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.mv.gui.behaviors.guiWaitSrcUtil;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;

/**
 * Instructs the occupant to wait until the specified scenario time.
 */
public class WaitUntil extends AWaitAction {
  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
  static final long serialVersionUID = 1L;

//</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<WaitUntil> PROP_TYPES =
          PropertyDefs.defsInheritStorageAndProps(WaitUntil.class, null, 
            AWaitAction.PROP_TYPES,
            Filters.reject(NamedMerlinObj.NAME));

  /**
   * Defaults to null. The property display formats the source with true, while getName formats it
   * with false.
   */
  public static final DisplayProp<IWaitUntilSrc> TIME_SOURCE =
        DisplayProps.build("WaitUntil.TIME_SOURCE", IWaitUntilSrc.class, null,
            Intl.intl("Wait Until Time"), "")
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(src -> guiWaitSrcUtil.format(src, true))
            .attrStoreAsPlainOldData(PROP_TYPES)
          .attrFinish();

  /**
   * Read-only name, recomputed from TIME_SOURCE whenever the source changes.
   */
  public static final DisplayProp<String> NAME =
          PROP_TYPES.<String>storeAsReadOnly(NamedMerlinObj.NAME)
            .attrGetter(WaitUntil::getName, TIME_SOURCE)
          .attrFinish();
  //</editor-fold>

  public WaitUntil(IWaitUntilSrc time) {
    set(TIME_SOURCE, time);
  }

  //<editor-fold defaultstate="collapsed" desc="IBehaviorAction">
  @Override
  public boolean mustBeLast() {
    // Neither last nor terminal, so later actions run once the scenario time is reached.
    return false;
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public String getName() {
    // Formats with false, unlike the property display, so the name and the property cell can
    // render the same source differently.
    return String.format(Intl.intl("Wait Until (%s)"), guiWaitSrcUtil.format(get(TIME_SOURCE), false));
  }

  @Override
  public void setName(String name) {
    // not implemented; read-only
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="OTHER">
  /**
   * Sets the waiting time to use a new source.
   */
  public void setSource(IWaitUntilSrc waitTime) {
    set(TIME_SOURCE, waitTime);
  }

  /**
   * Gets the source of the time to wait until.
   */
  public IWaitUntilSrc getSource() {
    // Returns the source as set; this is null when it was never set or was constructed with null.
    return get(TIME_SOURCE);
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="UTILITIES">
  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }


  //</editor-fold>
}
