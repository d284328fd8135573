/*
 * Starts the app the way the launcher does and follows at most one started activity. With enough
 * stored credit the entry activity moves on to the login; otherwise the splash stays with its
 * low-balance message. launch() also prints the reached screen's class and visible texts to the
 * test output.
 */
package com.bratavia.wateratmrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start from the launcher; `mvn test -Dtest=StartTest` also prints the screen it reaches.
public class StartTest extends AppTestCase {

	private Activity launch() throws Exception {
		// The launcher intent names the entry activity from the manifest, so the test does not
		// hard-code it.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// Only one hop is followed: the splash's forward to the login.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + text(activity.getWindow().getDecorView()));
		return activity;
	}

	/**
	 * Depth-first walk that adds " [text]" for each visible TextView, using its hint when the text
	 * is empty.
	 */
	private static String text(View view) {
		String text = "";
		if (view instanceof TextView && view.isShown()) {
			TextView textView = (TextView) view;
			text = " [" + (textView.getText().length() > 0 ? textView.getText() : textView.getHint()) + "]";
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += text(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	@Test
	public void registeredCreditOfTenOrMoreOpensTheLogin() throws Exception {
		operator("10", true);
		// Credit 10 is enough: the splash forwards and launch() ends on LoginActivity.
		assertEquals(LoginActivity.class, launch().getClass());
	}

	@Test
	public void noOrLowCreditShowsTheMessageAndStays() throws Exception {
		String message = "Your Recharge Balance is Low. Please contact Administrator.";
		Activity splash = launch();
		assertEquals(SplashScreenActivity.class, splash.getClass());
		// With no operator row the splash stays, and its content is only the message view.
		assertEquals(" [" + message + "]", text(splash.findViewById(android.R.id.content)));
		// Credit 9 is too low: the splash stays and starts nothing.
		operator("9", true);
		splash = launch();
		assertEquals(SplashScreenActivity.class, splash.getClass());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
