package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.Predicates;

/**
 * Instructs the occupant to be removed from the simulation.
 */
public class RemoveOcc extends AMerlinObj implements IBehaviorAction {

  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
  private static final long serialVersionUID = 1L;
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<RemoveOcc> PROP_TYPES =
          PropertyDefs.defsInheritPropsOnly(RemoveOcc.class, PropertyDefs.none(),
            IBehaviorAction.PROP_TYPES, Predicates.alwaysTrue());
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="IBehaviorAction">
  @Override
  public boolean mustBeLast() {
    // Both last and terminal: no action may follow removing the occupant from the simulation.
    return true;
  }

  @Override
  public boolean isTerminal() {
    return true;
  }

  @Override
  public boolean isImmediate() {
    return true;
  }

  @Override
  public String getName() {
    return Intl.intl("Remove occupant");
  }

  /**
   * Ignored; the name is the fixed localized "Remove occupant" label.
   */
  @Override
  public void setName(String name) {
    // not implemented
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="UTILITIES">
  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }
  //</editor-fold>
}
