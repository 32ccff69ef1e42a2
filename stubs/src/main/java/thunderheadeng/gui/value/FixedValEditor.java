// Replacement for the outside framework's thunderheadeng.gui.value.FixedValEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/**
 * The editor of a value that cannot be changed (such as "none" or a predefined function among the
 * choices of a MultiValEditor): it shows nothing and always holds its one value.
 */
public class FixedValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 1L;
	private final T d_fixed;

	public FixedValEditor(Class<T> type, T value) {
		super(type);
		d_fixed = value;
	}

	@Override
	public T getValue() {
		return d_fixed;
	}

	@Override
	protected void loadValue(T value) {
	}

	@Override
	protected T saveValue(Mediator mediator) {
		return d_fixed;
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}
}
