/*
 * Stacks a behavior section, a section for trigger templates and placement, and the create
 * controls. The base class receives the attractors and location properties that this action edits.
 * The nested section loads the chooser and combo from the builder in updateFromProps and writes
 * both back in updateToProps. Each change in the chooser pushes the new set to the builder at
 * once.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Pair;

/** A panel for creating a new Create Attractor action */
public class NewCreateAttractorPnl extends ANewBehaviorActionPnl<CreateAttractorActionBuilder>
{
	private static final long serialVersionUID = 1L;

	/** Initializes a new instance of the {@link NewCreateAttractorPnl} class */
	public NewCreateAttractorPnl(MerlinData data)
	{
		// The attractors and location properties are handed to the base panel.
		super(CreateAttractor.PROP_ATTRACTORS, CreateAttractor.PROP_LOCATION);

		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new AttractorLocationPanel(data));

		addSeparator();
		addSection(new ActionCreatePnl<>());
	}

	/** Panel for editing the attractor and location values */
	private static class AttractorLocationPanel
		extends APropEditPanel<CreateAttractorActionBuilder>
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the chosen attractors; read and written symmetrically by updateFromProps and
		 * updateToProps.
		 */
		private final SetChooser<Attractor> d_chooser;
		private final guiComboBox<CreateAttractor.LocationMode> d_locationCombo;

		public AttractorLocationPanel(MerlinData md)
		{
			super(CreateAttractor.PROP_ATTRACTORS);

			guiLabel attractorsLbl = guiUtil.lbl(CreateAttractor.PROP_ATTRACTORS.getNameWithColon(), CreateAttractor.PROP_ATTRACTORS.getDisplayDesc());
			// The chooser is rooted at the model's attractor templates and only offers Attractor
			// objects for which isTemplate holds.
			d_chooser = SetChooser.fromRoot(md, Intl.intl("Triggers"), "", 0, md.attractorTemplates, Attractor.class, Attractor::isTemplate);
			// Every edit in the chooser is written straight back to the builder, rather than
			// waiting for another update.
			d_chooser.addValueListener(e -> getUpdateToCommand().updateProp(d_chooser, true));

			guiLabel locationLbl = guiUtil.lbl(Intl.intl("Location:"), Intl.intl("The location where triggers will be placed."));
			// Lists every LocationMode, using its name as the label and its desc as the tooltip.
			d_locationCombo = initComboBox(guiUtil.newCombo(location -> new Pair<String,String>(location.name, location.desc), CreateAttractor.LocationMode.values()));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(attractorsLbl, d_chooser);
			gb.addRow(locationLbl, d_locationCombo);
		}

		@Override
		protected void updateFromProps(CreateAttractorActionBuilder props)
		{
			d_chooser.setObjs(props.getAttractors());
			d_locationCombo.setSelectedItem(props.getLocationMode());
		}

		@Override
		protected void updateToProps(CreateAttractorActionBuilder props)
		{
			props.setAttractors(d_chooser.getObjs());
			// The cast holds because the combo is filled only with LocationMode values.
			props.setLocationMode((CreateAttractor.LocationMode)d_locationCombo.getSelectedItem());
		}
	}
}
