/*
 * Draws preview agents for an AgentDropper, with one hidden Display per AgentDisplayType, through
 * the shared AgentRenderer. setProps binds the dropper through a single weak reference that every
 * preview reads, and then refreshes them. As an Observer, a location or profile change makes the
 * previews visible only when the dropper can create an agent. addToScene and removeFromScene use
 * d_added so the displays are added and removed at most once each, and native update notices are
 * sent only while the previews are added.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.builders.AgentDropper;
import merlin.data.egress.agents.OccProfile;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import melvotra.io.nativexfer.ANativelyMirrored;

public class AgentDropperDisplay implements Observer, IPropsDisplay<AgentDropper> {

    /**
     * This one reference object is handed to every Display, so calling set here changes what all
     * the previews read.
     */
    private final MerlinProps.WeakRef<AgentDropper> d_dropper = new MerlinProps.WeakRef<>( this );
    private final Component d_surface;
    private final AgentRenderer d_renderer;
    /**
     * One preview per AgentDisplayType, so one HUMAN and one VEHICLE preview.
     */
    private final List<Display> d_displays;
    /**
     * True between addToScene and removeFromScene; it guards against adding or removing twice and
     * gates renderer notices in update.
     */
    private boolean d_added = false;

    public AgentDropperDisplay( Component surface, AgentRenderer ar ) {
        this.d_surface = surface;
        this.d_displays = new ArrayList<>( AgentDisplayType.values().length );
        for( AgentDisplayType type : AgentDisplayType.values() ) {
            this.d_displays.add( new Display( d_dropper, type ) );
        }
        this.d_renderer = ar;
    }

    public void addToScene() {
        if( !this.d_added ) {
            this.d_added = true;
            this.d_renderer.addDisplays( this.d_displays );
        }
    }

    public void removeFromScene() {
        if( this.d_added ) {
            this.d_renderer.removeDisplays( this.d_displays );
            this.d_added = false;
        }
    }

    @Override
    public IMerlinDisplay getDisplay() {
        // The previews are drawn through the renderer, so no IMerlinDisplay is returned.
        return null;
    }

    @Override
    public void setProps( AgentDropper props ) {
        this.d_dropper.set( props );
        this.update();
    }

    @Override
    public void update( Observable o, Object arg ) {
        // on location or profile change, show the displays only if the dropper can create an agent
        if( this.d_dropper.val().aPropChanged(
                AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED ) ) {
            // Mirror updates stay paused while visibility and state change together, and are
            // resumed once both are done.
            this.pauseUpdates();
            this.setVisible( this.d_dropper.val().canCreate() );
            this.update();
            this.resumeUpdates();
            // The surface is repainted so the changed previews show at once.
            this.d_surface.repaint();
        }
    }

    public Object getSelectionObj() {
        return null;
    }

    private void setVisible( boolean visible ) {
        this.d_displays.forEach( d -> d.setVisible( visible ) );
    }

    private void pauseUpdates() {
        this.d_displays.forEach( ANativelyMirrored::pauseUpdates );
    }

    private void resumeUpdates() {
        this.d_displays.forEach( ANativelyMirrored::resumeUpdates );
    }

    public void update() {
        this.d_displays.forEach( AAgentDisplay::update );
        // Before addToScene the displays still refresh their own state, but the renderer is not
        // told about them.
        if( this.d_added ) {
            this.d_renderer.agentsUpdated( this.d_displays, AgentRenderer.CHANGE_GENERAL );
        }
    }

    private static class Display extends AAgentDisplay {

        private final AgentDisplayType d_type;
        private final MerlinProps.WeakRef<AgentDropper> d_dropper;

        public Display( MerlinProps.WeakRef<AgentDropper> dropper, AgentDisplayType type ) {
            this.d_type = type;
            this.d_dropper = dropper;
            // Each preview starts hidden until an observed change shows that the dropper can
            // create an agent.
            this.setVisible( false );
            this.nativeConstructed( this.resolveNativeClass() );
        }

        @Override
        protected AgentDisplayType getDisplayType() {
            return this.d_type;
        }

        @Override
        protected long getProfileSeed() {
            // With no dropper bound, the seed is 0.
            return !this.d_dropper.isNull() ? this.d_dropper.val().getProfileSeed() : 0;
        }

        @Override
        public long getOrientSeed() {
            // The orientation uses the same seed as the profile.
            return this.getProfileSeed();
        }

        @Override
        protected Point3d getLocation() {
            // The dropper's location is converted to Geometry.LENGTH_UNIT; with no dropper bound
            // the origin is used.
            return !this.d_dropper.isNull()
                   ? this.d_dropper.val().getLocation().getPoint3dValue( Geometry.LENGTH_UNIT )
                   : new Point3d();
        }

        @Override
        protected OccProfile getProfile() {
            return !this.d_dropper.isNull() ? this.d_dropper.val().getProfile() : null;
        }

        @Override
        protected boolean isTestAgent() {
            // Marks this display as a preview, as opposed to AgentDisplay, which returns false.
            return true;
        }

        @Override
        public Point3f getColor() {
            if( !this.d_dropper.isNull() ) {
                OccProfile prof = this.d_dropper.val().getProfile();
                return prof.getProperty( OccProfile.PROP_COLOR );
            } else {
                // With no dropper bound, the color is black.
                return new Point3f( 0, 0, 0 );
            }
        }

        @Override
        public Point3f getGroupColor() {
            return null;
        }

        @Override
        public Point3f getGroupTemplateColor() {
            return null;
        }

        @Override
        protected Point3f getBehaviorColor() {
            return !this.d_dropper.isNull()
                   ? toP3f( this.d_dropper.val().getBehavior().getColor() )
                   : null;
        }

        private static Point3f toP3f( Color c ) {
            float[] cc = new float[3];
            // getColorComponents gives only the three color components with no alpha, so three
            // slots are enough.
            c.getColorComponents( cc );
            return new Point3f( cc );
        }
    }
}
