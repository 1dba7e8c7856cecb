package b.a.b;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the obfuscated upload library's manager: a(tag, request) makes an upload task,
 * the tasks kept in it (by tag) are watched, and the listeners given to a(listener) are told on
 * the main thread when every one of them has ended; c() then removes the ended tasks and those
 * listeners.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private final Map<String, b.a.b.d.b_2> tasks = new LinkedHashMap<>();
    private final List<b.a.b.c.d.c> allDoneListeners = new CopyOnWriteArrayList<>();

    public static a_2 d() {
        return INSTANCE;
    }

    public static b.a.b.d.b_2 a(String tag, b.a.a.k.c.a_2 request) {
        return new b.a.b.d.b_2(tag, request);
    }

    public void a(b.a.b.c.d.c listener) {
        allDoneListeners.add(listener);
    }

    public void c() {
        List<b.a.b.d.b_2> removed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<b.a.b.d.b_2> it = tasks.values().iterator(); it.hasNext(); ) {
                b.a.b.d.b_2 task = it.next();
                if (task.ended()) {
                    removed.add(task);
                    it.remove();
                }
            }
        }
        allDoneListeners.clear();
        for (b.a.b.d.b_2 task : removed) {
            task.removed();
        }
    }

    public synchronized void add(b.a.b.d.b_2 task) {
        tasks.put(task.tag, task);
    }

    /** called on the main thread when a task has ended */
    public void ended() {
        synchronized (this) {
            for (b.a.b.d.b_2 task : tasks.values()) {
                if (!task.ended()) {
                    return;
                }
            }
        }
        for (b.a.b.c.d.c listener : allDoneListeners) {
            listener.a();
        }
    }
}
