/*
 * Edits the Monte Carlo variation settings of a MerlinData model in a modal dialog and tracks
 * which of those settings are customized in the active scenario. load copies a MonteCarlo object's
 * values into the widgets and, unless loading from a temporary object, reads the active scenario's
 * override state. store writes widget values back; for a real object with a domain it first
 * records undo and applies the override state. Changing the override selection goes through
 * applyNewOverrideState, which round-trips through a temporary MonteCarlo. updatePanel re-derives
 * button text and enablement after every checkbox, combo or filter change, and validateData warns
 * when no setting would make variations differ.
 */
package merlin.gui;

import static merlin.data.montecarlo.MonteCarlo.OCC_FILTERS;
import static merlin.data.montecarlo.MonteCarlo.POSITION_DISTRIBUTION;
import static merlin.data.montecarlo.MonteCarlo.PROFILE_DIST;
import static merlin.data.montecarlo.MonteCarlo.PROFILE_RULE;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZATION_SEED;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZE_POSITIONS;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZE_PROFILES;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZE_PROPERTIES;
import static merlin.data.montecarlo.MonteCarlo.ROOM_RULE;
import static merlin.data.montecarlo.MonteCarlo.VARIATION_COUNT;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.VariationOccFilter;
import merlin.data.montecarlo.VariationPositionDistribution;
import merlin.data.montecarlo.VariationProfileRule;
import merlin.data.montecarlo.VariationRoomRule;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.WrappedComp;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.theUtil;

public class EditMonteCarloDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final MerlinData d_md;

	/**
	 * Properties customized in the active scenario; starts EMPTY and is replaced by load (when not
	 * loading from a temporary object) and by applyNewOverrideState.
	 */
	private ScenarioUtil.MixedOverrideState d_overrides = ScenarioUtil.MixedOverrideState.EMPTY;

	private JButton d_overrideBtn;

	private final ValueField<Integer> d_variationCountFld;

	private final WrappedComp<guiMultiStateCheckBox> d_ckRandomizePositions;
	private final WrappedComp<guiMultiStateCheckBox> d_ckRandomizeProperties;
	private final WrappedComp<guiMultiStateCheckBox> d_ckRandomizeProfiles;

	private final guiComboBox<VariationProfileRule> d_cbProfileRule;
	private final DistributionEditor<OccProfile> d_edProfileDist;
	private final HTMLBtn d_occFilterBtn;
	/**
	 * Replaced as a whole by load and by the filter sub-dialog rather than edited in place, so it
	 * can start as the immutable empty list.
	 */
	private List<VariationOccFilter> d_occFilterData;
	private final guiComboBox<VariationRoomRule> d_cbRoomRule;
	private final guiComboBox<VariationPositionDistribution> d_cbPositionDistribution;
	private final ValueField<Long> d_randomizationSeedFld;

	public EditMonteCarloDlg( Window owner, MerlinData md ) {
		super(owner, Intl.intl( "Monte Carlo Parameters" ), 9);
		d_md = md;
		// The label generator is bound to this dialog, so its override queries and toggles go
		// through getOverrideStateCopy and applyNewOverrideState.
		final ILabelGenerator labels = getLabels( this );

		final WrappedComp<guiLabel> labVariationCount = labels.lbl( VARIATION_COUNT );
		// validateData skips its identical-variations check when this value is 1 or less.
		d_variationCountFld = ValueFields.intFld(IntVR.above( 1, true));

		d_ckRandomizePositions = labels.checkbox( RANDOMIZE_POSITIONS);
		// Each randomize checkbox reruns updatePanel because these flags decide which option
		// controls are enabled.
		d_ckRandomizePositions.comp.addActionListener( e -> updatePanel());
		d_ckRandomizeProperties = labels.checkbox( RANDOMIZE_PROPERTIES);
		d_ckRandomizeProperties.comp.addActionListener( e -> updatePanel());
		d_ckRandomizeProfiles = labels.checkbox( RANDOMIZE_PROFILES);
		d_ckRandomizeProfiles.comp.addActionListener( e -> updatePanel());

		d_cbProfileRule = guiUtil.newEnumCombo( VariationProfileRule.class);
		d_cbProfileRule.addActionListener( e -> updatePanel());
		d_edProfileDist = new DistributionEditor<>( md, PROFILE_DIST.name, md.profiles, OccProfile.class, null,
				data -> Set.of( md.profiles.NO_CHANGE));
		final WrappedComp<guiLabel> labTargetProfiles = labels.lbl( PROFILE_DIST);
		final guiPanel profilePanel = new guiPanel( new MigLayout( "insets 0" ));
		profilePanel.add( d_cbProfileRule);
		profilePanel.add( d_edProfileDist);

		d_occFilterData = Collections.emptyList();
		final WrappedComp<guiLabel> labOccFilters = labels.lbl( OCC_FILTERS );
		d_occFilterBtn = new HTMLBtn( guiUtil.escapeHTML( Intl.intl( "<none>" )));
		d_occFilterBtn.setPreferredSize( new Dimension( 160, d_occFilterBtn.getPreferredSize().height ));
		// Opens a nested modal editor on a fresh panel loaded with the current filters; only when
		// it returns 1 and reports a modification is the list replaced, the button text refreshed
		// and this dialog marked modified, so cancelling leaves d_occFilterData untouched.
		d_occFilterBtn.addActionListener( e -> {
			final MonteCarloOccFilterPnl editorPnl = new MonteCarloOccFilterPnl( md );
			editorPnl.load( d_occFilterData );

			final Window parent = SwingUtilities.getWindowAncestor( this );
			final String title = String.format( Intl.intl( "Edit Occupant Filters" ));
			final guiDialog dlg = new guiDialog( parent, title, 9 );
			dlg.setResizable( true );
			final guiPanel c = dlg.getDialogPane();
			c.setLayout( new BorderLayout() );
			c.add(editorPnl, BorderLayout.CENTER );

			if ( dlg.doModal() == 1 && dlg.isModified() ) {
				d_occFilterData = editorPnl.save();
				updatePanel();
				setModified( true );
			}
		});

		final WrappedComp<guiLabel> labRoomRuleBox  = labels.lbl( ROOM_RULE);
		d_cbRoomRule = guiUtil.newEnumCombo( VariationRoomRule.class);
		final WrappedComp<guiLabel> labPositionDistribution = labels.lbl( POSITION_DISTRIBUTION);
		d_cbPositionDistribution = guiUtil.newEnumCombo( VariationPositionDistribution.class);

		final WrappedComp<guiLabel> labRandomizationSeed    = labels.lbl( RANDOMIZATION_SEED);
		d_randomizationSeedFld = ValueFields.fld( Long.class);

		// Lists the MonteCarlo properties that scenarios can override, preselects the current
		// overrides in display form, and on a result of 1 passes the storage form of the new
		// selection to applyNewOverrideState.
		d_overrideBtn = new JButton(new ScenarioSetupAction( e -> {
			final MonteCarlo obj = d_md.monteCarlo;
			final ScenarioSetupDlg dlg = new ScenarioSetupDlg( this, 0, false );
			final List<IDisplayProp<?>> supportedProps = ScenarioUtil.getSortedAvailableDisplayProps( obj );
			dlg.setAvailObjs( supportedProps );
			dlg.setObjectSelectionState(d_overrides.toDisplay(supportedProps ));
			if ( dlg.doModal() == 1 ) applyNewOverrideState(dlg.getObjectSelectionState().toStorage());

			repaint();
		}));

		// Focus is requested through invokeLater so it runs after the activation event has been
		// fully processed.
		addWindowListener( new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) { SwingUtilities.invokeLater( () -> requestFocusInWindow()); }
		});

		final GridBagHelper gbh = new GridBagHelper( getDialogPane());
		gbh.addRow( labVariationCount      , d_variationCountFld   );
		gbh.addRow( labRandomizationSeed   , d_randomizationSeedFld);

		gbh.addTitle(Intl.intl( "Occupant Selection" ));
		gbh.indent();
		gbh.addFilledRow( d_ckRandomizePositions   );
		gbh.addFilledRow( d_ckRandomizeProperties  );
		gbh.addFilledRow( d_ckRandomizeProfiles    );
		gbh.addRow( labOccFilters         , d_occFilterBtn      );
		gbh.unindent();

		gbh.addTitle(Intl.intl( "Options" ));
		gbh.indent();
		gbh.addRow( labTargetProfiles   , profilePanel              );
		gbh.addRow( labRoomRuleBox      , d_cbRoomRule              );
		gbh.addRow( labPositionDistribution, d_cbPositionDistribution);
		gbh.unindent();

		gbh.finalizeRows();

		final guiPanel southPnl = new guiPanel( new GridBagLayout());
		// Override button on the left, glue with weight 1 absorbing the extra width, and the
		// standard OK/Cancel panel pushed to the right.
		GridBagUtil.add( southPnl, d_overrideBtn, 0, 0, 1, 1, 6, 12, 0, 12, GridBagConstraints.NONE, 0d, 0d );
		GridBagUtil.add( southPnl, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1d, 0d );
		GridBagUtil.add( southPnl, getButtonPanel( ), 2, 0, 1, 1, 0, 12, 0, 0, GridBagConstraints.NONE, 0d, 0d );
		getRootPane().getContentPane().add(southPnl, BorderLayout.SOUTH );

	}

	@SuppressWarnings( "unchecked" )
	public void applyNewOverrideState( MixedOverrideState newOverrides) {
		// Snapshots the widgets into a domain-less temporary object; store with isTemp true
		// satisfies its assertion and skips undo and override application.
		final MonteCarlo tempObj = new MonteCarlo( d_md.profiles.NO_CHANGE);
		this.store( d_md, tempObj, true);

		final Set<IDisplayProp<?>> newSelectedState = newOverrides.overrides();
		// For each property that was overridden but is no longer selected, the default scenario's
		// value for the real object is copied into the snapshot, so un-customizing reverts that
		// widget to the default; for example, unchecking an overridden seed shows the default seed
		// after the reload. Unsupported values are left as the dialog had them.
		for ( final IDisplayProp<?> prop : d_overrides.overrides()) {
			if ( !newSelectedState.contains( prop) ) {
				final PropValue<?> getProp = (PropValue<?>)d_md.scenarios.getDefault().getObjValue( d_md.monteCarlo, prop);
				if (getProp.isSupported() ) tempObj.set( prop.asProp(), getProp.get());
			}
		}
		// Loading with loadFromTemp true keeps d_overrides and leaves the dialog marked modified.
		this.load( tempObj, d_md.scenarios.getActive(), true);
		// Assigned only after the loop, which must compare the old override set with the new one.
		d_overrides = newOverrides;
		this.setModified( true);
	}

	/**
	 * A fresh load (loadFromTemp false) reads the override state from the active scenario and
	 * clears the modified flag; the override button is only usable when the active scenario is not
	 * the default.
	 */
	public void load( MonteCarlo mc, Scenario activeScenario, boolean loadFromTemp) {
		if ( !loadFromTemp) d_overrides = ScenarioUtil.getScenarioOverrideState( activeScenario ,Collections.singleton( mc ));
		d_overrideBtn.setEnabled( !activeScenario.isDefault());

		d_variationCountFld.setTypedValue(mc.get( MonteCarlo.VARIATION_COUNT ));

		d_ckRandomizePositions.comp.setSelected(mc.get(RANDOMIZE_POSITIONS));
		d_ckRandomizeProperties.comp.setSelected(mc.get(RANDOMIZE_PROPERTIES));
		d_ckRandomizeProfiles.comp.setSelected(mc.get(RANDOMIZE_PROFILES));

		d_cbProfileRule.setSelectedItem( mc.get(PROFILE_RULE ));
		d_edProfileDist.setValue(mc.get(PROFILE_DIST ));
		d_occFilterData = mc.get( OCC_FILTERS );
		d_cbRoomRule.setSelectedItem(mc.get(ROOM_RULE ));
		d_cbPositionDistribution.setSelectedItem(mc.get(POSITION_DISTRIBUTION ));

		d_randomizationSeedFld.setValue( mc.get( RANDOMIZATION_SEED ));


		setModified( loadFromTemp );
		// Runs last so the filter button text and control enablement reflect the values just
		// loaded.
		updatePanel();
	}
	/**
	 * isTemp must match mc having no domain. For a real object, the undo entry is recorded before
	 * any property is set, so it captures the old values; the override state is then applied only
	 * for a non-default active scenario, and finally every widget value is written.
	 */
	public void store( MerlinData md, MonteCarlo mc, boolean isTemp) {
		assert isTemp == (mc.getDomain( ) == null);
		if ( !isTemp ) {
			// Generate undo information
			Undo.insertUndoEntry_restore( md, mc );

			// Apply any overrides to object not stored in MonteCarlo scenario
			final Scenario activeScenario = md.scenarios.getActive();
			if ( !activeScenario.isDefault() ) ScenarioUtil.applyScenarioOverrideState( md, activeScenario, Collections.singleton( mc ), getOverrideStateCopy());
		}

		mc.set( VARIATION_COUNT, d_variationCountFld.getValue());
		mc.set( RANDOMIZE_POSITIONS, d_ckRandomizePositions.comp.isSelected());
		mc.set( RANDOMIZE_PROPERTIES, d_ckRandomizeProperties.comp.isSelected());
		mc.set( RANDOMIZE_PROFILES, d_ckRandomizeProfiles.comp.isSelected());

		mc.set( PROFILE_RULE, d_cbProfileRule.getSelectedItem() );
		// Only NEW_DISTRIBUTION keeps the edited distribution; a null rule or SHUFFLE_EXISTING
		// stores an urn containing only NO_CHANGE.
		switch ( d_cbProfileRule.getSelectedItem()) {
			case null: 		mc.set( PROFILE_DIST, new InfiniteUrn<>( md.profiles.NO_CHANGE )); break;
			case NEW_DISTRIBUTION:	mc.set( PROFILE_DIST, d_edProfileDist.getValue()          ); break;
			case SHUFFLE_EXISTING:	mc.set( PROFILE_DIST, new InfiniteUrn<>( md.profiles.NO_CHANGE )); break;
		}

		mc.set( OCC_FILTERS, d_occFilterData );
		mc.set( ROOM_RULE, d_cbRoomRule.getSelectedItem());
		mc.set( POSITION_DISTRIBUTION, d_cbPositionDistribution.getSelectedItem());
		mc.set( RANDOMIZATION_SEED, d_randomizationSeedFld.getValue());
	}

	/** Update state of components based on current data. */
	private void updatePanel() {
		final int numFilters = d_occFilterData.size();
		final int numGroups  = d_md.agents.flatten( EgressAgentComp.class ).size();
		if      ( numFilters < 1 ) d_occFilterBtn.setText( guiUtil.escapeHTML(    Intl.intl( "<none>" )));
		else                       d_occFilterBtn.setText( guiUtil.escapeHTML( String.format( Intl.intl( "<%d filter(s)>" ), numFilters )));
		d_occFilterBtn.setEnabled( numGroups > 0 ) ;

		// A filter's own randomize flag enables these controls even when the matching top-level
		// checkbox is off.
		final boolean positionsRandomized = anyPositionsRandomized();
		final boolean profilesRandomized  = anyProfilesRandomized ();
		d_cbProfileRule         .setEnabled( profilesRandomized  );
		d_edProfileDist         .setEnabled( profilesRandomized  );
		d_cbRoomRule            .setEnabled( positionsRandomized );
		d_cbPositionDistribution.setEnabled( positionsRandomized );

		// The distribution editor is shown only for NEW_DISTRIBUTION.
		d_edProfileDist.setVisible( d_cbProfileRule.getSelectedItem() == VariationProfileRule.NEW_DISTRIBUTION );
	}

	@Override
	public boolean validateData( boolean showWarn, boolean allowModify) {
		if ( !super.validateData( showWarn, allowModify)) return false;
		if ( d_variationCountFld.getValue() <= 1) return true;

		final boolean positionsRandomized = anyPositionsRandomized();
		final boolean propertiesRandomized = anyPropertiesRandomized();
		final boolean profilesRandomized = anyProfilesRandomized();
		// Profile randomization counts as ineffective only for NEW_DISTRIBUTION whose NO_CHANGE
		// weight is about 1.0; with weights {NO_CHANGE: 1.0} and positions and properties off, the
		// prompt appears.
		final boolean profilesIdentical = switch ( d_cbProfileRule.getSelectedItem()) {
			case null ->	false;
			case NEW_DISTRIBUTION -> profileDistrubtionNoChange();
			case SHUFFLE_EXISTING ->	false;
		};

		final boolean anyRandomized = positionsRandomized || propertiesRandomized || (profilesRandomized && !profilesIdentical);
		if ( !anyRandomized ) {
			final String msg =Intl.intl( "The specified conditions will result in all variations being identical.\nWould you like to continue?" );
			final int choice = JOptionPane.showConfirmDialog( MerlinApp.getApp().getActiveFrame(), msg, Intl.intl( "Identical Variations" ), JOptionPane.YES_NO_OPTION );
			return choice == JOptionPane.YES_OPTION ;
		}

		return true;
	}

	/**
	 * Each check is the top-level checkbox OR any filter's matching flag; an empty filter list
	 * contributes false.
	 */
	private boolean anyPositionsRandomized()
	{ return d_ckRandomizePositions.comp.isSelected() || d_occFilterData.stream().anyMatch(VariationOccFilter::randomizePositions ); }
	private boolean anyPropertiesRandomized()
	{ return d_ckRandomizeProperties.comp.isSelected() || d_occFilterData.stream().anyMatch(VariationOccFilter::randomizeProperties ); }
	private boolean anyProfilesRandomized()
	{ return d_ckRandomizeProfiles.comp.isSelected() || d_occFilterData.stream().anyMatch(VariationOccFilter::randomizeProfiles ); }

	/** Is the profile distribution configured to always select the no change option?  Returns false if the
	 * distribution or its weights are missing.
	 */
	private boolean profileDistrubtionNoChange() {
		// The NO_CHANGE weight is compared with 1.0 through theUtil.eq with tolerance 0.001.
		return d_edProfileDist != null
			&& d_edProfileDist.getValue() != null
			&& d_edProfileDist.getValue().getWeights( ) != null
			&& d_edProfileDist.getValue().getWeights( ).containsKey( d_md.profiles.NO_CHANGE )
			&& theUtil.eq( d_edProfileDist.getValue( ).getWeights( ).get( d_md.profiles.NO_CHANGE ), 1.0, 0.001 );
	}

	/**
	 * Callers such as the label generator modify the returned state's override set and pass it
	 * back to applyNewOverrideState.
	 */
	public ScenarioUtil.MixedOverrideState getOverrideStateCopy() { return d_overrides.toStorage( ); }

	/**
	 * Labels treat the application's MonteCarlo as the selection; getState is true only when every
	 * given property is overridden, and applyOverride adds or removes properties, then reapplies
	 * the state, which reloads the widgets.
	 */
	private static ILabelGenerator getLabels( EditMonteCarloDlg dlg) {
		return new IScenarioLabelGenerator() {
			MerlinData d_md = MerlinApp.getAppData();
			@Override public Collection<? extends IMerlinObj> getSelection() { return List.of( d_md.monteCarlo); }

			@Override
			public Boolean getState( Collection<Object> props) {
				return dlg.getOverrideStateCopy().overrides().containsAll( props);
			}

			@Override
			public void applyOverride( Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
				final MixedOverrideState tempState = dlg.getOverrideStateCopy();
				if (setCustomized) tempState.overrides().addAll(props); else tempState.overrides().removeAll(props);
				dlg.applyNewOverrideState( tempState.toStorage());
				dlg.repaint();
			}
		};
	}
}
