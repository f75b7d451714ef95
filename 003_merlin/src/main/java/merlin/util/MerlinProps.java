package merlin.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.PropertySet;
import melvotra.util.theObservable;

/**
 * Property set that merges changes into one notification, recording for each changed property the
 * sources that caused it.
 */
public class MerlinProps extends theObservable implements IPropertySet {
    /**
    * The coupler stack identifies what objects are responsible for firing property coupling; a null entry has no meaning.
    */
    private final Stack<Object> d_sourceStack = new Stack<>();
    /**
     * Properties and sources that changed since the last event.
     */
    private final Map<Object, Collection<Object>> d_changedObjs = new LinkedIdentityHashMap<>();

    /**
    * Is this set locked for modifications?
    */
    private final Semaphore d_lock = new Semaphore(1);

    /**
     * Properties managed by this instance.
     */
    private final IPropertySet d_props = new PropertySet();

    /**
    * Attempts to gain a (single) lock. The call fails if the lock is already held.
    * @return true if the lock was granted, false if the lock is already held.
    */
    protected boolean lock() {
        return d_lock.tryAcquire();
    }

    /**
     * Release the lock.
     */
    protected void release() {
        d_lock.release();
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return d_props.get(prop);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.isDefined(prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        // A change made while another set or remove is being notified on this instance is dropped
        // without notice rather than nested.
        if (!lock()) {
            return;
        }

        try {
            d_props.set(prop, val);

            firePropChanged(prop);
        } finally {
            release();
        }
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        if (!lock()) {
            return;
        }

        try {
            d_props.remove(prop);

            firePropChanged(prop);
        } finally {
            release();
        }
    }

    @Override
    public void pause() {
        pause(null);
    }

    /**
     * Pause notifications with the provided source.
     * @param source
     */
    public void pause(Object source) {
        super.pause();

        // Every pause pushes one entry, even a null one, so each resume pops the matching entry.
        d_sourceStack.push(source);
    }

    @Override
    public boolean resume() {
        // A resume without a matching pause makes pop throw on the empty stack.
        d_sourceStack.pop();
        return super.resume();
    }

    /**
    * Get the current coupling source, determined by the top-most non-null source in the stack.
    * @return
    */
    public Object getCurrentSource() {
        // find the top-most non-null source
        for (int i = d_sourceStack.size() - 1; i >= 0; i--) {
            Object src = d_sourceStack.get(i);

            if (src != null) {
                return src;
            }
        }

        return null;
    }

    /**
     * WeakRef observes a MerlinProps through a weakly registered observer.
     * @param <T>
     */
    public static class WeakRef<T extends MerlinProps> {
        /**
         * The observed properties.
         */
        private T d_props = null;

        /**
         * The observer registered with the properties.
         */
        private final Observer d_observer;

        /**
         * ctor
         *
         * @param obs
         */
        public WeakRef(Observer obs) {
            d_observer = obs;
        }

        /**
         * Removes the observer from the properties
         */
        public void removeAsObserver() {
            if (d_props != null) {
                d_props.deleteObserver(d_observer);
            }
        }

        /**
         * Adds the observer to the properties
         */
        public void addAsObserver() {
            if (d_props != null) {
                d_props.addWeakObserver(d_observer);
            }
        }

        /**
         * Sets the observed properties.
         *
         * @param props
         * @return true if the setting was a change, otherwise false.
         */
        public boolean set(T props) {
            if (d_props != props) {
                if (props != null) {
                    // The new observer is added before the old one is removed, and only when the
                    // instance actually changes.
                    props.addWeakObserver(d_observer); // install as observer w/ weak reference
                }

                if (d_props != null) {
                    d_props.deleteObserver(d_observer);
                }

                d_props = props;

                return true;
            }

            return false;
        }

        public T val() {
            return d_props;
        }

        public boolean isNull() {
            return d_props == null;
        }

    }

    public synchronized boolean hasChanged() {
        return !d_changedObjs.isEmpty();
    }

    protected boolean firePropChanged(Object prop) {
        return firePropChanged(null, prop);
    }

    protected boolean firePropChanged(Object source, Object prop) {
        // retrieve the source list for this prop
        Collection<Object> sources = d_changedObjs.get(prop);
        // The property is recorded even when no source is known, so propChanged reports it with an
        // empty source list.
        if (sources == null) {
            sources = new LinkedList<>();
            d_changedObjs.put(prop, sources);
        }

        // if no source passed, pull from the coupler stack.
        if (source == null) {
            source = getCurrentSource();
        }

        // add the source
        if (source != null) {
            sources.add(source);
        }

        return tryFireNotification(null);
    }

    @Override
    protected boolean tryFireNotification(Object arg) {
        // The change map is passed as the notification argument and cleared only if the
        // notification fired; while paused, changes keep building up.
        if (super.tryFireNotification(d_changedObjs)) {
            d_changedObjs.clear();

            return true;
        }

        return false;
    }

    /**
     * Queries if a prop was changed since the last notification.
     * @param prop
     * @return
     */
    public boolean propChanged(Object prop) {
        return d_changedObjs.containsKey(prop);
    }

    /**
     * Queries if any prop was changed since the last notification.
     * @param props
     * @return
     */
    public boolean aPropChanged(Object... props) {
        for (Object p : props) {
            if (d_changedObjs.containsKey(p)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the changed properties since the last notification.
     * @return an unmodifiable view of the changed props.
     */
    public Set<Object> getChanges() {
        return Collections.unmodifiableSet(d_changedObjs.keySet());
    }

    /**
     * Get the sources that caused a property to change.
     * @param change the change object as returned from {@link #getChanges()}.
     * @return
     */
    public Collection<Object> getSources(Object change) {
        return d_changedObjs.get(change);
    }

    /**
     * Queries whether a certain source was responsible for changes in the current composite change.
     * @param source
     * @return
     */
    public boolean wasSource(Object source) {
        for (Collection<Object> sources : d_changedObjs.values()) {
            if (sources.contains(source)) {
                return true;
            }
        }

        return false;
    }
}
