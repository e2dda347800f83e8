package com.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshInstallOpensRegisterTipAfterTheDelay() {
		MyAppAplication.isRegistered = false;	// a new process, whatever other tests left
		XlLoading loading = Robolectric.buildActivity(XlLoading.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(RegisterTipActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(loading.isFinishing());
	}
}
