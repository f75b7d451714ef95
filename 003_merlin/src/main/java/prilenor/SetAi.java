/*
 * Handles the set_ai request: picks an AI core factory from a selector word and gives it to every
 * active, non-controlled agent that matches optional name, id and room filters. procArgs turns
 * -name, -id and -room switches into a map; performOp then takes the selector from the front of
 * the raw list and calls setAiCore, which collects the matching agents and pushes one
 * EngineOp.SetAi to the engine. writeResponse sends back the count as a binary int. The Operation
 * keeps its start time from performOp for writeResponse, so the two must run in that order.
 */
package prilenor;

import inferno.data2.Occupant;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.ai.IAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.ai.SevereInjuryAiCore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import melvotra.util.Pair;

public class SetAi {
	/**
	 * A switch with a null defVal is simply absent from the parsed map, which later reads as "no
	 * filter".
	 */
	public static enum SetAiArg {
		NAME			("-name", null),
		ID				("-id", null),
		ROOM			("-room", null);
		
		public final String argSwitch;
		public final Object defVal;
		SetAiArg(String argSwitch, Object defVal) { 
			this.argSwitch = argSwitch; 
			this.defVal = defVal; }
	}

	/**
	 * All three switches have a null default, so this currently returns an empty map.
	 */
	private static Map<SetAiArg, Object> getDefaultArgs() {
		Map<SetAiArg, Object> props = new HashMap<>();
		for(SetAiArg prop : SetAiArg.values()) {
			if(prop.defVal != null) {
				props.put(prop, prop.defVal);
			}
		}
		return props;
	}

	/**
	 * Tokens that match no switch, such as the selector word, are skipped, and a repeated switch
	 * keeps its last value. Example: [severe, -id, 7] gives {ID=7}; [-id, x] throws "Invalid id";
	 * a trailing -name throws "Missing argument after -name".
	 */
	public static Map<SetAiArg, Object> procArgs(List<String> args) throws Api.ApiException {
		Map<SetAiArg, Object> argMap = getDefaultArgs();
		int m=0;
		try {
			for(m=0; m<args.size(); m++) {
				String arg = args.get(m);
	    		if(arg.equalsIgnoreCase(SetAiArg.NAME.argSwitch)) { argMap.put(SetAiArg.NAME, args.get(++m)); }
	    		else if(arg.equalsIgnoreCase(SetAiArg.ROOM.argSwitch)) { argMap.put(SetAiArg.ROOM, args.get(++m)); }
	    		else if(arg.equalsIgnoreCase(SetAiArg.ID.argSwitch)) { 
	    			Integer id = null;
					// A non-numeric id is reported as an error.
					try { id = Integer.parseInt(args.get(++m)); }
					catch(NumberFormatException t) { throw new Api.ApiException(String.format("Invalid id after %s: %s%n", args.get(m-1), args.get(m))); }
					if(id != null) { argMap.put(SetAiArg.ID, id); } 
	    		}
			}
			return argMap;
		} catch(IndexOutOfBoundsException e) { throw new Api.ApiException(String.format("Missing argument after %s%n", args.get(m-1))); }
	}

	public static class Operation implements Api.IOperation<Integer> {
		/**
		 * Set by performOp and read by writeResponse, so the reported time covers the whole
		 * operation from argument parsing to response.
		 */
		private long d_tbegin;
		@Override
		public Integer getErrorResponse(IServer server, IPacket recvPacket, List<String> args) { return -1; }
		@Override
		public Integer performOp(Api api, IServer server, IPacket recvPacket, List<String> rawArgs, Prob prob) throws Api.ApiException {
    		d_tbegin = System.nanoTime();
	    	
	    	Map<SetAiArg, Object> args = procArgs(rawArgs);
	    	
	    	Function<OccAgent, ? extends IAiCore> newAiCore = null;
	    	// Removes the selector from the caller's list; the list must be non-empty, since
	    	// remove(0) on an empty list throws IndexOutOfBoundsException rather than
	    	// ApiException.
	    	String selector = rawArgs.remove(0);
	    	// Only the default factory uses the agent; the other two build the same core type
	    	// whatever agent they are given.
	    	if(selector.equalsIgnoreCase("default")) { newAiCore = AiUtil::newCore; }
	    	else if(selector.equalsIgnoreCase("assisted")) { newAiCore = agent -> { return new ReqAssistedByAiCore(); }; }
	    	else if(selector.equalsIgnoreCase("severe")) { newAiCore = agent -> { return new SevereInjuryAiCore(); }; }
	    	else {
	    		throw new Api.ApiException(String.format("Unknown selector: %s%n", selector));
	    	}
			
	    	return setAiCore(prob.getEngine(), newAiCore, 
	    			(String)args.get(SetAiArg.NAME), 
	    			(Integer)args.get(SetAiArg.ID), 
	    			(String)args.get(SetAiArg.ROOM));
		}
		@Override
		public Pair<Integer, String> writeResponse(Api api, Integer response, OutputStream out) throws IOException {
			DataOutputStream strmBin = new DataOutputStream(out);
	    		// Written as a four-byte big-endian int by DataOutputStream.
	    		strmBin.writeInt(response);
	    	strmBin.flush();
			
	    	double ms = (System.nanoTime()-d_tbegin)/1e6;
	    	return new Pair<>(0, String.format("set_ai completed in %.3f ms", ms));
		}
	}

	/**
	 * A null filter matches every agent, so with all three null every active, uncontrolled agent
	 * is chosen. The returned count is the number of agents put into the operation.
	 */
	public static int setAiCore(Engine engine, Function<OccAgent, ? extends IAiCore> newAiCore, String nameFilter, Integer idFilter, String roomFilter) {
		List<OccAgent> affectedAgents = new ArrayList<>();
    	for(OccAgent agent : engine.getKB().getActiveAgents()) {
    		Occupant occ = agent.getOcc();
			if(	(idFilter == null || idFilter.equals(occ.id)) && 
				(nameFilter == null || nameFilter.equals(occ.name)) && 
				(roomFilter == null || roomFilter.equals(agent.getLoc().tri.node.name)) &&
				!agent.isControlled()) {
				affectedAgents.add(agent);
			}
    	}
    	// All matching agents go into a single engine operation rather than one operation per
    	// agent.
    	engine.pushOp(new EngineOp.SetAi(newAiCore, affectedAgents));
    	return affectedAgents.size();
	}
}
