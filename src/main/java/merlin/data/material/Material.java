/*
 * Holds a named surface material: its attribute set and the width and height that one texture
 * repeat covers. Each is exposed as a stored property whose getter and setter route through the
 * instance methods. Setters raise a change event only for properties whose value actually differs,
 * so writing an unchanged value stays silent.
 */
package merlin.data.material;

import java.util.Map;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A surface material of the model: its attributes (such as a texture image or a color) and the
 * size one repeat of its texture covers.
 */
public class Material extends NamedMerlinObj implements IMaterial {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Material> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Material.class, PropertyDefs.none(),
			NamedMerlinObj.PROPS);

	public static final TypedProp<IMatAttrs> ATTRIBUTES = TypedProps.build("Material.ATTRIBUTES", IMatAttrs.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Material::getAttributes, Stream.empty())
			.attrSetter(Material::setAttributes, null)
			.attrFinish();

	/**
	 * Setting the width alone goes through setSize with the current height, so the height compares
	 * equal and only WIDTH is reported as changed.
	 */
	public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("Material.WIDTH", UnitDouble.class, new UnitDouble(1.0, Geometry.LENGTH_UNIT),
			Intl.intl("Width"), Intl.intl("The width one repeat of the texture covers."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Material::getWidth, Stream.empty())
			.attrSetter((Material m, UnitDouble w) -> m.setSize(w, m.d_height), null)
			.attrFinish();

	/**
	 * Mirrors WIDTH: the current width is passed along, so only HEIGHT is reported.
	 */
	public static final DisplayProp<UnitDouble> HEIGHT = DisplayProps.build("Material.HEIGHT", UnitDouble.class, new UnitDouble(1.0, Geometry.LENGTH_UNIT),
			Intl.intl("Height"), Intl.intl("The height one repeat of the texture covers."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Material::getHeight, Stream.empty())
			.attrSetter((Material m, UnitDouble h) -> m.setSize(m.d_width, h), null)
			.attrFinish();

	private IMatAttrs d_attrs;
	private UnitDouble d_width = new UnitDouble(1.0, Geometry.LENGTH_UNIT);
	private UnitDouble d_height = new UnitDouble(1.0, Geometry.LENGTH_UNIT);

	public Material(String name, IMatAttrs attrs) {
		super(name);
		// A null attribute set is replaced with an empty map-backed one, so the material starts
		// with attributes rather than null.
		d_attrs = attrs == null ? new MatAttrs(Map.of()) : attrs;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	public IMatAttrs getAttributes() {
		return d_attrs;
	}

	public void setAttributes(IMatAttrs attrs) {
		if (attrs.equals(d_attrs))
			return;
		d_attrs = attrs;
		changedEvt(ATTRIBUTES);
	}

	public UnitDouble getWidth() {
		return d_width;
	}

	public UnitDouble getHeight() {
		return d_height;
	}

	/** Sets the size one repeat of the texture covers. */
	public void setSize(UnitDouble width, UnitDouble height) {
		// Both flags are taken before the fields are overwritten. Changing only the height from
		// 1.0 to 2.0 gives w false and h true, so the single event names HEIGHT alone.
		boolean w = !width.equals(d_width), h = !height.equals(d_height);
		d_width = width;
		d_height = height;
		if (w || h)
			changedEvt(w && h ? new Object[] { WIDTH, HEIGHT } : w ? new Object[] { WIDTH } : new Object[] { HEIGHT });
	}

	@Override
	public String toString() {
		// The text form is just the name, with no size or attributes.
		return getName();
	}
}
