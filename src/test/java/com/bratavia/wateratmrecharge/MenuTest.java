/*
 * Exercises the recharge screen's menu actions: settings guarded by the master password to set or
 * clear the SMS number, the login change guarded by the same password, and the reports screen that
 * lists saved EmbarkData rows. Menu items are clicked as views by id, and each dialog is answered
 * through answer().
 */
package com.bratavia.wateratmrecharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.bratavia.comparator.Comparator;
import com.bratavia.wateratmrecharge.db.EmbarkData;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

// The menu views of the recharge screen
public class MenuTest extends AppTestCase {

	/**
	 * The master password reversed: settings treats it as the delete password, while the login
	 * change rejects it.
	 */
	static final String REVERSED = new StringBuilder(Comparator.MASTER_CONTACT).reverse().toString();

	@Test
	public void settingsSetTheSmsNumberAndItsReverseDeletesIt() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(false).get();
		activity.findViewById(R.id.action_settings).performClick();
		answer(Comparator.MASTER_CONTACT);
		assertEquals("Enter SMS Number", title());
		// This nine-digit number is refused and the stored SMS number stays empty; the ten-digit
		// one below is saved.
		answer("987654321");
		assertEquals("Failed! Please enter valid number !!!.", ShadowToast.getTextOfLatestToast());
		assertEquals("", activity.getPrefSMSNumber());

		activity.findViewById(R.id.action_settings).performClick();
		answer(Comparator.MASTER_CONTACT);
		answer("9876543210");
		assertEquals("9876543210", activity.getPrefSMSNumber());

		activity.findViewById(R.id.action_settings).performClick();
		// The reversed password opens a confirmation rather than an input, so OK is pressed
		// directly.
		answer(REVERSED);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", activity.getPrefSMSNumber());

		activity.findViewById(R.id.action_settings).performClick();
		// A wrong password toasts, and nothing else changes.
		answer("1234");
		assertEquals("Wrong Password!!!.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMasterPasswordChangesTheLogin() {
		operator("100", true);
		RechargeActivity activity = rechargeScreen(false).get();
		activity.findViewById(R.id.action_password).performClick();
		// The reversed password works only in settings; here it counts as wrong.
		answer(REVERSED);
		assertEquals("Wrong Password!!!.", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.action_password).performClick();
		answer(Comparator.MASTER_CONTACT);
		answer("operator", "secret");
		assertEquals("Username Password change Successfully!!!.", ShadowToast.getTextOfLatestToast());
		// The new user name, upper-cased, still logs in.
		assertEquals(RechargeActivity.class.getName(),
				LoginActivityTest.logIn("OPERATOR", "secret").getComponent().getClassName());
	}

	/**
	 * Saves a recharge row with fixed time and validity. Its total stands for the credit left, 500
	 * minus the amount.
	 */
	static void recharge(String uid, String name, int amount, int balance) {
		EmbarkData embark = new EmbarkData();
		embark.setDatetime(new Date(1797350400000L)); // 16-12-2026 16:00 UTC
		embark.setTimes("16:00");
		embark.setUid(uid);
		embark.setName(name);
		embark.setUsernumber("9876543210");
		embark.setRechargeval(amount);
		embark.setBalance(balance);
		embark.setTotal(500 - amount);
		embark.setValidity("15-01-2027");
		embark.setNumber(Comparator.MASTER_CONTACT);
		embark.save();
	}

	@Test
	public void reportsListTheSavedRecharges() {
		operator("100", true);
		recharge(UID, "Ravi", 50, 200);
		recharge("11223344", "Asha", 20, 20);
		RechargeActivity activity = rechargeScreen(false).get();
		activity.findViewById(R.id.action_reports).performClick();
		// The reports click only starts an intent; the test builds Reports from it to inspect the
		// list.
		Intent next = shadowOf(activity).getNextStartedActivity();
		Reports reports = Robolectric.buildActivity(Reports.class, next).setup().get();
		ListView list = (ListView) reports.findViewById(R.id.reportsList);
		assertEquals(2, list.getAdapter().getCount());
		String first = (String) list.getAdapter().getItem(0);
		// The date is formatted the way the reports screen does, in the same time zone, so the
		// comparison does not depend on where the test runs.
		assertEquals(new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(1797350400000L))
				+ "\nCard: " + UID + "\nName: Ravi 9876543210\nRecharge: 50 Rs\nCard Balance: 200\nValidity: 15-01-2027", first);
		assertEquals(true, ((String) list.getAdapter().getItem(1)).contains("Card: 11223344\nName: Asha"));
	}
}
