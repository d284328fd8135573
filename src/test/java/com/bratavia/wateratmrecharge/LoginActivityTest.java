/*
 * Checks the login screen: the default credentials open the recharge screen with isloggedin set,
 * and a mismatch only toasts. The forgot-password flow asks for the master number before it
 * accepts a new username and password, which then replace the old ones.
 */
package com.bratavia.wateratmrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.bratavia.wateratmrecharge.helper.SmsBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

// The login and its reset by the master number
public class LoginActivityTest extends AppTestCase {

	static Intent logIn(String username, String password) {
		// Each call builds a fresh login screen, then returns the intent it started, or null when
		// it started none.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.etEMAIL)).setText(username);
		((EditText) login.findViewById(R.id.etPASSWD)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void theDefaultLoginInAnyCaseOpensTheRechargeScreenLoggedIn() {
		// MenuTest logs in with the user name upper-cased, so the name is matched regardless of
		// case.
		Intent next = logIn("embark", "Password");
		assertEquals(RechargeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isloggedin", false));
	}

	@Test
	public void aWrongLoginToasts() {
		assertNull(logIn("EMBARK", "WRONG"));
		assertEquals("Username or password don't match", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgotPasswordTakesTheMasterNumberThenANewLogin() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.forgot_password).performClick();
		// Anything but the master number toasts a wrong password and opens no login dialog.
		answer("1234");
		assertEquals("Wrong Password!!!.", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.forgot_password).performClick();
		answer(SmsBroadcastReceiver.MASTER_NUMBER);
		assertEquals("Enter Login Info", title());
		// The new login replaces the default: the old one then fails and the new one opens the
		// recharge screen.
		answer("operator", "secret");
		assertEquals("Username Password change Successfully!!!.", ShadowToast.getTextOfLatestToast());
		assertNull(logIn("EMBARK", "PASSWORD"));
		assertEquals(RechargeActivity.class.getName(), logIn("operator", "secret").getComponent().getClassName());
	}
}
