// Replacement for the outside framework's thunderheadeng.util.WarningReport, holding only the members the program calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The warnings collected while doing a task. */
public class WarningReport<W extends IWarning> {
	private final List<W> d_warnings = new ArrayList<>();

	public void add(W warning) {
		d_warnings.add(warning);
	}

	public List<W> getWarnings() {
		return Collections.unmodifiableList(d_warnings);
	}

	public boolean isEmpty() {
		return d_warnings.isEmpty();
	}
}
