// Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime): keeps the owner's state and
// moves every observer through the events step by step, using the served Lifecycling adapters.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No main-thread check is made in this stub, while the library's registry throws
 * IllegalStateException when addObserver, removeObserver or handleLifecycleEvent run off the main
 * thread.
 */
public class LifecycleRegistry extends Lifecycle {
    private final Map<LifecycleObserver, ObserverWithState> observers = new LinkedHashMap<>();
    private final LifecycleOwner owner;
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) return;
        ObserverWithState ows = new ObserverWithState(observer,
                state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, ows);
        sync(observer, ows);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        moveTo(event.getTargetState());
    }

    private void moveTo(State next) {
        if (state == next) return;
        if (state == State.DESTROYED) return;
        state = next;
        for (Map.Entry<LifecycleObserver, ObserverWithState> e : new ArrayList<>(observers.entrySet())) {
            sync(e.getKey(), e.getValue());
        }
    }

    private void sync(LifecycleObserver key, ObserverWithState ows) {
        while (ows.state.compareTo(state) < 0 && observers.get(key) == ows) {
            Event ev = Event.upFrom(ows.state);
            // This stub quietly jumps the observer to the target state when no event exists, where
            // the library throws IllegalStateException.
            if (ev == null) { ows.state = state; break; }
            ows.dispatch(owner, ev);
        }
        while (ows.state.compareTo(state) > 0 && observers.get(key) == ows) {
            Event ev = Event.downFrom(ows.state);
            if (ev == null) { ows.state = state; break; }
            ows.dispatch(owner, ev);
        }
    }

    private static final class ObserverWithState {
        State state;
        final LifecycleEventObserver observer;

        ObserverWithState(LifecycleObserver o, State initial) {
            observer = Lifecycling.lifecycleEventObserver(o);
            state = initial;
        }

        void dispatch(LifecycleOwner owner, Event event) {
            State target = event.getTargetState();
            observer.onStateChanged(owner, event);
            state = target;
        }
    }
}
