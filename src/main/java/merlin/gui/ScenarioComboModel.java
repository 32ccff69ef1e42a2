package merlin.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The items of a {@link ScenarioComboBox}: the default scenario, then (after a separator) the
 * model's other scenarios sorted by name. It starts with the active scenario selected and follows
 * the model's scenarios, and which one is active, as they change.
 */
@SuppressWarnings("rawtypes")
public class ScenarioComboModel extends AbstractListModel implements ComboBoxModel, IEventObserver {
	private static final long serialVersionUID = 1L;

	/** The line between the default scenario and the others; it cannot be selected. */
	public static final JSeparator SEPARATOR = new JSeparator();

	private final MerlinData d_md;
	private final List<Object> d_items = new ArrayList<>();
	private Scenario d_selected;

	public ScenarioComboModel(MerlinData md) {
		d_md = md;
		reload();
		d_selected = md.scenarios.getActive();
	}

	private void reload() {
		int oldSize = d_items.size();
		d_items.clear();
		ScenarioRoot root = d_md.scenarios;
		d_items.add(root.getDefault());
		List<Scenario> others = new ArrayList<>();
		for (Scenario s : root.getMembers(Scenario.class))
			if (!s.isDefault())
				others.add(s);
		others.sort(ScenarioUtil.SCENARIO_SORTER);
		if (!others.isEmpty()) {
			d_items.add(SEPARATOR);
			d_items.addAll(others);
		}
		if (oldSize > 0)
			fireIntervalRemoved(this, 0, oldSize - 1);
		fireIntervalAdded(this, 0, d_items.size() - 1);
		if (d_selected != null && !d_items.contains(d_selected))
			setSelectedItem(root.getActive());
	}

	@Override
	public void update(Events events) {
		if (events.isAffected(Scenario.class) || events.isAffected(ScenarioRoot.class) || events.isAffected(MerlinData.class)) {
			reload();
			setSelectedItem(d_md.scenarios.getActive());
		}
	}

	@Override
	public int getSize() {
		return d_items.size();
	}

	@Override
	public Object getElementAt(int index) {
		return d_items.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		if (item != null && !(item instanceof Scenario))
			return;
		if (item == d_selected)
			return;
		d_selected = (Scenario) item;
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return d_selected;
	}
}
