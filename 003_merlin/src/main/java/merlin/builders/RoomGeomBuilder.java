/*
 * Turns a planar face drawn by a PlanarGeomBuilder into an EgressRoom, and either adds it as a new
 * room or cuts its area out of existing rooms. The work runs in two phases. Under the read lock,
 * the face is rebuilt as a model and named; for a subtraction, occupants standing inside are found
 * and the user is asked to confirm. Under the write lock, those agents are deleted, the add or
 * subtract runs and the touched rooms are cleaned up, all in one undo step. A declined
 * confirmation returns before the write phase, so the model stays unchanged.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.IResponder;
import melvotra.util.theUtil;

public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder
{
    public static enum BooleanOp
    {
        ADD, SUBTRACT,
    };

    private final IResponder<String> d_responder;

    private final BooleanOp d_bo;

    public RoomGeomBuilder(BooleanOp op, IResponder<String> responder)
    {
        d_bo = op;
        d_responder = responder;
    }

    @Override
    public void build(final MerlinData md, PlanarGeomBuilder builder, IGeom shape)
    {
        IResponder<String> responder = d_responder;
        BooleanOp op = d_bo;
        INameGenerator nameGenerator = md.roomNameGen;

        // Curves, such as open polylines, are ignored; only faces become rooms.
        if (!(shape instanceof IPlanarFace)) {
            return;
        }

        final IPlanarFace face = (IPlanarFace) shape;

        final List<ICurve> boundary = new ArrayList<ICurve>();
        face.getBoundary(boundary);

        final List<LineSeg> bsegs = GeomUtil.getLineSegs(0, boundary);
        final Collection<IParametric3D> boundaryParms = theUtil.map(bsegs,
                ls -> new LineSeg3D(ls.p1, ls.p2));

        final Model model = new Model();
        merlin.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), boundaryParms);

        // Every edge of the new model gets group 1, and all edges share this one array.
        final int[] boundaryid = new int[] { 1 };

        for (final Edge edge : model.getEdges()) {
            edge.groups = boundaryid;
        }

        List<EgressAgent> agentsToDelete = Collections.emptyList();

        md.beginRead();
        final EgressRoom geom;
        try {
            final String name = nameGenerator.getCurrentName();
            // The generator advances here, before any confirmation, so a declined subtraction
            // still uses up a name.
            nameGenerator.nextName();

            geom = new EgressRoom(name, model);

            if (op == BooleanOp.SUBTRACT) {
                @SuppressWarnings("unchecked")
                final ITest<AABox> test = (ITest) new AABoxTest(geom.getBounds(), 1e-6);
                final List<EgressAgent> agents = new ArrayList<EgressAgent>();
                @SuppressWarnings("unchecked")
                final IResult<IDisplayableGeomSrc> result = new CollResult(agents, EgressAgent.class);

                md.agentOverlapDetector.getLocator().find(test, result, 3);

                if (!agents.isEmpty()) {
                    final List<EgressAgent> potInvalidAgents = new ArrayList<EgressAgent>();
                    for (final EgressAgent agent : agents) {
                        final Point3d loc = agent.getLocation();
                        if (geom.isWalkable(loc)) {
                            potInvalidAgents.add(agent);
                        }
                    }

                    if (!potInvalidAgents.isEmpty()) {
                        final String desc = Intl.intl("Subtraction area contains occupants"); //$NON-NLS-1$
                        final String message = String
                                .format("The area to be removed contains %d occupant(s).  Area you sure you\nwant to remove the area and the occupants within?", //$NON-NLS-1$
                                        potInvalidAgents.size());
                        final String[] responses = { Intl.intl("Yes"), Intl.intl("No") }; //$NON-NLS-1$//$NON-NLS-2$
                        final String response = md
                                .ui(() -> responder.getResponse(desc, message, responses[1], responses));
                        // Any answer other than the localized Yes aborts, and the finally block
                        // still releases the read lock.
                        if (!responses[0].equals(response)) {
                            return;
                        }
                    }

                    // If the box search finds candidates but none of them is walkable, this list
                    // is empty and no agents are deleted.
                    agentsToDelete = potInvalidAgents;
                }
            }
        }
        finally {
            md.endRead();
        }

        final List<EgressAgent> delAgents = agentsToDelete;

        md.beginWrite();
        try {
            String actionName = (op == BooleanOp.ADD) ? Intl.intl("New Room")
                    : Intl.intl("Subtract Area"); //$NON-NLS-1$ //$NON-NLS-2$

            Undo.begin(actionName);
            if (!delAgents.isEmpty()) {
                EntryPoint<EgressAgent> ep = EntryPointFactory.get(EgressAgent.class);
                // Done before the deletes, while the agents are still in the model.
                Undo.insertUndoEntry_add(md, delAgents);
                for (final EgressAgent agent : delAgents) {
                    ep.delete(md, agent);
                }
            }

            // Rooms touched by the add or subtract are collected here and passed to
            // EgressRoom.cleanup once the operation has finished.
            final List<EgressRoom> toClean = new ArrayList<EgressRoom>();

            switch (op) {
                case ADD:
                    addArea(md, geom, toClean::add);
                    break;

                case SUBTRACT:
                    subArea(md, geom, toClean::add);
                    break;
            }

            EgressRoom.cleanup(md, toClean);

            Undo.end(md);
        }
        finally {
            md.endWrite();
        }
    }

    /**
     * The new room is listed for cleanup and its area is first subtracted from the existing rooms.
     * Only then is it given a random color and added, so the subtraction runs before the room is
     * part of the model.
     */
    private void addArea(MerlinData md, EgressRoom egressRoom, Consumer<? super EgressRoom> toClean)
    {
        final EgressRoom room = egressRoom;

        toClean.accept(room);

        subArea(md, room, toClean);

        room.setColor(theUtil.newRandomColor());

        NewCompUtil.addEgressComp(md, new IEgressComp[] { room });
    }

    private void subArea(MerlinData md, EgressRoom toDelete, Consumer<? super EgressRoom> toClean)
    {
        SubtractAction.subtract(MerlinApp.getApp(), md, 0, toClean, toDelete);
    }
}
