/*
 * Holds callbacks that scripts register through v1 and runs them when the handler reports an
 * update or the exit. Callbacks run in registration order.
 */
package inferno.sim.scripting;

import inferno.sim.KB;

import java.util.ArrayList;
import java.util.List;

public class SimulationControlApi
{
    @FunctionalInterface
    public interface OnUpdateFunc
    {
        void onUpdate(double time);
    }
    
    @FunctionalInterface
    public interface OnExitFunc
    {
        void onExit();
    }
    
    public final ApiV1 v1;
    
    private KB d_kb;
    private List<OnUpdateFunc> d_onUpdateCallbacks;
    private List<OnExitFunc> d_onExitCallbacks;
    
    public SimulationControlApi(KB kb)
    {
        d_kb = kb;
        d_onUpdateCallbacks = new ArrayList<>();
        d_onExitCallbacks = new ArrayList<>();
        
        v1 = new ApiV1();
    }
    
    public void invokeCallbacksOnExit()
    {
        for (OnExitFunc f: d_onExitCallbacks)
        {
            // A runtime failure in one callback is printed and the loop continues, so the
            // remaining callbacks still run.
            try { f.onExit(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }
    
    public void invokeCallbacksOnUpdate()
    {
        for (OnUpdateFunc f : d_onUpdateCallbacks)
        {
            // Each callback receives the knowledge base's current simulation time, read again for
            // every callback.
            try { f.onUpdate(d_kb.getCurrentSimTime()); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }
    
    public class ApiV1
    {
        /**
         * Registering the same callback twice makes it run twice.
         */
        public void onUpdate(OnUpdateFunc callback)
        {
            d_onUpdateCallbacks.add(callback);
        }
        
        public void onExit(OnExitFunc callback)
        {
            d_onExitCallbacks.add(callback);
        }
    }
}
