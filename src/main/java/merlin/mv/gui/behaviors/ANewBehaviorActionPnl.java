package merlin.mv.gui.behaviors;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * The panel for making a new behavior action of one kind: sections stacked from top to bottom,
 * each editing some of the builder's values. {@link #activate()} makes the action, asking the user
 * first for what the sections do not show.
 *
 * @param <B> the builder of the action
 */
public abstract class ANewBehaviorActionPnl<B extends ABehaviorActionBuilder> extends APropEditPanel<B> {
	private static final long serialVersionUID = 1L;

	/** The label of the buttons that make the action. */
	public static final String CREATE = Intl.intl("Create");

	private final List<APropEditPanel<? super B>> d_sections = new ArrayList<>();

	/**
	 * @param keys the keys of the builder values the panel itself shows; none for all of them
	 */
	protected ANewBehaviorActionPnl(Object... keys) {
		super(keys);
		setLayout(new GridBagLayout());
	}

	/**
	 * Adds a section below the others; it edits the same builder.
	 */
	protected void addSection(APropEditPanel<? super B> section) {
		d_sections.add(section);
		addRow(section);
		if (getProps() != null)
			section.setProps(getProps());
	}

	protected void addSeparator() {
		addRow(new JSeparator());
	}

	/** Adds the component below the others, as wide as the panel. */
	private void addRow(JComponent comp) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = getComponentCount();
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(2, 0, 2, 0);
		add(comp, c);
	}

	/**
	 * Gives the panel and its sections the builder; they show its changes from now on.
	 */
	@Override
	public void setProps(B props) {
		super.setProps(props);
		for (APropEditPanel<? super B> section : d_sections)
			section.setProps(props);
		if (props == null)
			return;
		props.addListener(key -> {
			if (props != getProps())
				return;
			List<Object> changes = List.of(key);
			propsChanged(changes);
			for (APropEditPanel<? super B> section : d_sections)
				section.propsChanged(changes);
		});
	}

	/**
	 * The builder of the action.
	 */
	public B props() {
		return getProps();
	}

	/**
	 * Makes the action from the builder's values as they are.
	 */
	public void activate() {
		create();
	}

	/**
	 * Adds the action the builder's values make to the builder's behavior.
	 */
	protected void create() {
		props().createAction(this);
	}

	/**
	 * Gives up the action: the builder's values for it are reset.
	 */
	protected void cancel() {
		props().resetValues();
	}
}
