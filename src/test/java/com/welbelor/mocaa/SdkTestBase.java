/*
 * Shares one PlatformServer, started with CLIENT_ID and CLIENT_SECRET, across a test class and
 * gives each test a fresh plain Activity as the game. The server and its records outlive each
 * test, while MocaaSDK.onDestroy tears the SDK down after every test. Helpers such as initialize
 * block in await, which idles the main looper until a condition holds or ten seconds pass.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.stubserver.PlatformServer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the platform stand-in and plays a game: a plain Activity that calls MocaaSDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String CLIENT_ID = "test-client";
    static final String CLIENT_SECRET = "test-secret";

    static PlatformServer server;

    ActivityController<Activity> controller;
    Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.start(CLIENT_ID, CLIENT_SECRET);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void createGame() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroyGame() {
        // Leaves the SDK uninitialized, so guarded calls in the next test answer 100109 until it
        // initializes again.
        MocaaSDK.onDestroy(activity);
    }

    /**
     * A new Bundle on every call, so a test may remove or change keys without affecting other
     * tests.
     */
    static Bundle config() {
        Bundle config = new Bundle();
        config.putString("CLIENT_ID", CLIENT_ID);
        config.putString("CLIENT_SECRET", CLIENT_SECRET);
        config.putString("SERVICE_CODE", "SVC001");
        config.putString("SERVER_MODE", "SERVER_LIVE");
        config.putString("STORE_TYPE", "playstore");
        return config;
    }

    /** Initializes the SDK with the given config and waits for the listener. */
    MocaaResult initialize(Bundle config) {
        final AtomicReference<MocaaResult> result = new AtomicReference<>();
        MocaaSDK.initialize(activity, config, (r, isMaintenanceOpen, message) -> result.set(r));
        await(() -> result.get() != null);
        return result.get();
    }

    /** Runs the main looper while background requests finish, until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper so far; the short sleep gives background
            // work time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the condition holds, so tasks posted alongside the awaited result
        // also run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
