/*
 * Holds one library animation's id, type, tags, directions and clips, and exposes each as a
 * property whose getter and setter are the methods below, so edits through properties and direct
 * calls pass the same checks. Each setter returns early when the new value equals the current one,
 * otherwise stores it (collections as a copy) and fires changedEvt with its property. getClips and
 * modifyClipVals pick the idle clip or one of the two lists by the current type, so the clips of
 * other types are kept untouched. The two JSON objects hold file entries this class does not
 * model.
 */
package merlin.data.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import org.json.simple.JSONObject;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * An animation of the animation library, kept as an info file named after it (see AnimationDB).
 * An IDLE animation plays its idle clip; MOVE and PIVOT animations play the clip of their type
 * that suits the occupant's speed, in the directions they are made for. Every animation holds an
 * idle clip and both clip lists whatever its type; only those of its type are used and saved.
 */
public class Animation extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries NamedMerlinObj's properties; each constant below registers its storage here through
	 * attrStoreAsPlainOldData(PROP_TYPES), so this field must be initialized before them.
	 */
	public static final PropertyDefs<Animation> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Animation.class, PropertyDefs.none(),
			NamedMerlinObj.PROPS);

	/**
	 * A TypedProp rather than a DisplayProp, built without a display name or description, unlike
	 * TYPE and the others.
	 */
	public static final TypedProp<UUID> ID = TypedProps.build("Animation.UUID", UUID.class, new UUID(0, 0))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getUuid, Stream.empty())
			.<UUID>attrSetter(Animation::setUuid, null)
			.attrFinish();

	public static final DisplayProp<AnimType> TYPE = DisplayProps.build("Animation.TYPE", AnimType.class, AnimType.IDLE,
			Intl.intl("Type"), Intl.intl("When the animation is played: standing, moving or turning."))
			.attrFormatValue(type -> type.displayName)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getType, Stream.empty())
			.<AnimType>attrSetter(Animation::setType, null)
			.attrFinish();

	/**
	 * Formatted by joining with comma and space: tags {exit, slow} show as "exit, slow", in the
	 * set's iteration order.
	 */
	public static final DisplayProp<Set<String>> TAGS = DisplayProps.<Set<String>> buildGeneric("Animation.TAGS", Set.class,
			DisplayProps.emptySet(String.class), Intl.intl("Tags"), Intl.intl("The tags avatars choose their animations by."))
			.attrFormatValue(tags -> String.join(", ", tags))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getTags, Stream.empty())
			.<Set<String>>attrSetter(Animation::setTags, null)
			.attrFinish();

	public static final DisplayProp<Set<AnimDirection>> DIRECTION = DisplayProps.<Set<AnimDirection>> buildGeneric("Animation.DIRECTION", Set.class,
			DisplayProps.emptySet(AnimDirection.class), Intl.intl("Directions"),
			Intl.intl("The directions of movement or turning the animation is played for."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getDirections, Stream.empty())
			.<Set<AnimDirection>>attrSetter(Animation::setDirections, null)
			.attrFinish();

	/**
	 * The default is null, while the field starts with a clip built from
	 * IdleAnimationClip.getDefaults().
	 */
	public static final TypedProp<IdleAnimationClip> IDLE_CLIP = TypedProps.build("Animation.IDLE_CLIP", IdleAnimationClip.class,
			(IdleAnimationClip) null)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getIdleClip, Stream.empty())
			.<IdleAnimationClip>attrSetter(Animation::setIdleClip, null)
			.attrFinish();

	public static final DisplayProp<List<MoveAnimationClip>> MOVE_CLIPS = DisplayProps.<List<MoveAnimationClip>> buildGeneric("Animation.MOVE_CLIPS",
			List.class, List.of(), Intl.intl("Clips"),
			Intl.intl("The clips of a move animation; each is used up to its top speed."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getMoveClips, Stream.empty())
			.<List<MoveAnimationClip>>attrSetter(Animation::setMoveClips, null)
			.attrFinish();

	public static final DisplayProp<List<PivotAnimationClip>> PIVOT_CLIPS = DisplayProps.<List<PivotAnimationClip>> buildGeneric("Animation.PIVOT_CLIPS",
			List.class, List.of(), Intl.intl("Clips"),
			Intl.intl("The clips of a pivot animation; each is used up to its top turning speed."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Animation::getPivotClips, Stream.empty())
			.<List<PivotAnimationClip>>attrSetter(Animation::setPivotClips, null)
			.attrFinish();

	/**
	 * Each new animation starts with its own random id until setUuid replaces it.
	 */
	private UUID d_uuid = UUID.randomUUID();
	private AnimType d_type = AnimType.IDLE;
	private Set<String> d_tags = new LinkedHashSet<>();
	private Set<AnimDirection> d_directions = new LinkedHashSet<>();
	/**
	 * A new animation has an idle clip from the start, so getClips on an IDLE animation has a clip
	 * to return.
	 */
	private IdleAnimationClip d_idleClip = new IdleAnimationClip(IdleAnimationClip.getDefaults());
	private List<MoveAnimationClip> d_moveClips = new ArrayList<>();
	private List<PivotAnimationClip> d_pivotClips = new ArrayList<>();
	/** entries of the info file this animation was read from, kept when it is written again */
	private JSONObject d_extraFileProps = new JSONObject();
	/** entries of the animation's own object in the info file, kept when it is written again */
	private JSONObject d_extraAnimProps = new JSONObject();

	public Animation() {
		super("");
	}

	public UUID getUuid() {
		return d_uuid;
	}

	public void setUuid(UUID uuid) {
		// Objects.equals handles a null id on either side, and an equal id fires no event.
		if (Objects.equals(d_uuid, uuid))
			return;
		d_uuid = uuid;
		changedEvt(ID);
	}

	public AnimType getType() {
		return d_type;
	}

	public void setType(AnimType type) {
		if (d_type == type)
			return;
		d_type = type;
		changedEvt(TYPE);
	}

	public Set<String> getTags() {
		// A read-only view of the current set; setTags replaces d_tags, so a view taken earlier
		// keeps showing the old tags.
		return Collections.unmodifiableSet(d_tags);
	}

	public void setTags(Set<String> tags) {
		// Set equality ignores order: the same tags in another order are no change, fire nothing
		// and keep the old order.
		if (d_tags.equals(tags))
			return;
		// Copied, so later changes to the caller's set do not reach the animation; LinkedHashSet
		// keeps the given order.
		d_tags = new LinkedHashSet<>(tags);
		changedEvt(TAGS);
	}

	public Set<AnimDirection> getDirections() {
		return Collections.unmodifiableSet(d_directions);
	}

	public void setDirections(Set<AnimDirection> directions) {
		if (d_directions.equals(directions))
			return;
		d_directions = new LinkedHashSet<>(directions);
		changedEvt(DIRECTION);
	}

	public IdleAnimationClip getIdleClip() {
		return d_idleClip;
	}

	public void setIdleClip(IdleAnimationClip clip) {
		if (Objects.equals(d_idleClip, clip))
			return;
		d_idleClip = clip;
		changedEvt(IDLE_CLIP);
	}

	public List<MoveAnimationClip> getMoveClips() {
		return Collections.unmodifiableList(d_moveClips);
	}

	public void setMoveClips(List<MoveAnimationClip> clips) {
		// List equality follows order, so reordering the same clips is a change and fires
		// MOVE_CLIPS.
		if (d_moveClips.equals(clips))
			return;
		d_moveClips = new ArrayList<>(clips);
		changedEvt(MOVE_CLIPS);
	}

	public List<PivotAnimationClip> getPivotClips() {
		return Collections.unmodifiableList(d_pivotClips);
	}

	public void setPivotClips(List<PivotAnimationClip> clips) {
		if (d_pivotClips.equals(clips))
			return;
		d_pivotClips = new ArrayList<>(clips);
		changedEvt(PIVOT_CLIPS);
	}

	/** The clips the animation plays: those of its type. */
	public List<AAnimationClip> getClips() {
		// A null type, which setType accepts, plays nothing instead of failing in the switch.
		if (d_type == null)
			return List.of();
		return switch (d_type) {
			case IDLE -> List.of(d_idleClip);
			// An unmodifiable copy, so later changes to the clip lists do not show in a list
			// already returned.
			case MOVE -> List.copyOf(d_moveClips);
			case PIVOT -> List.copyOf(d_pivotClips);
		};
	}

	/**
	 * Remakes each clip of the animation's type from its values after modify has changed them. The
	 * clips are replaced without a change event.
	 */
	public void modifyClipVals(Consumer<PropertySet> modify) {
		if (d_type == null)
			return;
		switch (d_type) {
			case IDLE -> {
				PropertySet vals = d_idleClip.getValues();
				modify.accept(vals);
				d_idleClip = new IdleAnimationClip(vals);
			}
			case MOVE -> {
				// Built in a new list and assigned after the loop, so if modify throws,
				// d_moveClips still holds the old clips.
				List<MoveAnimationClip> clips = new ArrayList<>(d_moveClips.size());
				for (MoveAnimationClip clip : d_moveClips) {
					PropertySet vals = clip.getValues();
					modify.accept(vals);
					clips.add(new MoveAnimationClip(vals));
				}
				// No changedEvt is fired, so listeners learn of the new clips only if the caller
				// fires an event.
				d_moveClips = clips;
			}
			case PIVOT -> {
				List<PivotAnimationClip> clips = new ArrayList<>(d_pivotClips.size());
				for (PivotAnimationClip clip : d_pivotClips) {
					PropertySet vals = clip.getValues();
					modify.accept(vals);
					clips.add(new PivotAnimationClip(vals));
				}
				d_pivotClips = clips;
			}
		}
	}

	public JSONObject getExtraFileProps() {
		// The held object itself, not a copy: changes made to it are kept with the animation.
		return d_extraFileProps;
	}

	/**
	 * Replaced as given, with no equality check and no event.
	 */
	public void setExtraFileProps(JSONObject props) {
		d_extraFileProps = props;
	}

	public JSONObject getExtraAnimProps() {
		return d_extraAnimProps;
	}

	public void setExtraAnimProps(JSONObject props) {
		d_extraAnimProps = props;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
