package com.rensaza.loadboard.android.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app in its host (Robolectric, through JUnit) and hands standard input to
 * {@link Session}, which reads one command a line; or runs the Robolectric class named as its
 * argument (the overlay library's example). Launched by {@code start.sh}.
 */
public class Start {
    public static void main(String[] args) throws ClassNotFoundException {
        // With no argument Session runs; a class name given runs that JUnit class instead, such as
        // io.quarara.ExampleRun.
        Result result = new JUnitCore().run(args.length > 0 ? Class.forName(args[0]) : Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 1 on any failure, after the traces go to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
