/*
 * Commands that change a running simulation, each applied by handing an Engine to run. Every op
 * captures its inputs in fields at construction and, when run, works on the KB reached through the
 * engine or directly on the door, agent or triangles it holds. Ops that alter blockages, door
 * state or triangle speeds then call resetDoors on the KB's path estimates, the speed op only when
 * a value actually differed. MultiOp chains several ops in list order, and DumpAgentsTsv builds a
 * table of occupant values and prints or appends it.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.ITimeEstimate;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.sim.ai.IAiCore;
import inferno.sim.steering.Steer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/**
 * An operation for the engine to perform.
 *
 */
public interface EngineOp extends Serializable {
	/**
	 * Implementations act at once on the engine's KB or on captured objects; nothing is returned,
	 * so failures surface as exceptions or printed stack traces.
	 */
	public void run(Engine e);

	/** A set of operations, in order. */
	public static class MultiOp implements EngineOp {
		/**
		 * Mutable list copied from the constructor arguments; ops added to it later also run, in
		 * position order.
		 */
		public final List<EngineOp> ops;

		public MultiOp(EngineOp... ops) {
			this.ops = new ArrayList<EngineOp>(Arrays.asList(ops));
		}

		@Override
		public void run(Engine e) {
			// Size is re-read on every pass, so an op appended during run is executed too; an
			// exception from one op stops the rest.
			for (int i = 0; i < ops.size(); ++i) {
				ops.get(i).run(e);
			}
		}
	}

	/**
	 * Activates a blockage on the KB mesh, then resets the path cache the same way the door and
	 * speed ops do.
	 */
	public static class AddBlockage implements EngineOp {
		public final Blockage b;

		public AddBlockage(Blockage blkgId) {
			b = blkgId;
		}

		@Override
		public void run(Engine e) {
			KB kb = e.getKB();
			b.activate(kb.getMesh());
			kb.getPathEstimates().resetDoors();
		}
	}

	/**
	 * Reverse of AddBlockage: deactivates on the mesh, then resets the path cache the same way.
	 */
	public static class RemoveBlockage implements EngineOp {
		public final Blockage b;

		public RemoveBlockage(Blockage blkgId) {
			b = blkgId;
		}

		@Override
		public void run(Engine e) {
			KB kb = e.getKB();
			b.deactivate(kb.getMesh());
			kb.getPathEstimates().resetDoors();
		}
	}

	public static class AddAgent implements EngineOp {
		public final Occupant occ;
		public final boolean controllable;

		public AddAgent(Occupant occ, boolean controllable) {
			this.occ = occ;
			this.controllable = controllable;
		}

		@Override
		public void run(Engine e) {
			// Register occupant in KB.
			KB kb = e.getKB();
			// The occupant is registered before createAgent, so the KB already holds it when the
			// agent is built.
			kb.addOcc(occ);

			// Create agent.
			kb.createAgent(occ, controllable);
		}
	}

	/**
	 * Works on the captured agent alone, not through the engine or its KB.
	 */
	public static class AddRelation implements EngineOp {
		OccAgent d_agent;
		IRelation d_relation;

		public AddRelation(final OccAgent agent, final IRelation relation) {
			this.d_agent = agent;
			this.d_relation = relation;
		}

		@Override
		public void run(final Engine e) {
			d_agent.addRelation(d_relation);
		}
	}

	public static class RemoveRelation implements EngineOp {
		OccAgent d_agent;
		IRelation d_relation;

		public RemoveRelation(final OccAgent agent, final IRelation relation) {
			this.d_agent = agent;
			this.d_relation = relation;
		}

		@Override
		public void run(final Engine e) {
			d_agent.removeRelation(d_relation);
		}
	}

	/**
	 * Builds a fresh AI core per agent with the supplied factory, initialises it against the KB
	 * and installs it.
	 */
	public static class SetAi implements EngineOp {
		private final List<OccAgent> d_agents;
		private final Function<OccAgent, ? extends IAiCore> d_getAiCore;

		public SetAi(final Function<OccAgent, ? extends IAiCore> newAiCore, final List<OccAgent> agents) {
			this.d_agents = agents;
			this.d_getAiCore = newAiCore;
		}

		@Override
		public void run(final Engine e) {
			KB kb = e.getKB();
			for (OccAgent agent : d_agents) {
				// Each agent has its own try, so a factory or init failure is printed and the loop
				// moves on; setAiCore runs only after init succeeds, so a failing agent keeps its
				// previous core.
				try {
					IAiCore thoughts = d_getAiCore.apply(agent);
					thoughts.init(kb, agent);
					agent.setAiCore(thoughts);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static class SetDoorState implements EngineOp {
		public final ANode door;
		public final ITimeEstimate est;
		public final Vector2d onewayVec;
		/**
		 * Exactly one of these is true, as the constructor's assertion checks: openOrClose applies
		 * est as the closed state, setDirection computes a one-way direction.
		 */
		public final boolean openOrClose, setDirection;

		/**
		 * Null estimate: run passes null to setClosed and also clears the door direction.
		 */
		public static SetDoorState openDoor(ANode door) {
			return new SetDoorState(door, null, null, true, false);
		}

		/**
		 * Passes the estimate to setClosed; the current door direction is left in place.
		 */
		public static SetDoorState closeDoor(ANode door, ITimeEstimate est) {
			return new SetDoorState(door, est, null, true, false);
		}

		/**
		 * A null vector yields a null direction, clearing any one-way setting without touching
		 * closed state.
		 */
		public static SetDoorState openAndSetDirection(ANode door, Vector2d onewayVec) {
			return new SetDoorState(door, null, onewayVec, false, true);
		}

		private SetDoorState(ANode door, ITimeEstimate est, Vector2d onewayVec, boolean openOrClose, boolean setDirection) {
			this.door = door;
			this.est = est;
			this.onewayVec = onewayVec;
			this.openOrClose = openOrClose;
			this.setDirection = setDirection;

			// Can't be both open/close and set direction in a single operation.
			assert openOrClose ^ setDirection;
		}

		@Override
		public void run(Engine e) {
			if (openOrClose) {
				door.setClosed(est);
				if (est == null) {
					door.setDoorDir(null);
				}
			}
			if (setDirection) {
				DoorDir dir = null;
				if (onewayVec != null) {
					// A direction is derived only when the door has edges and none of them is an
					// exit; otherwise dir stays null.
					boolean isExit = false;
					List<WingedEdge> edges = door.getDoorEdges();
					for (WingedEdge edge : edges) {
						if (edge.isExit()) {
							isExit = true;
							break;
						}
					}
					if (edges.isEmpty() == false && !isExit) {
						final WingedEdge wedge = edges.get(0);
						// Only the first edge decides the direction; the 2D vector is lifted to 3D
						// with z = 0, so (1, 2) becomes (1, 2, 0).
						dir = wedge.getDir(new Vector3d(onewayVec.x, onewayVec.y, 0.0f));
					}
				}
				door.setDoorDir(dir);
				// A one-way direction also passes null to setClosed, the same call openDoor makes.
				if (dir != null) {
					door.setClosed(null);
				}
			}
			// Need to reset path cache if there's a door state change.
			e.getKB().getPathEstimates().resetDoors();
		}
	}

	/**
	 * Assigns one modifier to every listed triangle and resets the path cache only if at least one
	 * triangle held a different modifier.
	 */
	public class SetSpeedModifier implements EngineOp {
		public final List<Tri> tris;
		public final SpeedModifier modifier;

		public SetSpeedModifier(List<Tri> tris, SpeedModifier modifier) {
			this.tris = tris;
			this.modifier = modifier;
		}

		@Override
		public void run(Engine e) {
			boolean modified = false;
			for (Tri tri : tris) {
				// Once modified is true the || short-circuits, so equals is skipped for later
				// triangles while setSpeedModifier still runs on each; an empty list leaves
				// modified false and skips the reset.
				modified = modified || !tri.getSpeedModifier().equals(modifier);
				tri.setSpeedModifier(modifier);
			}
			if (modified) {
				// Need to reset path cache if there's a speed change.
				e.getKB().getPathEstimates().resetDoors();
			}
		}
	}

	public class SetForceIdle implements EngineOp {
		public final boolean d_flag;

		public SetForceIdle(final boolean flag) {
			d_flag = flag;
		}

		@Override
		public void run(final Engine e) {
			e.getKB().setForceIdle(d_flag);
		}
	}

	public class PauseEngine implements EngineOp {
		@Override
		public void run(Engine e) {
			// Guarded so pause is called only on a running engine; on a paused engine this op does
			// nothing.
			if (!e.isPaused()) {
				e.pause();
			}
		}
	}

	/**
	 * Updator installed by Leave: each call returns a packet that keeps the agent standing idle,
	 * passes the given steer and seek curve through unchanged, and records one crossing of the
	 * stored door.
	 */
	public static class LeaveViaDoorUpdator implements OccAgent.IUpdator, Serializable {
		static final long serialVersionUID = 1;

		/** The door they're walking through. */
		private final ANode d_door;

		public LeaveViaDoorUpdator(final ANode door) {
			d_door = door;
		}

		@Override
		public OccAgent.UpdatePacket calcUpdate(KB kb, Param p, double dt, OccAgent agent, Steer steer, SeekCurve seekCurve) {
			OccAgent.UpdatePacket packet = new OccAgent.UpdatePacket(agent.getOcc());
			packet.anim = OccAnim.STANDIDLE;
			packet.steer = steer;
			packet.seek = seekCurve;

			// Record the crossing of the door in its current queue direction.
			DoorQueue queue = d_door.doorQueue;
			// The crossing is tagged with the direction the door's queue reports at the moment the
			// packet is built.
			DoorDir dir = queue.getDir(null);
			packet.crossedDoors.add(new Pair<ANode, DoorDir>(d_door, dir));
			return packet;
		}
	}

	public static class Leave implements EngineOp {
		public final OccAgent occ;
		public final ANode door;

		public Leave(final OccAgent occ, final ANode door) {
			this.occ = occ;
			this.door = door;
		}

		@Override
		public void run(Engine e) {
			// Only swaps the agent's updator; the crossing itself is recorded later, each time
			// calcUpdate on the new updator runs.
			occ.setUpdator(new LeaveViaDoorUpdator(door));
		}
	}

	public static class DumpAgentsTsv implements EngineOp {
		/**
		 * Wraps text in double quotes without escaping quotes already inside it.
		 */
		private String q(String text) {
			return "\"" + text + "\"";
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run(Engine e) {
			// Each pair is a header name and an extractor; the header row and every data row come
			// from this one list, so columns stay aligned.
			List<Pair<String, Function<Occupant, Object>>> cols = new ArrayList<>();
			cols.add(new Pair<>("simid", occupant -> q(e.getKB().getParams().input)));
			cols.add(new Pair<>("id", occupant -> String.format("%d", occupant.id)));
			cols.add(new Pair<>("name", occupant -> q(occupant.name)));
			cols.add(new Pair<>("profile", occupant -> q(occupant.parentProfile.getName())));
			cols.add(new Pair<>("behavior", occupant -> q(occupant.behavior.name)));
			cols.add(new Pair<>("maxVel", occupant -> String.format("%.2f", occupant.maxVel)));
			cols.add(new Pair<>("occupantRadius", occupant -> String.format("%.2f", occupant.bodyShape.getOccRadius())));
			cols.add(new Pair<>("geometryRadius", occupant -> String.format("%.2f", occupant.bodyShape.getGeomRadius())));
			cols.add(new Pair<>("height", occupant -> String.format("%.2f", occupant.bodyShape.getHeight())));
			cols.add(new Pair<>("room", occupant -> q(occupant.curNode.name)));
			cols.add(new Pair<>("x", occupant -> String.format("%.2f", occupant.loc.x)));
			cols.add(new Pair<>("y", occupant -> String.format("%.2f", occupant.loc.y)));
			cols.add(new Pair<>("z", occupant -> String.format("%.2f", occupant.loc.z)));

			TsvOutput tsv = new TsvOutput();
			tsv.addRow(cols.stream().map(pair -> pair.v1).toArray(String[]::new));
			for (Occupant occ : e.getKB().getOccs()) {
				tsv.addRow(cols.stream().map(pair -> pair.v2.apply(occ)).toArray(String[]::new));
			}

			// An empty property value sends the table to the console; any other value names a file
			// under the params directory.
			String dest = System.getProperty("ex_print_occupant_params");
			if ("".equals(dest)) {
				System.out.println("ex_print_occupant_params enabled, printing to console");
				System.out.println(tsv.toString());
			} else {
				File f = new File(e.getKB().getParams().dir, dest);
				System.out.println("ex_print_occupant_params enabled, printing to " + q(f.getPath()));
				// FileWriter opens in append mode, so repeated dumps accumulate in one file.
				try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f, true)))) {
					String data = tsv.toString();
					data = data.trim();

					// Length is read before anything is flushed, so an empty file gets the header
					// row and a non-empty one gets data rows only.
					if (f.length() == 0) {
						// Need to write headers
						pw.println(data);
					} else {
						// Cut off header row.
						String[] lines = data.split("\n");
						for (int i = 1; i < lines.length; ++i) {
							pw.println(lines[i]);
						}
					}

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
}
