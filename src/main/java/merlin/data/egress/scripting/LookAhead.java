/*
 * Defines a behavior action with no properties of its own that asks an occupant to look ahead. It
 * reuses the property definitions inherited from IBehaviorAction and reports fixed flags: it is
 * immediate, not terminal, and need not come last.
 */
package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.Predicates;

/**
 * Instructs the occupant to look ahead.
 */
public class LookAhead extends AMerlinObj implements IBehaviorAction {

  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
    private static final long serialVersionUID = 1L;
 //</editor-fold>

 //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<LookAhead> PROP_TYPES =
          PropertyDefs.defsInheritPropsOnly(LookAhead.class, PropertyDefs.none(),
            IBehaviorAction.PROP_TYPES, Predicates.alwaysTrue());
 //</editor-fold>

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
  public boolean isImmediate() {
    return true;
  }

  @Override
  public String getName() {
    // The name is a constant localized label rather than a stored property, so setName below
    // discards its argument and isSetNameSupported reports false.
    return Intl.intl("Look ahead");
  }

  @Override
  public void setName(String name) {
    // not implemented; read-only
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="UTILITIES">
  @Override
  public boolean isSetNameSupported() {
    return false;
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    // Returns the shared static definitions, which hold only the inherited IBehaviorAction
    // properties because the local set is PropertyDefs.none().
    return PROP_TYPES;
  }
  //</editor-fold>
}
