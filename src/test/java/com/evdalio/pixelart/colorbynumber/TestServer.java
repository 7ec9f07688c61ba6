package com.evdalio.pixelart.colorbynumber;

import android.os.Looper;

import com.evdalio.pixelart.colorbynumber.util.AppPreferences;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the stand-in server with its data fresh from data.json, and a wait that
 * runs the main looper (where Retrofit posts its callbacks) until a condition holds.
 */
public final class TestServer {

    private TestServer() {
    }

    /**
     * Starts the stand-in server once per class loader, puts its data back as data.json has it,
     * and gives the test fresh preferences: AppPreferences keeps the previous test's in a static.
     */
    public static void start() {
        StubServer.start();
        StubServer.reset();
        try {
            Field instance = AppPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper, with short sleeps for the network, until done holds; fails after 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the stand-in server");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
