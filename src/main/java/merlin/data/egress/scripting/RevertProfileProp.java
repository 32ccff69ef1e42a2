/*
 * Defines a behavior action that resets one occupant profile property to its default. The targeted
 * IProfileProp is held in a plain-data display property whose definition and filter come from
 * ChangeProfileProp, and the read-only name is derived from it. On deserialization, readObject
 * converts older stored values, which held only a property key, into the property object by
 * looking the key up in OccProfile.ALL_PROPS. The action is immediate, not terminal, and need not
 * come last.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Resets a profile property value back the default definition.
 */
public class RevertProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, ISurrogate {

  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
  private static final long serialVersionUID = 1L;

  /**
   * Runs the default field restore first so that d_props is populated before the migration
   * inspects it.
   */
  private void readObject(ObjectInputStream iis)
          throws ClassNotFoundException, IOException {
    iis.defaultReadObject();

    // Backward compatibility: older files stored the property key
    //  instead of the property object itself; look it up here.
    var tprop = new IPropertySet.Prop<Object>(PROFILE_PROP.key, null);
    // Reads the raw value under PROFILE_PROP's key with an Object-typed key, because legacy data
    // may hold a key instead of a property; values that are already a Prop skip the migration.
    var storedProp = d_props.get(tprop);

    // if not already of object type, migrate from key
    if (!(storedProp instanceof IPropertySet.Prop)) {
      // Removes the raw entry before resolving it, so an unrecognized key leaves the property
      // unset rather than holding a value of the wrong type.
      d_props.remove(tprop);

      // may be null, if no property stored
      if (storedProp != null) {
        // Resolves the stored key against the full profile property list; the casts are unchecked,
        // so any entry found is taken to be an IProfileProp.
        var prop = (IProfileProp<?, ?>) ((PropertyDefs<?>) OccProfile.ALL_PROPS).getProp(storedProp);
        if (prop != null) {
          // setIfNotDefault stores nothing when the resolved property equals PROFILE_PROP's
          // default.
          d_props.setIfNotDefault(PROFILE_PROP, prop);
        }
        else {
          // stored key is no longer recognized
          assert false;
        }
      }
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<RevertProfileProp<?>> PROP_TYPES =
          PropertyDefs.defsInheritPropsOnlyMultiple(theUtil.makeGeneric(RevertProfileProp.class),
            PropertyDefs.serializedOnly(obj -> obj.d_props, (obj) -> obj.d_props = new PropertySet()),
            List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES),
            Filters.reject(NamedMerlinObj.NAME, NamedMerlinObj.STORED_NAME));

  /**
   * Reuses ChangeProfileProp's filter, so both actions offer the same selectable profile
   * properties.
   */
  public static final Predicate<IProfileProp<?, ?>> PROP_FILTER;
  static {
    PROP_FILTER = ChangeProfileProp.PROP_FILTER;
  }

  /**
   * Registers ChangeProfileProp.PROFILE_PROP's definition under this class's defs. The comparison
   * editor converts a property to its display name and offers the display names of all filtered
   * profile properties, sorted alphabetically.
   */
  public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP =
    PROP_TYPES.storeAsPlainOldData(ChangeProfileProp.PROFILE_PROP)
            .attrComparisonEditor(PropComparisons.factory().convert((IProfileProp<?, ?> prop) -> prop.getDisplayName(),
              PropComparisons.factory().stringOptions(() -> OccProfile.streamProfileProps()
                      .filter(PROP_FILTER)
                      .map(IProfileProp::getDisplayName)
                      .sorted()
                      .collect(Collectors.toList()))))
          .attrFinish();

  public static final DisplayProp<String> NAME =
    PROP_TYPES.<String>storeAsReadOnly(NamedMerlinObj.NAME)
            .attrGetter(obj -> {
              var prop = obj.get(PROFILE_PROP);
              // Shows "<invalid>" when no property is set, for example after readObject met a
              // legacy key it could not resolve.
              return (prop != null) ? String.format(Intl.intl("Reset <%s>"), prop.getDisplayName()) : Intl.intl("<invalid>");
            }, PROFILE_PROP)
          .attrFinish();
  //</editor-fold>

  private PropertySet d_props = new PropertySet();

  /**
   * Creates an action that resets the given profile property.
   */
  public RevertProfileProp(IProfileProp<?, ValT> prop) {
    set(PROFILE_PROP, prop);
  }

  /**
   * Can return null, which NAME renders as invalid, so callers should handle that case too.
   */
  public IProfileProp<?, ?> getProp() {
    return get(PROFILE_PROP);
  }

  //<editor-fold defaultstate="collapsed" desc="UTILITIES">
  @Override
  public boolean isSetNameSupported() {
    return false;
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }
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

  //</editor-fold>
}
