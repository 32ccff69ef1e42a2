/*
 * Converts between tag name strings and the Tag objects held in MerlinData's tags composite, and
 * builds a tags property with its dependency link. Lookups go through getTagsCustom, which indexes
 * existing tags by lowercased name and passes each requested string to a caller-supplied
 * converter. getExistingTags reports strings with no match. getOrCreateTags instead creates the
 * missing tags and inserts them as one undoable step.
 */
package merlin.data.tag;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

public class TagsUtil {

	/**
	 * Keeps the input set's iteration order; two tags with the same name yield a single string.
	 */
	public static Set<String> tagsAsStrings(Set<Tag> tags) {
		return tags.stream() //
				.map(tag -> tag.getName()) //
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static Set<Tag> getExistingTags(Set<String> tagIds, MerlinData md,
			Consumer<String> unconverted) {
		return getTagsCustom(tagIds, md, (existingTags, lowTagStr) -> {
			final Tag existing = existingTags.get(lowTagStr);
			// The string reported here is the lowercased form, not the caller's original casing.
			if (existing == null)
				unconverted.accept(lowTagStr);
			return existing;
		});
	}

	public static Set<Tag> getOrCreateTags(Set<String> tagIds, MerlinData md) {
		final Set<Tag> newTags = new LinkedIdentityHashSet<>();
		final Set<Tag> result = getTagsCustom(tagIds, md, (existingTags, lowTagStr) -> {
			if (existingTags.containsKey(lowTagStr))
				return existingTags.get(lowTagStr);

			// A new tag takes the lowercased name. Putting it into existingTags lets a later
			// string in the same call, such as "Exit" after "exit", reuse it instead of creating a
			// second tag.
			final Tag newTag = new Tag(lowTagStr);
			newTags.add(newTag);
			existingTags.put(lowTagStr, newTag);
			return newTag;
		});
		if (!newTags.isEmpty()) {
			// Appends every new tag at the end of md.tags, at index equal to the current member
			// count. The performed op is recorded as one undo entry, so the whole batch undoes
			// together.
			final UndoFramework.InsertOp op = Undo.global().new InsertOp(md.tags, newTags, md.tags.getMembers().size());
			Undo.insertEntry(md, op.perform());
		}
		return result;
	}

	private static Set<Tag> getTagsCustom(Set<String> tagIds, MerlinData md, //
			BiFunction<Map<String, Tag>, String, Tag> convertTag) {
		final TagsComp root = md.tags;
		// Collectors.toMap throws IllegalStateException if two existing tags lowercase to the same
		// key, for example "Exit" and "exit".
		final Map<String, Tag> existingTags = root.flatten(Tag.class).stream()
				.collect(Collectors.toMap(tag -> tag.getName().toLowerCase(), tag -> tag));

		// Requested strings are lowercased before lookup, so "Stair" and "STAIR" resolve to one
		// tag and collapse to one entry. Null results from the converter are dropped, and output
		// order follows tagIds.
		return tagIds.stream()//
				.map(String::toLowerCase)//
				.map(stag -> convertTag.apply(existingTags, stag))//
				.filter(tag -> tag != null)//
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static <T extends IMerlinObj> DepCallback<MerlinData, T, Set<Tag>, Tag> getTagCallback(
			TypedProp<Set<Tag>> tagsProp) {
		// Creates a weak dependency link from the tags set property to each contained Tag,
		// accepting every Tag.
		return Dependencies.newDependencyInSet(tagsProp, DLink.WEAK, Tag.class, Predicates.alwaysTrue());
	}

	public static <SrcT extends IMerlinObj> ProfileProps.UnaryProp<Set<Tag>> newTagsProp(PropertyDefs<SrcT> set) {
		// Finishes the builder from buildTagsProp and narrows the finished property to
		// ProfileProps.UnaryProp.
		return (ProfileProps.UnaryProp<Set<Tag>>) buildTagsProp(set).attrFinish();
	}

	public static <SrcT extends IMerlinObj> PropertyDefsFramework.AttributeBuilder<SrcT, Set<Tag>, DisplayProp<Set<Tag>>> buildTagsProp(
			PropertyDefs<SrcT> set) {
		// building MerlinObj property
		return set.storeAsPlainOldData(MerlinData.TAGS) //
				.attrDependency(prop -> getTagCallback(prop));
	}

}
