/*
 * Native-mirrored display for one egress agent, which supplies that agent's seeds, location,
 * profile and colors to the renderer. The plain color comes from the agent's profile, the group
 * colors come from the first enabled occupant group among its proxy parents, and the behavior
 * color comes from its behavior. The native object is registered in the constructor once the type
 * and agent are set.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import melvotra.scene3d.manip.ManipMgr;
import melvotra.util.IPropertySet;

public class AgentDisplay extends AAgentDisplay {

    public final AgentDisplayType type;
    public final EgressAgent agent;

    public AgentDisplay( AgentDisplayType type, EgressAgent agent ) {
        this.type = type;
        this.agent = agent;
        // Called last, after both final fields are assigned.
        this.nativeConstructed( this.resolveNativeClass() );
    }

    public EgressAgent getAgent() {
        return this.agent;
    }

    @Override
    protected AgentDisplayType getDisplayType() {
        return this.type;
    }

    @Override
    protected long getProfileSeed() {
        return this.agent.getProfileSeed();
    }

    @Override
    protected long getOrientSeed() {
        return this.agent.getOrientSeed();
    }

    @Override
    protected Point3d getLocation() {
        return this.agent.getLocation();
    }

    @Override
    protected OccProfile getProfile() {
        return this.agent.getProfile();
    }

    @Override
    protected boolean isTestAgent() {
        // Marks this as a real agent; dropper preview displays return true instead.
        return false;
    }

    @Override
    public Point3f getColor() {
        return this.agent.getProfile().getProperty( OccProfile.PROP_COLOR );
    }

    @Override
    public Point3f getGroupColor() {
        return this.getGroupColor(OccGroupObj.PROP_COLOR);
    }

    @Override
    public Point3f getGroupTemplateColor() {
        return this.getGroupColor(OccGroupObj.PROP_TEMPLATE_COLOR);
    }

    /**
     * While the manipulation manager is manipulating this agent, its current manipulated object is
     * examined instead. The method walks the proxy parents and skips groups whose ENABLED property
     * is Boolean false. The first remaining group decides the result: with groups [disabled A,
     * enabled B with no color, C], the result is null and C is never checked.
     */
    private Point3f getGroupColor( IPropertySet.Prop<Color> property ) {
        // if the manip manager is manipulating this agent, use it's manip obj instead
        ManipMgr manipMgr = MerlinApp.getApp().getModelView().getManipMgr();
        Object proxyAgent = manipMgr.isManipulating( this.agent ) ? manipMgr.getCurrentManipObj() : this.agent;
        if( proxyAgent instanceof ICompElement ) {
            Collection<Object> proxyParents = Proxy.getProxyParents( (ICompElement) proxyAgent, false );
            if( proxyParents != null ) {
                for( Object o : proxyParents ) {
                    if( o instanceof OccGroupObj ) {
                        OccGroupObj group = (OccGroupObj) o;
                        Object groupEnabled = group.getProperty( MerlinData.ENABLED );
                        // A missing or non-Boolean ENABLED value counts as enabled.
                        if( groupEnabled instanceof Boolean && !(Boolean) groupEnabled ) {
                            continue;
                        }
                        Color groupColor = ((OccGroupObj) o).getProperty( property );
                        if( groupColor == null ) {
                            return null;
                        } else {
                            return toP3f( groupColor );
                        }
                    }
                }
            }
        }
        // Also reached when the object is not an ICompElement, has no proxy parents, or none of
        // them is an enabled OccGroupObj.
        return null;
    }

    @Override
    protected Point3f getBehaviorColor() {
        return toP3f( this.getAgent().getBehavior().getColor() );
    }

    private static Point3f toP3f( Color c ) {
        float[] ccomps = new float[4];
        // getComponents fills the color's components plus alpha, so four slots are needed; only
        // the first three are kept.
        c.getComponents( ccomps );
        return new Point3f( ccomps[0], ccomps[1], ccomps[2] );
    }

    public Object getSelectionObj() {
        return this.agent;
    }
}
