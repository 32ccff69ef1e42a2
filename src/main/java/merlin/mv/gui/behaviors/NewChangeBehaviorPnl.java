/*
 * Stacks three sections, the behavior choice, a target-behavior distribution editor and the create
 * controls, with separators between them. The nested distribution panel's constructor assigns the
 * outer editor field, so activate, updateFromProps and getDistribution only work once the outer
 * constructor has built that section. Activating opens the distribution editor: an accepted edit
 * creates the action, and any other outcome cancels it.
 */
package merlin.mv.gui.behaviors;

import java.util.Set;

import merlin.Intl;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

/** A panel for creating a new Change Behavior action */
public class NewChangeBehaviorPnl extends ANewBehaviorActionPnl<ChangeBehaviorActionBuilder>
{
	private static final long serialVersionUID = 1L;

	/** Initializes a new instance of the {@link NewChangeBehaviorPnl} class */
	public NewChangeBehaviorPnl(MerlinData data)
	{
		super();

		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new BehaviorDistributionPnl(data));

		addSeparator();
		addSection(new ActionCreatePnl<>());
	}

	/**
	 * Panel for editing the behavior distribution
	 */
	public class BehaviorDistributionPnl
		extends APropEditPanel<ChangeBehaviorActionBuilder>
	{
		private static final long serialVersionUID = 1L;

		public BehaviorDistributionPnl(MerlinData data)
		{
			// Choices come from the model's behaviors. The last argument maps the data to a
			// one-element set holding its NO_CHANGE behavior.
			d_behaviorDistEd = new DistributionEditor<>(data, Intl.intl("Target Behaviors"), data.behaviors, Behavior.class, null, d -> Set.of(d.behaviors.NO_CHANGE));
			d_behaviorDistEd.setButtonLabel(1, CREATE);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Target Behaviors:"), d_behaviorDistEd);
		}
	}

	@Override
	public void activate()
	{
		if(d_behaviorDistEd.editValue())
			create();
		else
			cancel();
	}

	@Override
	protected void updateFromProps(ChangeBehaviorActionBuilder props)
	{
		// Only the editor's list of available behaviors is refreshed here; no value is read from
		// the builder.
		d_behaviorDistEd.updateAvailable();
	}

	/**
	 * Assigned inside BehaviorDistributionPnl's constructor, so it stays null until that section
	 * has been built.
	 */
	private DistributionEditor<Behavior> d_behaviorDistEd;
	public IUrn<Behavior> getDistribution()
	{
		return d_behaviorDistEd.getValue();
	}
}
