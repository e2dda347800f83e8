package com.xl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import com.xl.stub.XlServer;

/** The backend stand-in of stubs/server, started once at the address surefire gives as xl.server. */
public class Backend {
	private static XlServer sServer;

	public static synchronized XlServer server() throws Exception {
		if (sServer == null) {
			sServer = XlServer.start(URI.create(HttpAsyncTask.IP).getPort());
		}
		return sServer;
	}

	/** Runs the main looper until the app's background work has made the condition true. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(what, done.getAsBoolean());
	}
}
