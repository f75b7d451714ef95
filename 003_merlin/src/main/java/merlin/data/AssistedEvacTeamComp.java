/*
 * Keeps a group of assisted evacuation teams, with a fallback default team. The no-argument
 * constructor and reset always add a team with a localized default name, and restoreFrom adds one
 * when the restored group comes back empty. The filter accepts teams and nested groups of this
 * same class, and newGroup creates groups of this class.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import melvotra.util.TypeFilter;

public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam>
{
    static final long serialVersionUID = -1713272126346035603L;

    public AssistedEvacTeamComp()
    {
        this(Intl.intl("Assisted Evacuation Teams"));
        addDefault();
    }

    public AssistedEvacTeamComp(String name)
    {
        super(name);
    }

    private void addDefault()
    {
        AssistedEvacTeam team = new AssistedEvacTeam();
        team.setProperty(AssistedEvacTeam.PROP_NAME, Intl.intl("Default Team"));
        add(team);
    }

    private static final Predicate<ICompElement> s_filter =
        new TypeFilter(AssistedEvacTeam.class, AssistedEvacTeamComp.class);

    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    public Composite<?> newGroup(String name)
    {
        return new AssistedEvacTeamComp(name);
    }

    public void restoreFrom(AssistedEvacTeamComp aeTeams)
    {
        super.restoreFrom(aeTeams);
        // Restoring from a snapshot with no members would leave the group with no team, so the
        // default team is added again in that case only.
        if(isEmpty())
            addDefault();
    }

    public void reset()
    {
        // Pausing around the clear and the re-add brackets both changes in one update span, the
        // way Composite's own bulk methods do.
        pauseUpdates();
        clear();
        addDefault();
        resumeUpdates();
    }

    @Override
    public Object getProperty(Object property)
    {
        // The team name property answers with the group's own name instead of the value the
        // inherited aggregation over members would compute.
        if(property == AssistedEvacTeam.PROP_NAME)
            return getName();
        return super.getProperty(property);
    }

    public String getNewGroupName()
    {
        return Intl.intl("Assisted Evacuation Team Group");
    }
}
