package com.bugsnag.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Bugsnag's Android client, which sends reports to a server that is not reachable
 * here: each report (error, severity, and the tabs of metadata added so far, which go with every
 * later report) is recorded and printed as one line.
 */
public final class Bugsnag {

    public static final class Report {
        public final Throwable error;
        public final Severity severity;
        public final Map<String, Map<String, Object>> metaData;

        Report(Throwable error, Severity severity, Map<String, Map<String, Object>> metaData) {
            this.error = error;
            this.severity = severity;
            this.metaData = metaData;
        }
    }

    private static final Map<String, Map<String, Object>> metaData = new LinkedHashMap<>();
    private static final List<Report> reports = new ArrayList<>();

    private Bugsnag() {
    }

    /**
     * Unlike Bugsnag, which reads its configuration and API key here, this stub ignores the
     * context and sets nothing up.
     */
    public static synchronized void start(Context context) {
        // Reports are only recorded here: there is no client to set up.
    }

    public static synchronized void addToTab(String tab, String key, Object value) {
        metaData.computeIfAbsent(tab, t -> new LinkedHashMap<>()).put(key, value);
    }

    public static void notify(Throwable exception) {
        notify(exception, Severity.WARNING);
    }

    public static synchronized void notify(Throwable exception, Severity severity) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        metaData.forEach((tab, values) -> copy.put(tab, new LinkedHashMap<>(values)));
        reports.add(new Report(exception, severity, copy));
        System.out.println("bugsnag " + severity + " " + exception + (copy.isEmpty() ? "" : " " + copy));
    }

    /** What was reported so far, oldest first. */
    public static synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }
}
