/*
 * Starts the stub server before any test, so the app's remote URLs answer. It turns off
 * Robolectric's preinstrumented jars unless the caller set that property, then runs LaunchScreen
 * and prints each failure's header and stack trace to standard error.
 */
package com.garnonia.mccaradabrazil;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Command-line entry point: starts the stub server of stubs/ and runs {@link LaunchScreen} with JUnit,
 * which hosts the app in Robolectric.
 */
public final class Launch {
    private Launch() {}

    public static void main(String[] args) throws java.io.IOException {
        // the app's remote tracks, playlists and live stream
        com.garnonia.stubs.StubServer.start();
        // Only a missing property is given a default, so a value passed with -D on the command
        // line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // JUnitCore collects failures into the Result instead of throwing, so the loop below is
        // the only report, and the exit status is 0 only when every test passed.
        Result result = new JUnitCore().run(LaunchScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        // Robolectric keeps a non-daemon "SDK nn Main Thread" alive; without an explicit exit the JVM
        // (and `mvn exec:java`, which joins all non-daemon threads) would never return.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
