/*
 * Builds the "Add Behavior Action" submenu, with one item for each kind of behavior action. create
 * adds every item through one of two helpers. panel serves kinds that have settings to choose: it
 * makes a fresh panel and builder on each click and shows them in a dialog. plain serves kinds
 * that start with default settings: it wraps a supplier of the action in a DefaultActionBuilder
 * and calls that builder's inherited createAction. goTo is panel applied to the five Goto kinds.
 * No state is kept between clicks apart from the owner and model each listener captures.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Component;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jscience.physics.units.SI;

import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.builders.GotoOccActionBuilder;
import merlin.builders.LookAtActionBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.mv.gui.behaviors.ANewBehaviorActionPnl;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewCreateAttractorPnl;
import merlin.mv.gui.behaviors.NewDestroyAttractorPnl;
import merlin.mv.gui.behaviors.NewGotoCurrentAttractorPnl;
import merlin.mv.gui.behaviors.NewGotoPnl;
import merlin.mv.gui.behaviors.NewTagsActionPnl;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * The items that add an action to a behavior, one per kind. A kind with a builder opens the
 * builder's panel in a dialog, whose Create button adds the action to the chosen behavior (the
 * selected one to begin with). The other kinds are added to the selected behavior with their
 * default settings, which are then changed in the property panel. (A waypoint is placed with the
 * plan view's Waypoint tool.)
 */
public final class BehaviorActionsMenu {
	/**
	 * Only static members; the class is never instantiated.
	 */
	private BehaviorActionsMenu() {
	}

	/** The submenu of the kinds of actions, for the model. */
	public static JMenu create(Component owner, MerlinData md) {
		JMenu menu = new JMenu(intl("Add Behavior Action"));
		menu.add(goTo(owner, md, intl("Goto Rooms..."), GotoActionBuilder.Type.ROOMS));
		menu.add(goTo(owner, md, intl("Goto Exits..."), GotoActionBuilder.Type.EXITS));
		menu.add(goTo(owner, md, intl("Goto Elevators..."), GotoActionBuilder.Type.ELEVATORS));
		menu.add(goTo(owner, md, intl("Goto Queue..."), GotoActionBuilder.Type.QUEUES));
		menu.add(goTo(owner, md, intl("Goto Occupant Targets..."), GotoActionBuilder.Type.OCC_TARGETS));
		// The builder for this kind ignores the panel it is given and needs only the model.
		menu.add(panel(owner, intl("Goto Current Trigger..."), NewGotoCurrentAttractorPnl::new, pnl -> new GotoCurrentAttractorActionBuilder(md)));
		// The shared tags panel is given the builder's tags key and the exact GotoOcc properties
		// it edits; Look At below uses the same panel with a shorter list.
		menu.add(panel(owner, intl("Goto Occupant..."),
				() -> new NewTagsActionPnl<GotoOccActionBuilder>(md, GotoOccActionBuilder.STR_TAGS, GotoOcc.PROP_TAG_LOGIC, GotoOcc.PROP_DIST_PREF,
						GotoOcc.PROP_TRACKING, GotoOcc.PROP_ARRIVAL_RADIUS, GotoOcc.PROP_NO_OCCUPANTS, GotoOcc.PROP_UNREACHABLE),
				pnl -> new GotoOccActionBuilder(md)));
		menu.add(panel(owner, intl("Look At..."),
				() -> new NewTagsActionPnl<LookAtActionBuilder>(md, LookAtActionBuilder.STR_TAGS, LookAt.PROP_TAG_LOGIC, LookAt.PROP_DIST_PREF),
				pnl -> new LookAtActionBuilder(md)));
		// The builder gets a method reference bound to this same panel, so it reads the
		// distribution from the panel whenever it needs it rather than receiving one fixed value.
		menu.add(panel(owner, intl("Change Behavior..."), () -> new NewChangeBehaviorPnl(md), pnl -> new ChangeBehaviorActionBuilder(md, pnl::getDistribution)));
		menu.add(panel(owner, intl("Change Profile..."), () -> new NewChangeProfilePnl(md), pnl -> new ChangeProfileActionBuilder(md, pnl::getDistribution)));
		menu.add(panel(owner, intl("Change Profile Property..."), () -> new NewChangeProfilePropPnl(md), pnl -> new ChangeProfilePropActionBuilder(md)));
		menu.add(panel(owner, intl("Create Trigger..."), () -> new NewCreateAttractorPnl(md), pnl -> new CreateAttractorActionBuilder(md)));
		menu.add(panel(owner, intl("Destroy Trigger..."), () -> new NewDestroyAttractorPnl(md), pnl -> new DestroyAttractorActionBuilder(md)));
		// Items above open a settings dialog; items below add an action with its defaults.
		menu.addSeparator();
		// One zero-second value shared by the Wait and Wait Until defaults; each click still
		// builds a new curve and action around it.
		UnitDouble zero = new UnitDouble(0.0, SI.SECOND);
		menu.add(plain(owner, md, intl("Wait"), () -> new Wait(new ConstantCurve<>(zero))));
		menu.add(plain(owner, md, intl("Wait Until"), () -> new WaitUntil(new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve<>(zero)))));
		menu.add(plain(owner, md, intl("Wait Until End"), WaitUntilEnd::new));
		menu.add(plain(owner, md, intl("Wait For Assistance"), () -> new WaitForAssistance(Collections.emptySet())));
		// an occupant assists the first team of the model
		menu.add(plain(owner, md, intl("Assist Occupants"), () -> md.assistedEvacTeams.flatten(AssistedEvacTeam.class).stream()
				.findFirst().map(AssistOccupants::new).orElse(null)));
		// Kinds with no-argument constructors are passed as constructor references, so every use
		// of the supplier makes a new action.
		menu.add(plain(owner, md, intl("Detach Assistants"), DetachAssistants::new));
		// Starts with no group set and the JOIN_GROUP type.
		menu.add(plain(owner, md, intl("Join Occupant Group"), () -> new JoinOccGroup(null, JoinOccGroup.Type.JOIN_GROUP)));
		menu.add(plain(owner, md, intl("Change Tags"), () -> new ChangeTags(ChangeTags.Operation.ADD, Collections.emptySet())));
		// Starts with the default value of the profile property that Change Profile Property uses.
		menu.add(plain(owner, md, intl("Revert Profile Property"), () -> new RevertProfileProp<>(ChangeProfileProp.PROFILE_PROP.getDefaultVal())));
		menu.add(plain(owner, md, intl("Look Ahead"), LookAhead::new));
		menu.add(plain(owner, md, intl("Remove Occupant"), RemoveOcc::new));
		menu.add(plain(owner, md, intl("Resume Prior"), ResumePrior::new));
		menu.add(plain(owner, md, intl("Abandon Occupant Targets"), AbandonOccTargets::new));
		return menu;
	}

	private static JMenuItem goTo(Component owner, MerlinData md, String label, GotoActionBuilder.Type type) {
		// The one type value picks both the panel's kind and the builder's kind, so the two always
		// match.
		return panel(owner, label, () -> new NewGotoPnl(md, type), pnl -> new GotoActionBuilder(md, type));
	}

	/**
	 * An item that shows a new panel in a dialog, with a new builder (made for the panel); Close
	 * ends it.
	 */
	private static <B extends ABehaviorActionBuilder, P extends ANewBehaviorActionPnl<B>> JMenuItem panel(Component owner, String label,
			Supplier<P> newPnl, Function<P, B> builder) {
		JMenuItem item = new JMenuItem(label);
		// A new panel and builder are made on every click, so settings from an earlier opening
		// never carry over.
		item.addActionListener(e -> {
			P pnl = newPnl.get();
			// The builder factory gets the panel first, so a builder can bind to that panel before
			// the panel starts editing it.
			pnl.setProps(builder.apply(pnl));
			// The dialog title drops the ellipsis, e.g. "Look At..." becomes "Look At"; the
			// dialog's only button, the cancel button, is relabelled Close.
			guiDialog dlg = new guiDialog(owner, label.replace("...", ""), guiDialog.IDCANCEL);
			dlg.getButton(guiDialog.IDCANCEL).setText(intl("Close"));
			dlg.setDialogComponent(pnl);
			// The result of doModal is ignored; nothing here adds an action when the dialog
			// closes.
			dlg.doModal();
		});
		return item;
	}

	/** An item that adds the action (null: none can be made) to the selected behavior. */
	private static JMenuItem plain(Component owner, MerlinData md, String label, Supplier<IBehaviorAction> action) {
		JMenuItem item = new JMenuItem(label);
		// Each click makes a new builder, and createAction, inherited from ABehaviorActionBuilder,
		// receives the owner.
		item.addActionListener(e -> new DefaultActionBuilder(md, action).createAction(owner));
		return item;
	}

	/** Builds an action of a kind that has no settings to choose first: its default. */
	private static final class DefaultActionBuilder extends ABehaviorActionBuilder {
		/**
		 * Called anew each time one of the overrides below needs an action, so every call yields a
		 * separate instance.
		 */
		private final Supplier<IBehaviorAction> d_action;

		DefaultActionBuilder(MerlinData md, Supplier<IBehaviorAction> action) {
			super(md);
			d_action = action;
		}

		@Override
		public boolean isValid() {
			// False when the supplier yields null. Assist Occupants does that when the model has
			// no assisted evacuation team: findFirst on the empty stream gives an empty Optional,
			// and orElse turns it into null.
			return d_action.get() != null;
		}

		@Override
		protected IBehaviorAction create(MerlinData md) {
			// Returns a new action on each call.
			return d_action.get();
		}

		/**
		 * Nothing to reset, since the builder keeps no settings.
		 */
		@Override
		protected void reset() {
		}

		@Override
		protected String getName(MerlinData md) {
			// The name is read from a separate instance built only for this purpose, not from the
			// one create hands back.
			return create(md).getName();
		}

		@Override
		protected boolean mustBeLast(MerlinData md) {
			// Like getName, asks a fresh instance of the action.
			return create(md).mustBeLast();
		}
	}
}
