package merlin.data.egress.scripting.attractors;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A trigger: something occupants notice and respond to. A template is not in the model's space
 * itself; Create Trigger actions place copies of it, and Destroy Trigger actions remove the copies
 * an occupant made. Templates are kept in {@link AttractorTemplateComp}, placed triggers in
 * {@link AttractorComp}.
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

	private final boolean d_template;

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

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
