/*
 * Defines a wait action that holds an occupant until an assisted evacuation team helps it, where
 * an empty team set means any team. The team set is a plain-data property with a weak dependency
 * on each contained team and a team chooser as its editor. The constructor also sets the inherited
 * MODE to WAIT_IN_PLACE_COLLISIONS. getTeamFilter turns the set into a predicate, and getName
 * derives the read-only name from the set's size.
 */
package merlin.data.egress.scripting;

import common.data.WaitMode;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.AETeamsChooser;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

/**
 * Instructs the occupant to wait for assistance from the given teams.
 */
public class WaitForAssistance extends AWaitAction implements IDirectDependent<MerlinData> {
  //<editor-fold defaultstate="collapsed" desc="SERIALIZATION">
  private static final long serialVersionUID = 1L;
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="PROPERTIES">
  public static final PropertyDefs<WaitForAssistance> PROP_TYPES =
          PropertyDefs.defsInheritStorageAndProps(WaitForAssistance.class, null, AWaitAction.PROP_TYPES,
            Filters.reject(NamedMerlinObj.NAME));

  /**
   * Links each contained team weakly, and the formatter shows "[any]" for an empty set, matching
   * the any-team meaning used by getTeamFilter.
   */
  public static final DisplayProp<Set<AssistedEvacTeam>> TEAMS =
          DisplayProps.buildGeneric("WaitForAssistance.TEAMS", Set.class,
            DisplayProps.emptySet(AssistedEvacTeam.class), Intl.intl("Assisting Teams"), Intl.intl("The teams that will assist the occupant."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrFormatValue((Set teams) -> MerlinUtil.formatNamedSet(teams, Intl.intl("[any]")))
            .attrValEditor((md, compact) -> new AETeamsChooser((MerlinData) md))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, AssistedEvacTeam.class, Predicates.alwaysTrue()))
            .attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getEvacTeams(md, null)))
          .attrFinish();

  public static final DisplayProp<String> NAME
          = PROP_TYPES.<String>storeAsReadOnly(NamedMerlinObj.NAME)
            .attrGetter(WaitForAssistance::getName, TEAMS)
          .attrFinish();

  //</editor-fold>

  public WaitForAssistance(Set<AssistedEvacTeam> teams) {
    set(TEAMS, teams);
    set(MODE, WaitMode.WAIT_IN_PLACE_COLLISIONS);
  }

  /**
   * An empty set accepts every team; otherwise only members pass, so a set holding only Team A
   * rejects Team B.
   */
  public Predicate<AssistedEvacTeam> getTeamFilter() {
    var teams = get(TEAMS);
    return teams.isEmpty() ? Predicates.alwaysTrue() : Filters.accept(teams);
  }

  //<editor-fold defaultstate="collapsed" desc="IBehaviorAction">
  @Override
  public boolean mustBeLast() {
    return false;
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public String getName() {
    var teams = get(TEAMS);
    // A single team is named explicitly, an empty set reads as any team, and two or more teams
    // fall back to a generic label without listing them.
    if (teams.size() == 1) {
      return String.format(Intl.intl("Wait for assistance <%s>"),teams.iterator().next().getName());
    }
    else if (teams.isEmpty()) {
      return Intl.intl("Wait for assistance <any team>");
    }
    return Intl.intl("Wait for assistance");
  }

  @Override
  public void setName(String name) {
    // not implemented; read-only
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="UTILITIES">
  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }

  //</editor-fold>
}
