// Replacement for the outside framework's thunderheadeng.gui.value.BooleanListDlg, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import thunderheadeng.Intl;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.framework.ObjSource;

/**
 * A dialog that checks and unchecks the objects of a list. With semi-selection allowed, an object
 * may start semi-selected (shown mixed, such as a property overridden in some objects only); a
 * click on it selects it, and later clicks go through unselected and back to semi-selected.
 */
public class BooleanListDlg<T> extends guiDialog {
	private static final long serialVersionUID = 1L;
	private final ObjSource.IFormat<T> d_format;
	private final boolean d_allowSemi;
	private final JPanel d_list = new JPanel();
	private final List<T> d_objs = new ArrayList<>();
	private final List<guiMultiStateCheckBox> d_boxes = new ArrayList<>();
	private final Set<T> d_initialSemi = new LinkedHashSet<>();
	/** Each box's state after the last change (null for semi-selected). */
	private final Map<guiMultiStateCheckBox, Boolean> d_last = new HashMap<>();

	/**
	 * @param listTitle the title over the list
	 * @param message the text above the list
	 * @param options guiDialog button flags added to OK and Cancel
	 * @param showSelectAll buttons that check all objects and none
	 * @param format names each object
	 * @param allowSemi objects may be semi-selected
	 */
	public BooleanListDlg(Window parent, String title, String listTitle, String message, int options, boolean showSelectAll,
			ObjSource.IFormat<T> format, boolean allowSemi) {
		super(parent, title, options | IDOK | IDCANCEL);
		d_format = format;
		d_allowSemi = allowSemi;
		d_list.setLayout(new BoxLayout(d_list, BoxLayout.Y_AXIS));
		JScrollPane sp = new JScrollPane(d_list);
		sp.setPreferredSize(new Dimension(380, 320));
		sp.getVerticalScrollBar().setUnitIncrement(12);
		JPanel center = new JPanel(new BorderLayout(0, 4));
		center.setBorder(BorderFactory.createTitledBorder(listTitle));
		center.add(sp, BorderLayout.CENTER);
		if (showSelectAll) {
			JButton all = new JButton(Intl.intl("All"));
			all.addActionListener(e -> d_boxes.forEach(b -> set(b, true)));
			JButton none = new JButton(Intl.intl("None"));
			none.addActionListener(e -> d_boxes.forEach(b -> set(b, false)));
			JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			btns.add(all);
			btns.add(none);
			center.add(btns, BorderLayout.SOUTH);
		}
		JPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 6));
		if (message != null && !message.isEmpty())
			pane.add(new JLabel(message), BorderLayout.NORTH);
		pane.add(center, BorderLayout.CENTER);
		setResizable(true);
	}

	/** The objects listed, in order; none checked. */
	public void setAvailObjs(List<T> availObjs) {
		d_objs.clear();
		d_boxes.clear();
		d_list.removeAll();
		d_initialSemi.clear();
		d_last.clear();
		for (T obj : availObjs) {
			guiMultiStateCheckBox cb = new guiMultiStateCheckBox(d_format.apply(obj, false));
			cb.addActionListener(e -> onClick(obj, cb));
			d_last.put(cb, false);
			d_objs.add(obj);
			d_boxes.add(cb);
			d_list.add(cb);
		}
		d_list.revalidate();
	}

	/** Checks the listed objects in the set; unchecks the others. */
	public void setObjectSelectionState(Set<T> selObjs) {
		setObjectSelectionState(selObjs, Set.of());
	}

	/** Checks the listed objects in selObjs, semi-selects those in semiSelObjs (when allowed) and unchecks the others. */
	public void setObjectSelectionState(Set<T> selObjs, Set<T> semiSelObjs) {
		d_initialSemi.clear();
		for (int i = 0; i < d_objs.size(); i++) {
			T obj = d_objs.get(i);
			boolean semi = d_allowSemi && semiSelObjs.contains(obj);
			if (semi)
				d_initialSemi.add(obj);
			set(d_boxes.get(i), semi ? null : selObjs.contains(obj));
		}
	}

	private void set(guiMultiStateCheckBox cb, Boolean value) {
		cb.setValue(value);
		d_last.put(cb, value);
	}

	/** After a click: an object that started semi-selected goes from unselected back to semi-selected. */
	private void onClick(T obj, guiMultiStateCheckBox cb) {
		Boolean before = d_last.get(cb);
		Boolean now = cb.isSelected();
		if (Boolean.FALSE.equals(before) && d_initialSemi.contains(obj)) {
			now = null;
			// After the box's own handling of the click, which leaves the mixed state.
			SwingUtilities.invokeLater(() -> cb.setValue(null));
		}
		d_last.put(cb, now);
	}

	/** The checked objects of the class, in list order. */
	public <T2> Set<T2> getSelectedObjs(Class<T2> clazz) {
		Set<T2> set = new LinkedHashSet<>();
		for (int i = 0; i < d_objs.size(); i++)
			if (Boolean.TRUE.equals(d_last.get(d_boxes.get(i))) && clazz.isInstance(d_objs.get(i)))
				set.add(clazz.cast(d_objs.get(i)));
		return set;
	}

	/** The semi-selected objects of the class, in list order. */
	public <T2> Set<T2> getSemiSelectedObjs(Class<T2> clazz) {
		Set<T2> set = new LinkedHashSet<>();
		for (int i = 0; i < d_objs.size(); i++)
			if (d_last.get(d_boxes.get(i)) == null && clazz.isInstance(d_objs.get(i)))
				set.add(clazz.cast(d_objs.get(i)));
		return set;
	}
}
