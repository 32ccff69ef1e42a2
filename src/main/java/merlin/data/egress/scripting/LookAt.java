/*
 * Defines a behavior action that points an occupant at a target occupant chosen by tags, combined
 * through TagLogic and narrowed by a DistancePref. The tags, tag logic and distance preference are
 * display properties stored as plain data, and the tags and logic are also serialized together as
 * one composite. The read-only name is computed by formatName from the tags and logic and declares
 * both as its inputs. The d_props field keeps serialized legacy values, and getLegacyPre170Tags
 * reads a string tag set from it.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ObjSources;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Instructs the occupant to target another occupant to look at.
 */
public class LookAt extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {

  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
  static final long serialVersionUID = 1L;
  //</editor-fold>

   /** Possible occupant preferences to use when selecting from multiple
   * available occupants */
  public static enum DistancePref implements ILabeledEnum, ILabeled {
    /**
     * RANDOM is the default for PROP_DIST_PREF, and its label reads None because the pick among
     * candidates ignores distance.
     */
    RANDOM(Intl.intl("None"),
      Intl.intl("The occupant has no distance preference. A target occupant is chosen at random from those available.")),
    NEAREST(Intl.intl("Nearest"),
      Intl.intl("The nearest available occupant is chosen."));

    /**
     * name is the localized label that PROP_DIST_PREF uses to format its value, and desc is the
     * longer localized explanation.
     */
    public final String name, desc;

    private DistancePref(String name, String desc) {
      this.name = name;
      this.desc = desc;
    }

    @Override
    public String getDescription() {
      return desc;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  /**
   * Chooses whether a target occupant needs every listed tag or only one of them; each constant
   * also carries the formatter that joins tag names for the generated action name.
   */
  public static enum TagLogic implements ILabeledEnum, ILabeled {
    ALL(Intl.intl("All"), Intl.intl("The target occupant must have all the specified tags."),
            tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" and "), 25)),
    /**
     * Joins tags with " or " where ALL uses " and ", so the generated name shows which combination
     * applies.
     */
    ANY(Intl.intl("Any"), Intl.intl("The target occupant must have any of the specified tags."),
            tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" or "), 25));

    public final String name, desc;
    /**
     * Turns the tag-name set into the text that formatName embeds in the action name.
     */
    public final Function<Set<String>,String> formatTags;

    private TagLogic(String name, String desc, Function<Set<String>,String> formatTags) {
      this.name = name;
      this.desc = desc;
      this.formatTags = formatTags;
    }

    @Override
    public String getDescription() {
      return desc;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<LookAt> PROP_TYPES =
          PropertyDefs.defsInheritPropsOnlyMultiple(LookAt.class,
            // add obsolete legacy properties for backward support
            PropertyDefs.serializedOnly(obj -> obj.d_props, (obj) -> obj.d_props = new PropertySet()),
            List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES),
            Filters.reject(NamedMerlinObj.NAME, NamedMerlinObj.STORED_NAME));

  /**
   * Tag set with an empty default, registered as a dependency through TagsUtil, whose comparison
   * editor offers the tags from ObjSources. Its key ends with a space, and getLegacyPre170Tags
   * reads d_props with the same key text, trailing space included.
   */
  public static final DisplayProp<Set<Tag>> PROP_TAGS =
    DisplayProps.buildGeneric("LookAt.TAGS ", Set.class, theUtil.emptySet(Tag.class),
            Intl.intl("Occupant Tags"),
            Intl.intl("Defines the tags used to find a target occupant."))
            .attrFormatValueWithToString()
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrDependency(TagsUtil::getTagCallback)
            .attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
          .attrFinish();

  /**
   * Defaults to ALL and is formatted by the constant's label.
   */
  public static final DisplayProp<TagLogic> PROP_TAG_LOGIC =
      DisplayProps.build("LookAt.TAG_LOGIC ", TagLogic.class, TagLogic.ALL,
            Intl.intl("Tag Logic"),
            Intl.intl("Defines how the tags are combined in order to find a target occupant."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue(logic -> logic.name)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.factory().options(TagLogic.values()))
          .attrFinish();

  /**
   * Defaults to RANDOM, so a new action has no distance preference until one is set.
   */
  public static final DisplayProp<DistancePref> PROP_DIST_PREF =
      DisplayProps.build("LookAt.DIST_PREF", DistancePref.class, DistancePref.RANDOM,
            Intl.intl("Distance Preference"),
            Intl.intl("Defines the occupant's preference for a target occupant based on the distance\n"
              + "to the occupant."))
              .attrAddMarkers(MerlinData.SCENARIO_MARKER)
              .attrFormatValue(v -> v.name)
              .attrStoreAsPlainOldData(PROP_TYPES)
              .attrComparisonEditor(PropComparisons.factory().options(DistancePref.values()))
          .attrFinish();

  // serialize as composite
  static final CompositeProp PROP_TAGS_COMPOSITE
          = CompositeProps.build(PROP_TAGS, PROP_TAG_LOGIC)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsComposite(PROP_TYPES)
          .attrFinish();

  // name is implicitly constructed from above
  public static final DisplayProp<String> PROP_NAME
          = PROP_TYPES.<String>storeAsReadOnly(NamedMerlinObj.NAME)
            .attrGetter(obj-> formatName(obj.get(PROP_TAG_LOGIC), TagsUtil.tagsAsStrings(obj.get(PROP_TAGS))), 
                    Stream.of(PROP_TAGS, PROP_TAG_LOGIC))
          .attrFinish();

  //</editor-fold>

  private PropertySet d_props = new PropertySet();

  /**
   * A new instance starts from the property defaults: no tags, ALL logic and RANDOM distance
   * preference.
   */
  public LookAt() {
    super(null);
  }

  /**Handles a special case of restoring a LookAt tag reference from an
   * old file format, where tags were stored as String labels.
   */
  @Deprecated
  public Set<String> getLegacyPre170Tags() {
    // Builds an ad hoc key that matches the old string-labelled tag property, so the raw
    // Set<String> can be read from d_props; when nothing is stored, the empty-set default comes
    // back.
    var strTagsProp = new IPropertySet.Prop<Set<String>>("LookAt.TAGS ", Collections.emptySet());
    return d_props.get(strTagsProp);
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public boolean mustBeLast() {
    return false;
  }

  @Override
  public boolean isImmediate() {
    return true;
  }

  /**
   * Builds the display name as "Look at Occ " followed by the tag text. For example, ANY with tags
   * Staff and Visitor gives the text formatStrTags produces when it joins those two with " or ".
   */
  public static String formatName(TagLogic logic, Set<String> tagStrings) {
    return String.format(Intl.intl("Look at Occ %s"), logic.formatTags.apply(tagStrings));
  }

  //<editor-fold defaultstate="collapsed" desc="UTILITIES">
  @Override
  public boolean isSetNameSupported() {
    // Renaming is refused because the name is derived from the tag properties.
    return false;
  }
  //</editor-fold>
}
