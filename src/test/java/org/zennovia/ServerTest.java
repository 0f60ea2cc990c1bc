package org.zennovia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.zennovia.sdk.Zennovia;
import org.zennovia.sdk.ZennoviaConfig;
import org.zennovia.stubserver.ZennoviaStubServer;

/** Runs each test against its own stand-in Zennovia server on this machine. */
public abstract class ServerTest {

    public static final String APP = "sample-app";
    public static final String TOKEN = "sample-sdk-token";

    public ZennoviaStubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, and a new server per test starts with no accounts, consents,
        // events or logs.
        server = new ZennoviaStubServer(0, new File(ZennoviaStubServer.DEFAULT_APPS_FILE));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public ZennoviaConfig config(String appName, String token) {
        return new ZennoviaConfig(appName, token, "http://localhost:" + server.getPort());
    }

    /** Starts the SDK as an app does, and waits until the saved session and consents are restored. */
    public Zennovia start(ZennoviaConfig config) {
        // Polled through await so that main-looper work the start may need keeps running.
        await(Zennovia.start(RuntimeEnvironment.getApplication(), config)::isDone);
        return Zennovia.instance;
    }

    public Zennovia signedIn(String email) {
        Zennovia zennovia = start(config(APP, TOKEN));
        zennovia.getUsers().signIn(email);
        await(zennovia.getUsers()::hasSignedIn);
        return zennovia;
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // The 10-second limit is wall-clock time, not the looper's clock.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass moves the paused looper clock on 50 ms, so delayed posts also run; the
            // sleep gives other threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
