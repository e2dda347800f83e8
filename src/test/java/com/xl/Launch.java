/*
 * Starts the test server, builds XlLoading, then runs one second of main-looper time so it can
 * start its next screen. That screen's class is read from the queued intent's component, so the
 * code works whichever activity comes next. The screen is built from that intent, and the text of
 * every visible, non-empty TextView in its view tree is printed.
 */
package com.xl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: the backend stand-in, then the app under Robolectric from its launcher,
 * XlLoading, printing the text of the first screen it opens (README: mvn test -Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		System.out.println("backend: " + Backend.server().url());
		Activity loading = Robolectric.buildActivity(XlLoading.class).setup().get();
		// One second of looper time lets XlLoading's posted work run and start the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(loading).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity first = Robolectric.buildActivity(cls, next).setup().get();
		System.out.println("first screen: " + cls.getSimpleName());
		print(first.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A hidden view ends the walk for its whole subtree, so hidden text is never printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
