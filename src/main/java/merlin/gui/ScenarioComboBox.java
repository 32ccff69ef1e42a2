package merlin.gui;

import java.awt.Component;
import java.awt.Font;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;

import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiComboBox;

/**
 * {@link JComboBox} which displays and allows you to select scenarios
 */
public class ScenarioComboBox extends guiComboBox<Scenario> {

	private static final long serialVersionUID = 4247925537193044011L;
	private MerlinData d_data;
	private final boolean d_showIcon;

	/**
	 * Create a combo box which displays and allows you to select scenarios on the given project
	 */
	public ScenarioComboBox(MerlinData md, boolean showIcon) {
		super();
		d_data = md;
		d_showIcon = showIcon;
		setModel(new ScenarioComboModel(md));
		// The model observes project events so its scenario list follows data changes.
		md.getEvents().addObserver((ScenarioComboModel)this.getModel());
		this.setRenderer(new ScenarioCellRenderer());
		// Every item change works out the font again. A null selection leaves the current font in
		// place.
		this.addItemListener(e -> updateFont());
		updateFont();
	}
	
	// set the font based on selected scenario
	private void updateFont() {
		Scenario scenario = (Scenario) getSelectedItem();
		if (scenario != null) {
			// The font comes from the selected scenario's entry point. setFont is called only when
			// the font differs, which avoids needless font changes.
			Font font = EntryPointFactory.get(scenario).tvEntryPoint.getFont(d_data, scenario);
			if (!Objects.equals(getFont(), font)) setFont(font);
		}
	}
	
	// cell renderer for scenario
	private class ScenarioCellRenderer extends DefaultListCellRenderer {
		
		private static final long serialVersionUID = 4928376446272495812L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			// handle separators
			if (value == ScenarioComboModel.SEPARATOR) {
				// The separator is returned as the cell component itself, so it draws as a line
				// and skips text rendering.
				return (JSeparator) value;
			}
			
			// have super render the text (may be placeholder string for default)
			Component c = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// String values are placeholders and are drawn plain. Scenarios get their name,
			// optional icon and styling from decorateComboRenderer.
			if (value instanceof String) {
				setFont(getFont().deriveFont(Font.PLAIN));
				
			} else {
				guiUtil.decorateComboRenderer(d_data, ScenarioComboBox.this, list, MerlinUtil::getName, value, this, isSelected, cellHasFocus, d_showIcon);
			}
			
			return c;
		}
	}
}
