// Replacement for the outside framework's thunderheadeng.gui.value.PopupValEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Shows a summary of a value and edits it in a dialog: the dialog holds a new editor from the
 * supplier, loaded with the value; OK takes the edited value.
 */
public class PopupValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;

	/** How the summary is shown. */
	public enum Mode {
		/** An HTML fragment on a button. */
		HTML
	}

	private final Mediator d_md;
	private final String d_title;
	private final Supplier<? extends IValEditor<T>> d_newEditor;
	private final Function<? super T, String> d_format;
	private final Predicate<Events> d_refreshOn;
	private final HTMLBtn d_btn = new HTMLBtn("");
	private final IEventObserver d_observer;
	private boolean d_observing;

	/** format: the summary of a value (null for differing values). */
	public PopupValEditor(Mode mode, Class<?> type, String title, Supplier<? extends IValEditor<T>> newEditor, Function<? super T, String> format) {
		this(null, mode, type, title, newEditor, format, null);
	}

	/** refreshOn: the changes of the domain after which the summary is shown again (such as a change of units). */
	public PopupValEditor(Mediator md, Mode mode, Class<?> type, String title, Supplier<? extends IValEditor<T>> newEditor,
			Function<? super T, String> format, Predicate<Events> refreshOn) {
		super(type);
		d_md = md;
		d_title = title;
		d_newEditor = newEditor;
		d_format = format;
		d_refreshOn = refreshOn;
		d_observer = events -> {
			if (refreshOn.test(events))
				showSummary();
		};
		setLayout(new BorderLayout());
		add(d_btn, BorderLayout.CENTER);
		d_btn.addActionListener(e -> editValue());
		showSummary();
	}

	private void showSummary() {
		d_btn.setText(d_format.apply(getValue()));
	}

	/** Opens the dialog; answers true when it was closed with OK (the edited value is then taken). */
	public boolean editValue() {
		IValEditor<T> editor = d_newEditor.get();
		editor.setValue(getValue());
		editor.setModified(false);
		guiDialog dlg = new guiDialog(guiUtil.getWindow(this), d_title, guiDialog.IDOK | guiDialog.IDCANCEL);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		editor.add(gb);
		gb.nextRow();
		dlg.setResizable(true);
		if (dlg.doModal() != guiDialog.IDOK)
			return false;
		T old = getValue();
		T val = editor.commit(d_md);
		if (!Objects.equals(old, val)) {
			setValue(val);
			fireValueChanged(old, val);
		}
		return true;
	}

	@Override
	protected void loadValue(T value) {
		showSummary();
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return getValue();
	}

	@Override
	public boolean isLive() {
		return false;
	}

	@Override
	public String formatNonLiveValue() {
		return d_format.apply(getValue());
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_btn.setEnabled(enabled);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (d_md != null && d_refreshOn != null && !d_observing) {
			d_md.getEvents().addObserver(d_observer);
			d_observing = true;
			showSummary();
		}
	}

	@Override
	public void removeNotify() {
		if (d_observing) {
			d_md.getEvents().removeObserver(d_observer);
			d_observing = false;
		}
		super.removeNotify();
	}
}
