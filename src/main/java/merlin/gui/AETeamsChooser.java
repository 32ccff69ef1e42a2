/*
 * Lets the user pick a set of assisted evacuation teams, offering every team under the model's
 * team collection as a candidate through the generic set chooser, with typed wrappers for reading
 * and writing the picked set.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

import thunderheadeng.util.Filters;

public class AETeamsChooser extends SetChooser<AssistedEvacTeam>
{
    private static final long serialVersionUID = 1L;
    
    public AETeamsChooser(MerlinData md)
    {
        super(md, Intl.intl("Assisting Teams"), Intl.intl("any"), 5,
                srcFromRoot(md, md.assistedEvacTeams, AssistedEvacTeam.class, Filters.acceptAll()));
    }
    
    public void setTeams(Set<AssistedEvacTeam> teams)
    {
        setObjs(teams);
    }
    
    public Set<AssistedEvacTeam> getTeams()
    {
        return getObjs();
    }
}
