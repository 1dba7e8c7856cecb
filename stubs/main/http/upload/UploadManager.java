package http.upload;

import http.BodyRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the upload library's manager: it makes upload tasks, the tasks kept in it (by tag)
 * are watched, and the listeners added are told on the main thread when every one of them has
 * ended; removeEnded() then removes the ended tasks and those listeners.
 */
public class UploadManager {
    private static final UploadManager INSTANCE = new UploadManager();

    private final Map<String, UploadTask> tasks = new LinkedHashMap<>();
    private final List<AllDoneListener> allDoneListeners = new CopyOnWriteArrayList<>();

    public static UploadManager instance() {
        return INSTANCE;
    }

    public static UploadTask task(String tag, BodyRequest request) {
        return new UploadTask(tag, request);
    }

    public void addAllDoneListener(AllDoneListener listener) {
        allDoneListeners.add(listener);
    }

    public void removeEnded() {
        List<UploadTask> removed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<UploadTask> it = tasks.values().iterator(); it.hasNext(); ) {
                UploadTask task = it.next();
                if (task.ended()) {
                    removed.add(task);
                    it.remove();
                }
            }
        }
        allDoneListeners.clear();
        for (UploadTask task : removed) {
            task.removed();
        }
    }

    public synchronized void add(UploadTask task) {
        tasks.put(task.tag, task);
    }

    /** called on the main thread when a task has ended */
    public void ended() {
        synchronized (this) {
            for (UploadTask task : tasks.values()) {
                if (!task.ended()) {
                    return;
                }
            }
        }
        for (AllDoneListener listener : allDoneListeners) {
            listener.onAllDone();
        }
    }
}
