package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.Predicates;

/**
 * Instructs the occupant to resume the prior behavior.
 */
public class ResumePrior extends AMerlinObj implements IBehaviorAction {

  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
  private static final long serialVersionUID = 1L;
 //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<ResumePrior> PROP_TYPES =
          PropertyDefs.defsInheritPropsOnly(ResumePrior.class, PropertyDefs.none(),
            IBehaviorAction.PROP_TYPES, Predicates.alwaysTrue());
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="IBehaviorAction">
  @Override
  public boolean mustBeLast() {
    // Must close the sequence but is not terminal: unlike RemoveOcc, the occupant stays and goes
    // back to its prior behavior.
    return true;
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public boolean isImmediate() {
    return true;
  }

  @Override
  public String getName() {
    return Intl.intl("Resume prior");
  }

  /**
   * Ignored; the name is the fixed localized "Resume prior" label.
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
