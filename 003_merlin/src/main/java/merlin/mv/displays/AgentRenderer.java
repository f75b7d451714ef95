/*
 * Java peer of a native agent renderer, with almost every operation forwarded through
 * Native.manager. Each forwarded call is identified by the ordinal of its Methods constant, and
 * displays are passed as a count followed by an object array. Picking by ray or by convex-hull box
 * is resolved natively using the current camera from the supplier. The results are narrowed to
 * AgentDisplay, so preview displays of other AAgentDisplay types are never reported as picks.
 * pickAgents alone calls a declared native method directly, holding the manager's write-buffer
 * lock for the whole call.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeArrayInfo;
import melvotra.io.nativexfer.NativeManager;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.nativebuffered.nb3dUtil;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public class AgentRenderer extends Object3D implements IRenderable, IPickable {

    /**
     * Change flags for agentsUpdated: AgentDispMgr sends CHANGE_GENERAL after refreshing displays
     * and CHANGE_VISIBILITY after changing only visibility.
     */
    public static final int CHANGE_GENERAL = 1;
    public static final int CHANGE_VISIBILITY = 2;
    /**
     * Codes accepted by setAgentType.
     */
    public static final int ET_MD5_GENERIC = 0, ET_MD5_CASUAL = 1,
            ET_SIMPLE_DISKS = 2, ET_SIMPLE_SPHERES = 3, ET_SIMPLE_CYL = 4;

    /**
     * Codes accepted by setAgentColorBy.
     */
    public static final int AGENTS_COLOR_BY_DEFAULT = 0,
            AGENTS_COLOR_BY_GROUP = 1, AGENTS_COLOR_BY_GROUP_TEMPLATE = 2,
            AGENTS_COLOR_BY_BEHAVIOR = 3, AGENTS_COLOR_BY_PROFILE = 4,
            AGENTS_COLOR_BY_OCC_COLOR = 9;

    static {
        // Native types are registered once, when the class is initialized, before any instance
        // exists.
        nb3dUtil.registerTypes();
    }

    /**
     * Queried on every pick, so the camera current at that moment is used.
     */
    private Supplier<Camera> d_getCamera;

    //---------------------------------------
    // native methods
    //---------------------------------------
    private enum Methods {
        /**
         * The ordinal of each constant is the method id sent to native code, so reordering or
         * inserting constants changes which native method every call reaches.
         */
        addAgents, removeAgents, agentsUpdated, updateAgentSelection,
        setAgentType, setAgentColorBy, forceImmediateMode,
        enableHardwareSkinning, setVBSize,
        pickAgent, getAgentBoundingBox
    }

    public AgentRenderer( Supplier<Camera> getCamera ) {
        this.d_getCamera = getCamera;
    }

    public Class<?> resolveNativeClass() {
        return AgentRenderer.class;
    }

    /**
     * A call with no return value; the arguments are passed through in the order given.
     */
    private void exec( Methods method, Object... args ) {
        Native.manager.execMethod( AgentRenderer.class, this,
                                   method.ordinal(), args );
    }

    /**
     * get reads the reply from the manager, and its value is cast without a check to the caller's
     * type.
     */
    private <T> T exec( Methods method, Function<NativeManager, T> get,
                        Object... args ) {
        return (T) Native.manager.exec( AgentRenderer.class, this,
                                        method.ordinal(), get, args );
    }

    // returns bounding box for these agents
    public AABox getBoundingBox( Collection<AgentDisplay> agents ) {
        // An empty collection returns a default AABox without a native call.
        if( agents.isEmpty() ) {
            return new AABox();
        } else {
            // ensure this array is of AgentDisplay
            AgentDisplay[] arr = agents.toArray( new AgentDisplay[agents.size()] );
            // The argument is a count followed by the array, and the reply is read as six floats
            // that build the AABox.
            return this.exec( Methods.getAgentBoundingBox,
                              m -> new AABox( m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat() ),
                              arr.length, arr );
        }
    }

    public void addDisplays( Collection<? extends AAgentDisplay> disps ) {
        // The count is sent before the array of displays.
        Object[] adisps = disps.toArray( new Object[disps.size()] );
        this.exec( Methods.addAgents, disps.size(), adisps );
    }

    public void removeDisplays( Collection<? extends AAgentDisplay> disps ) {
        Object[] adisps = disps.toArray( new Object[disps.size()] );
        this.exec( Methods.removeAgents, disps.size(), adisps );
    }

    public void agentsUpdated( Collection<? extends AAgentDisplay> disps,
                               int changes ) {
        Object[] adisps = disps.toArray( new Object[disps.size()] );
        // Arguments are the change flag, then the count, then the displays.
        this.exec( Methods.agentsUpdated, changes, adisps.length, adisps );
    }

    public void updateAgentSelection( Collection<? extends AAgentDisplay> disps,
                                      boolean[] selection ) {
        // selection[i] is the flag for the i-th display, so both must have the same length.
        assert disps.size() == selection.length;
        Object[] adisps = disps.toArray( new Object[disps.size()] );
        this.exec( Methods.updateAgentSelection, adisps.length, adisps,
                   selection.length, selection );
    }

    public void setAgentType( int type ) {
        this.exec( Methods.setAgentType, type );
    }

    public void setAgentColorBy( int type ) {
        this.exec( Methods.setAgentColorBy, type );
    }

    public void forceImmediate( boolean force ) {
        this.exec( Methods.forceImmediateMode, force );
    }

    public void enableHardwareSkinning( boolean enableVP10, boolean enableGLSL140 ) {
        this.exec( Methods.enableHardwareSkinning, enableVP10, enableGLSL140 );
    }

    public void setMaxVBSize( long maxSize ) {
        this.exec( Methods.setVBSize, maxSize );
    }

    ////
    // IPickable

    public void getAll( Consumer<Object> result, IIsectFilter filter ) {
    }

    @Override
    public void pickBox( IBoxCollector result, IIsectFilter filter,
                         ConvexHull box ) {
        // If the filter does not accept agent picks, the method returns before any native query.
        if( !filter.acceptPickObjType( EgressAgent.class ) ) {
            return;
        }
        List<AgentDisplay> picks = this.pickAgents( box );
        for( AgentDisplay disp : picks ) {
            // Each hit is reported only if the filter accepts both the agent as a face and the
            // agent itself.
            if( filter.acceptGeomType( disp.getAgent(), GeomType.FACE )
                    && filter.acceptPickObject( disp.getAgent() ) ) {
                // A CancelledException drops only this hit, and the loop continues with the next
                // one.
                try {
                    // The face is given the origin and the +Z vector, not geometry taken from the
                    // agent.
                    result.addFace( disp.getAgent(), () -> new Pair<>( GeomConstants.PNT3D_ORIGIN, GeomConstants.VEC3D_ZPOS ), IPrimProps.DEF );
                } catch( CancelledException ce ) {
                    // just don't add anything
                }
            }
        }
    }

    @Override
    public void pickPoints( IIsectCollector isects, IIsectFilter filter,
                            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
                            ITest<AABox> tester ) {
        if( !filter.acceptPickObjType( EgressAgent.class ) ) {
            return;
        }
        Point3d origin = rayBegin;
        Vector3d dir = rayDirN;
        // The ray length limits the search; for example, a ray from (0,0,0) to (0,0,10) gives 10.
        double length = rayBegin.distance( rayEnd );

        Pair<AgentDisplay, Double> pick = this.pickAgent( origin, dir, length );
        if( pick != null
                && filter.acceptGeomType( pick.v1.getAgent(), GeomType.FACE )
                && filter.acceptPickObject( pick.v1.getAgent() ) ) {
            // The hit point is rayBegin plus rayDirN scaled by the returned distance: with begin
            // (0,0,0), direction +Z and distance 4, the point is (0,0,4).
            Point3d pickPoint = Util3D.add( rayBegin, Util3D.scale( rayDirN, pick.v2 ) );
            isects.addFace( pick.v1.getAgent(), pickPoint, null, () -> GeomConstants.VEC3D_ZPOS, IPrimProps.DEF );
        }
    }

    private Pair<AgentDisplay, Double> pickAgent( Point3d origin, Vector3d dir, double length ) {
        // The native reply is read as a display object followed by the distance along the ray.
        Pair<AAgentDisplay, Double> result = this.exec( Methods.pickAgent,
                                                        m -> new Pair<>( (AAgentDisplay) m.read(), m.readDouble() ),
                                                        origin, dir, length, this.d_getCamera.get() );
        // A null object or any other AAgentDisplay, such as a dropper preview, gives no pick.
        if( !(result.v1 instanceof AgentDisplay) ) {
            return null;
        } else {
            return new Pair<>( (AgentDisplay) result.v1, result.v2 );
        }
    }

    private List<AgentDisplay> pickAgents( ConvexHull box ) {
        // The lock is held for the native call and for reading its result, and the finally block
        // releases it even if either step throws.
        Native.manager.lockWriteBuffer();
        try {
            // Each plane takes four doubles (x, y, z, w), so a six-plane hull gives an array of
            // 24.
            double[] coords = new double[4 * box.getPlanes().length];
            int ix = 0;
            for( Plane3d plane : box.getPlanes() ) {
                coords[ix++] = plane.x;
                coords[ix++] = plane.y;
                coords[ix++] = plane.z;
                coords[ix++] = plane.w;
            }
            // The native side is given this renderer's key and the current camera's key along with
            // the plane coordinates.
            NativeArrayInfo result = pickAgentsBox( this.getKey(),
                                                    this.d_getCamera.get().getKey(),
                                                    coords );
            List<Object> objs = result.toList( Native.manager );
            // Only AgentDisplay objects are kept, so other display types in the result are
            // dropped.
            return objs.stream()
                    .filter( o -> o instanceof AgentDisplay )
                    .map( o -> (AgentDisplay) o )
                    .collect( Collectors.toList() );
        } finally {
            Native.manager.unlockWriteBuffer();
        }
    }

    private native NativeArrayInfo pickAgentsBox( int key, int cameraKey,
                                                  double[] planeCoords );
}
