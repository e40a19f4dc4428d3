/*
 * Keeps analytics events in a queue held by a PersistentSnapshotCommandStore, changing the queue
 * only by applying AddEventCommand and PollEventCommand to it. A single background thread waits on
 * a latch that the store's load listener counts down, and isEmpty blocks on that thread's future.
 * As a result, peek and poll wait for the persisted state to finish loading, while add does not.
 * The poll method reads the head through the store's snapshot, then applies a PollEventCommand so
 * the removal goes through the store.
 */
package com.melrerel.internal.analytics;

import com.melrerel.analytics.Event;
import com.melrerel.internal.command.Command;
import com.melrerel.internal.commandstore.Model;
import com.melrerel.internal.commandstore.PersistentSnapshotCommandStore;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.persistence.Persistence;
import com.melrerel.internal.util.NamedThreadsFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class implements the {@link EventQueue} on top of a {@link PersistentSnapshotCommandStore}.
 * The {@link Event}s are kept inside an {@link EventsQueueWrapper} model, which is changed
 * through the special {@link Command} types {@link AddEventCommand} and {@link PollEventCommand}.
 * Queue operations wait until the persisted state has finished loading.
 */
public class PersistedCommandWrapperEventQueue implements EventQueue {

    private final Logger devLog = LoggerFactory.getDevLogger();

    /**
     * Holds the EventsQueueWrapper state under PERSISTENCE_KEY; every queue change goes through
     * applyCommand on it.
     */
    private PersistentSnapshotCommandStore<EventsQueueWrapper> eventQueue;
    private static final String PERSISTENCE_KEY = "AnalyticsEventQueue";
    /**
     * Runs only the latch-waiting callable, so waiting for the load never blocks the thread that
     * creates this object.
     */
    private ExecutorService loadingWaitingThread = Executors.newSingleThreadExecutor(new NamedThreadsFactory("EventsQueue thread"));

    /**
     * Starts at 1, so the single countDown in the load listener releases every caller waiting on
     * isReady.
     */
    CountDownLatch finishedLoading = new CountDownLatch(1);
    private Callable<Boolean> onFinishedLoadingCallable = new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
            // Blocks the executor thread until loading finishes, so the future completes only
            // after the persisted state is in place.
            finishedLoading.await();
            return true;
        }
    };
    /**
     * Submitted during field initialization, before the constructor body creates the store, so
     * isReady already exists when the load listener fires.
     */
    private Future<Boolean> isReady = loadingWaitingThread.submit(onFinishedLoadingCallable);

    public PersistedCommandWrapperEventQueue(Persistence persistence) {
        // The listener ignores the loaded state and only releases the latch; the queue itself is
        // read from the store's snapshot.
        PersistentSnapshotCommandStore.LoadListener loadListener = new PersistentSnapshotCommandStore.LoadListener<EventsQueueWrapper>() {
            @Override
            public void onPersistedStateLoadingFinished(EventsQueueWrapper loadedState) {
                finishedLoading.countDown();
            }
        };

        eventQueue = new PersistentSnapshotCommandStore<>(persistence, PERSISTENCE_KEY, EventsQueueWrapper.class, loadListener);
    }


    /**
     * Returns null when the queue is empty or the snapshot is null; otherwise returns the head
     * without recording any change in the store.
     */
    public Event peek() {
        if (isEmpty()) {
            return null;
        }
        return eventQueue.getSnapshot().queue.peek();
    }

    /**
     * Returns null on an empty queue; otherwise takes the head from the snapshot and applies a
     * PollEventCommand to record the removal.
     */
    public Event poll() {
        if (isEmpty()) {
            return null;
        }
        Event event = eventQueue.getSnapshot().queue.poll();
        eventQueue.applyCommand(new PollEventCommand());
        return event;
    }

    /**
     * Does not wait for loading; the command creates the wrapper when the store has no state yet.
     */
    public void add(Event event) {
        eventQueue.applyCommand(new AddEventCommand(event));
    }


    /**
     * Blocks until the load has finished. A null snapshot counts as empty, but interruption or a
     * failed future returns false, so callers go on as if events were present.
     */
    public boolean isEmpty() {
        try {
            isReady.get();
            EventsQueueWrapper snapshot = eventQueue.getSnapshot();
            if (snapshot == null) {
                return true;
            }
            return snapshot.queue.size() < 1;

        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static class EventsQueueWrapper implements Model {

        private ConcurrentLinkedQueue<Event> queue;

        public EventsQueueWrapper() {
            queue = new ConcurrentLinkedQueue<>();
        }

        @Override
        public Model copy() {
            // Copies only the queue's references, so the copy shares the same Event objects.
            EventsQueueWrapper copy = new EventsQueueWrapper();
            copy.queue.addAll(queue);
            return copy;
        }
    }

    private static class AddEventCommand extends Command<PersistedCommandWrapperEventQueue.EventsQueueWrapper> {
        private final Event event;

        AddEventCommand(Event event) {
            this.event = event;
        }

        protected String getCommandType() {
            return null;
        }

        /**
         * Creates the wrapper when the state is null, so the first add works before any state
         * exists, and appends the event at the tail.
         */
        public EventsQueueWrapper apply(EventsQueueWrapper eventsQueue) {
            if (eventsQueue == null) {
                eventsQueue = new EventsQueueWrapper();
            }
            eventsQueue.queue.add(event);
            return eventsQueue;
        }
    }

    private static class PollEventCommand extends Command<PersistedCommandWrapperEventQueue.EventsQueueWrapper> {
        protected String getCommandType() {
            return null;
        }

        /**
         * A null state stays null; on an empty queue, poll removes nothing and returns the wrapper
         * unchanged.
         */
        public EventsQueueWrapper apply(EventsQueueWrapper eventsQueue) {
            if (eventsQueue == null) {
                return null;
            }
            eventsQueue.queue.poll();
            return eventsQueue;
        }
    }
}
