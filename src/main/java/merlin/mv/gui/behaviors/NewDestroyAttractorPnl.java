/*
 * Stacks a behavior section, a trigger-template chooser and the create controls. The nested
 * panel's constructor assigns the outer chooser field, which activate then uses. It loads the
 * chosen triggers from the builder and writes them back, and each change in the chooser also
 * pushes the set to the builder at once. Activating either reports that no templates exist and
 * cancels, or opens the chooser and creates the action when the edit is accepted.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/** A panel for creating a new Destroy Trigger action */
public class NewDestroyAttractorPnl extends ANewBehaviorActionPnl<DestroyAttractorActionBuilder>
{
	private static final long serialVersionUID = 1L;

	/** Initializes a new instance of the {@link NewDestroyAttractorPnl} class */
	public NewDestroyAttractorPnl(MerlinData data)
	{
		super(DestroyAttractor.PROP_ATTRACTORS);

		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new AttractorPanel(data));

		addSeparator();
		addSection(new ActionCreatePnl<>());
	}

	/**
	 * Assigned by AttractorPanel's constructor and shared with activate.
	 */
	private SetChooser<Attractor> d_attractorChooser;

	/** Panel for choosing the triggers to destroy */
	private class AttractorPanel
		extends APropEditPanel<DestroyAttractorActionBuilder>
	{
		private static final long serialVersionUID = 1L;

		public AttractorPanel(MerlinData md)
		{
			super(DestroyAttractor.PROP_ATTRACTORS);

			guiLabel attractorsLbl = guiUtil.lbl(Intl.intl("Triggers:"), "<html>" + Intl.intl("The set of triggers to destroy.<br>Only triggers previously created by this occupant will be destroyed."));
			// Offers only Attractor templates found under the model's attractor templates.
			d_attractorChooser = SetChooser.fromRoot(md, Intl.intl("Triggers"), "", 8, md.attractorTemplates, Attractor.class, Attractor::isTemplate);
			// Each edit in the chooser is pushed straight to the builder.
			d_attractorChooser.addValueListener(e -> getUpdateToCommand().updateProp(d_attractorChooser, true));
			d_attractorChooser.setButtonLabel(1, CREATE);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(attractorsLbl, d_attractorChooser);
		}

		@Override
		protected void updateFromProps(DestroyAttractorActionBuilder props)
		{
			d_attractorChooser.setObjs(props.getAttractors());
		}

		@Override
		protected void updateToProps(DestroyAttractorActionBuilder props)
		{
			props.setAttractors(d_attractorChooser.getObjs());
		}
	}

	@Override
	public void activate()
	{
		// When the chooser has neither selected nor unselected objects, the model holds no trigger
		// templates, so an error dialog is shown and the action is cancelled.
		if(d_attractorChooser.getObjs().isEmpty() && d_attractorChooser.getUnselectedObjs().isEmpty())
		{
			JOptionPane.showMessageDialog(guiUtil.getWindow(this), Intl.intl("No trigger templates exist in the model.\nAdd a trigger template to destroy."), Intl.intl("Cannot create Destroy Trigger action"), JOptionPane.ERROR_MESSAGE);
			cancel();
		}
		else if(d_attractorChooser.edit())
			create();
		else
			cancel();
	}
}
