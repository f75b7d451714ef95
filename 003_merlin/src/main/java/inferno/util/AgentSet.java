/*
 * `IdSet` specialised to `OccAgent`, storing only agent ids; each constructor passes straight
 * through to `IdSet`.
 */
package inferno.util;

import inferno.sim.OccAgent;

import java.util.Collection;

public class AgentSet extends IdSet<OccAgent>
{
    static final long serialVersionUID = 1L;

    public AgentSet()
    {
        super();
    }

    public AgentSet(int numAgentsHint)
    {
        super(numAgentsHint);
    }

    public AgentSet(Collection<? extends OccAgent> agents)
    {
        super(agents);
    }
}
