/*
 * Named egress kinds, offered as four shared constants; no other instances can be made, and two
 * instances count as equal when their names match.
 */
package merlin.actions.importinferno;

public class EgressType
{
    public static EgressType STAIR = new EgressType("Stair");
    public static EgressType OPEN = new EgressType("Open");
    public static EgressType DOORWAY = new EgressType("Doorway");
    public static EgressType GOAL = new EgressType("Goal");
    
    private final String d_name;

    private EgressType(String name)
    {
        d_name = name;
    }
    
    public String getName() {return d_name;}
    
    @Override
    public boolean equals(Object o)
    {
        if( !(o instanceof EgressType) ) return false;
        EgressType other = (EgressType)o;
        // The identity check settles the case of a constant compared with itself; otherwise the
        // stored names decide.
        return this == other || d_name.equals(other.d_name);
    }
}
