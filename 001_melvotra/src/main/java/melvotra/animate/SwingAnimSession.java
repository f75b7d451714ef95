package melvotra.animate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Timer;

import melvotra.Intl;
import melvotra.scene3d.FPSTimer;
import melvotra.util.Events;
import melvotra.util.PropertySet;
import melvotra.util.RProp;
import melvotra.util.RWProp;
import melvotra.video.IVideoCompressor;

/**
 * An animation session run by a Swing timer on the event thread. Property changes are reported
 * on getEvents() as changes of this session with the property as the change.
 */
public class SwingAnimSession
    implements IAnimSession
{
    /** Milliseconds between frames. */
    private static final int FRAME_DELAY = 15;

    private final PropertySet d_props = new PropertySet();
    private final List<IAnimator> d_animators = new ArrayList<>();
    private final Events d_events = new Events();
    private final FPSTimer d_fps = new FPSTimer();
    private final Timer d_timer;

    public SwingAnimSession() {
        // The Swing timer fires on the event thread, so frames and animator updates run there.
        // With coalescing on, late ticks are merged instead of queued, so a slow frame does not
        // cause a burst of catch-up frames.
        d_timer = new Timer( FRAME_DELAY, e -> frame() );
        d_timer.setCoalesce( true );
    }

    public Events getEvents() {
        return d_events;
    }

    @Override
    public <T> T get( RProp<T> prop ) {
        return d_props.get( prop );
    }

    @Override
    public <T> void set( RWProp<T> prop, T val ) {
        d_props.set( prop, val );
        // Every set is reported to listeners, whether or not the value actually changed.
        d_events.changed( this, prop );
    }

    @Override
    public void addAnimator( IAnimator animator ) {
        // Adding an animator does not restart frames. Call wakeUp or start if the timer has
        // stopped.
        d_animators.add( animator );
    }

    @Override
    public void removeAnimator( IAnimator animator ) {
        d_animators.remove( animator );
    }

    @Override
    public Collection<? extends IAnimator> getAnimators() {
        // This is the live list. frame iterates a copy, so animators may add or remove animators
        // during update.
        return d_animators;
    }

    /**
     * Starts running frames.
     */
    public void start() {
        d_timer.start();
    }

    /**
     * Stops running frames.
     */
    public void stop() {
        d_timer.stop();
    }

    @Override
    public void wakeUp() {
        // The timer is started only when stopped, so an already running timer keeps its schedule.
        if( !d_timer.isRunning() )
            d_timer.start();
    }

    /**
     * One frame: every animator is updated; frames stop once all are done.
     */
    protected void frame() {
        // Only the time spent in animator updates is measured, not the delay between frames.
        d_fps.start();
        boolean done = true;
        // &= always evaluates its right side, so every animator is updated even after one reports
        // that it needs more frames.
        for( IAnimator anim : new ArrayList<>( d_animators ) )
            done &= anim.update( this );
        d_fps.stop();
        // With no animators, done stays true, and the timer stops after its first frame.
        if( done )
            d_timer.stop();
    }

    @Override
    public FPSTimer getFPSTimer() {
        return d_fps;
    }

    @Override
    public double getFPS() {
        return d_fps.getFPS();
    }

    /**
     * Video is written by the native renderer only.
     */
    @Override
    public void startVideoRecord( String path, IVideoCompressor compressor ) throws IOException {
        // Recording always fails here, so callers get an IOException whatever path or compressor
        // they pass.
        throw new IOException( Intl.intl( "Video recording is not available in this view." ) );
    }
}
