/*
 * Stacks a behavior section, a target-profile distribution editor and the create controls, with
 * separators between them. The nested panel's constructor assigns the outer profile editor field,
 * so updateFromProps, activate and getDistribution depend on that section having been built first.
 * Activating runs the distribution editor: an accepted edit creates the action, and otherwise the
 * action is cancelled.
 */
package merlin.mv.gui.behaviors;

import java.util.Set;

import merlin.Intl;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

/** A panel for creating a new Change Profile action */
public class NewChangeProfilePnl extends ANewBehaviorActionPnl<ChangeProfileActionBuilder>
{
	private static final long serialVersionUID = 1L;

	/** Initializes a new instance of the {@link NewChangeProfilePnl} class */
	public NewChangeProfilePnl(MerlinData data)
	{
		super();

		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new ProfileDistributionPnl(data));

		addSeparator();
		addSection(new ActionCreatePnl<>());
	}

	/**
	 * Panel for editing the profile distribution
	 */
	public class ProfileDistributionPnl
		extends APropEditPanel<ChangeProfileActionBuilder>
	{
		private static final long serialVersionUID = 1L;

		public ProfileDistributionPnl(MerlinData data)
		{
			// Entries are drawn from the model's occupant profiles. The final argument maps the
			// data to a one-element set holding its NO_CHANGE profile.
			d_profileDistEd = new DistributionEditor<>(data, Intl.intl("Target Profiles"), data.profiles, OccProfile.class, null, d -> Set.of(d.profiles.NO_CHANGE));
			d_profileDistEd.setButtonLabel(1, CREATE);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Target Profiles:"), d_profileDistEd);
		}
	}

	@Override
	protected void updateFromProps(ChangeProfileActionBuilder props)
	{
		// Each builder update only refreshes which profiles the editor offers.
		d_profileDistEd.updateAvailable();
	}

	@Override
	public void activate()
	{
		if(d_profileDistEd.editValue())
			create();
		else
			cancel();
	}

	/**
	 * Set by ProfileDistributionPnl's constructor and null before it runs.
	 */
	private DistributionEditor<OccProfile> d_profileDistEd;
	public IUrn<OccProfile> getDistribution()
	{
		return d_profileDistEd.getValue();
	}
}
