/*
 * Checks that recharges reach an in-process recharge service on port 80, and that each uploaded
 * EmbarkData row then has status "1". One test uploads right after a card recharge. The other
 * syncs first with no service running and expects nothing uploaded, then syncs again with the
 * service started.
 */
package com.bratavia.wateratmrecharge;

import static org.junit.Assert.assertEquals;

import com.bratavia.comparator.Comparator;
import com.bratavia.wateratmrecharge.db.EmbarkData;

import example.service.RechargeService;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The sync and the upload after a recharge, against the recharge service on this machine's port 80
public class SyncTest extends AppTestCase {
	RechargeService service;

	@After
	public void stopService() {
		// This is null when a test fails before starting the service; stopping it frees port 80
		// for the next test.
		if (service != null) {
			service.stop();
		}
	}

	static long uploaded() {
		return EmbarkData.count(EmbarkData.class, "status = ?", new String[] { "1" });
	}

	@Test
	public void aRechargeIsUploadedAndMarked() throws Exception {
		service = RechargeService.start(80);
		operator("100", true);
		RechargeActivity activity = rechargeScreen(true).get();
		CardTest.rechargeByPlacing(activity);
		waitFor(() -> uploaded() == 1);
		assertEquals(1, uploaded());

		List<JSONObject> rows = service.getRows();
		assertEquals(1, rows.size());
		JSONObject row = rows.get(0);
		assertEquals(UID, row.getString("uid"));
		assertEquals("Ravi", row.getString("name"));
		assertEquals("9876543210", row.getString("usernumber"));
		assertEquals(50, row.getInt("rechargeval"));
		assertEquals(200, row.getInt("balance"));
		assertEquals(50, row.getInt("total"));
		assertEquals(date(30), row.getString("validity"));
		assertEquals(Comparator.MASTER_CONTACT, row.getString("master_number"));
		// The uploaded time must equal the five characters of the date starting at index 11.
		assertEquals(row.getString("date").substring(11, 16), row.getString("time"));
	}

	@Test
	public void syncUploadsEveryRechargeNotYetUploaded() throws Exception {
		operator("100", true);
		MenuTest.recharge(UID, "Ravi", 50, 200);
		MenuTest.recharge("11223344", "Asha", 20, 20);
		RechargeActivity activity = rechargeScreen(false).get();

		activity.findViewById(R.id.action_sync).performClick();
		assertEquals("Records Sync Started!!!", ShadowToast.getTextOfLatestToast());
		// Gives the failed sync time to finish before checking that it uploaded nothing.
		Thread.sleep(1000);
		assertEquals(0, uploaded());

		service = RechargeService.start(80);
		activity.findViewById(R.id.action_sync).performClick();
		// Both rows recorded while the service was down must now be uploaded.
		waitFor(() -> uploaded() == 2);
		assertEquals(2, uploaded());
		assertEquals(2, service.getRows().size());
	}
}
