/*
 * Movement animation clip that adds a natural speed and a top speed, both in m/s, to the base clip
 * state. Both are read once from a property set in the constructor, written back through
 * getValues, and compared along with the base state in surrogateEquals.
 */
package merlin.data.animation;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DisplayProps;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MoveAnimationClip
	extends AAnimationClip
{
	private static final long serialVersionUID = 1L;
	
	public final static DisplayProp<UnitDouble> NATURAL_SPEED = DisplayProps.build(
		-1880550362,
		UnitDouble.class,
		new UnitDouble(0d, SI.METER.divide(SI.SECOND)),
		Intl.intl("Natural Speed"),
		Intl.intl("The natural movement speed of this animation.\nWhen the occupant is moving at this speed, the animation will be played back at 1x speed.\nIf the occupant is moving at twice this speed, the animation will be played back at 2x speed, etc.")
	)
    .attrToProp();
	
	public final static DisplayProp<UnitDouble> TOP_SPEED = DisplayProps.build(
		-1112093708,
		UnitDouble.class,
		new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.divide(SI.SECOND)),
		Intl.intl("Top Speed"),
		Intl.intl("The maximum movement speed at which this animation will be used.")
	)
    .attrToProp();
    
    private final UnitDouble d_naturalSpeed;
    private final UnitDouble d_topSpeed;
	
	public MoveAnimationClip(IPropertySet props)
	{
		super(props);
        
        // Both values are cast without checks, so the props must hold UnitDouble values under
        // these keys; the parser sets both explicitly.
        d_naturalSpeed = (UnitDouble) props.get(NATURAL_SPEED);
        d_topSpeed = (UnitDouble) props.get(TOP_SPEED);
	}
	
	public static PropertySet getDefaults()
	{
		PropertySet defaults = AAnimationClip.getDefaults();
        
        // Only NATURAL_SPEED, at 0 m/s, is put into the defaults here; TOP_SPEED is not set in
        // this method.
        defaults.setIfNotDefault(NATURAL_SPEED, new UnitDouble(0d, SI.METER.divide(SI.SECOND)));
        
        return defaults;
	}
	
	@Override
	protected void getValues(PropertySet props)
	{
		props.setIfNotDefault(NATURAL_SPEED, d_naturalSpeed);
		props.setIfNotDefault(TOP_SPEED, d_topSpeed);
	}
	
	@Override
	public boolean surrogateEquals(Object obj)
	{
		if(obj == this) return true;
		// An exact class match is required, so a subclass instance never equals this clip.
		if(obj == null || !obj.getClass().equals(this.getClass())) return false;
		MoveAnimationClip clip = (MoveAnimationClip) obj;
		// Base-class state is compared first. The speeds use Objects.equals, so two null speeds
		// count as equal.
		return super.surrogateEquals(clip) &&
			Objects.equals(d_naturalSpeed, clip.d_naturalSpeed) &&
			Objects.equals(d_topSpeed, clip.d_topSpeed);
	}
	
	public UnitDouble getNaturalSpeed() { return d_naturalSpeed; }
	
	public UnitDouble getTopSpeed() { return d_topSpeed; }
}
