package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** Handles addition of newly created occupants safely, projecting them onto the floor of the given mesh, and
ensuring unique ids. */
public class OccAdder {
	
	private final List<Occupant> d_occs = new ArrayList<>();
	private final Mesh d_mesh;
	public OccAdder(Mesh mesh) {
		d_mesh = mesh;
	}

	/** Error checking, coercion of loc etc. is performed at this stage.
	 *
	 * @return the new occupant, or null if loc could not be projected onto the mesh
	 */
	public Occupant add(String name, long seed, long orientSeed, OccProfileSim profile, BehaviorSim behavior,
				Point3d loc, KB kb) {

		final TriPoint meshLoc = projectToMeshConsistent(loc);
		
		if(meshLoc == null || meshLoc.tri == null) {
			System.err.println(String.format("Invalid occupant, \"%s\", being added to simulation at location %s.", name, loc.toString()));
			return null;
		}

		// Ids go on from the kb's next id, offset by pending occupants, because none of them reach
		// the kb before finish.
		int id = kb.getNextOccId() + d_occs.size();

		Occupant occ = new Occupant(id, name, seed, orientSeed, profile, behavior, meshLoc.tri, meshLoc.p, kb.getCurrentSimTime());
		d_occs.add(occ);
		return occ;
	}
	
	private TriPoint projectToMeshConsistent(Point3d loc) {

		TriPoint meshLoc = d_mesh.projectToMesh(loc);
		if(meshLoc == null || meshLoc.tri == null)
			return null;
		
		// The loc is returned unchanged when projection leaves it in place.
		if(meshLoc.p.equals(loc))
			return meshLoc; //no projection
		
		//Project the projected point again, since the math is not perfectly stable
		return d_mesh.projectToMesh(meshLoc.p);
	}
	
	
	/** Adds the collected occupants to the kb */
	public void finish(final KB kb) {
		// Must run once after all add calls, and before the kb's next id moves, or the ids given
		// out in add may collide.
		for(Occupant occ : d_occs) {
			kb.addOcc(occ);
			kb.getOccEnvData().addOccupant(occ, kb.getCurrentSimTime());
		}
	}
}
