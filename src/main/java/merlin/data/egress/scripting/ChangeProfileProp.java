/*
 * Sets one occupant profile property to a given value as a scenario action. PROFILE_PROP records
 * which profile property is changed, and the value is stored in d_props under that property's own
 * key, read and written through the IProfileObj storage hooks. PROP_FILTER decides which profile
 * properties are eligible, feeding the default choice, the editor's options and the properties the
 * derived NAME depends on. readObject normalizes older serialized forms: a property stored as a
 * key, and values stored under a pre-177 legacy key.
 */
package merlin.data.egress.scripting;

import inferno.sim.OccProfileSim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class ChangeProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, ICyclicSurrogate, IDirectDependent<MerlinData>, IProfileObj {

  private static final long serialVersionUID = 1L;

  public static final PropertyDefs<ChangeProfileProp<?>> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(theUtil.makeGeneric(ChangeProfileProp.class),
      PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()),
      List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES, OccProfile.SHARED_PROFILE_PROPS),
      Filters.reject(NamedMerlinObj.NAME));

  /**
   * Accepts a property only if it has a group display name and a value editor, is an
   * IPropertySet.Prop, maps to a simulation IOccProp whose canApply is true, and is non-transient
   * in OccProfile.ALL_PROPS.
   */
  public static final Predicate<IProfileProp<?, ?>> PROP_FILTER = nprop -> {
    if (nprop.getGroupDisplayName().isEmpty() || nprop.getValEditorSupplier() == null || !(nprop instanceof IPropertySet.Prop)) {
      return false;
    } else {
      var prop = nprop.asProp();
      var simProp = OccProfileSim.PROFILE_PROPS_MAP.get(prop.key);
      if (!(simProp instanceof OccProfileSim.IOccProp)) {
        return false;
      }
      var simOccProp = (OccProfileSim.IOccProp<?>) simProp;
      if (!simOccProp.canApply()) {
        return false;
      }

      /* Only serialized (non-transient) profile properties are supported. */
      var serialize = OccProfile.ALL_PROPS.getAttrSerialize(nprop.asProp());
      assert serialize.isPresent();
      // Missing serialization info counts as transient through orElse(true), so such a property is
      // rejected; with assertions disabled the transient case simply returns false.
      if (serialize.map(s -> s.isTransient).orElse(true)) {
        assert false : String.format("%s doesn't support transient profile properties. It needs to be updated to support %s.", ChangeProfileProp.class, nprop);
        return false;
      }

      return true;
    }
  };

  /**
   * Supplies the wildcard type argument to buildGeneric explicitly, which plain inference cannot
   * produce for IProfileProp<?, ?>.
   */
  private static TeciDisplayProps.Builder<IProfileProp<?, ?>> buildWildcardProp(Object key, IProfileProp<?, ?> defVal, String name, String desc) {
    return DisplayProps.<IProfileProp<?, ?>>buildGeneric(key, IProfileProp.class, defVal, name, desc);
  }

  /**
   * Defaults to the first eligible property in streamProfileProps order, or null if none pass the
   * filter. The editor works on display names: options are the sorted names of the eligible
   * properties, converted back to a property by matching name.
   */
  public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP
      = buildWildcardProp(183994674, OccProfile.streamProfileProps().filter(PROP_FILTER).findFirst().orElse(null),
          Intl.intl("Property"), "")
              .attrFormatValue(prop -> prop.getDisplayName())
              .attrStoreAsPlainOldData(PROP_TYPES)
              .attrComparisonEditor(PropComparisons.factory()
                  .<String, IProfileProp<?, ?>>convert(prop -> prop.getDisplayName(),
                      PropComparisons.factory().stringOptions(() -> OccProfile.streamProfileProps()
                          .filter(PROP_FILTER)
                          .map(p -> p.getDisplayName()).sorted().collect(Collectors.toList()))))
              .attrFinish();

  /**
   * With a property whose display name is Speed, an empty or null formatted value gives "Change
   * <Speed>", otherwise e.g. "Change <Speed> to 1.2". The name depends on PROFILE_PROP and on
   * every eligible profile property, because the value can sit under any of their keys.
   */
  public static final DisplayProp<String> NAME
      = buildCustomNameProp(PROP_TYPES)
          .attrGetter(obj -> {
            IDisplayProp nprop = obj.getProp();
            var valueStr = nprop.formatValue(obj, obj.get(nprop.asProp()));
            if (valueStr == null || valueStr.isEmpty()) {
              return String.format(Intl.intl("Change <%s>"), nprop.getDisplayName());
            } else {
              return String.format(Intl.intl("Change <%s> to %s"), nprop.getDisplayName(), valueStr);
            }
          },
              Stream.concat(Stream.of(PROFILE_PROP),
                  OccProfile.streamProfileProps().filter(PROP_FILTER).map(p -> p.asProp())))
          .attrFinish();

  private PropertySet d_props = new PropertySet();

  /**
   * If prop equals PROFILE_PROP's default, nothing is stored for it and get still returns that
   * default; the value is then written under prop's own key.
   */
  public ChangeProfileProp(IProfileProp<?, ValT> prop, ValT value) {
    d_props.setIfNotDefault(PROFILE_PROP, prop);
    set(prop.asProp(), value);
  }

  /**
   * The profile property must be resolved first, because the pre-177 migration below writes the
   * legacy value under the key of get(PROFILE_PROP).
   */
  private void readObject(ObjectInputStream iis) throws ClassNotFoundException, IOException {
    iis.defaultReadObject();

    /* The profile prop may have been stored as its key rather than as the prop itself; look it up and replace it. */
    var tprop = new IPropertySet.Prop<Object>(PROFILE_PROP.key, null);
    var storedProp = d_props.get(tprop);

    // A non-Prop entry is either absent or a bare key: it is removed, and a key is looked up in
    // ALL_PROPS and stored again as the property; an unknown key trips the assertion and leaves
    // the default.
    if (!(storedProp instanceof IPropertySet.Prop)) {
      d_props.remove(tprop);
      if (storedProp != null) {
        IProfileProp<?, ?> prop = (IProfileProp<?, ?>) OccProfile.ALL_PROPS.getProp(storedProp);
        if (prop != null) {
          d_props.setIfNotDefault(PROFILE_PROP, prop);
        } else {
          assert false;
        }
      }
    }

    /* Files prior to 177 stored the value under a legacy key; move it to the profile prop. */
    if (MerlinOIS.isPrior(iis, MerlinIO.Version.VER_0177)) {
      TypedProp<Object> LEGACY_VALUE = ChangeProfileProp.getPre177LegacyValueKey();
      if (d_props.isDefined(LEGACY_VALUE)) {
        Object val = d_props.get(LEGACY_VALUE);
        d_props.remove(LEGACY_VALUE);

        // A raw cast is needed because the value's type is only known at runtime from the selected
        // property.
        @SuppressWarnings({"unchecked", "rawtypes"})
        var prop = (IPropertySet.Prop) get(PROFILE_PROP).asProp();
        set(prop, val);
      }
    }
  }

  /**
   * Replacing d_props also discards the PROFILE_PROP entry, so the selected property reverts to
   * its default after this call.
   */
  @Override
  public void initProfileValueStorage() {
    d_props = new PropertySet();
  }

  @Override
  public <T> boolean storeProfileValue(TypedProp<T> prop, T val, boolean serialized, boolean mutable) {
    /* Mutable values are always stored and compared by identity; others are stored only when not the default. */
    var prev = get(prop);
    if (mutable) {
      d_props.set(prop, val);
      // Identity comparison: storing the same mutable object again returns false even if its
      // contents changed.
      return prev != val;
    } else {
      d_props.setIfNotDefault(prop, val);
      // Reports a change by equality, so storing a value equal to the previous one returns false.
      return !Objects.equals(prev, val);
    }
  }

  @Override
  public <T> T retrieveProfileValue(TypedProp<T> prop, boolean serialized) {
    @SuppressWarnings("unchecked")
    var s = (T) d_props.get(prop);
    return s;
  }

  /**
   * Returns false; the name is derived from the property being changed and its value.
   */
  @Override
  public boolean isSetNameSupported() {
    return false;
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }

  public IProfileProp<?, ?> getProp() {
    return get(PROFILE_PROP);
  }

  /**
   * Empty when no property is selected, which happens when no profile property passes PROP_FILTER
   * and nothing was set.
   */
  public Optional<IProfileProp<?, ?>> getProfileProp() {
    IProfileProp<?, ?> prop = getProp();
    return Optional.ofNullable(prop);
  }

  /**
   * Looks up the value under the selected property's key, so getProp must not be null here.
   */
  public Object getValue() {
    return get(getProp().asProp());
  }

  @Deprecated
  public <T> T removeLegacyValue(TypedProp<T> legacyProp) {
    // Reads and deletes the entry in one step, returning whatever d_props.get yields for it.
    T val = (T) d_props.get(legacyProp);
    d_props.remove(legacyProp);
    return val;
  }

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

  @Deprecated
  public static TypedProp<Object> getPre177LegacyValueKey() {
    // Key 1263603 is where files before version 177 kept the value; readObject moves it to the
    // selected property's key.
    return TypedProps.build(1263603, Object.class, null).attrToProp();
  }
}
