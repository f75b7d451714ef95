/*
 * Lets scripts look up geometry nodes and density regions by name, and open or close doors. Both
 * lookups search the knowledge base's nodes first and then its density regions, reading each
 * object's name according to which of the two types it is.
 */
package inferno.sim.scripting;

import inferno.data2.ANode;
import inferno.data2.ITimeEstimate;
import inferno.data2.Region;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.List;

public class GeomApi
{
    public final ApiV1 v1;
    
    private KB d_kb;
    
    public GeomApi(KB kb)
    {
        d_kb = kb;
        v1 = new ApiV1();
    }
       
    public class ApiV1
    {
        
        
        public Serializable find(String name)
        {
            // Exact-name match; when a node and a region share a name, the node is returned
            // because nodes are searched first.
            return ScriptingUtil.find(name, (obj) ->
            {
                // Any object that is neither kind stops the search with an
                // IllegalArgumentException naming its class.
                if (obj instanceof ANode)
                    return ((ANode) obj).name;
                else if (obj instanceof Region)
                    return ((Region) obj).name;
                else
                    throw new IllegalArgumentException(obj.getClass().getName());                
            }, d_kb.getNodes(), d_kb.getDensityRegions());
        }
        
        public List<Serializable> findAll(String regexName)
        {
            // The regex must match the whole name; matches from both collections are returned,
            // nodes before regions.
            return (List<Serializable>) ScriptingUtil.findAll(regexName, (obj) ->
            {
                if (obj instanceof ANode)
                    return ((ANode) obj).name;
                else if (obj instanceof Region)
                    return ((Region) obj).name;
                else
                    throw new IllegalArgumentException(obj.getClass().getName());                
            }, d_kb.getNodes(), d_kb.getDensityRegions());
        }
        
        public void open(ANode door)
        {
            // A null estimate marks the door as not closed.
            door.setClosed(null);
        }
        
        public void close(ANode door)
        {
            // Note: publicly providing access to this means that 
            // an update period must be provided:
            double updatePeriod = 60.0;
            // The door is marked closed with an offset estimate built from the fixed update
            // period.
            door.setClosed(new ITimeEstimate.Offset(updatePeriod));
        }
    }
}
