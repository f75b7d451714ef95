/*
 * Native-backed Pathfinder agent that is also a scene object; its protected constructor passes an
 * id and a long cptr value to the base class.
 */
package results.nativebuffered.data.pathfinder;

import results.api.data.pathfinder.IAgent;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.scene3d.nativebuffered.IObject;

public class Agent extends ANativeObject implements IAgent, IObject {
	public Agent() { }
	protected Agent(Integer id, long cptr) { super(id, cptr); }
	@Override public Class<?>	resolveNativeClass() { return Agent.class; }
	
}
