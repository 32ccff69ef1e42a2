/*
 * An action that adds, removes or replaces an occupant's tags. The Operation enum carries each
 * mode's label, description, whether an empty tag set is allowed, and how the action's name is
 * formatted. OPERATION and TAGS are stored in d_props, and the read-only NAME is rebuilt from both
 * through formatName. TAGS follows tag changes through the TagsUtil dependency callback, and
 * getLegacyTags reads tags that older files stored as plain strings under the same key.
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
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class ChangeTags extends NamedMerlinObj implements IBehaviorAction, ICyclicSurrogate, IDirectDependent<MerlinData> {
  private static final long serialVersionUID = 1L;

  /**
   * Only SET sets tagsCanBeEmpty, so an empty tag set is accepted for replacing the tags but not
   * for adding or removing.
   */
  public enum Operation implements ILabeled {
    /**
     * Each format function prefixes the formatted tags: ADD yields "+ " followed by the tags,
     * REMOVE "- ", SET "Set Tags: ".
     */
    ADD(Intl.intl("Add (+)"), Intl.intl("Adds the specified tags to the occupant."), false, tags -> String.format(Intl.intl("+ %s"), format(tags))),
    REMOVE(Intl.intl("Remove (-)"), Intl.intl("Removes the specified tags from the occupant."), false, tags -> String.format(Intl.intl("- %s"), format(tags))),
    SET(Intl.intl("Set"), Intl.intl("Sets the occupant's tags to the specified set."), true, tags -> String.format(Intl.intl("Set Tags: %s"), format(tags)));

    public final String name;
    public final String description;
    public final Function<Set<String>, String> format;
    public final boolean tagsCanBeEmpty;

    private Operation(String name, String desc, boolean tagsCanBeEmpty, Function<Set<String>, String> format) {
      this.name = name;
      this.description = desc;
      this.format = format;
      this.tagsCanBeEmpty = tagsCanBeEmpty;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }

  public static final PropertyDefs<ChangeTags> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(ChangeTags.class,
      PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()),
      List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES),
      Filters.reject(NamedMerlinObj.NAME));

  /**
   * Joins the tags with "; " through MerlinUtil.formatStrTags, passing 25 as its limit argument.
   */
  private static String format(Set<String> tags) {
    return MerlinUtil.formatStrTags(tags, "; ", 25);
  }

  /**
   * Defaults to ADD and displays the operation's label rather than the enum constant name.
   */
  public static final DisplayProp<Operation> OPERATION
      = DisplayProps.build(855282475, Operation.class, Operation.ADD, Intl.intl("Operation"),
          Intl.intl("Specifies how the tags should be applied to the occupant."))
              .attrAddMarkers(MerlinData.SCENARIO_MARKER)
              .attrFormatValue(op -> op.name)
              .attrStoreAsPlainOldData(PROP_TYPES)
              .attrFinish();

  /**
   * Defaults to an empty set; values are displayed as tag-name strings, edited with the tags
   * editor, and compared against the tags available in the data.
   */
  public static final DisplayProp<Set<Tag>> TAGS
      = DisplayProps.<Set<Tag>>buildGeneric(262350898, Set.class, theUtil.<Tag>emptySet(),
          Intl.intl("New Tags"), Intl.intl("The tags for the operation."))
              .attrAddMarkers(MerlinData.SCENARIO_MARKER)
              .attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
              .attrValEditor(DisplayProps.tagsEditor())
              .attrStoreAsPlainOldData(PROP_TYPES)
              .attrDependency(TagsUtil::getTagCallback)
              .attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
              .attrFinish();

  /**
   * Maps the Tag objects to their names before formatting, e.g. SET with tags named Exit and Staff
   * gives "Set Tags: " followed by those two names; OPERATION and TAGS are the properties it is
   * derived from.
   */
  public static final DisplayProp<String> NAME
      = PROP_TYPES.storeAsReadOnly(NamedMerlinObj.NAME)
          .attrGetter(obj -> formatName(obj.get(OPERATION), theUtil.<Tag, String>map(obj.get(TAGS), NamedMerlinObj::getName)),
              Stream.of(OPERATION, TAGS))
          .attrFinish();

  private PropertySet d_props = new PropertySet();

  public ChangeTags(Operation op, Set<Tag> tags) {
    set(OPERATION, op);
    set(TAGS, tags);
  }

  /**
   * Always false; Name is driven by Operation and Tags and cannot be set
   */
  @Override
  public boolean isSetNameSupported() {
    return false;
  }

  /**
   * Takes tag names rather than Tag objects, so it can format any string set, such as the one
   * getLegacyTags returns.
   */
  public static String formatName(Operation op, Set<String> tagNames) {
    return op.format.apply(tagNames);
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }

  /** Reads tags stored as plain strings under the tags key by older data files. */
  @Deprecated
  public Set<String> getLegacyTags() {
    // Uses the same key as TAGS (262350898) but typed as a set of strings; it returns the stored
    // entry, or the empty default when there is none.
    IPropertySet.Prop<Set<String>> LEGACY_TAGS = new IPropertySet.Prop<>(262350898, Collections.emptySet());
    return d_props.get(LEGACY_TAGS);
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
}
