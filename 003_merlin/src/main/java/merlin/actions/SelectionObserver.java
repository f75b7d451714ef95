package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Forwards model events to observers registered per class, so an action is only re-evaluated when
 * objects of a type it cares about change selection or are added or removed.
 */
public class SelectionObserver implements IEventObserver {

    private Map<Class,List<IEventObserver>> d_observers;

    // Map from classes to subscribed observers which should be notified when
    // those classes are added/removed.

    private final static SelectionObserver s_instance = new SelectionObserver();

    /**
     * Registers the observer under each given type; passing no types registers nothing.
     * Registering the same observer twice for one type adds it twice to that list, though update
     * still notifies it once.
     */
    public static void add( IEventObserver observer, Class<?> ... types ) {
        for( Class<?> c : types ) {
            List<IEventObserver> observers = s_instance.d_observers.get( c );
            if( observers == null ) {
                observers = new ArrayList<>();
                s_instance.d_observers.put( c, observers );
            }
            observers.add( observer );
        }
    }

    public SelectionObserver() {
        d_observers = new LinkedHashMap<>();
        // The single shared instance subscribes itself to the model's events when the class loads,
        // which requires the app and its data to exist by then.
        MerlinApp.getApp().getData().getEvents().addObserver( this );
    }

    @Override
    public void update(Events events) {
        // A set of observers to notify, to make sure we don't update
        // same observer multiple times.
        Set<IEventObserver> affectedObservers = new LinkedIdentityHashSet<>();
        for( EventChannel<?> channel : events.getAffectedChannels( Object.class ) ) {
            // Only channels whose selection changed or which had objects
            // added/removed are of interest.
            if( channel.containsChange( MerlinData.SELECTION_CHANGED ) ||
                channel.hasRemovedObjs() || channel.hasAddedObjs() ) {
              List<List<IEventObserver>> observers = new ArrayList<>();
              // Collects the observer lists of every registered class matching the channel's
              // object type, so an observer registered for Object.class hears about every channel.
              theUtil.findObjectsForClass( d_observers, channel.getObjectType(), observers );
              for( List<IEventObserver> list : observers ) {
                  // The identity set collapses an observer reachable through several channels or
                  // classes into one notification, kept in first-seen order.
                  affectedObservers.addAll( list );
              }
            }
        }

        // Notify all of the observers that are affected.
        for( IEventObserver observer : affectedObservers ) {
            // Observers get the full event batch, not just the matching channels, and must filter
            // it themselves if they need to.
            observer.update( events );
        }
    }
}
