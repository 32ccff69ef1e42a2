package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation of the program on its model. {@link UIHook}s show it in menus and buttons, which
 * follow its enabled state.
 */
public abstract class AMerlinOp {
	private boolean d_enabled = true;
	private final List<UIHook> d_hooks = new ArrayList<>(1);

	public abstract void run(MerlinApp app, MerlinData md);

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		d_enabled = enabled;
		for (UIHook hook : d_hooks)
			hook.setEnabled(enabled);
	}

	void addHook(UIHook hook) {
		d_hooks.add(hook);
	}
}
