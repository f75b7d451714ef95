package melvotra.animate;

import java.io.IOException;
import java.util.Collection;

import melvotra.scene3d.FPSTimer;
import melvotra.util.RProp;
import melvotra.util.RWProp;
import melvotra.video.IVideoCompressor;

/**
 * An animation: a time running over a range at a speed, and the animators moved on each frame.
 * Frames run while an animator asks for more; wakeUp starts them again.
 */
public interface IAnimSession
{
    /**
     * The ordinal is sent to the native side.
     */
    enum State {
        /**
         * The ordinal crosses to the native side, so these constants must keep their order. New
         * states belong at the end.
         */
        STOPPED,
        PLAYING,
        PAUSED
    }

    /** Current time. */
    RWProp<Double> TIME = new RWProp<>( 0x4a1001, 0.0 );
    /** First and last time. */
    RWProp<double[]> TIME_RANGE = new RWProp<>( 0x4a1002, new double[] { 0.0, 0.0 } );
    /** Model time per real second. */
    RWProp<Double> TIME_SCALE = new RWProp<>( 0x4a1003, 1.0 );
    /**
     * Sessions start stopped. TimeAnimator advances time only while this is PLAYING.
     */
    RWProp<State> STATE = new RWProp<>( 0x4a1004, State.STOPPED );
    /** Whether the time starts over at the end of the range. */
    RWProp<Boolean> TIME_LOOP = new RWProp<>( 0x4a1005, false );

    <T> T get( RProp<T> prop );

    <T> void set( RWProp<T> prop, T val );

    void addAnimator( IAnimator animator );

    void removeAnimator( IAnimator animator );

    Collection<? extends IAnimator> getAnimators();

    /** Runs frames again (after all animators were done). */
    void wakeUp();

    FPSTimer getFPSTimer();

    /** Frames per second of the last period. */
    double getFPS();

    /**
     * Records the frames to a video file until the recording state is set to stopped.
     */
    void startVideoRecord( String path, IVideoCompressor compressor ) throws IOException;
}
