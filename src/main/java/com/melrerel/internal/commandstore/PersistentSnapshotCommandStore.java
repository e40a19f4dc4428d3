package com.melrerel.internal.commandstore;

import com.google.gson.Gson;
import com.melrerel.internal.command.Command;
import com.melrerel.internal.persistence.Persistence;
import com.melrerel.internal.util.NamedThreadsFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a model that changes only through {@link Command}s, and saves it as JSON under a key after
 * each one. One thread runs the load, each command and each snapshot read in turn, so commands
 * apply in call order after loading, and a snapshot reflects every command applied before it.
 */
public class PersistentSnapshotCommandStore<T extends Model> {

    /**
     * Load, commands and snapshot reads stay ordered only because they all run on this one thread.
     */
    private final ExecutorService storeThread = Executors.newSingleThreadExecutor(new NamedThreadsFactory("CommandStore thread"));
    private final Gson gson = new Gson();
    private final Persistence persistence;
    private final String key;
    private T state;

    public PersistentSnapshotCommandStore(final Persistence persistence, final String key, final Class<T> modelClass, final LoadListener<T> loadListener) {
        this.persistence = persistence;
        this.key = key;
        // The constructor returns before loading has finished; later calls queue up behind it.
        storeThread.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing saved yet loads as a null state.
                state = gson.fromJson(persistence.load(key), modelClass);
                // Runs on the store thread, so calling getSnapshot from here would wait on itself
                // forever.
                loadListener.onPersistedStateLoadingFinished(state);
            }
        });
    }

    /**
     * @return a copy of the current state, which the caller may change freely; null while there is
     * no state.
     */
    public T getSnapshot() {
        try {
            // The calling thread blocks until the load and every earlier command have run.
            return storeThread.submit(new Callable<T>() {
                @Override
                @SuppressWarnings("unchecked")
                public T call() {
                    return state == null ? null : (T) state.copy();
                }
            }).get();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns at once; the command is applied and the new state saved on the store's thread.
     */
    public void applyCommand(final Command<T> command) {
        storeThread.execute(new Runnable() {
            @Override
            public void run() {
                state = command.apply(state);
                // Gson writes a null state as "null", which loads back as a null state.
                persistence.save(key, gson.toJson(state));
            }
        });
    }

    public interface LoadListener<T> {
        void onPersistedStateLoadingFinished(T loadedState);
    }
}
