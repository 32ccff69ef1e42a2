/*
 * An animation clip that adds an idle playback mode. The mode is read from the property set when
 * the clip is built and written back only when it differs from the default, RANDOMIZE. Equality
 * adds the mode to the base clip's comparison.
 */
package merlin.data.animation;

import merlin.Intl;
import merlin.data.property.DisplayProps;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class IdleAnimationClip extends AAnimationClip
{
	private static final long serialVersionUID = 1L;

	public static final DisplayProp<IdlePlayback> IDLE_PLAYBACK = DisplayProps.build(
			-640623218,
			IdlePlayback.class,
			IdlePlayback.RANDOMIZE,
			Intl.intl("Playback"),
			Intl.intl("Defines how the animation will be started and looped."))
			.attrFormatValue(v -> v.displayName)
			.attrToProp();

	private final IdlePlayback d_idlePlayback;

	public IdleAnimationClip(IPropertySet values)
	{
		super(values);
		d_idlePlayback = values.get(IDLE_PLAYBACK);
	}

	@Override
	protected void getValues(PropertySet props)
	{
		props.setIfNotDefault(IDLE_PLAYBACK, d_idlePlayback);
	}

	/**
	 * Returns the base defaults unchanged; the playback default comes from IDLE_PLAYBACK's own
	 * definition.
	 */
	public static PropertySet getDefaults()
	{
		return AAnimationClip.getDefaults();
	}

	@Override
	public boolean surrogateEquals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;

		IdleAnimationClip clip = (IdleAnimationClip) obj;
		return super.surrogateEquals(clip) &&
				d_idlePlayback == clip.d_idlePlayback;
	}

	public IdlePlayback getIdlePlayback()
	{
		return d_idlePlayback;
	}
}
