package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

/**
 * Chooser for exits
 * 
 */
public class ExitChooser extends SetChooser<EgressDoor>
{
    /**
     * Constructor
     * 
     * @param md model data
     */
    public ExitChooser(MerlinData md)
    {
        // Searches every floor for doors and offers only those that are exits.
        super(md, Intl.intl("Exits"), Intl.intl("any"), true, true, md.floors, EgressDoor.class,
                new Predicate<EgressDoor>()
                {
                    @Override
                    public boolean test(EgressDoor o)
                    {
                        return o.isExit();
                    }
                });
    }

    /**
     * @return the selected exits, the empty set if none apply
     */
    public Set<EgressDoor> getExits()
    {
        // Empty when no exit is chosen.
        return getObjs();
    }

    /**
     * Sets the exits
     * 
     * @param exits exits
     */
    public void setExits(Set<EgressDoor> exits)
    {
        setObjs(exits);
    }
}
