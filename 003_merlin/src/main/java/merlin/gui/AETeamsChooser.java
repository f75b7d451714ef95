/*
 * Wraps the generic SetChooser to pick assisted evac teams. It offers the data's assistedEvacTeams
 * through an accept-all filter, with localized "Teams" and "any" labels, and setTeams and getTeams
 * simply forward to setObjs and getObjs.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

import melvotra.util.Filters;

/**
 * Stand-alone component for choosing assisted evac teams from a list.
 */
public class AETeamsChooser extends SetChooser<AssistedEvacTeam> {

    public AETeamsChooser(MerlinData md) {
      super(md, Intl.intl("Teams"), Intl.intl("any"), true, true, md.assistedEvacTeams, AssistedEvacTeam.class, Filters.acceptAll());
    }

    public void setTeams(Set<AssistedEvacTeam> teams) {
        setObjs(teams);
    }

    public Set<AssistedEvacTeam> getTeams() {
        return getObjs();
    }
}
