/*
 * Exposes the knowledge base's agents to scripts through the versioned v1 object. Scripts can list
 * every agent ever created, look agents up by exact name or by regular expression, and collect the
 * agents inside a region.
 */
package inferno.sim.scripting;

import inferno.data2.Region;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melvotra.geometry.search.ITest;

public class AgentsApi
{
    public final ApiV1 v1;
    
    private KB d_kb;
    public AgentsApi(KB kb)
    {
        d_kb = kb;
        v1 = new ApiV1();
    }
    
    public class ApiV1
    {
        @Deprecated 
        public List<OccAgent> getAllAgents()
        {
            // Returns a new ArrayList, so a caller can change the list without changing the
            // knowledge base's collection.
            return new ArrayList<>(d_kb.getAllAgentsEver());  
        }
        
        public Collection<OccAgent> getAllAgentsEver()
        {
            return d_kb.getAllAgentsEver();
        }
        
        public OccAgent find(String name)
        {
            // Returns the first agent whose name equals name exactly, or null.
            return (OccAgent) ScriptingUtil.find(name, (obj) -> (((OccAgent) obj).getName()), d_kb.getAllAgentsEver());
        }
        
        public List<OccAgent> findAll(String regexName)
        {
            return (List<OccAgent>) ScriptingUtil.findAll(regexName, (obj) -> (((OccAgent) obj).getName()), d_kb.getAllAgentsEver());
        }
        
        public List<OccAgent> findAll(Region r)
        {
            List<OccAgent> agentsCenterInside = new ArrayList<>();
            // Each agent the spatial query reports is checked again, and only those whose position
            // lies inside the area are kept.
            d_kb.findOccs((ITest) r.area, true, (occ, ctmt) ->
            {
                if (r.area.contains(((OccAgent)occ).getPos()))
                {
                    agentsCenterInside.add((OccAgent) occ);
                }
            });
            return agentsCenterInside;
        }       
    }

    
}
