package merlin;

import java.awt.Font;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

/**
 * What the program knows of one type of the model's objects: its names, the root group its
 * objects live in, its property definitions, and how the navigation tree shows it.
 */
public class EntryPoint<T> {
	/** A set of objects whose names must differ from each other. */
	@FunctionalInterface
	public interface INameGroup {
		public Collection<?> get(MerlinData md);
	}

	/** How the navigation tree shows objects of the type. */
	public class TVEntryPoint {
		/** The children the tree shows under the object. */
		public Collection<?> getChildren(MerlinData md, Object parent) {
			return d_children.apply(md, parent);
		}

		/** The font of the object's row: bold for the active scenario, italic for disabled objects. */
		public Font getFont(MerlinData md, Object obj) {
			Font base = new javax.swing.JLabel().getFont();
			if (obj instanceof merlin.data.scenario.Scenario s && md.scenarios.getActive() == s)
				return base.deriveFont(Font.BOLD);
			if (obj instanceof IMerlinObj m && !m.getWithDetails(MerlinData.ENABLED).orElse(true))
				return base.deriveFont(Font.ITALIC);
			return base;
		}

		public boolean canRename(MerlinData md, Object obj) {
			return obj instanceof IMerlinObj m && m.isSetNameSupported();
		}
	}

	/** The children of an object in the tree. */
	@FunctionalInterface
	public interface IChildren {
		public Collection<?> apply(MerlinData md, Object parent);
	}

	public final Class<T> clazz;
	public final TVEntryPoint tvEntryPoint = new TVEntryPoint();
	private final String d_typeString, d_category;
	private final Function<MerlinData, Composite<?>> d_root;
	private final Function<MerlinData, PropertyDefs<?>> d_defs;
	private final boolean d_search;
	private IChildren d_children = (md, parent) -> parent instanceof IMerlinObj m ? m.getChildren() : List.of();
	private INameGroup d_uniqueNames;

	public EntryPoint(Class<T> clazz, String typeString, String category, Function<MerlinData, Composite<?>> root,
			Function<MerlinData, PropertyDefs<?>> defs, boolean search) {
		this.clazz = clazz;
		d_typeString = typeString;
		d_category = category;
		d_root = root;
		d_defs = defs;
		d_search = search;
	}

	/** Sets what the tree shows under objects of the type. */
	public EntryPoint<T> withChildren(IChildren children) {
		d_children = children;
		return this;
	}

	/** The names of the type's objects must differ, ignoring case, among the objects of the group. */
	public EntryPoint<T> withUniqueNames(INameGroup group) {
		d_uniqueNames = group;
		return this;
	}

	/** The name of the type, as in "Room". */
	public String getTypeString(MerlinData md, Object obj) {
		return d_typeString;
	}

	/** The name of the category, as in "Rooms". */
	public String getCategoryName(MerlinData md, Object obj) {
		return d_category;
	}

	/** The root group objects of the type live in, or null. */
	public Composite<?> getRootComposite(MerlinData md) {
		return d_root == null ? null : d_root.apply(md);
	}

	public PropertyDefs<?> getPropertyDefs(MerlinData md) {
		return d_defs == null ? null : d_defs.apply(md);
	}

	/** True when searches may look for objects of the type. */
	public boolean isSearchType(MerlinData md) {
		return d_search;
	}

	/** True when the object may be moved to another group: an object of a type with a root group, or a subgroup. */
	public boolean isMovable(MerlinData md, Object obj) {
		return obj instanceof IMerlinObj m && MerlinUtil.isNonRoot(m) && (getRootComposite(md) != null || clazz == Composite.class);
	}

	/** Accepts the names the object may take: not empty, and with unique names, not another's name in any case. */
	public Predicate<String> getNameValidator(MerlinData md, Object obj) {
		return name -> name != null && !name.trim().isEmpty()
				&& (d_uniqueNames == null || d_uniqueNames.get(md).stream().noneMatch(o -> o != obj && name.trim().equalsIgnoreCase(MerlinUtil.getName(o))));
	}

	/** The objects whose names must differ from the object's, or null when names may repeat. */
	public INameGroup getUniqueNameGroup(MerlinData md, Object obj) {
		return d_uniqueNames;
	}
}
