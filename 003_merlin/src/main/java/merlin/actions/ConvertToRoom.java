package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.util.LinkedIdentityHashSet;

public class ConvertToRoom
{
public static class ConvertedRoom
{
	public final IEgressOccupiable source;
	public final EgressRoom room;
	public final List<IEgressConnector> doors;

	public ConvertedRoom(IEgressOccupiable source, EgressRoom room, List<IEgressConnector> doors)
	{
		this.source = source;
		this.room = room;
		this.doors = doors;
	}
}

/**
 * Returns null when the source has no faces. An existing room comes back with no doors, and is
 * cloned only if cloneIfRoom is set.
 */
public static ConvertedRoom convertToRoom(IEgressOccupiable geom, boolean cloneIfRoom, 
										  Set<? extends IEgressOccupiable> mergeRooms)
{
	// if the object is already a room, use it directly, or a clone of it if requested
	if (geom instanceof EgressRoom)
	{
		EgressRoom room = cloneIfRoom ? (EgressRoom)geom.clone() : (EgressRoom)geom;
		return new ConvertedRoom(geom, room, Collections.EMPTY_LIST);
	}

	// get model, and determine what edges to make wall
	Model model = getModel(geom);
	if (model==null || model.getFaces().isEmpty())
		return null;

	// construct room
	EgressRoom room = new EgressRoom(geom.getName(), model);
	room.setColor(geom.getColor());
	room.setOpacity(geom.getOpacity());
	room.setVisible(geom.isVisible());

	// determine doors and add them as exits, unless left open between the newly converted objects
	List<IEgressConnector> exits = new ArrayList<>();
	Set<IEgressConnector> conns = new LinkedIdentityHashSet<>(2);
	geom.getConnectors(conns);
	for(IEgressConnector conn : conns)
	{
		if (includeDoor(conn, mergeRooms))
			exits.add(conn);
	}

	return new ConvertedRoom(geom, room, exits);
}
private static Model getModel(IEgressOccupiable geom)
{
	Model model = geom.getModel();
	// The model is cloned because edge groups are rewritten below and the source geometry must
	// stay untouched.
	model = (Model)model.clone();

	int[] bndIDs = new int[] { 1 };
	for(Face face : model.getFaces())
	{
		for(FaceLoop loop : face.edgeLoops)
		{
			for(EdgeUse eu : loop.edges)
			{
				// Open edges used by only one face, and not internal to that face, become boundary
				// (group 1) edges. All such edges share one array instance.
				if (!eu.edge.partOfGroup(1) && eu.edge.faces.size()==1 && !face.getInternalEdges().contains(eu.edge))
					eu.edge.groups = bndIDs;
			}
		}
	}

	return model;
}
/**
 * A connector is dropped only when it is not an exit and links nothing outside the rooms being
 * merged.
 */
private static boolean includeDoor(IEgressConnector conn, Set<? extends IEgressOccupiable> mergeRooms)
{
	// if the door is an exit, always include it
	if (conn.isExit()) return true;

	// if the door connects to anything else, we include it
	for(IEgressOccupiable doorComp : conn.getConnectedComps())
	{
		if (!mergeRooms.contains(doorComp))
			return true;
	}
	return false;
}
}
