package merlin.data.egress.agents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.ProfileProps.Group;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.AutoCurve;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.geom.Geometry;
import merlin.gui.AvatarEditor;
import merlin.gui.ObjChoiceEditor;
import merlin.gui.ObjSources;
import merlin.gui.stat.guiCurveUtil;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MappedValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * An occupant profile: the properties occupants created with it take. The profile properties
 * (speed, shoulder width, ...) are defined in {@link #SHARED_PROFILE_PROPS}, which every object that
 * holds profile values ({@link IProfileObj}) inherits; their values are stored through
 * {@link IProfileObj#storeProfileValue} and read through {@link IProfileObj#retrieveProfileValue}.
 */
public class OccProfile extends NamedMerlinObj implements IProfileObj, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/** The profile properties, in the order they are defined. */
	private static final List<IProfileProp<?, ?>> s_profileProps = new ArrayList<>();

	/** The definitions of the profile properties, shared by all objects that hold profile values. */
	public static final PropertyDefs<IProfileObj> SHARED_PROFILE_PROPS = PropertyDefs.defsRoot(IProfileObj.class,
			PropertyDefs.legacy(IProfileObj::initProfileValueStorage));

	/** The definitions of all profile properties, with those of the profile itself. */
	public static final PropertyDefs<OccProfile> ALL_PROPS = PropertyDefs.defsInheritPropsOnlyMultiple(OccProfile.class,
			PropertyDefs.<OccProfile> serializedOnly(o -> o.d_props, o -> o.d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, SHARED_PROFILE_PROPS), null);

	/** The profile's name as a profile property (not shown: {@link #NAME} shows it). */
	public static final ProfileProps.UnaryProp<String> PROP_NAME = ProfileProps.buildUnaryProp(Group.NONE, "OccProfile.NAME", String.class, "", "", "")
			.attrStoreAsWrapper(ALL_PROPS)
			.attrSetter((BiConsumer<NamedMerlinObj, String>) NamedMerlinObj::setStoredName, null)
			.attrGetter((Function<NamedMerlinObj, String>) NamedMerlinObj::getStoredName, STORED_NAME)
			.attrUndoPropRestore(false, STORED_NAME)
			.attrFinish();

	public static final ProfileProps.UnaryProp<String> PROP_DESC = ProfileProps.buildUnaryProp(Group.NONE, "OccProfile.DESC", String.class, "",
			Intl.intl("Description"), Intl.intl("A description of the profile.")).attrStoreAsPlainOldData(ALL_PROPS).attrFinish();

	/** Marks the profile that stands for "keep the current profile" in behavior actions. */
	public static final TypedProp<Boolean> PROP_NO_CHANGE = TypedProps.build("OccProfile.NO_CHANGE", false)
			.attrStoreAsPlainOldData(ALL_PROPS).attrFinish();

	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_DIAMETER = finish(
			newCurveProp(Group.CHARACTERISTICS, "OccProfile.DIAMETER", 70367L, new ConstantCurve<>(new UnitDouble(0.4558, SI.METER)),
					Intl.intl("Shoulder Width"), Intl.intl("The width of the occupant's body, seen from above."), 6,
					UnitDoubleVR.above(0.0, SI.METER, false), guiCurveUtil.STANDARD_CURVES).attrMarkGeometric().attrStoreAsPlainOldData(SHARED_PROFILE_PROPS));

	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_MAXVEL = finish(
			newCurveProp(Group.MOVEMENT, "OccProfile.MAXVEL", 160705858904975L, new ConstantCurve<>(new UnitDouble(1.19, SI.METER.divide(SI.SECOND))),
					Intl.intl("Speed"), Intl.intl("The speed at which the occupant walks on level ground when nothing is in the way."), 5,
					UnitDoubleVR.above(0.0, SI.METER.divide(SI.SECOND), false), guiCurveUtil.STANDARD_CURVES).attrStoreAsPlainOldData(SHARED_PROFILE_PROPS));

	/**
	 * The direction the occupant faces when created, as an angle from the +X axis going
	 * counter-clockwise; by default the simulation chooses it.
	 */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_INIT_ORIENT = finish(
			newCurveProp(Group.CHARACTERISTICS, "OccProfile.INIT_ORIENT", 582340771L, new AutoCurve(SI.RADIAN), Intl.intl("Initial Orientation"),
					Intl.intl("The direction the occupant faces when created, counter-clockwise from the +X axis."), 7, UnitDoubleVR.UNBOUNDED,
					t -> guiCurveUtil.STANDARD_CURVES.test(t) || t == AutoCurve.class)
					.attrMarkGeometric().attrStoreAsPlainOldData(SHARED_PROFILE_PROPS));

	/** The distance the occupant keeps from the others while moving. */
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_SOCIAL_DIST = finish(
			newCurveProp(Group.MOVEMENT, "OccProfile.SOCIAL_DIST", 31771504723L, new ConstantCurve<>(new UnitDouble(0.08, SI.METER)),
					Intl.intl("Comfort Distance"), Intl.intl("The distance the occupant tries to keep from other occupants."), 6,
					UnitDoubleVR.above(0.0, SI.METER, true), guiCurveUtil.STANDARD_CURVES).attrStoreAsPlainOldData(SHARED_PROFILE_PROPS));

	/** The profiles of the occupants the comfort distance is kept from. */
	@SuppressWarnings("rawtypes")
	public static final ProfileProps.UnaryProp<ObjsFilter> PROP_SOCIAL_DIST_FILTER = finish(
			ProfileProps.buildUnaryProp(Group.MOVEMENT, "OccProfile.SOCIAL_DIST_FILTER", ObjsFilter.class, ObjsFilter.acceptAll(),
					Intl.intl("Comfort Distance Applies To"), Intl.intl("The profiles of the occupants the comfort distance is kept from."))
					.attrFormatValue(f -> f == null ? "" : f.format(60)).attrValEditor((md, compact) -> new ProfilesFilterEditor((MerlinData) md))
					.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
					.attrDependency(prop -> ObjsFilter.newDepCallback(prop, OccProfile.class)));

	/** Whether the occupant needs an assistant to move. */
	public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = finish(
			newUrnProp(Group.RESTRICTIONS, "OccProfile.REQUIRES_ASSISTANCE", 4398046511L, Boolean.class, new Urn<>(false),
					Intl.intl("Requires Assistance"), Intl.intl("Whether the occupant can only move with the help of an assisting team."))
					.attrFormatValue(DisplayProps.formatUrnYesNo()).attrStoreAsPlainOldData(SHARED_PROFILE_PROPS));

	/** The color the occupant is drawn in. */
	public static final ProfileProps.UnaryProp<Point3f> PROP_COLOR = finish(
			ProfileProps.buildUnaryProp(Group.APPEARANCE, "OccProfile.COLOR", Point3f.class, new Point3f(.4f, .4f, 1), Intl.intl("Color"),
					Intl.intl("The color the occupant is drawn in.")).attrMarkGeometric().attrFormatValueWithToString()
					.attrValEditor((md, compact) -> new MappedValEditor<Point3f, Color>(Point3f.class, MerlinData.COLOR.newValueEditor(md, compact).orElse(null),
							c -> c == null ? null : new Point3f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f), OccProfile::toColor))
					.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS));

	/** The color of the components of the point. */
	public static Color toColor(Point3f c) {
		return c == null ? null : new Color(c.x, c.y, c.z);
	}

	/** The 3D models the occupants are shown with, each occupant drawing one. */
	public static final ProfileProps.DistProp<IAvatar, IUrn<IAvatar>> PROP_OCCMODEL = finish(
			newUrnProp(Group.APPEARANCE, "OccProfile.OCCMODEL", 59846346733L, IAvatar.class, new Urn<IAvatar>(ShapeAvatar.INSTANCE),
					Intl.intl("3D Model"), Intl.intl("The models the occupants are shown with.")).attrMarkGeometric()
					.attrFormatValue(urn -> urn == null ? "" : urn.format2(a -> a == null ? IAvatar.HIDDEN_NAME : a.getName()))
					.attrValEditor((md, compact) -> new MappedValEditor<IUrn<IAvatar>, PropValue<IUrn<IAvatar>>>(urnType(IAvatar.class),
							new AvatarEditor(AvatarEditor.OPT_MULTI_SELECT | AvatarEditor.OPT_NULL_AVATAR, ResourceAvatar.Type.OCCUPANT),
							v -> v.isUniform() ? v.get() : null, PropValue::of))
					.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS));

	/** The vehicle (such as a wheelchair) the occupant uses, or none. */
	public static final ProfileProps.UnaryProp<VehicleShape> PROP_VEHICLE_SHAPE = finish(
			ProfileProps.buildUnaryProp(Group.CHARACTERISTICS, "OccProfile.VEHICLE_SHAPE", VehicleShape.class, VehicleShape.NONE,
					Intl.intl("Shape"), Intl.intl("The vehicle shape the occupant uses, or none for a cylinder of the shoulder width."))
					.attrMarkGeometric().attrFormatValue(v -> v == null ? Intl.intl("Cylinder") : v.getName())
					.attrValEditor((md, compact) -> new ObjChoiceEditor<>((MerlinData) md, ObjSources.getVehicleShapes((MerlinData) md, Intl.intl("Cylinder"))))
					.attrStoreAsPlainOldData(SHARED_PROFILE_PROPS)
					.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.WEAK, VehicleShape.class, Predicates.alwaysTrue())));

	/** The shape of the occupant's body seen from above, from the vehicle shape and the shoulder width. */
	public static final TypedProp<OccShape> PROP_SHAPE = TypedProps.build("OccProfile.SHAPE", OccShape.class, null)
			.attrStoreAsReadOnly(ALL_PROPS)
			.attrGetter((OccProfile o) -> new OccShape(o.get(PROP_VEHICLE_SHAPE), o.get(PROP_DIAMETER)), Stream.of(PROP_VEHICLE_SHAPE, PROP_DIAMETER))
			.attrFinish();

	private PropertySet d_props = new PropertySet();
	private transient PropertySet d_transientProps = new PropertySet();

	public OccProfile() {
		super(Intl.intl("Profile"));
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return ALL_PROPS;
	}

	@Override
	public OccProfile clone() {
		OccProfile clone = (OccProfile) super.clone();
		clone.d_transientProps = new PropertySet(d_transientProps);
		return clone;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_transientProps = new PropertySet();
	}

	@Override
	public void initProfileValueStorage() {
		d_props = new PropertySet();
		d_transientProps = new PropertySet();
	}

	/** Stores the value (serialized ones are written with the profile); true when it changed. */
	@Override
	public <T> boolean storeProfileValue(TypedProp<T> prop, T value, boolean serialized, boolean mutable) {
		PropertySet set = serialized ? d_props : d_transientProps;
		T prev = set.get(prop);
		if (mutable) {
			set.set(prop, value);
			return prev != value;
		}
		set.setIfNotDefault(prop, value);
		return !Objects.equals(prev, value);
	}

	@Override
	public <T> T retrieveProfileValue(TypedProp<T> prop, boolean serialized) {
		return (serialized ? d_props : d_transientProps).get(prop);
	}

	/** The profile properties, in the order they are defined. */
	public static Stream<IProfileProp<?, ?>> streamProfileProps() {
		return s_profileProps.stream();
	}

	/** The class of urns of values of the given class. */
	public static <T> Class<IUrn<T>> urnType(Class<T> type) {
		return theUtil.makeGeneric(IUrn.class);
	}

	/** Ends a profile property stored in {@link #SHARED_PROFILE_PROPS}: its values go through the holder's profile storage. */
	private static <T, PropT extends TypedProp<T>> PropT finish(PropertyDefsFramework.TypedAttributeBuilder<IProfileObj, T, PropT> builder) {
		PropT prop = builder.attrGetter((PropT p, IProfileObj o) -> o.retrieveProfileValue(p, true), Stream.empty())
				.attrSetter((PropT p, IProfileObj o, T v) -> {
					if (o.storeProfileValue(p, v, true, false))
						o.changedEvt(p);
				}, null)
				.attrFinish();
		s_profileProps.add((IProfileProp<?, ?>) prop);
		return prop;
	}

	/**
	 * A property whose profile value is a distribution of values with a unit of the unit type, each
	 * occupant drawing one; its editor offers the kinds of distribution curveTypes accepts.
	 */
	public static ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(Group group, String key, long seed, ICurve defVal, String name,
			String desc, int unitType, UnitDoubleVR range, Predicate<Class<?>> curveTypes) {
		return ProfileProps.buildDistProp(group, key, seed, ICurve.class, UnitDouble.class, defVal, name, desc)
				.attrSampleVal(prop -> (profile, curve, occSeed, sampleIndex) -> curve.getValue(newRandom(prop.getSeed(), occSeed, sampleIndex)))
				.attrValFromSample(v -> new ConstantCurve<>(v))
				.attrFormatValue(c -> guiCurveUtil.format(c))
				.attrValEditor((md, compact) -> guiCurveUtil.newCurveEditor(name, unitType, range, curveTypes));
	}

	/**
	 * A property whose profile value is a distribution of values with a unit, as older profiles
	 * held it (no editor of its own); with nonNegative, a draw below zero gives zero.
	 */
	public static ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(Group group, String key, long seed, ICurve defVal, String name,
			String desc, boolean nonNegative) {
		return ProfileProps.buildDistProp(group, key, seed, ICurve.class, UnitDouble.class, defVal, name, desc)
				.attrSampleVal(prop -> (profile, curve, occSeed, sampleIndex) -> {
					UnitDouble v = curve.getValue(newRandom(prop.getSeed(), occSeed, sampleIndex));
					return nonNegative && v.getValue() < 0 ? new UnitDouble(0, v.getUnit()) : v;
				})
				.attrValFromSample(v -> new ConstantCurve<>(v))
				.attrFormatValue(c -> guiCurveUtil.format(c));
	}

	/** A property whose profile value is an urn of values of the type (an urn of other values is taken as one of these), each occupant drawing one. */
	@SuppressWarnings("unchecked")
	public static <T> ProfileProps.DistPropBuilder<T, IUrn<T>> newUrnProp(Group group, String key, long seed, Class<T> type, IUrn<?> defVal,
			String name, String desc) {
		return ProfileProps.buildDistProp(group, key, seed, urnType(type), type, (IUrn<T>) defVal, name, desc)
				.attrSampleVal(prop -> (profile, urn, occSeed, sampleIndex) -> urn.getValue(newRandom(prop.getSeed(), occSeed, sampleIndex)))
				.attrValFromSample(v -> new Urn<>(Collections.singletonList(v)));
	}

	/**
	 * The models of older files, which named them: each name is the occupant model of that name
	 * among the avatars, with the same weight.
	 */
	public static IUrn<IAvatar> legacyConvertAvatars(IUrn<String> names) {
		Map<IAvatar, Double> weights = new LinkedHashMap<>();
		names.getWeights().forEach((n, w) -> weights.put(new ResourceAvatar(ResourceAvatar.Type.OCCUPANT.dir + "/" + n + "/" + n + ".bea"), w));
		return new Urn<>(weights);
	}

	/** The random source of one draw: the same seeds give the same draw. */
	static Random newRandom(long propSeed, long occSeed, long sampleIndex) {
		long seed = propSeed;
		seed = seed * 0x9E3779B97F4A7C15L + occSeed;
		seed = seed * 0x9E3779B97F4A7C15L + sampleIndex;
		return new Random(seed);
	}

	/**
	 * The shape of an occupant's body seen from above: a cylinder of the shoulder width, or the
	 * polygon of a vehicle shape.
	 */
	public static final class OccShape implements Serializable {
		private static final long serialVersionUID = 1L;
		public final VehicleShape.ShapeType type;
		/** The vehicle shape of a polygon, null for a cylinder. */
		public final VehicleShape vehicleShape;
		/** The shoulder width of the occupant. */
		public final ICurve diameter;

		public OccShape(VehicleShape vehicleShape, ICurve diameter) {
			this.type = vehicleShape == null ? VehicleShape.ShapeType.CYLINDER : VehicleShape.ShapeType.POLYGON;
			this.vehicleShape = vehicleShape;
			this.diameter = diameter;
		}

		/**
		 * The widest the body can be across the direction it faces: the largest shoulder width of a
		 * cylinder, the extent of the vehicle's outline along y (the vehicle faces +x).
		 */
		public UnitDouble getWidth() {
			if (type == VehicleShape.ShapeType.CYLINDER)
				return diameter.getMax();
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			for (Point3d p : vehicleShape.getOuterPoints(new Point3d(), 0.0)) {
				min = Math.min(min, p.y);
				max = Math.max(max, p.y);
			}
			return new UnitDouble(max > min ? max - min : 0.0, Geometry.LENGTH_UNIT);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof OccShape s && s.type == type && s.vehicleShape == vehicleShape && Objects.equals(s.diameter, diameter);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, System.identityHashCode(vehicleShape), diameter);
		}
	}

	/**
	 * Edits which occupants a filter accepts by their profiles: all, none, or those in (or not in)
	 * a list chosen from the model's profiles.
	 */
	@SuppressWarnings("rawtypes")
	private static final class ProfilesFilterEditor extends AValEditor<ObjsFilter> {
		private static final long serialVersionUID = 1L;
		private final MerlinData d_md;
		private final JComboBox<ObjsFilter.Mode> d_mode = new JComboBox<>(ObjsFilter.Mode.values());
		private final JCheckBox d_reject = new JCheckBox(Intl.intl("Reject listed"));
		private final JButton d_choose = new JButton(Intl.intl("Choose..."));
		private Set<OccProfile> d_listed = new LinkedHashSet<>();
		private boolean d_loading;

		ProfilesFilterEditor(MerlinData md) {
			super(ObjsFilter.class);
			d_md = md;
			d_mode.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
					return super.getListCellRendererComponent(list, value instanceof ObjsFilter.Mode m ? m.name : value, index, sel, focus);
				}
			});
			setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
			add(d_mode);
			add(d_reject);
			add(d_choose);
			d_mode.addActionListener(e -> edited());
			d_reject.addActionListener(e -> edited());
			d_choose.addActionListener(e -> chooseProfiles());
		}

		private void chooseProfiles() {
			List<OccProfile> all = new ArrayList<>(d_md.profiles.flatten(OccProfile.class));
			JList<OccProfile> list = new JList<>(new Vector<>(all));
			list.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus) {
					return super.getListCellRendererComponent(l, value instanceof OccProfile p ? p.getName() : value, index, sel, focus);
				}
			});
			List<Integer> selected = new ArrayList<>();
			for (int i = 0; i < all.size(); i++)
				if (d_listed.contains(all.get(i)))
					selected.add(i);
			list.setSelectedIndices(selected.stream().mapToInt(Integer::intValue).toArray());
			if (JOptionPane.showConfirmDialog(this, new JScrollPane(list), Intl.intl("Choose Profiles"), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
				d_listed = new LinkedHashSet<>(list.getSelectedValuesList());
				edited();
			}
		}

		private void edited() {
			updateEnabled();
			if (d_loading)
				return;
			ObjsFilter old = getValue();
			ObjsFilter val = current();
			super.setValue(val);
			fireValueChanged(old, val);
		}

		private void updateEnabled() {
			boolean list = d_mode.getSelectedItem() == ObjsFilter.Mode.FROM_LIST;
			d_reject.setEnabled(list);
			d_choose.setEnabled(list);
			d_choose.setText(list ? new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, d_listed).format(30) : Intl.intl("Choose..."));
		}

		@SuppressWarnings("unchecked")
		private ObjsFilter current() {
			ObjsFilter.Mode mode = (ObjsFilter.Mode) d_mode.getSelectedItem();
			return new ObjsFilter<>(mode, mode == ObjsFilter.Mode.FROM_LIST && d_reject.isSelected(),
					mode == ObjsFilter.Mode.FROM_LIST ? new LinkedHashSet<>(d_listed) : Collections.emptySet());
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void loadValue(ObjsFilter value) {
			d_loading = true;
			try {
				d_mode.setSelectedItem(value == null ? null : value.mode);
				d_reject.setSelected(value != null && value.rejected);
				d_listed = new LinkedHashSet<>();
				if (value != null && value.objects != null)
					for (Object o : value.objects)
						if (o instanceof OccProfile p)
							d_listed.add(p);
				updateEnabled();
			}
			finally {
				d_loading = false;
			}
		}

		@Override
		protected ObjsFilter saveValue(Mediator mediator) {
			return d_mode.getSelectedItem() == null ? getValue() : current();
		}

		@Override
		public boolean isLive() {
			return true;
		}

		@Override
		public String formatNonLiveValue() {
			ObjsFilter f = getValue();
			return f == null ? "" : f.format(60);
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(this, 1.0);
		}
	}

	/** A profile property as written to files: its key, which is read back as the property. */
	public static class SerializedProp implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Object d_key;

		public SerializedProp(Object key) {
			d_key = key;
		}

		private Object readResolve() throws ObjectStreamException {
			Object prop = ALL_PROPS.getProp(d_key);
			return prop != null ? prop : this;
		}
	}

	/** A function of a profile, such as the speed of its occupants at a density. */
	public interface IProfileFunction extends Serializable {
		/** The function for the profile; null when it is not a fixed function. */
		public IFunction1d apply(OccProfile profile);

		public String format();
	}

	/** The function the level's fundamental diagram gives. */
	public enum FromLevelFundamental implements IProfileFunction {
		INSTANCE;

		@Override
		public IFunction1d apply(OccProfile profile) {
			return null;
		}

		@Override
		public String format() {
			return Intl.intl("From level fundamental");
		}
	}

	/** A fixed function. */
	public static class ConstProfileFunction implements IProfileFunction {
		private static final long serialVersionUID = 1L;
		public final IFunction1d function;

		public ConstProfileFunction(IFunction1d function) {
			this.function = function;
		}

		@Override
		public IFunction1d apply(OccProfile profile) {
			return function;
		}

		@Override
		public String format() {
			return function.format(MerlinUtil.getDisplayUnitSupplier());
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ConstProfileFunction c && c.function.equals(function);
		}

		@Override
		public int hashCode() {
			return function.hashCode();
		}
	}

	/**
	 * An editor of a profile function: from the level's fundamental diagram, or a constant
	 * value (starting from the given constant) in the property's y unit.
	 */
	public static IValEditor<IProfileFunction> newSlopedFundEditor(ProfileProps.ProfileFunctionProp prop, Supplier<IFunction1d> defConst) {
		return new FundEditor(prop.fprop.y.unitType, defConst);
	}

	private static final class FundEditor implements IValEditor<IProfileFunction> {
		private final JPanel d_panel = new JPanel(new BorderLayout(4, 0));
		private final JComboBox<String> d_mode = new JComboBox<>(
				new String[] { FromLevelFundamental.INSTANCE.format(), Intl.intl("Constant") });
		private final JTextField d_value = new JTextField(6);
		private final int d_unitType;
		private boolean d_modified;

		FundEditor(int unitType, Supplier<IFunction1d> defConst) {
			d_unitType = unitType;
			d_panel.add(d_mode, BorderLayout.WEST);
			d_panel.add(d_value, BorderLayout.CENTER);
			if (defConst.get() instanceof ConstFunction1d c)
				d_value.setText(String.valueOf(c.value.getValue(SIUS.unit(unitType))));
			d_mode.addActionListener(e -> d_value.setEnabled(d_mode.getSelectedIndex() == 1));
		}

		@Override
		public Class<IProfileFunction> getType() {
			return IProfileFunction.class;
		}

		@Override
		public JComponent getComponent() {
			return d_panel;
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(d_panel, 1.0);
		}

		@Override
		public IProfileFunction getValue() {
			if (d_mode.getSelectedIndex() == 0)
				return FromLevelFundamental.INSTANCE;
			return new ConstProfileFunction(new ConstFunction1d(new UnitDouble(Double.parseDouble(d_value.getText().trim()), SIUS.unit(d_unitType))));
		}

		@Override
		public void setValue(IProfileFunction value) {
			boolean constant = value != null && value.apply(null) instanceof ConstFunction1d;
			d_mode.setSelectedIndex(constant ? 1 : 0);
			if (constant)
				d_value.setText(String.valueOf(((ConstFunction1d) value.apply(null)).value.getValue(SIUS.unit(d_unitType))));
			d_value.setEnabled(constant);
		}

		@Override
		public <DomainT extends Mediator> IProfileFunction commit(DomainT domain) {
			return getValue();
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}

		@Override
		public boolean isLive() {
			return true;
		}

		@Override
		public String formatNonLiveValue() {
			return getValue().format();
		}
	}
}
