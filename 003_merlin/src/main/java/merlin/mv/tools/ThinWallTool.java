/*
 * Splits rooms with a boundary drawn between two picks. Snapping is filtered to EgressRoom
 * geometry, and each pick keeps its collection of snap intersections. After the first click, mouse
 * moves preview the second point as a dashed line. The second click builds an AMerlinOp and hands
 * it to UIHook.run. That op projects the segment onto rooms under a read lock. Then, under a write
 * lock and one undo group, it adds the projected segments as boundaries and replaces each room
 * that comes apart with its pieces.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import melvotra.geometry.objs.LineSeg;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IsectInfo;

public class ThinWallTool extends AMerlinTool {

    public ThinWallTool(ModelView mv, MerlinData md) {
        super(mv, new Func());
        d_data = md;
        d_scene = mv.getMainScene();

        d_actor = new GenericActor();
        d_actor.setColor(Color.YELLOW);
        d_actor.setLineWidth(3);

        // A line stipple with factor 1 draws the preview as a dashed line.
        d_actor.setLineStipplePattern(1, (short)0xff00);
        d_actor.setPointSize(10);

        // Snap candidates are limited to EgressRoom objects, so picks only land on room geometry.
        setSnapInfo(SnapMode.FILTERED_TWO_PASS,
                new DefaultFilter(new Class[] { EgressRoom.class }));
    }

    @Override
    public void cancel() {
        cancelPickPoints();
        super.cancel();
    }

    @Override
    public void activate() {
        // The preview actor is in the scene only while the tool is active; deactivate removes it.
        d_scene.addRenderableObjects(new IRenderable[] { d_actor });
        super.activate();
    }

    @Override
    public void deactivate() {
        d_scene.removeRenderableObjects(new IRenderable[] { d_actor });
        super.deactivate();
    }

    @SuppressWarnings("boxing")
    private void commitPickPoints(MouseEvent e) {
            // The op reads these locals, not the fields, because resetIsects nulls the fields
            // right after the op is handed to UIHook.run.
            final Collection<IsectInfo> p0Isects = d_p0Isects;
            final Collection<IsectInfo> p1Isects = d_p1Isects;
            final AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    // Compute all appropriate projections
                    final List<RoomToolUtil.Projection> projections = new ArrayList<>();

                    md.beginRead();
                    try {
                        // Only the first intersection of each pick is used as the segment end.
                        RoomToolUtil.project(md,
                                p0Isects.iterator().next().isectPoint,
                                p1Isects.iterator().next().isectPoint,
                                projections);
                    }
                    finally {
                        md.endRead();
                    }

                    // Set once any room receives a boundary, then passed to Undo.end.
                    boolean modified = false;
                    md.beginWrite();
                    Undo.begin(Intl.intl("Room Split"));
                    try {
                        final Map<EgressRoom, List<LineSeg>> projMap =
                            RoomToolUtil.convertToMap(projections);

                        // Add the projected segments as boundaries to each
                        // room, replacing rooms that get split apart.
                        final Set<EgressRoom> toDelete = new HashSet<>();
                        final List<EgressRoom> toClean = new ArrayList<>();
                        for (Map.Entry<EgressRoom, List<LineSeg>> entry :
                            projMap.entrySet()) {
                            final EgressRoom geom = entry.getKey();

                            // The room's state is recorded before addBoundary changes it, so undo
                            // can restore it.
                            Undo.insertUndoEntry_restore(md, geom);
                            final List<EgressRoom> splitGeom =
                                    geom.addBoundary(entry.getValue(), 0);

                            // More than one result means the boundary split the room. The original
                            // is removed from its parent and queued for deletion, and the pieces
                            // get separated properties and generated names before being added to
                            // the same parent.
                            if (splitGeom.size() > 1) {

                                final Composite<?> parent =
                                        (Composite<?>)md.hierarchy.getParent(geom);

                                // Undo entries record the inverse actions: an add for the removed
                                // room and a delete for the newly added pieces.
                                Undo.insertUndoEntry_add(md, geom);
                                parent.remove(geom);
                                toDelete.add(geom);

                                Undo.insertUndoEntry_delete(md, parent, splitGeom);
                                RoomUtil.assignSeparatedProps(splitGeom, md.roomNameGen);
                                parent.addAll(splitGeom);
                                toClean.addAll(splitGeom);
                            }
                            else {
                                toClean.add(geom);
                            }
                            modified = true;
                        }
                        // Deletion and cleanup run only after all rooms are processed. Cleanup
                        // covers both unsplit rooms and new pieces.
                        Delete.deleteAll(md, toDelete);
                        EgressRoom.cleanup(md, toClean);
                    }
                    finally {
                        // The undo group is closed and the write lock released even if the edit
                        // throws.
                        Undo.end(md, modified);
                        md.endWrite();
                    }
                }
            };
            UIHook.run(e.getComponent(), "ThinWallTool.commitPickPoints", //$NON-NLS-1$
                    op, 4);
        resetIsects();
    }

    private void cancelPickPoints() {
        resetIsects();
        updateGraphics();
    }

    private void resetIsects() {
        d_p1Isects = null;
        d_p0Isects = null;
    }

    private void updateGraphics() {
        d_actor.resetData();
        // The preview line appears only when both points exist. Otherwise the actor is left empty.
        if (d_p0Isects != null && d_p1Isects != null) {
            d_actor.addLine(d_p0Isects.iterator().next().isectPoint,
                            d_p1Isects.iterator().next().isectPoint);
        }
        d_actor.finalizeData();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Tool state
    ///////////////////////////////////////////////////////////////////////////
    private final MerlinData        d_data;

    private final ModelScene        d_scene;

    private final GenericActor      d_actor;

    /**
     * Start point of boundary line intersection (candidates for endpoint0)
     */
    private Collection<IsectInfo>   d_p0Isects = null;
    /**
     * End point of boundary line intersection (candidates for endpoint1)
     */
    private Collection<IsectInfo>   d_p1Isects = null;

    ///////////////////////////////////////////////////////////////////////////
    //  Tool logic
    ///////////////////////////////////////////////////////////////////////////
    protected static class Func extends AToolFunction<ThinWallTool> {

        protected Func() {
            super();
        }

        @Override
        public Cursor getCursor(ThinWallTool tool) {
            // Returning null applies no cursor of this tool's own.
            return null;
        }

        /**
         * Press and drag do nothing, because all picking happens on release.
         */
        @Override
        public void mouseDragged(ThinWallTool tool, MouseEvent e) {
        }

        @Override
        public void mousePressed(ThinWallTool tool, MouseEvent e) {
        }

        @Override
        public void mouseMoved(ThinWallTool tool, MouseEvent e) {
            if (tool.d_p0Isects != null) {
                // The second point follows the cursor only while it is snapped. An unsnapped
                // cursor sets it to null, which hides the line.
                tool.d_p1Isects = tool.getP1().isSnapped() ? tool.getP1().snaps : null;
                tool.updateGraphics();
            }
            tool.repaintSurface();
        }

        @Override
        public void mouseReleased(ThinWallTool tool, MouseEvent e) {
            // Releases after a drag past tolerance are ignored, so they neither pick nor cancel.
            if (!tool.dragAboveTolerance(0)) {
                // Any button other than the left one cancels the pending picks.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    tool.cancelPickPoints();
                    return;
                }

                if (tool.d_p0Isects == null) {
                    // First point
                    if (tool.getP1().isSnapped()) {
                        // An unsnapped left click picks nothing and leaves the state unchanged.
                        tool.d_p0Isects = tool.getP1().snaps;
                    }
                }
                else {
                    // Second point
                    if (tool.getP1().isSnapped()) {
                        tool.d_p1Isects = tool.getP1().snaps;
                        tool.commitPickPoints(e);
                        // The tool finishes right after handing off the split operation.
                        tool.finish();
                    }
                }
                tool.updateGraphics();

                tool.repaintSurface();
            }
        }

        @SuppressWarnings("boxing")
        @Override
        public String getStatusMessage(ThinWallTool tool) {
            if (!tool.getP1().isSnapped()) {
                return super.getStatusMessage(tool);
            }

            Collection<IsectInfo> isects = tool.getP1().snaps;
            // The status reads "Point 1" before the first pick and "Point 2" after it.
            int ptNum = tool.d_p0Isects == null ? 1 : 2;

            if(!isects.isEmpty()) {
                return String.format(Intl.intl("Point %1$d: %2$s"),
                        ptNum,
                        tool.toString(isects.iterator().next().isectPoint));
            }
            // When snapped but with no intersections, the status is empty.
            return ""; //$NON-NLS-1$

        }

    }
}
