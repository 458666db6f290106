package com.aldenor.orpheodroidui.triggering.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the last sync data of each component (a stop id): the time code its media plays at on a
 * shared timeline; tells the listeners, on the main thread, when new sync data arrives.
 */
public class SyncManager {

    private static SyncManager instance;

    /**
     * Copy-on-write so the main-thread loop walks a snapshot while listeners are added or removed
     * from other threads.
     */
    private final List<SyncListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A concurrent map, so get and onSyncReceived can run on different threads.
     */
    private final Map<String, SyncData> lastSyncData = new ConcurrentHashMap<>();

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public void addListener(SyncListener listener) {
        // A duplicate add is ignored, so each listener is told once per sync.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    /** The last sync data received for the component, or null. */
    public SyncData get(String componentId) {
        return lastSyncData.get(componentId);
    }

    /** Sync data arrives here: the component's media plays at timeCode ms now. */
    public void onSyncReceived(String componentId, long timeCode) {
        // With the receipt time a reader can estimate the position now: timeCode 5000 received
        // 2000 ms ago gives 7000.
        SyncData syncData = new SyncData(timeCode, System.currentTimeMillis());
        lastSyncData.put(componentId, syncData);
        // Stored before posting, so a listener calling get sees at least this data. Listeners
        // added or removed before the post runs are the ones that count.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SyncListener listener : listeners) {
                listener.onSyncUpdated(componentId, syncData);
            }
        });
    }

    /** Told of each sync data received. */
    public interface SyncListener {
        void onSyncUpdated(String component, SyncData syncData);
    }

    /** A time code (ms) on the shared timeline and the time it was received (epoch ms). */
    public static class SyncData {
        public final long timeCode;
        public final long timestamp;

        public SyncData(long timeCode, long timestamp) {
            this.timeCode = timeCode;
            this.timestamp = timestamp;
        }
    }
}
