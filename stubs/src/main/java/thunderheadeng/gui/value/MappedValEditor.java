// Replacement for the outside framework's thunderheadeng.gui.value.MappedValEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.util.function.Function;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;

/**
 * Edits values of type T through an editor of values of type U (such as a delay through its
 * distribution editor): values are unwrapped for the inner editor and wrapped again when read.
 */
public class MappedValEditor<T, U> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;
	private final IValEditor<U> d_inner;
	private final Function<U, T> d_toOuter;
	private final Function<T, U> d_toInner;
	private boolean d_loading;

	public MappedValEditor(Class<T> type, IValEditor<U> inner, Function<U, T> toOuter, Function<T, U> toInner) {
		super(type);
		d_inner = inner;
		d_toOuter = toOuter;
		d_toInner = toInner;
		GridBagHelper gb = new GridBagHelper(this, false);
		inner.add(gb);
		gb.nextRow();
		// Edits in the inner editor are edits of this one.
		JComponent comp = inner.getComponent();
		comp.addPropertyChangeListener(VALUE, e -> {
			if (!d_loading)
				fireValueChanged(null, getValue());
		});
		if (comp instanceof guiPanel gp)
			gp.addObserver((o, arg) -> {
				if (!d_loading && d_inner.isModified())
					fireValueChanged(null, getValue());
			});
	}

	@Override
	public T getValue() {
		U u = d_inner.getValue();
		return u == null ? null : d_toOuter.apply(u);
	}

	@Override
	protected void loadValue(T value) {
		d_loading = true;
		try {
			d_inner.setValue(value == null ? null : d_toInner.apply(value));
		}
		finally {
			d_loading = false;
		}
	}

	@Override
	protected T saveValue(Mediator mediator) {
		U u = d_inner.commit(mediator);
		return u == null ? null : d_toOuter.apply(u);
	}

	@Override
	public boolean isModified() {
		return super.isModified() || d_inner.isModified();
	}

	@Override
	public void setModified(boolean modified) {
		if (d_inner != null && !modified)
			d_inner.setModified(false);
		super.setModified(modified);
	}

	@Override
	public boolean isLive() {
		return d_inner.isLive();
	}

	@Override
	public String formatNonLiveValue() {
		return d_inner.formatNonLiveValue();
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}
}
