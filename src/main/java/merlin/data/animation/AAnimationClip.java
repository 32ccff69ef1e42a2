/*
 * Describes one playable animation clip as a fixed set of values: an identifying UUID, a file, a
 * start frame, a transform, a retarget mode and base-pose file, and extra JSON properties. The
 * static properties define their keys, defaults and display labels; the constructor reads each
 * field from a property set and getValues writes them back, then calls an abstract hook so
 * subclasses add their own entries. Equality needs a matching UUID and matching playback settings,
 * while surrogateEquals compares only the settings.
 */
package merlin.data.animation;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** An atomic animation that can be played back. */
public abstract class AAnimationClip implements Serializable, ISurrogate 
{
    private static final long serialVersionUID = 1L;


    /**
     * Identifies a clip apart from its settings; equals requires it to match, surrogateEquals
     * ignores it.
     */
    public static final TypedProp<UUID> ID = TypedProps.build("AAnimationClip.UUID", UUID.class, new UUID(0,0)).attrToProp();
    /**
     * Shown with only the file-name part of the stored path, so "clips/walk.fbx" displays as
     * "walk.fbx"; the stored value keeps the full path.
     */
    public static final DisplayProp<String> FILE = ((TeciDisplayProps.Builder) DisplayProps.build(Integer.valueOf(1987994580), "", Intl.intl("Clip"), Intl.intl("The animation file that will be played."))
                                                               .attrFormatValue((Function<String, String>)v -> Paths.get(v).getFileName().toString()))
                                                               .attrToProp();
    /**
     * A dimensionless frame number, default 0; a value such as 12 asks for frame 12 to be played
     * as the clip's first frame.
     */
    public static final DisplayProp<UnitDouble> FRAME_OFFSET = DisplayProps.build(Integer.valueOf(355421375), UnitDouble.class, new UnitDouble(0.0, Unit.ONE), 
                                                                                 Intl.intl("Start Frame"), Intl.intl("Remaps the specified frame as the first frame of the animation.\n" +
                                                                                                                    "For walking animations, this should be the frame at which the\n" +
                                                                                                                    "avatar's legs are together and the left leg is about to step forward."))
                                                                          .attrToProp();
    public static final DisplayProp<AnimationTransform> TRANSFORM = ((TeciDisplayProps.Builder) DisplayProps.build(Integer.valueOf(75572467), AnimationTransform.class, 
                                                                                       new AnimationTransform(), Intl.intl("Transform"), Intl.intl("Transformation applied to this animation during playback."))
                                                                                .attrFormatValueWithToString())
                                                                                .attrToProp();
    /**
     * Defaults to SELF and is displayed by the enum's displayName rather than its constant name.
     */
    public static final DisplayProp<AnimRetargetMode> RETARGET_MODE = ((TeciDisplayProps.Builder) DisplayProps.build(Integer.valueOf(1097401916), AnimRetargetMode.class, 
                                                                                         AnimRetargetMode.SELF, Intl.intl("Retarget Mode"), Intl.intl("Defines how this animation will be retargeted to avatars."))
                                                                                  .attrFormatValue((Function<AnimRetargetMode, String>)v -> v.displayName))
                                                                                  .attrToProp();
    /**
     * Like FILE, the value shows only the file-name part of the path; its description passes
     * through guiUtil.encodeToHtmlLabel.
     */
    public static final DisplayProp<String> RETARGET_SOURCE = ((TeciDisplayProps.Builder) DisplayProps.build(Integer.valueOf(-1377799430), "", Intl.intl("Base Pose"), 
                                                                                 guiUtil.encodeToHtmlLabel(Intl.intl("Defines the file containing either a T-pose or A-pose for the animation's avatar.\n" +
                                                                                                                     "Usually, this is a file containing the avatar itself. Some animation files may contain\n" +
                                                                                                                     "both the animation and the base pose.")))
                                                                           .attrFormatValue((Function<String, String>)v -> Paths.get(v).getFileName().toString()))
                                                                           .attrToProp();
    /**
     * Holds settings the base class does not interpret; it is stored and returned by getExtraProps
     * but takes no part in surrogateEquals or equals.
     */
    public static final TypedProp<JSONObject> EXTRA_PROPS = TypedProps.build(Integer.valueOf(125794963), JSONObject.class, new JSONObject()).attrToProp();


    /** @serial A unique ID for the animation. */
    private final UUID d_uuid;
    /** @serial The animation file. */
    private final String d_path;
    /** @serial The frame that is remapped as the first frame of the animation. */
    private final UnitDouble d_frameOffset;
    /** @serial The transform applied to the animation during playback. */
    private final AnimationTransform d_transform;
    /** @serial How the animation will be retargeted. */
    private final AnimRetargetMode d_retargetMode;
    /** @serial The name of the source file for the retarget source. */
    private final String d_retargetSource;
    /** @serial Extra properties not defined by this base class. */
    private final JSONObject d_extraProps;

    /** Reads the base clip properties from the given property set. */
    protected AAnimationClip(IPropertySet props)
    {
        // Reads each base field under the same property key that getValues later writes it with,
        // so the two methods must be kept in step when a field is added.
        d_uuid = props.get(ID);
        d_path = props.get(FILE);
        d_frameOffset = props.get(FRAME_OFFSET);
        d_transform = props.get(TRANSFORM);
        d_retargetMode = props.get(RETARGET_MODE);
        d_retargetSource = props.get(RETARGET_SOURCE);
        d_extraProps = props.get(EXTRA_PROPS);
    }

    /**
     * Starts a property set for a new clip with a freshly generated random UUID, so two clips
     * created from these defaults do not share an identity; no other entry is set here.
     */
    public static PropertySet getDefaults()
    {
        PropertySet result = new PropertySet();
        result.setIfNotDefault(ID, UUID.randomUUID());
        return result;
    }

    /**
     * Builds a new set on each call, writing the seven base fields and then handing the set to the
     * subclass hook, which adds its own entries before the set is returned.
     */
    public PropertySet getValues()
    {
        PropertySet props = new PropertySet();
        props.setIfNotDefault(ID, d_uuid);
        props.setIfNotDefault(FILE, d_path);
        props.setIfNotDefault(FRAME_OFFSET, d_frameOffset);
        props.setIfNotDefault(TRANSFORM, d_transform);
        props.setIfNotDefault(RETARGET_MODE, d_retargetMode);
        props.setIfNotDefault(RETARGET_SOURCE, d_retargetSource);
        props.setIfNotDefault(EXTRA_PROPS, d_extraProps);
        getValues(props);
        return props;
    }

    /**
     * Subclasses write their own values into props here; it is called at the end of getValues,
     * after the base fields are in place.
     */
    protected abstract void getValues(PropertySet props);

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        
        // Classes must match exactly, so a clip never equals an instance of a different subclass
        // even with identical base fields.
        if ((obj == null) || (obj.getClass().equals(this.getClass()) == false))
            return false;
        else
        {
            AAnimationClip clip = (AAnimationClip)obj;
            // Equal only when the UUIDs match and the playback settings match as well; a copy with
            // a new UUID is therefore not equal.
            return (d_uuid.equals(clip.d_uuid) && surrogateEquals(obj));
        }
    }

    /**
     * Compares the playback settings (path, frame offset, transform, retarget mode and source)
     * with null-tolerant Objects.equals, ignoring the UUID and the extra properties, so two
     * separately created clips of the same file and settings still match here.
     */
    public boolean surrogateEquals(Object obj)
    {
        if (obj == this)
            return true;

        if ((obj == null) || (obj.getClass().equals(this.getClass()) == false))
            return false;
        else
        {
            AAnimationClip clip = (AAnimationClip)obj;
            return (Objects.equals(d_path, clip.d_path) && Objects.equals(d_frameOffset, clip.d_frameOffset) && Objects.equals(d_transform, clip.d_transform)
                    && Objects.equals(d_retargetMode, clip.d_retargetMode) && Objects.equals(d_retargetSource, clip.d_retargetSource));
        }
    }

    /** Gets a unique ID for this animation. */
    public UUID getUuid()
    {
        return d_uuid;
    }
    /** The animation file's path. */
    public String getPath()
    {
        return d_path;
    }
    /** Returns the frame offset of the animation. */
    public UnitDouble getFrameOffset()
    {
        return d_frameOffset;
    }
    /** Gets the transformation applied to the animation. */
    public AnimationTransform getTransform()
    {
        return d_transform;
    }
    /** Gets how the animation will be retargeted. */
    public AnimRetargetMode getRetargetMode()
    {
        return d_retargetMode;
    }
    /** Get the name of the retarget source if a file source is used. */
    public String getRetargetSource()
    {
        return d_retargetSource;
    }
    /** Get any additional properties not used by this base class, for handling by the subclass. */
    public JSONObject getExtraProps()
    {
        return d_extraProps;
    }
}
