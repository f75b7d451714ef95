/*
 * Drives handle manipulation for a CursorTool. While idle, each mouse move picks the handle under
 * the cursor and records it as ManipMgr's selected handle. A left press starts manipulating at the
 * picked point, later moves feed the last constrained snap point into ManipMgr.modify, and a left
 * release after a change commits; a right press or cancel aborts. Snapping during a drag uses the
 * selected handle's pick filter and the manipulation constraint, with extra view-plane handling
 * for orthographic cameras. A ValueEditor shows distance, absolute and relative offsets after each
 * move, and values typed into it drive the same modify path.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.gui.IOffset;
import melvotra.scene3d.gui.ValueEditorUtil;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * Tool function for manipulating handles with a {@link CursorTool}.
 *
 */
public class ManipFunc extends AToolFunction<CursorTool> implements ValueEditor.IListener {

    private final IToolController d_controller;
    private final ManipMgr d_manipMgr;
    private final GeomPicker d_picker;
    /**
     * Pick tolerance passed to GeomPicker when searching for handles under the cursor.
     */
    private final double d_pickTol;
    /**
     * Length unit used only to configure the value editor's offset input.
     */
    private final IUnitSrc d_lenUnit;

    private static final Logger LOGGER = Logger.getLogger(ManipFunc.class.getName());

    public ManipFunc(IToolController controller, ManipMgr manipMgr, GeomPicker picker, double pickTol, IUnitSrc lenUnit) {
        d_controller = controller;
        d_manipMgr = manipMgr;
        d_picker = picker;
        d_pickTol = pickTol;
        d_lenUnit = lenUnit;
    }

    @Override
    public boolean isAltMenuAccessEnabled() {
        return false;
    }

    @Override
    public void activate(CursorTool tool) {
        // Stored so that valueEditorChanged, which gets no tool argument, can end manipulation on
        // this tool.
        t_tool = tool;
        // Dropping the cached editor forces a new one bound to this tool's attached component.
        d_valueEditor = null;
        getValueEditor(tool).attach();
    }

    @Override
    public void deactivate(CursorTool tool) {
        getValueEditor(tool).detach();
        t_tool = null;
    }

    protected ValueEditor getValueEditor( CursorTool tool ) {
        // The editor is built lazily once per activation and registers this object as its
        // listener, so edits reach valueEditorChanged.
        if( d_valueEditor != null ) { return d_valueEditor; }
        d_valueEditor = new ValueEditor(tool.getAttachedComponent());
        d_valueEditor.addListener(this);
        ValueEditorUtil.configure(d_valueEditor,d_lenUnit,"OFFSET");
        return d_valueEditor;        
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return null;
    }

    @Override
    public boolean showDragGuides(CursorTool tool) {
        return false;
    }

    @Override
    public boolean isDrawable(CursorTool tool) {
        // Not drawn while the tool's current function is a CompositeFunc.
        return !(tool.getFunction() instanceof CompositeFunc);
    }

    public Point3d getAngledSnapBasis(CursorTool tool) {
        // The manipulation start point serves as the angled-snap basis only while dragging.
        return d_manipMgr.isManipulating() ? d_manipMgr.getManipBegin() : null;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
        // during manipulation, snap using the selected handle's pick filter
        if( d_manipMgr.isManipulating() ) {
            Pair<SnapMode, IIsectFilter> manipFilter=d_manipMgr.getSelectedHandle().getPickFilter();
            if( manipFilter == null ) {
                // snap to anything if no filter is set up
                manipFilter = new Pair( SnapMode.ANY, null);
            }
            return manipFilter;
        }
        else {
            return super.getSnapInfo(tool);
        }

    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        if( e.getButton() == MouseEvent.BUTTON1 ) {
            // findHighlightHandle re-picks under the current cursor position, so the press starts
            // on whatever handle is under the pointer now, not on an earlier highlight.
            if( !d_manipMgr.isManipulating() && d_manipMgr.canManipulate()) {
                IsectInfo snap= findHighlightHandle(tool);
                if( snap != null && d_manipMgr.getSelectedHandle() != null ) {
                    d_manipMgr.begin(snap.isectPoint);
                    tool.repaintSurface();
                }
            }
        }
        else if( e.getButton() == MouseEvent.BUTTON3 ) {
            // Right button aborts any manipulation in progress without committing.
            endManip(tool, false);
        }
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        if( e.getButton() == MouseEvent.BUTTON1 ) {
            // A click with no movement leaves manipulation running; it then follows mouse moves
            // until a later release after a change, a right press or cancel.
            if( d_manipMgr.isManipulating() && d_manipMgr.isModified() ) {
                endManip(tool,true);
            }
        }
    }

    @Override
    public void mouseMoved(CursorTool tool, MouseEvent e) {
        modify(tool,e);
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        modify(tool,e);
    }

    // returns closest intersection but also updates the selected handle
    protected IsectInfo findHighlightHandle(CursorTool tool) {
        // Returns null and clears the selected handle when manipulation is not allowed or no
        // acceptable handle is picked.
        IsectInfo snap = null;

        if( d_manipMgr.canManipulate() ) {
            IIsectFilter filter=new DefaultFilter(IHandle.class);

            // Picks only IHandle objects within d_pickTol of the tool's reference snap position.
            Collection<IsectInfo> isects=d_picker.pick(new TaskProgress(), GeomPicker.Mode.PICK, tool.getP1().referenceSnapSc, d_pickTol, filter);
            // With an orthographic camera, handles are tested against the view plane; otherwise no
            // view constraint is used.
            ISnapConstraint viewConstraint=(tool.getView().getCamera() instanceof OrthoCamera) ? new PlanarConstraint(tool.getView().getCamera().getViewPlane()) : null;

            // only consider handles from the same closest intersection
            List<IsectInfo> handleIsects=new ArrayList();
            // The first accepted intersection sets the reference. The loop stops at the first
            // later one whose point differs by more than 1e-9 in any coordinate or whose search
            // type differs. Conflicting intersections are skipped without stopping, including
            // those before any is accepted.
            for( IsectInfo isect : isects ) {
                Point3d p=isect.isectPoint;
                if( !handleIsects.isEmpty() && (!handleIsects.get(0).isectPoint.epsilonEquals(p, 1e-9) || handleIsects.get(0).searchType != isect.searchType) ) {
                    // different position -- stop worrying
                    break;
                }
                // skip handles whose constraint conflicts with the view plane
                ISnapConstraint constraint=((IHandle) isect.obj).getConstraint(isect.isectPoint);
                if( !ConstraintUtil.conflict(viewConstraint,constraint) ) {
                    handleIsects.add(isect);
                }
            }

            // Line constraints sort first (rank 0), planar ones second (rank 1), everything else
            // last (rank 2). Between two line constraints the smaller |dir·view| wins: with the
            // view along z and unit directions, an x-axis line (0) beats a 45° line in the yz
            // plane (about 0.707).
            Collections.sort(handleIsects, new Comparator<IsectInfo>( ) {
                @Override
                public int compare(IsectInfo o1, IsectInfo o2) {
                    IHandle dh1=(IHandle) o1.obj;
                    ISnapConstraint sc1=dh1.getConstraint(o1.isectPoint);
                    IHandle dh2=(IHandle) o2.obj;
                    ISnapConstraint sc2=dh2.getConstraint(o2.isectPoint);
                    int rank1=rank(sc1);
                    int rank2=rank(sc2);
                    if( rank1 != rank2 ) { return rank1-rank2; }
                    // otherwise, pick the one most perpendicular to the view direction
                    if( sc1 instanceof LineConstraint && sc2 instanceof LineConstraint ) {
                        LineConstraint lc1=(LineConstraint) sc1;
                        LineConstraint lc2=(LineConstraint) sc2;
                        Vector3d viewVec=Util3D.normalize(tool.getView().getCamera().getViewVector());
                        double adot1=Math.abs(lc1.dir.dot(viewVec));
                        double adot2=Math.abs(lc2.dir.dot(viewVec));
                        return Double.compare(adot1,adot2);
                    }
                    // Other equal-rank pairs compare equal; Collections.sort is stable, so they
                    // keep their pick order.
                    return 0;
                }

                private int rank(ISnapConstraint sc1) {
                    if( sc1 instanceof LineConstraint ) { return 0; }
                    if( sc1 instanceof PlanarConstraint ) { return 1; }
                    return 2;
                }
            });

            if( !handleIsects.isEmpty() ) {
                snap=handleIsects.get(0);
            }
        }

        IHandle dhandle=(snap != null) ? (IHandle) snap.obj : null;
        // Called even with null, so a stale highlight is cleared when nothing is under the cursor.
        d_manipMgr.setSelectedHandle(dhandle);

        return snap;
    }

    @Override
    public ISnapConstraint getSnapConstraint(CursorTool tool) {
        if( d_manipMgr.isManipulating() ) {
            ISnapConstraint constraint=d_manipMgr.getManipConstraint();
            // don't let the planar constraint contain the view vector
            if( constraint instanceof PlanarConstraint && tool.getView().getCamera() instanceof OrthoCamera) {
                Vector3d viewVec=Util3D.normalize(tool.getView().getCamera().getViewVector());
                if( Util3D.testPerpendicular(viewVec, ((PlanarConstraint)constraint).plane.getNormal(), 1e-9) ) {
                    PlanarConstraint constraint2=new PlanarConstraint( new Plane3d(viewVec, d_manipMgr.getManipBegin()));
                    try {
                        constraint= ConstraintUtil.intersect(constraint, constraint2);
                    }
                    catch(ConstraintUtil.NoIntersectionException e) {
                        // keep the original constraint
                    }
                }
            }
            // otherwise -- generate a default view-plane constraint if possible
            if( constraint == null && tool.getView().getCamera() instanceof OrthoCamera &&
                    (d_manipMgr.getSelectedHandle().getPickFilter()==null || !((SnapMode)d_manipMgr.getSelectedHandle().getPickFilter().v1).requiresFilter) ) {
                Vector3d viewVec=Util3D.normalize(tool.getView().getCamera().getViewVector());
                constraint=new PlanarConstraint( new Plane3d(viewVec, d_manipMgr.getManipBegin()));
            }

            return constraint;
        }
        return null;
    }

    @Override
    public ISnapConstraint getDefaultConstraint(CursorTool tool) {
        if( d_manipMgr.isManipulating() ) {
            // give the tool a chance to provide a more well-constrained contraint tied to the drawn scene
            return tool.suggestPlanarContraint(d_manipMgr.getManipBegin());
        }
        return null;
    }

    // updates the manipulation, or the highlighted handle when not manipulating
    protected void modify(CursorTool tool, MouseEvent e) {
        if( d_manipMgr.isManipulating() ) {
            try {
                CursorTool.SnapInfo si=tool.getP1();
                // The exception is thrown on purpose to skip modify and updateManip; the surface
                // is still repainted below.
                if( si.constrained.isEmpty() ) {
                    // no constraints -- just ignore events
                    throw new ManipException();
                }

                // The last constrained snap point is used as the handle's new location.
                Point3d newLoc=si.constrained.getLast();
                d_manipMgr.modify(newLoc);

                updateManip(tool);
            }
            // ignore manipulation exceptions -- these can be user generated
            catch( ManipException e1 ) {}
            catch( Throwable t ) {
                t.printStackTrace();
            }
            tool.repaintSurface();
        }
        else {
            // When idle, moves only refresh the highlighted handle, and no repaint is requested
            // here.
            findHighlightHandle(tool);
        }
    }

    /**
     * Tool given to the last activate, cleared on deactivate.
     */
    private CursorTool t_tool;
    // manipulate gizmo based on value editor data
    @Override
    public void valueEditorChanged(ValueEditor editor, boolean commit) {
        Point3d begin=d_manipMgr.getManipBegin();

        Unit lu=d_controller.getLengthUnits()[0];

        Point3d newLoc=null;

        IOffset offset=ValueEditorUtil.getOffset(editor);
        // Moves along the direction from the start to the last manipulated point, scaled to the
        // typed distance. With start (0,0,0), last (3,4,0) and 10 typed, the direction (0.6,0.8,0)
        // gives (6,8,0). When start equals last, the direction stays zero, and the zero-movement
        // check below drops the edit.
        if( offset instanceof IOffset.Distance ) {
            Point3d curr=d_manipMgr.getManipLast();
            // ensure some prior manipulation state to calculate from        
            if( begin != null && curr != null ) {
                Vector3d dir=Util3D.vector(begin, curr);
                if( dir.lengthSquared()>0 ) {
                    dir.normalize();
                }
                IOffset.Distance dist=((IOffset.Distance) offset);
                dir.scale(dist.dist.getValue(lu));
                newLoc=Util3D.add(begin, dir);
            }
            else {
                LOGGER.warning("Handle manipulation had null values for mouse movement");
            }        
        }
        else if( offset instanceof IOffset.DirOffset ) {
            IOffset.DirOffset doff=(IOffset.DirOffset) offset;
            // Relative offsets are added to the start point; absolute ones are used as the
            // location directly.
            if( doff.relative ) {
                newLoc=Util3D.add(begin,doff.offset.getPoint3dValue(lu));
            }
            else {
                newLoc=doff.offset.getPoint3dValue(lu);
            }
        }
        if( newLoc == null ) { return; }

        // The typed location is snapped onto the manipulation constraint, and the edit is dropped
        // if snapping yields null.
        if( d_manipMgr.getManipConstraint() != null ) {
            newLoc=d_manipMgr.getManipConstraint().snapPoint(newLoc);
            if( newLoc == null ) { 
                return;
            }
        }

        // ensure non-zero movement in whatever is happening now
        if( !theUtil.eq0(begin.distance(newLoc), 1e-9) ) {
            try {
                d_manipMgr.modify( newLoc );
            }
            catch( ManipException e ) {
                // suppress these
            }
            catch( Throwable e ) {
                // Other failures return before commit and repaint, whereas a suppressed
                // ManipException still falls through to commit.
                e.printStackTrace();
                return;
            }
            if( commit ) {
                // Commits through t_tool because this callback carries no tool.
                endManip( t_tool, true );
            }
            // need to repaint since we're driving the modification externally
            editor.getAttachedComponent().repaint();
        }
    }

    @Override
    public void cancel( CursorTool tool ) {
        endManip(tool,false);
    }

    /**
     * The manager is ended and the editor cleared only while manipulating. The reset is applied to
     * t_tool, not to the tool argument, and happens even when idle.
     */
    private void endManip(CursorTool tool, boolean commit) {
        if( d_manipMgr.isManipulating() ) {
            d_manipMgr.end(commit);
            d_manipMgr.setSelectedHandle(null);
            
            // May create a new editor if none is cached since activation.
            ValueEditor editor=getValueEditor(tool);
            editor.clear();
            editor.getAttachedComponent().repaint();           
        }
        if( t_tool != null ) {
            t_tool.reset();
        }            
    }

    public ManipMgr getManipMgr() {
        return d_manipMgr;
    }

    public boolean isManipulating() {
        return d_manipMgr.isManipulating();
    }

    @Override
    public String getStatusMessage(CursorTool tool) {
        if( d_manipMgr.isManipulating() ) {
            return getManipMsg(tool);
        }
        // Shows the last constrained point, or the reference snap when no constraint produced one.
        Point3d p=tool.getP1().constrained.isEmpty() ? tool.getP1().referenceSnap : tool.getP1().constrained.getLast();
        return tool.toString(p);
    }

    protected String getManipMsg(CursorTool tool) {
        return getValueEditor(tool).getStatusMessage();
    }

    /**
     * Writes three uncommitted readouts. With start (1,1,0) and end (4,5,0) they are distance 5,
     * absolute (4,5,0) and relative (3,4,0), all in the model view's first length unit.
     * valueEditorChanged reads typed values using the controller's first length unit.
     */
    protected void updateManip(CursorTool tool) {
        ValueEditor ve=getValueEditor(tool);
        Point3d begin=d_manipMgr.getManipBegin();
        Point3d end=d_manipMgr.getManipLast();
        Unit lu=tool.getModelView().getLengthUnits()[0];

        // distance from manipulation start
        ValueEditorUtil.setOffset(ve, new IOffset.Distance(new UnitDouble(begin.distance(end),lu)), false );
        // absolute position
        ValueEditorUtil.setOffset(ve, new IOffset.DirOffset(new UnitPoint3D(end,lu),false), false );
        // relative offset
        Point3d rel=Util3D.sub(end, begin);
        ValueEditorUtil.setOffset(ve, new IOffset.DirOffset(new UnitPoint3D(rel,lu),true), false );
    }

    /**
     * Cached editor, reset on each activate and built by getValueEditor.
     */
    private ValueEditor d_valueEditor;
}
