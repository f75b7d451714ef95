package melvotra.scene3d;

import java.util.function.DoubleConsumer;

/**
 * Measures frames per second: start and stop bracket each frame; every period seconds the rate
 * over that period is computed and reported.
 */
public class FPSTimer
{
    private final double d_period;
    private final DoubleConsumer d_listener;
    private long d_frameStart;
    /**
     * -1 means no period has begun; the first start() opens it.
     */
    private long d_periodStart = -1;
    private int d_frames = 0;
    private double d_fps = 0.0;

    public FPSTimer() {
        this( 1.0, fps -> {} );
    }

    /**
     * @param period seconds between two rates
     * @param listener gets each new rate
     */
    public FPSTimer( double period, DoubleConsumer listener ) {
        d_period = period;
        d_listener = listener;
    }

    public void start() {
        d_frameStart = System.nanoTime();
        if( d_periodStart < 0 )
            d_periodStart = d_frameStart;
    }

    public void stop() {
        long now = System.nanoTime();
        d_frames++;
        // Counts from the period's start, so time between frames is included.
        double secs = (now - d_periodStart) * 1e-9;
        // Rates are reported only from stop(). With slow frames a period runs longer than
        // d_period.
        if( secs >= d_period ) {
            // Example: 45 frames over 1.5 s give 30 fps.
            d_fps = d_frames / secs;
            d_frames = 0;
            d_periodStart = now;
            d_listener.accept( d_fps );
        }
    }

    /**
     * The rate of the last full period.
     */
    public double getFPS() {
        return d_fps;
    }
}
