/*
 * A scenario action that moves an occupant onto target occupant profiles chosen from a weighted
 * distribution (an IUrn of OccProfile) held under PROP_PROFILE_DIST. All state lives in d_props;
 * the read-only NAME is computed from the distribution, and getAllTargetProfiles exposes its keys.
 * A weak dependency links each referenced profile, so replacing or deleting a profile rewrites the
 * distribution through Dependencies.replaceUrnValue. The action reports itself as immediate, not
 * terminal and not required to be last.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
  private static final long serialVersionUID = 1L;

  /**
   * Inherits the NamedMerlinObj and IBehaviorAction property definitions but rejects the inherited
   * NAME, so the derived read-only NAME below is used instead.
   */
  public static final PropertyDefs<ChangeProfile> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(ChangeProfile.class,
      PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()),
      List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES),
      Filters.reject(NamedMerlinObj.NAME));

  /**
   * The dependency streams every profile in the urn, accepts them all, and on a change swaps the
   * old profile for the replacement inside the urn.
   */
  public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST
      = DisplayProps.buildGeneric("ChangeProfile.PROFILE_DIST", IUrn.class, (IUrn<OccProfile>) null, Intl.intl("Target Profiles"), "")
          .attrAddMarkers(MerlinData.SCENARIO_MARKER)
          .attrFormatValue(dist -> dist.format2(OccProfile::getName))
          .attrStoreAsPlainOldData(PROP_TYPES)
          .attrDependency(prop -> Dependencies.newDependency(prop, DLink.WEAK, OccProfile.class,
              (MerlinData md, ChangeProfile src, IUrn<OccProfile> dist) -> dist.stream(),
              Predicates.alwaysTrue(),
              (MerlinData md, ChangeProfile src, IUrn<OccProfile> dist, OccProfile old, OccProfile repl) -> {
                // A null replacement means the referenced profile was removed; substituting
                // md.profiles.NO_CHANGE keeps the urn entry pointing at an existing profile
                // instead of the removed one.
                if (repl == null) {
                  repl = md.profiles.NO_CHANGE;
                }
                return Dependencies.replaceUrnValue(dist, old, repl);
              }))
          .attrComparisonEditor(PropComparisons.factory()
              .objUrn(md -> ObjSources.getProfiles(md, null, true)))
          .attrFinish();

  /**
   * With exactly one target, e.g. a profile named Slow, the name is "Change Profile <Slow>"; with
   * zero or several targets it falls back to "Change Profile". PROP_PROFILE_DIST is given as the
   * property the name is derived from.
   */
  public static final DisplayProp<String> NAME
      = PROP_TYPES.storeAsReadOnly(NamedMerlinObj.NAME)
          .attrGetter(obj -> {
            var targetProfiles = obj.getAllTargetProfiles();
            if (targetProfiles.size() == 1) {
              return String.format(Intl.intl("Change Profile <%s>"), targetProfiles.iterator().next().getName());
            } else {
              return Intl.intl("Change Profile");
            }
          }, PROP_PROFILE_DIST).attrFinish();

  /**
   * Holds every property value; PROP_TYPES reaches it through the serializedOnly accessor pair,
   * whose second lambda installs a fresh empty set.
   */
  private PropertySet d_props = new PropertySet();

  public ChangeProfile(IUrn<OccProfile> profileDistribution) {
    set(PROP_PROFILE_DIST, profileDistribution);
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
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

  @Override
  public boolean isSetNameSupported() {
    return false;
  }

  /**
   * Returns an unmodifiable view of the urn's weight-map keys, so the weights themselves are
   * dropped; an unset distribution yields an empty set.
   */
  public Set<OccProfile> getAllTargetProfiles() {
    IUrn<OccProfile> profileUrn = get(PROP_PROFILE_DIST);
    return profileUrn != null ? Collections.unmodifiableSet(profileUrn.getWeights().keySet()) : Collections.emptySet();
  }

  /**
   * Depends only on the profile distribution (seed 7, multiplier 31), so two actions with equal
   * distributions hash alike whatever their other properties.
   */
  private int surrogateHashCode() {
    int hash = 7;
    hash = 31 * hash + theUtil.hashCode(get(PROP_PROFILE_DIST));
    return hash;
  }
}
