// Replacement for the outside framework's thunderheadeng.gui.value.SetChooser, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Chooses a set of objects of a source: a link shows the chosen objects (or the empty
 * description), and a dialog of check boxes changes them. Objects that leave the domain leave the
 * set.
 */
public class SetChooser<T> extends AValEditor<Set<T>> implements IEventObserver {
	private static final long serialVersionUID = 1L;
	/** An empty set may be chosen. */
	public static final int OPT_ALLOW_EMPTY = 1;
	/** The dialog has buttons that check all objects and none. */
	public static final int OPT_ALL = 4;

	private final String d_title;
	private final String d_emptyDesc;
	private final int d_options;
	private final LinkLabel d_link = new LinkLabel(this::edit);
	private final Map<Integer, String> d_buttonLabels = new HashMap<>();
	private ObjSource<T> d_source;

	/**
	 * @param title the name of the objects chosen, for the dialog's title and messages
	 * @param emptyDesc what an empty set is shown as
	 * @param options OPT_ flags; other bits are accepted and have no effect here
	 */
	public SetChooser(Mediator md, String title, String emptyDesc, int options, ObjSource<T> source) {
		super(Set.class);
		d_title = title;
		d_emptyDesc = emptyDesc;
		d_options = options;
		d_source = source;
		setLayout(new BorderLayout());
		add(d_link, BorderLayout.CENTER);
		setValue(new LinkedHashSet<>());
		setModified(false);
		if (md != null)
			md.getEvents().addObserver(this);
	}

	/** Takes the objects from another source; chosen objects that it does not offer leave the set. */
	public void setSource(ObjSource<T> source) {
		d_source = source;
		dropUnavailable();
	}

	/** The chosen objects (a copy). */
	public Set<T> getObjs() {
		Set<T> v = getValue();
		return v == null ? new LinkedHashSet<>() : new LinkedHashSet<>(v);
	}

	/** Sets the chosen objects (as loaded, not as an edit). */
	public void setObjs(Set<T> objs) {
		setValue(objs == null ? new LinkedHashSet<>() : new LinkedHashSet<>(objs));
		setModified(false);
	}

	/** The objects offered and not chosen. */
	public Set<T> getUnselectedObjs() {
		Set<T> chosen = getObjs();
		return available().stream().filter(o -> !chosen.contains(o)).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** The label of a button (guiDialog.IDOK...) of the dialog. */
	public void setButtonLabel(int buttonId, String label) {
		d_buttonLabels.put(buttonId, label);
	}

	private List<T> available() {
		List<T> avail = new ArrayList<>();
		for (T t : d_source.getObjs())
			if (t != null)
				avail.add(t);
		return avail;
	}

	/** Opens the dialog; answers true when it was closed with OK (the checked objects are then the set). */
	public boolean edit() {
		List<T> avail = available();
		Set<T> old = getObjs();
		List<JCheckBox> boxes = new ArrayList<>();
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		for (T t : avail) {
			JCheckBox cb = new JCheckBox(d_source.format(t, false), old.contains(t));
			boxes.add(cb);
			list.add(cb);
		}
		guiDialog dlg = new guiDialog(this, String.format(Intl.intl("Choose %s"), d_title), guiDialog.IDOK | guiDialog.IDCANCEL) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if ((d_options & OPT_ALLOW_EMPTY) == 0 && boxes.stream().noneMatch(JCheckBox::isSelected)) {
					if (showWarn)
						showInvalidEntryMessage(this, String.format(Intl.intl("Choose at least one of the %s."), d_title));
					return false;
				}
				return super.validateData(showWarn, allowModify);
			}
		};
		d_buttonLabels.forEach((id, label) -> {
			if (dlg.getButton(id) != null)
				dlg.getButton(id).setText(label);
		});
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new java.awt.Dimension(300, Math.min(320, 30 + 24 * Math.max(1, avail.size()))));
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(sp, new double[] { 1.0, 1.0 });
		if ((d_options & OPT_ALL) != 0) {
			JButton all = new JButton(Intl.intl("All"));
			all.addActionListener(e -> boxes.forEach(b -> b.setSelected(true)));
			JButton none = new JButton(Intl.intl("None"));
			none.addActionListener(e -> boxes.forEach(b -> b.setSelected(false)));
			JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			btns.add(all);
			btns.add(none);
			gb.addRow(btns);
		}
		dlg.setResizable(true);
		if (dlg.doModal() != guiDialog.IDOK)
			return false;
		Set<T> chosen = new LinkedHashSet<>();
		for (int i = 0; i < avail.size(); i++)
			if (boxes.get(i).isSelected())
				chosen.add(avail.get(i));
		if (!Objects.equals(old, chosen)) {
			setValue(chosen);
			fireValueChanged(old, getObjs());
		}
		return true;
	}

	private void dropUnavailable() {
		Set<T> chosen = getObjs();
		if (chosen.retainAll(available())) {
			boolean modified = isModified();
			setValue(chosen);
			setModified(modified);
		}
		else
			showLink();
	}

	private void showLink() {
		Set<T> v = getObjs();
		d_link.setLink(v.isEmpty() ? d_emptyDesc : v.stream().map(o -> d_source.format(o, true)).collect(Collectors.joining(", ")));
	}

	@Override
	public void update(Events events) {
		if (events.isAffected(d_source.getType()))
			dropUnavailable();
	}

	@Override
	protected void loadValue(Set<T> value) {
		showLink();
	}

	@Override
	protected Set<T> saveValue(Mediator mediator) {
		return getObjs();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_link.setEnabled(enabled);
	}

	@Override
	public boolean isLive() {
		return false;
	}

	@Override
	public String formatNonLiveValue() {
		Set<T> v = getObjs();
		return v.isEmpty() ? d_emptyDesc : v.stream().map(o -> d_source.format(o, true)).collect(Collectors.joining(", "));
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}
}
