package com.evdalio.pixelart.colorbynumber;

import android.os.Looper;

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

    /** Starts the stand-in server once per class loader and puts its data back as data.json has it. */
    public static void start() {
        StubServer.start();
        StubServer.reset();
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
