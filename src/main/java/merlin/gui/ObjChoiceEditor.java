/*
 * Edits a value chosen from an ObjComboBox. Picking a different object stores it and fires a
 * change with the old and new values at once, which is why the editor reports itself as live.
 * loadValue refills the combo and selects the value while d_loading suppresses that event.
 * saveValue reads the combo's current choice.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.util.Objects;

import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.ObjComboBox;

/** Edits a value that is one of the objects of a source (such as a profile), chosen in a combo box. */
public class ObjChoiceEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;
	private final ObjComboBox<T> d_combo;
	private boolean d_loading;

	public ObjChoiceEditor(MerlinData md, ObjSource<T> source) {
		super(source.getType());
		d_combo = new ObjComboBox<>(md, source, null);
		setLayout(new BorderLayout());
		add(d_combo, BorderLayout.CENTER);
		d_combo.addActionListener(e -> {
			T old = getValue(), val = d_combo.getSelectedItem();
			// Picking the object that is already the value fires nothing.
			if (d_loading || Objects.equals(old, val))
				return;
			setValue(val);
			fireValueChanged(old, val);
		});
	}

	/** The combo box of the objects. */
	public ObjComboBox<T> getCombo() {
		return d_combo;
	}

	@Override
	protected void loadValue(T value) {
		d_loading = true;
		try {
			// The combo is refilled first so that objects added to the source since the last load
			// can be selected.
			d_combo.reload();
			d_combo.setSelectedItem(value);
		}
		finally {
			d_loading = false;
		}
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return d_combo.getSelectedItem();
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return d_combo.getSource().format(getValue(), false);
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}
}
