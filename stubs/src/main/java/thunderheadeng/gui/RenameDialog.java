// Replacement for the outside framework's thunderheadeng.gui.RenameDialog, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.Intl;

/**
 * Renames several objects at once from a pattern: the pattern is the new name, in which keywords
 * in braces (such as {name} or {#}) stand for values of each object. A table shows each object's
 * new name; OK checks the names (valid, and unique in their name groups).
 */
public class RenameDialog<T> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** What the dialog needs to know of the objects and their tree. */
	public interface ICallback<T> {
		/** The root (the top group below the tree's root) the object is under, or null. */
		public Object getRoot(T obj);

		/** The nodes below the node, in tree order, at every depth. */
		public List<Object> flattenHierarchy(Object node);

		public Object getParent(Object node);

		public List<Object> getChildren(Object node);

		public String getName(Object node);

		public String getTypeString(T obj);

		public OptionalLong getResultsId(T obj);

		/** Accepts the names the object may have. */
		public Predicate<String> getNameValidator(T obj);

		/** The group in which the object's name must be unique (a token for getGroupObjs), or null. */
		public Object getUniqueNameGroup(T obj);

		/** The objects of a name group. */
		public Collection<?> getGroupObjs(Object token);
	}

	/** The keywords the dialog offers by default. */
	public enum DefaultKeywordOpts {
		/** {name}: the object's name now. */
		NAME("name", Intl.intl("Current name")),
		/** {type}: the object's type. */
		TYPE("type", Intl.intl("Object type")),
		/** {#sel}: the object's position among the objects renamed (from 1). */
		SELECTION_IX("#sel", Intl.intl("Position in the selection")),
		/** {#}: the object's position in its group (from 1). */
		SIBLING_IX("#", Intl.intl("Position in its group")),
		/** {#tree}: the object's position in the tree below its root (from 1). */
		HIERARCHY_IX("#tree", Intl.intl("Position in the tree")),
		/** {parent}: the name of the object's group. */
		PARENT("parent", Intl.intl("Name of its group")),
		/** {root}: the name of the top group the object is under. */
		ROOT("root", Intl.intl("Name of its top group")),
		/** {id}: the object's results id (empty when it has none). */
		RESULTS_ID("id", Intl.intl("Results id"));

		public final String keyword;
		public final String desc;

		DefaultKeywordOpts(String keyword, String desc) {
			this.keyword = keyword;
			this.desc = desc;
		}
	}

	/** A keyword ("{" + keyword + "}" in a pattern) and its value for an object at a position in the selection. */
	public static class KeywordInfo<T> {
		public final String keyword;
		public final String desc;
		private final BiFunction<T, Integer, String> d_value;

		public KeywordInfo(String keyword, String desc, BiFunction<T, Integer, String> value) {
			this.keyword = keyword;
			this.desc = desc;
			d_value = value;
		}

		/** selIx: the object's position among the objects renamed, from 0. */
		public String apply(T obj, int selIx) {
			String v = d_value.apply(obj, selIx);
			return v == null ? "" : v;
		}
	}

	private final ICallback<T> d_callback;
	private final List<KeywordInfo<T>> d_keywords;
	private final List<T> d_objs;
	private final JTextField d_pattern = new JTextField(30);
	private final PreviewModel d_preview = new PreviewModel();
	private Function<? super T, String> d_validated;

	public RenameDialog(Window owner, ICallback<T> callback, List<KeywordInfo<T>> keywords, Collection<? extends T> objs) {
		super(owner, Intl.intl("Rename"), IDOK | IDCANCEL);
		d_callback = callback;
		d_keywords = List.copyOf(keywords);
		d_objs = new ArrayList<>(objs);
		d_pattern.setText(d_objs.size() == 1 ? callback.getName(d_objs.get(0)) : "{" + DefaultKeywordOpts.NAME.keyword + "}");
		d_pattern.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				d_preview.fireTableDataChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				d_preview.fireTableDataChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				d_preview.fireTableDataChanged();
			}
		});
		JPanel keywordBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		for (KeywordInfo<T> k : d_keywords) {
			JButton b = new JButton("{" + k.keyword + "}");
			b.setToolTipText(k.desc);
			b.setFocusable(false);
			b.addActionListener(e -> {
				d_pattern.replaceSelection("{" + k.keyword + "}");
				d_pattern.requestFocusInWindow();
			});
			keywordBtns.add(b);
		}
		JTable table = new JTable(d_preview);
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(420, Math.min(260, 40 + 18 * d_objs.size())));
		guiPanel pane = getDialogPane();
		GridBagHelper gb = new GridBagHelper(pane);
		gb.addRow(Intl.intl("New name:"), d_pattern, 1.0, GridBagHelper.REMAINING);
		gb.addRow(new JLabel(Intl.intl("Insert:")), keywordBtns, 1.0, GridBagHelper.REMAINING);
		gb.addRow(sp, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
		setResizable(true);
	}

	/** The keywords of the options, for the objects renamed. */
	public static <T> List<KeywordInfo<T>> getDefaultKeywords(ICallback<T> callback, Collection<? extends T> objs, Set<DefaultKeywordOpts> opts) {
		List<KeywordInfo<T>> list = new ArrayList<>();
		for (DefaultKeywordOpts o : DefaultKeywordOpts.values()) {
			if (!opts.contains(o))
				continue;
			BiFunction<T, Integer, String> f = switch (o) {
				case NAME -> (obj, ix) -> callback.getName(obj);
				case TYPE -> (obj, ix) -> callback.getTypeString(obj);
				case SELECTION_IX -> (obj, ix) -> Integer.toString(ix + 1);
				case SIBLING_IX -> (obj, ix) -> position(callback.getChildren(callback.getParent(obj)), obj);
				case HIERARCHY_IX -> (obj, ix) -> {
					Object root = callback.getRoot(obj);
					return root == null ? "" : position(callback.flattenHierarchy(root), obj);
				};
				case PARENT -> (obj, ix) -> {
					Object parent = callback.getParent(obj);
					return parent == null ? "" : callback.getName(parent);
				};
				case ROOT -> (obj, ix) -> {
					Object root = callback.getRoot(obj);
					return root == null ? "" : callback.getName(root);
				};
				case RESULTS_ID -> (obj, ix) -> {
					OptionalLong id = callback.getResultsId(obj);
					return id.isPresent() ? Long.toString(id.getAsLong()) : "";
				};
			};
			list.add(new KeywordInfo<>(o.keyword, o.desc, f));
		}
		return list;
	}

	private static String position(List<Object> nodes, Object obj) {
		if (nodes == null)
			return "";
		for (int i = 0; i < nodes.size(); i++)
			if (nodes.get(i) == obj)
				return Integer.toString(i + 1);
		return "";
	}

	/** The pattern applied to the object at position selIx (from 0) among the objects renamed. */
	private String apply(T obj, int selIx) {
		String pattern = d_pattern.getText();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			KeywordInfo<T> match = null;
			if (pattern.charAt(i) == '{')
				for (KeywordInfo<T> k : d_keywords)
					if (pattern.startsWith("{" + k.keyword + "}", i) && (match == null || k.keyword.length() > match.keyword.length()))
						match = k;
			if (match != null) {
				sb.append(match.apply(obj, selIx));
				i += match.keyword.length() + 2;
			}
			else
				sb.append(pattern.charAt(i++));
		}
		return sb.toString();
	}

	private Function<T, String> namesFor(List<? extends T> objs) {
		Map<T, String> names = new IdentityHashMap<>();
		for (int i = 0; i < objs.size(); i++)
			names.put(objs.get(i), apply(objs.get(i), i));
		return names::get;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;
		Optional<Function<? super T, String>> v = validateNames(this, d_callback, d_objs, namesFor(d_objs));
		d_validated = v.orElse(null);
		return v.isPresent();
	}

	/**
	 * The new names of the objects, in their order; null for an object that keeps its name. Empty
	 * when the user cancels.
	 */
	public List<String> generateNames(T[] objs) {
		List<T> list = Arrays.asList(objs);
		Function<? super T, String> names = d_validated;
		if (names == null || !sameObjects(list)) {
			Optional<Function<? super T, String>> v = validateNames(getOwner(), d_callback, list, namesFor(list));
			if (v.isEmpty())
				return Collections.emptyList();
			names = v.get();
		}
		List<String> result = new ArrayList<>(objs.length);
		for (T obj : objs)
			result.add(names.apply(obj));
		return result;
	}

	private boolean sameObjects(List<T> list) {
		if (list.size() != d_objs.size())
			return false;
		Set<Object> mine = Collections.newSetFromMap(new IdentityHashMap<>());
		mine.addAll(d_objs);
		return list.stream().allMatch(mine::contains);
	}

	/**
	 * Checks the new names: each must be accepted by the object's validator and unique in its name
	 * group (among the group's other objects and the other new names). When some are not, the user
	 * may skip those objects (their name is then null) or cancel (the answer is then empty).
	 */
	public static <T> Optional<Function<? super T, String>> validateNames(Component parent, ICallback<T> callback, Collection<? extends T> objs,
			Function<? super T, String> names) {
		Set<Object> renamed = Collections.newSetFromMap(new IdentityHashMap<>());
		renamed.addAll(objs);
		Map<Object, Map<String, Integer>> used = new HashMap<>();
		for (T obj : objs) {
			Object group = callback.getUniqueNameGroup(obj);
			if (group == null || used.containsKey(group))
				continue;
			Map<String, Integer> counts = new HashMap<>();
			for (Object o : callback.getGroupObjs(group))
				if (!renamed.contains(o) && callback.getName(o) != null)
					counts.merge(callback.getName(o).trim(), 1, Integer::sum);
			used.put(group, counts);
		}
		for (T obj : objs) {
			Object group = callback.getUniqueNameGroup(obj);
			String name = names.apply(obj);
			if (group != null && name != null)
				used.get(group).merge(name.trim(), 1, Integer::sum);
		}
		Set<Object> invalid = Collections.newSetFromMap(new IdentityHashMap<>());
		StringBuilder msg = new StringBuilder();
		for (T obj : objs) {
			String name = names.apply(obj);
			String reason = null;
			if (name == null || name.trim().isEmpty())
				reason = Intl.intl("the name is empty");
			else if (!callback.getNameValidator(obj).test(name))
				reason = Intl.intl("the name is not valid");
			else {
				Object group = callback.getUniqueNameGroup(obj);
				if (group != null && used.get(group).getOrDefault(name.trim(), 0) > 1)
					reason = Intl.intl("the name is already used");
			}
			if (reason != null) {
				invalid.add(obj);
				if (invalid.size() <= 10)
					msg.append(String.format("%s \u2192 %s: %s%n", callback.getName(obj), name, reason));
			}
		}
		if (invalid.isEmpty())
			return Optional.of(names);
		if (invalid.size() > 10)
			msg.append(String.format(Intl.intl("... and %d more%n"), invalid.size() - 10));
		boolean someValid = invalid.size() < objs.size();
		Object[] options = someValid ? new Object[] { Intl.intl("Skip These"), Intl.intl("Cancel") } : new Object[] { Intl.intl("Cancel") };
		String text = Intl.intl("These objects cannot be renamed:") + "\n" + msg + (someValid ? "\n" + Intl.intl("Rename the others and skip these?") : "");
		int choice = JOptionPane.showOptionDialog(parent, text, Intl.intl("Rename"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
				options, options[0]);
		if (!someValid || choice != 0)
			return Optional.empty();
		return Optional.of(obj -> invalid.contains(obj) ? null : names.apply(obj));
	}

	/** Each object with its name now and its new name. */
	private final class PreviewModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return d_objs.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int col) {
			return col == 0 ? Intl.intl("Name") : Intl.intl("New Name");
		}

		@Override
		public Object getValueAt(int row, int col) {
			T obj = d_objs.get(row);
			return col == 0 ? d_callback.getName(obj) : apply(obj, row);
		}
	}
}
