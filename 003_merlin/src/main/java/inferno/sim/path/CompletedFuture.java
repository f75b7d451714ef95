package inferno.sim.path;

import java.io.Serializable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future whose value is already known. Unlike the pending futures of the worker pool it can be
 * serialized with the estimates that hold it.
 */
public class CompletedFuture<T> implements Future<T>, Serializable {
    /**
     * Pinned so that estimates serialized with this future can still be read back while the class
     * keeps its shape.
     */
    static final long serialVersionUID = 1L;

    private final T d_value;

    public CompletedFuture(T value) {
        d_value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The value exists from construction, so there is nothing to cancel.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return d_value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        // The timeout is ignored; get never waits or throws.
        return d_value;
    }
}
