/*
 * Runs JavaScript against the simulation. The constructor gets a JavaScript engine from the
 * standard javax.script manager and binds an Api object as the global "api". init evaluates a
 * script that can register callbacks through api.simctl.v1, and invokeCallbacks later fires them
 * by event name.
 */
package inferno.sim.scripting;

import inferno.sim.Engine;
import inferno.sim.KB;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptHandler
{
    private ScriptEngine d_nashornJsEngine;
    private Api d_api;
    
    private Engine d_pthEngine;
    
    public ScriptHandler(Engine e, KB kb)
    {
        this.d_pthEngine = e;
        
        ScriptEngineManager factory = new ScriptEngineManager();
        d_nashornJsEngine = factory.getEngineByName("JavaScript");
        
        d_api = new Api(kb);
        d_nashornJsEngine.put("api", d_api);
    }

    public void init(String script)
    {
        try
        {
            d_nashornJsEngine.eval(script);
        }
        catch (ScriptException e)
        {
            // Script errors are printed, not thrown, so the simulation continues with whatever the
            // script registered before it failed.
            e.printStackTrace();
        }
    }
    
    public void invokeCallbacks(String method)
    {
        // Only "onUpdate" and "onExit" are dispatched; any other name does nothing.
        if ("onUpdate".equals(method))
            d_api.simctl.invokeCallbacksOnUpdate();
        else if ("onExit".equals(method))
            d_api.simctl.invokeCallbacksOnExit();

    }
    
    /**
     * Groups the four script APIs, all built on one knowledge base; scripts reach them as
     * api.geometry, api.simctl, api.agents, and api.io.
     */
    public static class Api
    {
        public final GeomApi geometry;
        public final SimulationControlApi simctl;
        public final AgentsApi agents;
        public final IoApi io;
        public Api(KB kb)
        {
            geometry = new GeomApi(kb);
            simctl = new SimulationControlApi(kb);
            agents = new AgentsApi(kb);
            io = new IoApi(kb);
        }
    }
    
}
