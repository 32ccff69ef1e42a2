// Replacement for the outside framework's thunderheadeng.gui.ComponentGroup2, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A named group of components (such as the rows laid out between GridBagHelper.beginGroup and endGroup). */
public class ComponentGroup2<T extends Component> implements Iterable<T> {
	private final String d_name;
	private final List<T> d_comps = new ArrayList<>();

	public ComponentGroup2(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	public void add(T comp) {
		d_comps.add(comp);
	}

	public List<T> getComponents() {
		return Collections.unmodifiableList(d_comps);
	}

	@Override
	public Iterator<T> iterator() {
		return getComponents().iterator();
	}

	public void setEnabled(boolean enabled) {
		for (T c : d_comps)
			c.setEnabled(enabled);
	}

	public void setVisible(boolean visible) {
		for (T c : d_comps)
			c.setVisible(visible);
	}
}
