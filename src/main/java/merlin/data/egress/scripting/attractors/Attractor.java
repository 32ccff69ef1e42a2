package merlin.data.egress.scripting.attractors;

import java.util.Objects;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A trigger: something occupants notice and respond to. A template is not in the model's space
 * itself; Create Trigger actions place copies of it, and Destroy Trigger actions remove the copies
 * an occupant made. Templates are kept in {@link AttractorTemplateComp}, placed triggers in
 * {@link AttractorComp}. Occupants consider a trigger at its decision time.
 */
public class Attractor extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Attractor> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Attractor.class, PropertyDefs.none(),
			NamedMerlinObj.PROPS);

	/** Whether the trigger is a template; fixed when the trigger is made. */
	public static final TypedProp<Boolean> TEMPLATE = TypedProps.build("Attractor.TEMPLATE", false)
			.attrStoreAsReadOnly(PROP_TYPES)
			.<Boolean> attrGetter(Attractor::isTemplate)
			.attrFinish();

	/** When occupants consider the trigger: chosen from their movement, after a delay, or at a time. */
	public static final DisplayProp<IAttractorTime> PROP_DECISION_TIME = DisplayProps
			.build("Attractor.DECISION_TIME", IAttractorTime.class, (IAttractorTime) IAttractorTime.Auto.INSTANCE, Intl.intl("Decision Time"),
					Intl.intl("When occupants consider the trigger."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValueWithToString()
			.attrValEditor((md, compact) -> IAttractorTime.newEditor((MerlinData) md, compact))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<Attractor> attrGetter(Attractor::getDecisionTime, Stream.empty())
			.attrSetter(Attractor::setDecisionTime, null)
			.attrFinish();

	private final boolean d_template;
	private IAttractorTime d_decisionTime = IAttractorTime.Auto.INSTANCE;

	/**
	 * @param name the name
	 * @param template true for a template, false for a trigger placed in the model
	 */
	public Attractor(String name, boolean template) {
		super(name);
		d_template = template;
	}

	public boolean isTemplate() {
		return d_template;
	}

	public IAttractorTime getDecisionTime() {
		return d_decisionTime;
	}

	public void setDecisionTime(IAttractorTime time) {
		if (Objects.equals(d_decisionTime, time))
			return;
		d_decisionTime = time;
		changedEvt(PROP_DECISION_TIME);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
