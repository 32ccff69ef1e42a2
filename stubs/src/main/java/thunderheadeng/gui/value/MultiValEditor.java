// Replacement for the outside framework's thunderheadeng.gui.value.MultiValEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;

/**
 * Edits a value that may be of several kinds (such as a constant, a table or a predefined
 * function): the user picks a kind (in a combo box, or with radio buttons in the verbose layout)
 * and edits the value in that kind's editor, shown below.
 */
public class MultiValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * One kind of value: its label and description, its editor, which values it stands for, what
	 * runs when the user picks it (false cancels the pick, such as a closed popup) and how the
	 * current value becomes a value of this kind.
	 */
	public static class Entry<T, U extends T> {
		public final String label;
		public final String desc;
		public final IValEditor<U> editor;
		public final Predicate<? super T> accepts;
		public final BooleanSupplier onPick;
		public final Function<? super T, ? extends U> convert;

		public Entry(String label, String desc, IValEditor<U> editor, Predicate<? super T> accepts, BooleanSupplier onPick,
				Function<? super T, ? extends U> convert) {
			this.label = label;
			this.desc = desc;
			this.editor = editor;
			this.accepts = accepts;
			this.onPick = onPick;
			this.convert = convert;
		}

		/** True when the entry stands for the value: its test passes and its editor takes the value's class. */
		boolean takes(T value) {
			Class<U> type = editor.getType();
			return accepts.test(value) && (value == null || type == null || type.isInstance(value));
		}

		@SuppressWarnings("unchecked")
		void load(T value) {
			editor.setValue((U) value);
			editor.setModified(false);
		}
	}

	private final List<Entry<T, ? extends T>> d_entries;
	private final CardLayout d_cards = new CardLayout();
	private final JPanel d_cardPanel = new JPanel(d_cards);
	private final JComboBox<Entry<T, ? extends T>> d_combo;
	private final List<JRadioButton> d_radios = new ArrayList<>();
	private int d_current = -1;
	private boolean d_loading;

	/** verbose: radio buttons with the kinds' descriptions in place of a combo box. */
	public MultiValEditor(Class<T> type, List<? extends Entry<T, ? extends T>> entries, boolean verbose) {
		super(type);
		d_entries = new ArrayList<>(entries);
		setLayout(new BorderLayout(0, 4));
		d_cardPanel.add(new JPanel(), "-1");
		for (int i = 0; i < d_entries.size(); i++) {
			Entry<T, ? extends T> e = d_entries.get(i);
			guiPanel card = new guiPanel();
			GridBagHelper gb = new GridBagHelper(card, false);
			e.editor.add(gb);
			gb.nextRow();
			d_cardPanel.add(card, Integer.toString(i));
			listenToEditor(e);
		}
		if (verbose) {
			d_combo = null;
			JPanel radios = new JPanel();
			radios.setLayout(new BoxLayout(radios, BoxLayout.Y_AXIS));
			ButtonGroup group = new ButtonGroup();
			for (int i = 0; i < d_entries.size(); i++) {
				Entry<T, ? extends T> e = d_entries.get(i);
				JRadioButton rb = new JRadioButton(e.desc != null && !e.desc.isEmpty() ? html(e.label, e.desc) : e.label);
				int ix = i;
				rb.addActionListener(ev -> pick(ix));
				group.add(rb);
				d_radios.add(rb);
				radios.add(rb);
			}
			add(radios, BorderLayout.NORTH);
		}
		else {
			d_combo = new JComboBox<>(new java.util.Vector<>(d_entries));
			d_combo.setSelectedIndex(-1);
			d_combo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					Entry<?, ?> e = (Entry<?, ?>) value;
					super.getListCellRendererComponent(list, e == null ? "" : e.label, index, isSelected, cellHasFocus);
					setToolTipText(e == null ? null : e.desc);
					return this;
				}
			});
			d_combo.addActionListener(ev -> {
				if (!d_loading)
					pick(d_combo.getSelectedIndex());
			});
			add(d_combo, BorderLayout.NORTH);
		}
		add(d_cardPanel, BorderLayout.CENTER);
	}

	private static String html(String label, String desc) {
		String d = desc.startsWith("<html>") ? desc.substring(6) : desc;
		return "<html><b>" + label + "</b><br>" + d + "</html>";
	}

	/** Edits in an entry's editor are edits of this editor. */
	private void listenToEditor(Entry<T, ? extends T> e) {
		JComponent comp = e.editor.getComponent();
		comp.addPropertyChangeListener(VALUE, ev -> {
			if (!d_loading && d_current >= 0 && d_entries.get(d_current) == e)
				fireValueChanged(null, getValue());
		});
		if (comp instanceof guiPanel gp)
			gp.addObserver((o, arg) -> {
				if (!d_loading && d_current >= 0 && d_entries.get(d_current) == e && e.editor.isModified())
					fireValueChanged(null, getValue());
			});
	}

	/** The user picked the entry: the current value is converted for it, then its pick action runs. */
	private void pick(int ix) {
		if (ix == d_current || ix < 0)
			return;
		T old = getValue();
		Entry<T, ? extends T> e = d_entries.get(ix);
		d_loading = true;
		try {
			e.load(e.convert.apply(old));
		}
		finally {
			d_loading = false;
		}
		if (!e.onPick.getAsBoolean()) {
			show(d_current);
			return;
		}
		show(ix);
		setModified(true);
		fireValueChanged(old, getValue());
	}

	/** Shows the entry (-1 for none) as the chosen one, without telling anyone. */
	private void show(int ix) {
		d_current = ix;
		d_loading = true;
		try {
			if (d_combo != null)
				d_combo.setSelectedIndex(ix);
			for (int i = 0; i < d_radios.size(); i++)
				d_radios.get(i).setSelected(i == ix);
		}
		finally {
			d_loading = false;
		}
		d_cards.show(d_cardPanel, Integer.toString(ix));
		revalidate();
		repaint();
	}

	@Override
	public T getValue() {
		return d_current < 0 ? null : d_entries.get(d_current).editor.getValue();
	}

	/** Shows the value in the first entry that stands for it (an entry of one fixed value first); none for a value no entry takes. */
	@Override
	protected void loadValue(T value) {
		int ix = -1;
		for (int pass = 0; pass < 2 && ix < 0; pass++)
			for (int i = 0; i < d_entries.size() && ix < 0; i++) {
				Entry<T, ? extends T> e = d_entries.get(i);
				if ((pass == 1 || e.editor instanceof FixedValEditor) && e.takes(value))
					ix = i;
			}
		d_loading = true;
		try {
			if (ix >= 0)
				d_entries.get(ix).load(value);
		}
		finally {
			d_loading = false;
		}
		show(ix);
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return d_current < 0 ? null : d_entries.get(d_current).editor.commit(mediator);
	}

	@Override
	public boolean isModified() {
		return super.isModified() || (d_current >= 0 && d_entries.get(d_current).editor.isModified());
	}

	@Override
	public void setModified(boolean modified) {
		if (!modified && d_entries != null)
			for (Entry<T, ? extends T> e : d_entries)
				e.editor.setModified(false);
		super.setModified(modified);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return d_current < 0 ? "" : d_entries.get(d_current).label;
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}
}
