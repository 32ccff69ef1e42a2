package merlin.data.property;

import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.framework.property.IPropComparisonEd;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;

/** The comparison editors that searches use to test property values. */
public final class PropComparisons {
	private PropComparisons() {
	}

	public static <T> Factory<T> factory() {
		return new Factory<>();
	}

	/** Makes comparison editors. */
	public static final class Factory<T> {
		/** Text that contains, equals, starts or ends with the entered text, ignoring case. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, String> string() {
			return (panel, md) -> new StringEd();
		}
	}

	private static final class StringEd implements IPropComparisonEd<IMerlinObj, String> {
		private final String[] d_ops = { Intl.intl("contains"), Intl.intl("equals"), Intl.intl("starts with"), Intl.intl("ends with") };
		private final JComboBox<String> d_op = new JComboBox<>(d_ops);
		private final JTextField d_text = new JTextField(12);
		private final JPanel d_panel = new JPanel();

		StringEd() {
			d_panel.add(d_op);
			d_panel.add(d_text);
		}

		@Override
		public JComponent getComponent() {
			return d_panel;
		}

		@Override
		public Predicate<String> getTest() {
			String t = d_text.getText().toLowerCase();
			int op = d_op.getSelectedIndex();
			return s -> {
				String v = s == null ? "" : s.toLowerCase();
				return op == 0 ? v.contains(t) : op == 1 ? v.equals(t) : op == 2 ? v.startsWith(t) : v.endsWith(t);
			};
		}
	}
}
